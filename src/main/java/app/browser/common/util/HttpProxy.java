/*
 * Replaces the JVM-wide default ProxySelector with one that sends every URI through a single HTTP
 * proxy, or puts back the selector saved at class load. The state lives in ProxySelector's static
 * default, so the last apply() wins for every later connection.
 */
package app.browser.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The proxy of the proxy page for the app's own HTTP connections (downloads, filter lists, sync,
 * the assistant): every URL connection the app opens asks the default ProxySelector.
 */
public final class HttpProxy {

    /**
     * Captured once when the class loads, before any apply() replaces the default, so it can be
     * restored.
     */
    private static final ProxySelector SYSTEM = ProxySelector.getDefault();

    private HttpProxy() {
    }

    /** Uses the proxy at host:port; "" (or a text without a port) leaves the system's choice. */
    public static void apply(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        int port = -1;
        try {
            port = colon > 0 ? Integer.parseInt(hostPort.substring(colon + 1)) : -1;
        } catch (NumberFormatException ignored) {
        }
        if (port < 0 || port > 0xFFFF) {
            ProxySelector.setDefault(SYSTEM);
            return;
        }
        // Left unresolved, so the host name is looked up when a connection uses it, not here.
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(hostPort.substring(0, colon), port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
