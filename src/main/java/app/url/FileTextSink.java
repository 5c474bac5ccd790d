/*
 * Buffers text into one file and keeps a single lazily opened writer between calls. write opens
 * the file in append mode on the first non-empty text, and overwrite closes any current writer and
 * reopens the file in truncate mode before handing the text to write, so later write calls keep
 * adding to the truncated file. Text stays in the buffer until close flushes it. Open failures
 * escape unchecked through sneakyThrow.
 */
package app.url;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 重要：使用该类时，外部一定要调用 close() ！！！
 * 未 close() 时缓冲中的内容可能未写入文件。
 *
 * 写入到文件，未做备份。
 */
public final class FileTextSink implements TextSink {

    @NonNull
    public final String filePath;

    @Nullable
    public Writer writer;

    public FileTextSink(@NonNull String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.filePath = filePath;
    }

    @NonNull
    @Override
    public WriteResult write(@Nullable String text) {
        try {
            // Null or empty text succeeds without opening anything, so no file is created by it.
            if (text == null || text.length() == 0)
                return WriteResult.instance.ok();

            if (writer == null) {
                writer = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(new File(filePath), true)));
            }
            try {
                if (writer != null) writer.write(text);
                return WriteResult.instance.ok();
            } catch (IOException e) {
                // Write failures come back as a result with code 1001 instead of an exception, and
                // the writer stays open for later calls.
                return new WriteResult(1001,
                    "File write error: " + e.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @NonNull
    @Override
    public WriteResult overwrite(@Nullable String text) {
        try {
            // The old writer is flushed and closed first; its pending text reaches the file and is
            // then cut away by the truncating stream below.
            close();
            writer = new BufferedWriter(
                new OutputStreamWriter(
                    new FileOutputStream(new File(filePath), false)));
            // With null or empty text the file is left truncated to zero length and the result is
            // ok.
            return write(text);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        if (writer == null) return;
        // Flush and close errors are swallowed; writer becomes null only when close returns
        // normally, so a failed close keeps the old writer.
        try { if (writer != null) writer.flush(); } catch (IOException e1) {}
        try { if (writer != null) writer.close(); writer = null; } catch (IOException e2) {}
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so a checked exception is thrown as is without wrapping;
        // the declared return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
