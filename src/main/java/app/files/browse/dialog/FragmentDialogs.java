/*
 * Has one abstract method, confirm; showConfirm and show forward to it unchanged, so an
 * implementation writes confirm alone and all three behave the same.
 */
package app.files.browse.dialog;

/**
 * Asks the user to prove who they are (the device's identity check) before a page shows, copies
 * or exports saved passwords; the callback hears whether they did.
 */
public interface FragmentDialogs {

    void confirm(String title, String message, ActionCallback callback);

    default void showConfirm(String title, String message, ActionCallback callback) {
        confirm(title, message, callback);
    }

    default void show(String title, String message, ActionCallback callback) {
        confirm(title, message, callback);
    }
}
