package app.url;

/** Options of a header set on a {@link RequestBuilder}; none are defined yet. */
public final class RequestCapabilities {
}
