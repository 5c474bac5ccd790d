/*
 * Contract for writing text in pieces, replacing everything written so far, and closing; each
 * write reports a WriteResult.
 */
package app.url;

/** Somewhere text is written to, piece by piece. */
public interface TextSink {

    WriteResult write(String text);

    /** Throws away what was written before, then writes text. */
    WriteResult overwrite(String text);

    void close();
}
