/*
 * Turns a TextView's content into an Observable of text strings. A TextWatcher is added on
 * subscribe and removed on disposal.
 */
package app.browser.common.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;

/** Rx streams of a text field's content. */
public final class TextChangeObservables {

    private TextChangeObservables() {
    }

    /**
     * The text of the view: the current text first, then the text after every change. Each item
     * is a snapshot, so it stays valid on other threads. Subscribe on the main thread.
     */
    public static Observable<CharSequence> textChanges(TextView view) {
        return Observable.create(emitter -> {
            // Throws off the main thread; Observable.create turns the exception into an onError
            // for the subscriber.
            MainThreadDisposable.verifyMainThread();
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!emitter.isDisposed()) {
                        // s is the view's live buffer, so a String copy is sent in its place.
                        emitter.onNext(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            // The current text goes out before the watcher is added, so the first item is never a
            // change.
            emitter.onNext(view.getText().toString());
            view.addTextChangedListener(watcher);
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // MainThreadDisposable runs this on the main thread even when disposal happens
                    // elsewhere, because listeners must be removed there.
                    view.removeTextChangedListener(watcher);
                }
            });
        });
    }
}
