/*
 * Encodes the non-null fields as a form body and hands it to HttpRequest.send. That call's
 * callback shows a failure toast on an empty reply and otherwise runs the success action.
 */
package app.browser.common.util;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import lib.ui.kit.util.Toasts;
import mark.vib.R;

/**
 * One form POST to a server, off the main thread. When the server accepts it the success action
 * runs on the main thread; otherwise a "failed" notice shows. Fields without a value are left out.
 */
public class HttpPostRequest {

    private final Context context;
    /**
     * This field is read only when the reply arrives on the main thread, so setting it after
     * post() still takes effect.
     */
    private Runnable onSuccess;

    public HttpPostRequest(Context context) {
        this.context = context;
    }

    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void post(String url, Map<String, String> fields) {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                form.appendQueryParameter(field.getKey(), field.getValue());
            }
        }
        // Uri.Builder percent-encodes keys and values, e.g. {q: "a b"} gives "q=a%20b". With no
        // fields the query is null, hence the "" below.
        String body = form.build().getEncodedQuery();
        HttpRequest request = new HttpRequest(context);
        request.setCallback(reply -> {
            // HttpRequest gives "" for errors and non-200 codes, so "" means failure. A 200 reply
            // with an empty body also counts as failure here.
            if (reply.isEmpty()) {
                Toasts.toast(context, R.string.str00ae);
            } else if (onSuccess != null) {
                onSuccess.run();
            }
        });
        request.send(url, body == null ? "" : body);
    }
}
