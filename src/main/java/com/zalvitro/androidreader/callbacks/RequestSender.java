package com.zalvitro.androidreader.callbacks;

/**
 * Sends a request to the web app: a JavaScript function name and its arguments, already given as
 * JavaScript literals.
 */
public interface RequestSender {
    /**
     * Each argument must already be a JavaScript literal, such as a quoted and escaped string.
     */
    void send(String functionName, String... args);
}
