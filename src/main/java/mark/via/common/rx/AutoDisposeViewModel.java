/*
 * Keeps all Rx subscriptions of a ViewModel in one CompositeDisposable and disposes them together
 * when the ViewModel is cleared.
 */
package mark.via.common.rx;

import androidx.lifecycle.ViewModel;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * ViewModel whose Rx subscriptions end when it is cleared. Streams are tied to it with
 * LifecycleTransformers.fromViewModel.
 */
public abstract class AutoDisposeViewModel extends ViewModel {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /** The subscriptions that are disposed in onCleared. */
    public final CompositeDisposable getDisposables() {
        return disposables;
    }

    @Override
    protected void onCleared() {
        // Once disposed, the composite disposes anything added to it later, so streams tied after
        // clearing stop at once.
        disposables.dispose();
        super.onCleared();
    }
}
