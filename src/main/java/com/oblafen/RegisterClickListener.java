/*
 * Handles the OK button of the registration form. It checks the fields on the device, then sends
 * e-mail, password, name, phone and device uid to RadarApi.register. On success it stores the new
 * account in the settings and shows the confirmation notice; otherwise it shows a toast. Unlike
 * LoginClickListener, it stores no login and no token.
 */
package com.oblafen;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Registers the account of the registration form. Name, e-mail and password are required and the
 * two passwords must match. The server answers with "ok", and on success with "user_uid"; a
 * refusal gives "error". Only an accepted registration changes the settings: the user id, name
 * and e-mail are stored, not yet verified, so the verify button appears.
 */
class RegisterClickListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;
    final EditText etPassword1;
    final EditText etPassword2;
    final EditText etPhone;
    final EditText etName;
    final EditText etEmail;
    final TextView tvDesc;
    final Context context;

    RegisterClickListener(SettingsDialog aSettingsDialog, EditText etPassword1, EditText etPassword2, EditText etPhone,
            EditText etName, EditText etEmail, TextView tvDesc, Context context) {
        dialog = aSettingsDialog;
        this.etPassword1 = etPassword1;
        this.etPassword2 = etPassword2;
        this.etPhone = etPhone;
        this.etName = etName;
        this.etEmail = etEmail;
        this.tvDesc = tvDesc;
        this.context = context;
    }

    public void onClick(DialogInterface d, int which) {
        String name = etName.getText().toString();
        // The phone is the one field that may stay empty.
        String phone = etPhone.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword1.getText().toString();
        // Each check stops at the first problem, so nothing is sent until all of them pass.
        if (name.length() == 0 || email.length() == 0 || password.length() == 0) {
            Toast.makeText(context, R.string.register_fill_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first password is sent; the second one is used only for this comparison.
        if (!password.equals(etPassword2.getText().toString())) {
            Toast.makeText(context, R.string.register_passwords_differ, Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject jObject = RadarApi.register(email, password, name, phone, RadarApplication.settings.getDeviceUid());
        // A null answer is taken as no connection, and nothing is stored.
        if (jObject == null) {
            Toast.makeText(context, R.string.no_connection_to_site, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A missing "ok" counts as a refusal.
            if (jObject.has("ok") && jObject.getBoolean("ok")) {
                // A missing user_uid throws here and ends in the generic failure toast below, with
                // nothing saved.
                RadarApplication.settings.setUserUid(jObject.getString("user_uid"));
                RadarApplication.settings.setAuthor(name);
                RadarApplication.settings.setAuthorEmail(email);
                // The server answer is not read for verification; a new account always starts
                // unverified.
                RadarApplication.settings.setAuthorEmailVerified(false);
                RadarApplication.settings.save();
                // The notice's button is handled by DismissRefreshListener, which refreshes the
                // login state.
                dialog.showRegisterConfirm(context);
            } else {
                // Shows the server's own error text, or the generic failure text when there is
                // none.
                Toast.makeText(context, jObject.optString("error", context.getString(R.string.register_failed)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.register_failed, Toast.LENGTH_LONG).show();
        }
    }
}
