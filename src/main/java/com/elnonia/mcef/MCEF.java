package com.elnonia.mcef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the mod: its logger and the factory for browsers.
 */
public class MCEF {

    /** Logger shared by the mod's classes. */
    public static final Logger LOGGER = LoggerFactory.getLogger("MCEF");

    /**
     * Create a new browser, on every call.
     *
     * @param url The URL to load
     * @param transparent Whether the browser should be transparent
     * @return The new browser
     */
    public static MCEFBrowser createBrowser(String url, boolean transparent) {
        return new MCEFBrowser(url, transparent);
    }
}
