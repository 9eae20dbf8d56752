/*
 * Checks the pool through its public calls. Shared browsers are reused only for the same URL and
 * transparency. Release closes non-shared and foreign browsers but leaves shared ones open.
 * Cleanup closes only released browsers that have been idle past five minutes, and requesting a
 * 51st pooled browser closes an aged idle one. Shutdown closes every browser and still lets the
 * pool hand out new ones. The age helper rewrites the pool's private access times by reflection,
 * so the timeout is tested without waiting.
 */
package com.elnonia.mcef;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BrowserPoolManagerTest {
    private static final String URL = "https://e.example/";
    private final BrowserPoolManager pool = new BrowserPoolManager();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty pool and
     * new owners.
     */
    private final Object a = new Object(), b = new Object(), c = new Object();

    @Test
    void getReusesOnlySharedBrowsersOfTheSameUrlAndTransparency() {
        MCEFBrowser shared = pool.getBrowser(URL, false, true, a);
        assertSame(shared, pool.getBrowser(URL, false, true, b));
        // A different transparency flag, or a non-shared request, must yield a different browser
        // even for the same URL.
        assertNotSame(shared, pool.getBrowser(URL, true, true, c));
        assertNotSame(shared, pool.getBrowser(URL, false, false, c));

        // The non-shared request must not have pushed the shared browser out of the pool.
        pool.releaseBrowser(shared, a);
        assertFalse(shared.isClosed());
        assertSame(shared, pool.getBrowser(URL, false, true, c));
    }

    @Test
    void releaseClosesNonSharedAndUnknownBrowsersButKeepsSharedOnes() {
        MCEFBrowser own = pool.getBrowser(URL, false, false, a);
        pool.releaseBrowser(own, a);
        assertTrue(own.isClosed());

        MCEFBrowser shared = pool.getBrowser(URL, false, true, a);
        pool.getBrowser(URL, false, true, b);
        pool.releaseBrowser(shared, a);
        pool.releaseBrowser(shared, b);
        assertFalse(shared.isClosed());

        MCEFBrowser stranger = MCEF.createBrowser(URL, false);
        pool.releaseBrowser(stranger, a);
        assertTrue(stranger.isClosed());
    }

    @Test
    void cleanupClosesOnlyUnownedBrowsersIdleForFiveMinutes() throws Exception {
        MCEFBrowser idle = pool.getBrowser("idle", false, true, a);
        MCEFBrowser owned = pool.getBrowser("owned", false, true, a);
        MCEFBrowser recent = pool.getBrowser("recent", false, true, b);
        pool.releaseBrowser(idle, a);
        // recent is released only after aging, so its time is expected to be fresh when cleanup
        // runs, while owned is never released and still has owner a.
        age(pool);
        pool.releaseBrowser(recent, b);
        pool.cleanup();
        assertTrue(idle.isClosed());
        assertFalse(owned.isClosed());
        assertFalse(recent.isClosed());
        assertNotSame(idle, pool.getBrowser("idle", false, true, a));

        BrowserPoolManager full = new BrowserPoolManager();
        MCEFBrowser old = full.getBrowser("old", false, true, a);
        full.releaseBrowser(old, a);
        age(full);
        // Adds pages 1 to 49, which brings the pool to 50 browsers including old, so page50 below
        // is the 51st.
        for (int i = 1; i < 50; i++) {
            full.getBrowser("page" + i, false, true, a);
        }
        assertFalse(old.isClosed(), "50 pooled browsers are not too many");
        full.getBrowser("page50", false, true, a);
        assertTrue(old.isClosed());
    }

    @Test
    void shutdownClosesEveryBrowser() {
        MCEFBrowser shared = pool.getBrowser(URL, false, true, a);
        MCEFBrowser own = pool.getBrowser(URL, true, false, b);
        MCEFBrowser ownToo = pool.getBrowser(URL, true, false, c);
        pool.shutdown();
        assertTrue(shared.isClosed());
        assertTrue(own.isClosed(), "a second non-shared browser must not push the first out of the pool");
        assertTrue(ownToo.isClosed());
        MCEFBrowser fresh = pool.getBrowser(URL, false, true, a);
        assertNotSame(shared, fresh);
        assertFalse(fresh.isClosed());
    }

    /** Moves every recorded access time back by more than the five-minute timeout. */
    @SuppressWarnings("unchecked")
    private static void age(BrowserPoolManager pool) throws Exception {
        // Depends on the private field name and its Map<String, Long> type: a rename makes
        // getDeclaredField throw, and a type change breaks the cast.
        Field field = BrowserPoolManager.class.getDeclaredField("lastAccessTime");
        field.setAccessible(true);
        ((Map<String, Long>) field.get(pool)).replaceAll((key, time) -> time - 6 * 60 * 1000);
    }
}
