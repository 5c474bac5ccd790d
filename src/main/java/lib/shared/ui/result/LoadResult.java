/*
 * Wraps a value that may be null in an object that is never null. Success means only that the
 * value is not null, and getData returns null for a failed result.
 */
package lib.shared.ui.result;

/**
 * Result of a background load: the loaded value, or nothing when the load found none. It lets a
 * reactive stream, which cannot carry null, hand on a missing value.
 */
public final class LoadResult<T> {

    private final T value;

    private LoadResult(T value) {
        this.value = value;
    }

    /** A result holding this value; a null value makes a failed result. */
    public static <T> LoadResult<T> of(T value) {
        return new LoadResult<>(value);
    }

    public boolean isSuccess() {
        return value != null;
    }

    public T getData() {
        return value;
    }
}
