/*
 * Receives the outcome of a login attempt from the login adapters.
 */
package com.garlano.ituner.user.login;

public interface LoginCallback {
    void onLoginSuccess();

    void onLoginCancel();

    void onLoginError(int code, String message);
}
