/*
 * Creates the app-wide helper objects once in onCreate, all from the application context, and
 * hands them out through static getters so any class can reach them without a reference to the
 * Application. Firebase is initialized after the helpers.
 */
package com.zalvitro.androidreader;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.zalvitro.androidreader.helpers.AppInfo;
import com.zalvitro.androidreader.helpers.AppPreferences;
import com.zalvitro.androidreader.helpers.DeviceInfo;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.Unzipper;

/**
 * Initializes and provides access to singletons throughout the app.
 */
public class Reader extends Application {

	/**
	 * These stay null until onCreate runs, so the getters return null if called before the
	 * Application is created.
	 */
	private static AppInfo appInfo;
	private static DeviceInfo deviceInfo;
	private static AppPreferences appPreferences;
	private static SessionStore sessionStore;
	private static StorageHelper storageHelper;
	private static Unzipper unzipper;

	public static AppInfo getAppInfo() {
		return appInfo;
	}

	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static AppPreferences getAppPreferences() {
		return appPreferences;
	}

	public static SessionStore getSessionStore() {
		return sessionStore;
	}

	public static StorageHelper getStorageHelper() {
		return storageHelper;
	}

	public static Unzipper getUnzipper() {
		return unzipper;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every helper receives the application context rather than an activity, so it can be kept
		// for the app's whole lifetime.
		Context context = getApplicationContext();
		appInfo = new AppInfo(context);
		deviceInfo = new DeviceInfo(context);
		appPreferences = new AppPreferences(context);
		sessionStore = new SessionStore(context);
		storageHelper = new StorageHelper(context);
		unzipper = new Unzipper(context);
		FirebaseApp.initializeApp(context);
	}

}
