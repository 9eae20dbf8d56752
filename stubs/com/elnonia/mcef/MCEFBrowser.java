// Stand-in: the real browser is Chromium drawn into the game, a renderer and a host that are
// not on these machines. This one keeps what it was made with and whether it is closed.
package com.elnonia.mcef;

/**
 * A browser showing one URL.
 */
public class MCEFBrowser {
    private final String url;
    private final boolean transparent;
    private volatile boolean closed;

    MCEFBrowser(String url, boolean transparent) {
        this.url = url;
        this.transparent = transparent;
    }

    /**
     * Close this browser.
     *
     * @param force Whether to close without waiting for the page
     */
    public void close(boolean force) {
        closed = true;
    }

    /**
     * @return Whether this browser was closed
     */
    public boolean isClosed() {
        return closed;
    }
}
