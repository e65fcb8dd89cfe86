/*
 * Handles the confirm button of a pass-code dialog. It compares the text typed into the given
 * field with the stored "PassCodeMain" preference, and on a mismatch it shows a wrong-code toast
 * and finishes the activity. In every case it then toggles the soft keyboard.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class PassCodeListener implements DialogInterface.OnClickListener {

    private final EditText passCodeField;

    final MainActivity activity;

    PassCodeListener(MainActivity activity, EditText passCodeField) {
        this.activity = activity;
        this.passCodeField = passCodeField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String userEnteredPassCode = passCodeField.getText().toString();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String PassCodeMain =sharedPreferences.getString("PassCodeMain", "");

        if (!PassCodeMain.equals(userEnteredPassCode)) {

            Toast t = Toast.makeText(activity, R.string.wrong_code, Toast.LENGTH_LONG);
            t.show();

            // finish() does not return from this method, so the keyboard toggle below still runs
            // after a wrong code.
            activity.finish();

        }

        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility, so the result depends on
        // whether the keyboard is showing when the button is pressed.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
