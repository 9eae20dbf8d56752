/*
 * Runs each pool operation for every URL argument and prints what it sees: whether two owners
 * asking for the same shared URL get one browser, whether a non-shared browser is closed on
 * release, and whether shared browsers stay open after their owners release them until shutdown.
 * The owners are plain objects used only as identities for getBrowser and releaseBrowser.
 */
package com.elnonia.mcef;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of a calling mod's part: every job of the pool, for each URL given as an argument.
 */
public class BrowserPoolExample {

    /**
     * @param args One or more URLs
     */
    public static void main(String[] args) {
        BrowserPoolManager pool = new BrowserPoolManager();
        Object screen = new Object();
        Object sign = new Object();
        // Keeps each URL's shared browser so that the check after the loop can see whether
        // shutdown closed them.
        List<MCEFBrowser> shared = new ArrayList<>();
        for (String url : args) {
            MCEFBrowser first = pool.getBrowser(url, false, true, screen);
            MCEFBrowser second = pool.getBrowser(url, false, true, sign);
            shared.add(first);
            System.out.println(url + ": shared owners got the same browser: " + (first == second));

            Object overlay = new Object();
            MCEFBrowser own = pool.getBrowser(url, true, false, overlay);
            pool.releaseBrowser(own, overlay);
            System.out.println(url + ": non-shared browser closed on release: " + own.isClosed());

            pool.releaseBrowser(first, screen);
            pool.releaseBrowser(second, sign);
            System.out.println(url + ": shared browser still open after release: " + !first.isClosed());
        }

        MCEFBrowser stranger = MCEF.createBrowser("about:blank", false);
        // The browser was never handed out by the pool, and screen is released against it although
        // it never got it.
        pool.releaseBrowser(stranger, screen);
        System.out.println("browser from outside the pool closed on release: " + stranger.isClosed());

        pool.cleanup();
        pool.shutdown();
        System.out.println("shared browsers closed by shutdown: "
            + shared.stream().allMatch(MCEFBrowser::isClosed));
    }
}
