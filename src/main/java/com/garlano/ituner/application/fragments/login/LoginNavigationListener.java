/*
 * Host callbacks for cancelling, or moving between login and password recovery screens.
 */
package com.garlano.ituner.application.fragments.login;

public interface LoginNavigationListener {

    void onCancel();
    void onNavigateToRecovery(String email);
    void onNavigateToRecoveryConfirmation(String email);

}
