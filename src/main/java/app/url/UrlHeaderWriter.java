/*
 * Adds headers to a request builder through a stateless singleton. Each method does nothing when
 * the builder is null, and the methods that take a string also skip a null or empty one. Otherwise
 * a method builds a value from HeaderValues and passes it to RequestBuilder.Companion.set$default
 * with null capabilities. The builder is the only state these methods touch.
 */
package app.url;

import kotlin.text.StringsKt;

public final class UrlHeaderWriter {
    /**
     * The class declares no other fields, so this one object serves every caller.
     */
    public static final UrlHeaderWriter INSTANCE = new UrlHeaderWriter();

    public final void addAcceptEncoding(RequestBuilder requestBuilder) {
        if (requestBuilder != null) {
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.acceptEncoding(), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    /**
     * Sets two values in a fixed order: first the caller's string wrapped by header(), then the
     * authorization scheme value. Neither is set when the builder is null or the string is null or
     * empty.
     */
    public final void addAuthorization(RequestBuilder requestBuilder, String str) {
        if (requestBuilder != null && str != null && str.length() != 0) {
            HeaderValues instance = HeaderValues.INSTANCE;
            RequestBuilder.Companion.set$default(requestBuilder, instance.header(str), (RequestCapabilities) null, 2, (Object) null);
            RequestBuilder.Companion.set$default(requestBuilder, instance.authorizationScheme(), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    public final void addCacheControl(RequestBuilder requestBuilder) {
        if (requestBuilder != null) {
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.cacheControl(), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    public final void addContentType(RequestBuilder requestBuilder) {
        if (requestBuilder != null) {
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.contentType(), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    public final void addHeader(RequestBuilder requestBuilder, String str) {
        if (requestBuilder != null && str != null && str.length() != 0) {
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.header(str), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    /**
     * For the input ab"c the replacement produces ab\"c, and quotedValue then wraps that text. A
     * null or empty value adds nothing.
     */
    public final void addQuotedHeader(RequestBuilder requestBuilder, String str) {
        if (requestBuilder != null && str != null && str.length() != 0) {
            // Escape double quotes before the value is quoted.
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.quotedValue(StringsKt.replace(str, "\"", "\\\"", false)), (RequestCapabilities) null, 2, (Object) null);
        }
    }

    public final void addUserAgent(RequestBuilder requestBuilder) {
        if (requestBuilder != null) {
            RequestBuilder.Companion.set$default(requestBuilder, HeaderValues.INSTANCE.userAgent(), (RequestCapabilities) null, 2, (Object) null);
        }
    }
}
