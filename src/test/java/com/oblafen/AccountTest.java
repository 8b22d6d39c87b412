/*
 * Robolectric tests of the account flow in SettingsDialog, run end to end against the RadarServer
 * that AppRule starts. Each test opens the settings and walks the Login button's chain of
 * AlertDialogs through the login, register and openForm helpers. It then checks the saved
 * preferences, which buttons are visible, and what the server holds. Stored values are always read
 * through a new RadarSettings over app.prefs(), so they reflect what was saved rather than what
 * the dialog keeps in memory.
 */
package com.oblafen;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public AppRule app = new AppRule();

    /** Job 12: login with a known account stores it and switches the buttons; logout clears it. */
    @Test
    public void loginStoresAccountAndLogoutClearsIt() {
        SettingsDialog dialog = SettingsTest.openSettings(app.launch());
        // At the start nobody is logged in: only Login is visible and Logout is gone.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLogout).getVisibility());

        login(dialog, "driver@example.com", "secret123");

        // A fresh RadarSettings over the preferences shows what the login wrote.
        RadarSettings stored = new RadarSettings(app.prefs());
        assertTrue(stored.isLoggedIn());
        assertEquals("driver@example.com", stored.getLogin());
        assertEquals("driver@example.com", stored.getAuthorEmail());
        assertEquals("u1001", stored.getUserUid());
        // A login counts the e-mail as verified, so the Verify button is expected to be hidden
        // below.
        assertTrue(stored.isAuthorEmailVerified());
        // The token is compared with the server's own record for the account, not with a literal.
        assertEquals(app.server.getAccount("driver@example.com").token, stored.getToken());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonLogout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonVerify).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.text_login_info)).getText().toString().contains("driver@example.com"));

        // After logout, stored is re-created so the checks see the preferences as they are after
        // the click.
        dialog.findViewById(R.id.buttonLogout).performClick();
        stored = new RadarSettings(app.prefs());
        assertFalse(stored.isLoggedIn());
        assertNull(stored.getAuthorEmail());
        assertNull(stored.getToken());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLogout).getVisibility());
    }

    /** A wrong password is refused with the server's message and stores nothing. */
    @Test
    public void wrongPasswordIsRefusedWithServerMessage() {
        SettingsDialog dialog = SettingsTest.openSettings(app.launch());

        login(dialog, "driver@example.com", "wrong");

        // The toast carries the server's error text as is, not a string resource of the app, so
        // this literal must match the server.
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        RadarSettings stored = new RadarSettings(app.prefs());
        // The refused login left nothing behind: not logged in and no uid.
        assertFalse(stored.isLoggedIn());
        assertNull(stored.getUserUid());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonLogin).getVisibility());
    }

    /** Registration checks its fields, registers, asks to confirm the e-mail; verify marks it once the server has. */
    @Test
    public void registerChecksFieldsThenVerifyMarksAccount() {
        SettingsDialog dialog = SettingsTest.openSettings(app.launch());
        // The e-mail confirmation dialog's title is expected once after registering and again
        // after a verify that the server does not yet confirm.
        String confirm = dialog.getContext().getString(R.string.register_confirm);

        // An empty e-mail is refused locally with the fill-fields toast.
        register(dialog, "Ivan", "", "secret", "secret");
        assertEquals(dialog.getContext().getString(R.string.register_fill_fields), ShadowToast.getTextOfLatestToast());
        // Passwords that differ are refused as well, with their own toast.
        register(dialog, "Ivan", "ivan@example.com", "secret", "other");
        assertEquals(dialog.getContext().getString(R.string.register_passwords_differ), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server: no account exists for the address.
        assertNull(app.server.getAccount("ivan@example.com"));

        // With valid fields the account is created on the server and the confirmation dialog
        // opens.
        register(dialog, "Ivan", "ivan@example.com", "secret", "secret");
        assertNotNull(app.server.getAccount("ivan@example.com"));
        assertEquals(confirm, shadowDialog().getTitle());
        RadarSettings stored = new RadarSettings(app.prefs());
        // Registration stores the new uid and the name as author, and leaves the e-mail
        // unverified.
        assertEquals("u1002", stored.getUserUid());
        assertEquals("Ivan", stored.getAuthor());
        assertFalse(stored.isAuthorEmailVerified());
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the confirmation dialog is accepted and the looper drained, the settings show the
        // Verify button.
        AppRule.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonVerify).getVisibility());

        // not yet confirmed on the server: asked again
        ShadowAlertDialog.reset();
        // Dialog records were reset just before, so a confirmation dialog found after this click
        // was opened by it. The server has not confirmed yet, so the flag stays false.
        dialog.findViewById(R.id.buttonVerify).performClick();
        assertFalse(new RadarSettings(app.prefs()).isAuthorEmailVerified());
        assertEquals(confirm, shadowDialog().getTitle());

        // The account is marked confirmed on the server. No idle follows the next click, so its
        // result must already be in place when performClick returns.
        app.server.verifyAccount("ivan@example.com");
        dialog.findViewById(R.id.buttonVerify).performClick();
        // A confirmed verify stores the flag, shows the confirm-email toast and hides the button.
        assertTrue(new RadarSettings(app.prefs()).isAuthorEmailVerified());
        assertEquals(dialog.getContext().getString(R.string.user_confirm_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonVerify).getVisibility());
    }

    /** Login button → "are you registered?" yes → login form → OK. */
    private static void login(SettingsDialog dialog, String email, String password) {
        // Answering yes to "are you registered?" leads to the login form.
        AlertDialog form = openForm(dialog, DialogInterface.BUTTON_POSITIVE);
        ((EditText) form.findViewById(R.id.dialog_login_email)).setText(email);
        ((EditText) form.findViewById(R.id.dialog_login_password)).setText(password);
        // OK on the form; idle then runs what the click posted to the main looper, such as the
        // result and any toast.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
    }

    /** Login button → "are you registered?" no → registration form → register. */
    private static void register(SettingsDialog dialog, String name, String email, String password, String password2) {
        // Answering no leads to the registration form instead.
        AlertDialog form = openForm(dialog, DialogInterface.BUTTON_NEGATIVE);
        ((EditText) form.findViewById(R.id.dialog_register_name)).setText(name);
        ((EditText) form.findViewById(R.id.dialog_register_email)).setText(email);
        ((EditText) form.findViewById(R.id.dialog_register_password)).setText(password);
        ((EditText) form.findViewById(R.id.dialog_register_password2)).setText(password2);
        // The register button is the form's positive button; idle lets its outcome reach the
        // dialog.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
    }

    /**
     * Clicks Login, checks that the question dialog asks about registration, presses the given
     * answer and returns the dialog that opened next.
     */
    private static AlertDialog openForm(SettingsDialog dialog, int answer) {
        dialog.findViewById(R.id.buttonLogin).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(R.string.login_form_are_you_registered), shadowDialog().getMessage().toString());
        choice.getButton(answer).performClick();
        AppRule.idle();
        // After idling, the newest dialog is taken to be the form opened by the answer. The
        // caller's field lookups depend on no other dialog opening in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ShadowAlertDialog shadowDialog() {
        // Shadow of the newest AlertDialog, used to read its title and message.
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
