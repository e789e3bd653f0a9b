/*
 * Drives the app's account flows end to end under Robolectric: email sign-up, logout, a refused
 * password, password recovery by a mailed code, then Google and Facebook sign-in. Each test builds
 * its own Host, launches it until MainActivity shows, opens the settings panel and works through
 * its login and logout rows. It reads results from the latest toast, the rows' summaries and the
 * screen text from host.shoot(). The email test also calls the server directly as a second device
 * through otherDevice, so the account's favourites are expected on the grid only after logging in
 * again. The type, text and click helpers act on whatever activity is current, so each must run
 * only once its screen is in front.
 */
package com.garlano.ituner.application.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.support.design.widget.TextInputLayout;

import com.garlano.ituner.application.fragments.navigation.SettingsPanel;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.activities.MainActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    /**
     * Assigned at the start of each test; the helpers below read it, so they work only after a
     * test has set it.
     */
    private Host host;

    @Test
    public void emailSignUpLogoutWrongPasswordRecoveryAndFavouritesFollowTheAccount() throws Exception {
        host = new Host("account");
        host.launch();
        // The settings panel helpers act on the current screen, so the launch must reach
        // MainActivity before the panel is opened.
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);
        String email = "early.listener@radio.example";

        // Sign up.
        SettingsPanel.tap(host, R.string.pref_key_register);
        // Kept now because a successful sign-up finishes this activity and host.current() moves
        // on; the isFinishing check needs this reference.
        Activity signUp = host.current();
        type(R.id.et_register_email_wrapper, email);
        type(R.id.et_register_password_wrapper, "harbour1");
        click(R.id.btn_signup);
        // Success is recognised by the toast text built from the typed email.
        host.runUntil(5000, () -> ("Logged in as " + email).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signUp.isFinishing());
        // Once signed in, the logout row's summary shows the account's email.
        assertEquals(email, SettingsPanel.summary(host, R.string.pref_key_logout));

        // The same account adds a station on another device.
        String token = otherDevice("login", "{\"app_codename\":\"news\",\"email\":\"" + email + "\",\"password\":\"harbour1\"}")
                .get("user_token").getAsString();
        // The login reply's user_token authorises a favourites sync that adds the radio with id 4
        // to the same account, without going through the app on this device.
        otherDevice("favorites/sync", "{\"app_codename\":\"news\",\"user_token\":\"" + token
                + "\",\"operations\":[{\"action\":\"add\",\"element\":{\"radio\":4}}]}");

        // Log out: the favourites leave the device.
        SettingsPanel.tap(host, R.string.pref_key_logout);
        // Logout is confirmed when the station's name no longer appears in the screen text, so the
        // favourites shown have been cleared.
        host.runUntil(5000, () -> !host.shoot().contains("Pacific Pop FM"));
        // row gives -1 for an absent row, so 0 or more means the login row is offered again.
        assertTrue(SettingsPanel.row(host, R.string.pref_key_login) >= 0);

        // A wrong password is refused with its own text.
        SettingsPanel.tap(host, R.string.pref_key_login);
        // Kept so the test can check later that a refused login leaves this screen open.
        Activity login = host.current();
        type(R.id.et_register_email_wrapper, email);
        // Differs from the sign-up password, so the server refuses it.
        type(R.id.et_register_password_wrapper, "harbour2");
        click(R.id.btn_login);
        host.runUntil(5000, () -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // Password recovery: cancel goes back; then a code by mail, a new password, logged in.
        click(R.id.btn_recover_pw);
        // Cancel must return to the login form in the same activity, which btn_login being found
        // again proves.
        click(R.id.btn_cancel);
        assertNotNull(login.findViewById(R.id.btn_login));
        type(R.id.et_register_email_wrapper, email);
        click(R.id.btn_recover_pw);
        // The recovery field is prefilled from the email typed into the login form.
        assertEquals(email, text(R.id.et_recovery_email_wrapper));
        click(R.id.btn_ok);
        // The code field appears only after the server has accepted the recovery request.
        host.runUntil(5000, () -> login.findViewById(R.id.et_recovery_code_wrapper) != null);
        String mail = StandInServer.lastMail(email);
        // replaceAll("\\D", "") keeps only the digits of the last mail sent to this address, e.g.
        // "Your code is 4821" gives "4821".
        type(R.id.et_recovery_code_wrapper, mail.replaceAll("\\D", ""));
        type(R.id.et_recovery_password_wrapper, "harbour3");
        click(R.id.btn_ok);
        // Recovery ends by logging in with the new password and closing the login screen.
        host.runUntil(5000, login::isFinishing);

        // Logged in again, the account's favourites come to the grid.
        host.runUntil(5000, () -> host.shoot().contains("Rádio Tejo"));
        assertEquals(email, SettingsPanel.summary(host, R.string.pref_key_logout));
    }

    @Test
    public void googleSignInOnItsStandIn() {
        host = new Host("account-google");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);
        SettingsPanel.tap(host, R.string.pref_key_login);
        Activity login = host.current();

        // The user picks this Google account on the sign-in screen.
        GoogleSignInApi.setSignInAccount(new GoogleSignInAccount("ana@gmail.example", "Ana Costa", null));
        // The chosen account and its token are set before the click, so they are already there
        // when the app asks for them.
        GoogleAuthUtil.setToken("ana@gmail.example", "ya29.ana-standin");
        click(R.id.btn_login_google);
        // host.outside holds the intents the app sent out of itself; the first one must be the
        // Google sign-in request.
        host.runUntil(5000, () -> !host.outside.isEmpty());
        Intent signIn = host.outside.get(0);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // receiveResult hands the login activity RESULT_OK for that request, as if the user had
        // finished the sign-in screen; the empty Intent carries no data.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // The toast shows the account's display name, not its email.
        host.runUntil(5000, () -> "Logged in as Ana Costa".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        assertEquals("Ana Costa", SettingsPanel.summary(host, R.string.pref_key_logout));
    }

    @Test
    public void facebookSignInThroughTheFacebookSdk() {
        host = new Host("account-facebook");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);
        SettingsPanel.tap(host, R.string.pref_key_login);
        Activity login = host.current();
        click(R.id.btn_login_facebook);

        // The SDK's login screen shows Facebook's login page, where Rita logs in: the page sends
        // the app back her access token and signed user id.
        Activity facebook = host.current();
        // The login page is a WebView inside the latest dialog; SettingsPanel.find searches the
        // dialog's view tree for it.
        WebView page = SettingsPanel.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // signed_request is "signature." followed by the URL-safe, unwrapped, unpadded Base64 of a
        // JSON holding the user id, the part after the dot.
        String signed = "signature." + Base64.encodeToString("{\"user_id\":\"100201\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Passing the fbconnect success URL to the page's WebViewClient replays the redirect the
        // page would make; the token and signed_request travel in the fragment after '#'.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=EAAB-standin-token-rita&expires_in=5183999&signed_request=" + signed);
        host.run(500);
        // The SDK's screen must close once it has handled that redirect.
        assertTrue(facebook.isFinishing());

        host.runUntil(5000, () -> "Logged in as Rita Mendes".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        assertEquals("Rita Mendes", SettingsPanel.summary(host, R.string.pref_key_logout));
    }

    /** A request of another device to the app's server. */
    public static JsonObject otherDevice(String endpoint, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + StandInServer.HOST + ":"
                + StandInServer.PORT + "/api/" + endpoint).openConnection();
        // With output enabled, HttpURLConnection sends the body and turns the default GET into a
        // POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The body is written first; getInputStream then sends the request and throws an
        // IOException on an error status, which reaches the test through throws Exception.
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader answer = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // The reply must be a JSON object; Gson's getAsJsonObject throws IllegalStateException
            // for any other JSON.
            return new JsonParser().parse(answer).getAsJsonObject();
        }
    }

    /**
     * The id is that of a TextInputLayout in the current activity; the text goes into its inner
     * EditText.
     */
    private void type(int wrapper, String text) {
        ((TextInputLayout) host.current().findViewById(wrapper)).getEditText().setText(text);
    }

    private String text(int wrapper) {
        return ((TextInputLayout) host.current().findViewById(wrapper)).getEditText().getText().toString();
    }

    /**
     * After each click, 500 ms of the app runs so that screen changes and toasts appear before the
     * next step.
     */
    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.run(500);
    }
}
