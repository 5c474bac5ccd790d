/*
 * Carries one unchangeable snapshot of a request: all five values are fixed in the constructor and
 * only read afterwards.
 */
package app.core.ai.provider;

/**
 * Where a request stands: the reply text so far (or the error text of a failure), the model
 * that answered, the time since the request was sent and whether the reply is complete.
 */
public class TestResult {

    /**
     * Read together with done: a streamed part has success true and done false, while the last
     * result has done true with either value.
     */
    private final boolean success;
    private final boolean done;
    private final String text;
    private final String model;
    private final long elapsed;

    public TestResult(boolean success, boolean done, String text, String model, long elapsed) {
        this.success = success;
        this.done = done;
        this.text = text;
        this.model = model;
        this.elapsed = elapsed;
    }

    public boolean isSuccess() {
        return success;
    }

    /** True for the last result of a request: the whole reply, or a failure. */
    public boolean isDone() {
        return done;
    }

    public String getText() {
        return text;
    }

    public String getModel() {
        return model;
    }

    /** Milliseconds from sending the request to this result. */
    public long getElapsed() {
        return elapsed;
    }
}
