/*
 * Runs DeviceCredentials.check on behalf of a fragment and turns its yes-or-no answer into
 * onSuccess or onCancel.
 */
package app.files.browse.dialog;

import androidx.fragment.app.Fragment;

import mark.via.stub.DeviceCredentials;

/** The identity check for a page: the device's answer reaches the page while it is still there. */
public class FragmentDialogsImpl implements FragmentDialogs {

    private final Fragment fragment;

    public FragmentDialogsImpl(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void confirm(String title, String message, ActionCallback callback) {
        DeviceCredentials.check(title, message, passed -> {
            // An answer that arrives after the fragment was removed is dropped, so neither
            // callback runs against a page that is gone.
            if (!fragment.isAdded()) {
                return;
            }
            if (passed) {
                callback.onSuccess();
            } else {
                callback.onCancel();
            }
        });
    }
}
