/*
 * Handles the OK button of the login form. It sends the entered e-mail, the password and the
 * device uid to RadarApi.login. It then either stores the account in the shared settings and
 * refreshes the settings dialog, or shows a toast.
 */
package com.oblafen;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Logs in with the e-mail and password of the login form. The server answers with "ok", and on
 * success with "user_uid", "name", "activated" and optionally "token"; a refusal gives "error".
 * Only an accepted login changes the settings.
 */
class LoginClickListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;
    final EditText etPassword;
    final EditText etName;
    final Context context;

    LoginClickListener(SettingsDialog aSettingsDialog, EditText etPassword, EditText etName, Context context) {
        dialog = aSettingsDialog;
        this.etPassword = etPassword;
        this.etName = etName;
        this.context = context;
    }

    public void onClick(DialogInterface d, int which) {
        String login = etName.getText().toString();
        String password = etPassword.getText().toString();
        // The device uid from the settings goes with every login.
        JSONObject jObject = RadarApi.login(login, password, RadarApplication.settings.getDeviceUid());
        // A null answer is taken as no connection, and nothing is changed.
        if (jObject == null) {
            Toast.makeText(context, R.string.no_connection_to_site, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A missing "ok" counts as a refusal.
            if (jObject.has("ok") && jObject.getBoolean("ok")) {
                // getString and getBoolean throw when a key is missing, and that ends in the
                // generic failure toast below with nothing saved.
                String userUid = jObject.getString("user_uid");
                String name = jObject.getString("name");
                boolean activated = jObject.getBoolean("activated");
                // The e-mail serves as both the login and the author e-mail for comments.
                RadarApplication.settings.setLogin(login);
                RadarApplication.settings.setUserUid(userUid);
                RadarApplication.settings.setAuthor(name);
                RadarApplication.settings.setAuthorEmail(login);
                RadarApplication.settings.setAuthorEmailVerified(activated);
                // A missing token stores null and replaces any earlier token.
                RadarApplication.settings.setToken(jObject.optString("token", null));
                // Saved before the dialog is refreshed, so updateLoginState sees the new account.
                RadarApplication.settings.save();
                dialog.updateLoginState();
            } else {
                // Shows the server's own error text, or the generic failure text when there is
                // none.
                Toast.makeText(context, jObject.optString("error", context.getString(R.string.login_failed)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.login_failed, Toast.LENGTH_LONG).show();
        }
    }
}
