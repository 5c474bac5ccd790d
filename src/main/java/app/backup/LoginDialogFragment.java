/*
 * A dialog with two text fields built in code, one for the account name and one for the password.
 * OK reads both fields and passes them to the listener set with setOnLoginListener, if there is
 * one. Cancel only closes the dialog. The dialog itself signs in to nothing.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import mark.vib.R;

/**
 * The sign-in dialog: account name and password; OK hands both to the listener. (Sign-in itself
 * is the sync server's: the account page sends them to it.)
 */
public class LoginDialogFragment extends DialogFragment {

    /** Receives the account name and password typed. */
    public interface OnLoginListener {
        void onLogin(String account, String psw);
    }

    /**
     * Kept only in this instance. When it is null, OK still closes the dialog but nothing hears
     * the input.
     */
    private OnLoginListener listener;

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are built in code, with no layout resource, and stacked vertically inside the
        // dialog's custom view.
        LinearLayout fields = new LinearLayout(requireContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(requireContext());
        name.setHint(R.string.str0127);
        name.setSingleLine();
        EditText password = new EditText(requireContext());
        password.setHint(R.string.str018c);
        // The password variation has to be combined with TYPE_CLASS_TEXT for the field to mask
        // what is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.addView(name);
        fields.addView(password);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.str03d7)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // Only the account name is trimmed. The password is passed exactly as
                        // typed, so leading or trailing spaces in it are kept.
                        listener.onLogin(name.getText().toString().trim(),
                                password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
