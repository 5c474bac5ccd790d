/*
 * Declares the single method through which a request reports each TestResult it produces.
 */
package app.core.ai.provider;

/**
 * Told how a request goes: once for each part of a streamed reply, then once when it is done or
 * failed. Called on the request's own thread, not the main thread.
 */
public interface TestCallback {

    void onResult(TestResult result);
}
