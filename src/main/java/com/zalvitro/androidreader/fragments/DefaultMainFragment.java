/*
 * Uses MainFragment's web view setup and client unchanged.
 */
package com.zalvitro.androidreader.fragments;

public class DefaultMainFragment extends MainFragment {

}
