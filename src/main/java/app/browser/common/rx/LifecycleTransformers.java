/*
 * Binds Rx streams to a lifecycle or a view model's disposables so that the stream is disposed
 * when that scope ends. For each subscription, a LifecycleTransformer gets a fresh Binding through
 * defer. It passes the upstream disposable to attach on subscribe and calls release when the
 * stream ends for any reason. LifecycleBinding does its observer work on the main thread and uses
 * a released flag to handle the race between a posted observe and an early release.
 * CompositeBinding relies on the view model's CompositeDisposable.
 */
package app.browser.common.rx;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Supplier;

import mark.via.common.rx.AutoDisposeViewModel;

/**
 * Rx transformers, used with compose(...), that dispose a stream when the lifecycle it is bound
 * to ends: a LifecycleOwner reaching DESTROYED (for a fragment's view lifecycle owner that is
 * onDestroyView) or an AutoDisposeViewModel being cleared. A disposed stream delivers nothing
 * more, neither items nor errors.
 */
public final class LifecycleTransformers {

    /**
     * Used to move observer work onto the main thread when attach or release runs on another
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LifecycleTransformers() {
    }

    public static <T> LifecycleTransformer<T> bind(LifecycleOwner owner) {
        Lifecycle lifecycle = owner.getLifecycle();
        // The lifecycle is taken when bind is called. For a fragment, pass the view lifecycle
        // owner so that streams end at onDestroyView and not when the fragment is destroyed.
        return new LifecycleTransformer<>(() -> new LifecycleBinding(lifecycle));
    }

    /** Binds to a view model: the stream is disposed when the view model is cleared. */
    public static <T> LifecycleTransformer<T> fromViewModel(AutoDisposeViewModel viewModel) {
        CompositeDisposable disposables = viewModel.getDisposables();
        return new LifecycleTransformer<>(() -> new CompositeBinding(disposables));
    }

    /** The transformer for the Rx types the pages use; each subscription gets its own binding. */
    public static final class LifecycleTransformer<T> implements ObservableTransformer<T, T>,
            SingleTransformer<T, T>, MaybeTransformer<T, T> {

        /**
         * Called once per subscription, so that concurrent subscriptions never share a binding.
         */
        private final Supplier<Binding> bindings;

        LifecycleTransformer(Supplier<Binding> bindings) {
            this.bindings = bindings;
        }

        @NonNull
        @Override
        public ObservableSource<T> apply(@NonNull Observable<T> upstream) {
            // defer makes the binding at subscribe time. doFinally runs after completion, error or
            // downstream disposal, so release runs exactly once for each subscription.
            return Observable.defer(() -> {
                Binding binding = bindings.get();
                return upstream.doOnSubscribe(binding::attach).doFinally(binding::release);
            });
        }

        @NonNull
        @Override
        public SingleSource<T> apply(@NonNull Single<T> upstream) {
            return Single.defer(() -> {
                Binding binding = bindings.get();
                return upstream.doOnSubscribe(binding::attach).doFinally(binding::release);
            });
        }

        @NonNull
        @Override
        public MaybeSource<T> apply(@NonNull Maybe<T> upstream) {
            return Maybe.defer(() -> {
                Binding binding = bindings.get();
                return upstream.doOnSubscribe(binding::attach).doFinally(binding::release);
            });
        }
    }

    /** Ties one subscription to its scope. */
    interface Binding {
        /** Called with the upstream once subscribed; disposes it when the scope ends. */
        void attach(Disposable upstream);

        /** Called when the stream terminated or was disposed downstream. */
        void release();
    }

    private static final class CompositeBinding implements Binding {
        private final CompositeDisposable disposables;
        /**
         * Volatile because attach and release may run on different threads.
         */
        private volatile Disposable upstream;

        CompositeBinding(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        @Override
        public void attach(Disposable upstream) {
            this.upstream = upstream;
            // Disposes the upstream at once when the view model is already cleared.
            disposables.add(upstream);
        }

        @Override
        public void release() {
            Disposable d = upstream;
            if (d != null) {
                // delete removes the disposable without disposing it, so finished streams do not
                // pile up in the view model's set.
                disposables.delete(d);
            }
        }
    }

    /** Lifecycle observers are added and removed on the main thread, as Lifecycle requires. */
    private static final class LifecycleBinding implements Binding, LifecycleEventObserver {
        private final Lifecycle lifecycle;
        private Disposable upstream;
        /**
         * Set by end or release and read under the lock. Once set, no observer is added and a
         * second release does nothing.
         */
        private boolean released;

        LifecycleBinding(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        @Override
        public void attach(Disposable upstream) {
            synchronized (this) {
                this.upstream = upstream;
            }
            // Lifecycle.addObserver has to run on the main thread, but attach runs on whichever
            // thread subscribes.
            runOnMain(this::observe);
        }

        private void observe() {
            synchronized (this) {
                // A release can come before a posted observe runs; adding the observer then would
                // leave it registered for good.
                if (released) {
                    return;
                }
            }
            // An observer added to a destroyed lifecycle never gets ON_DESTROY, so the stream is
            // ended at once.
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                end();
            } else {
                lifecycle.addObserver(this);
            }
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                end();
            }
        }

        private void end() {
            Disposable d;
            synchronized (this) {
                released = true;
                d = upstream;
            }
            lifecycle.removeObserver(this);
            if (d != null) {
                // Disposing runs doFinally and so release, which returns early because released is
                // already true.
                d.dispose();
            }
        }

        @Override
        public void release() {
            synchronized (this) {
                if (released) {
                    return;
                }
                released = true;
            }
            // If observe is still waiting on the main queue, it sees released and does not add the
            // observer, so this removal is harmless.
            runOnMain(() -> lifecycle.removeObserver(this));
        }
    }

    private static void runOnMain(Runnable action) {
        // Runs inline on the main thread, so the observer is already registered when attach
        // returns there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }
}
