/*
 * Wraps each observer so that a value set through setValue reaches observers at most once.
 */
package app.browser.common;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A value that is delivered once: after an observer has had it, an observer that starts later (a
 * page shown again) does not get it again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set by setValue and cleared by the first wrapped observer that delivers the value; all
     * observers share it.
     */
    private final AtomicBoolean pending = new AtomicBoolean();

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, value -> {
            // Only the first observer to run takes the value. LiveData replays the last value to
            // an observer that becomes active again, but by then the flag is false, so the replay
            // is dropped.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        pending.set(true);
        super.setValue(value);
    }
}
