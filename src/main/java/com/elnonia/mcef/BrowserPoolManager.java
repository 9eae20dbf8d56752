package com.elnonia.mcef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a pool of browser instances that can be reused by several owners.
 */
public class BrowserPoolManager {
    
    private static final int MAX_POOL_SIZE = 50;
    private static final long BROWSER_TIMEOUT_MS = 5 * 60 * 1000; // 5 minutes
    
    private final Map<String, PooledBrowser> browserCache = new ConcurrentHashMap<>();
    /**
     * Access order: each put moves a key to the end, so cleanup walks the least recently touched
     * keys first. This map is not thread-safe and is only touched inside synchronized methods.
     */
    private final LinkedHashMap<String, Long> lastAccessTime = new LinkedHashMap<>(16, 0.75f, true);
    /** Numbers non-shared browsers so that each one gets its own key. */
    private long nonSharedCount;
    
    private static class PooledBrowser {
        final MCEFBrowser browser;
        final Set<Object> owners = Collections.synchronizedSet(new HashSet<>());
        final boolean shared;
        
        PooledBrowser(MCEFBrowser browser, boolean shared) {
            this.browser = browser;
            this.shared = shared;
        }
    }
    
    /**
     * Get a browser from the pool or create a new one.
     * 
     * @param url The URL to load
     * @param transparent Whether the browser should be transparent
     * @param shared Whether the browser can be shared between multiple owners
     * @param owner The object that owns/uses this browser
     * @return The browser instance
     */
    public synchronized MCEFBrowser getBrowser(String url, boolean transparent, boolean shared, Object owner) {
        String cacheKey = getCacheKey(url, transparent, shared);
        
        PooledBrowser pooled = browserCache.get(cacheKey);
        // Reuse only when both the cached entry and this request are shared. Otherwise a fresh
        // browser is pooled under its own key.
        if (pooled != null && pooled.shared && shared) {
            pooled.owners.add(owner);
            lastAccessTime.put(cacheKey, System.currentTimeMillis());
            MCEF.LOGGER.info("Reusing browser from pool for URL: {} (owners: {})", 
                url, pooled.owners.size());
            return pooled.browser;
        }
        
        // Create new browser
        MCEFBrowser browser = MCEF.createBrowser(url, transparent);
        pooled = new PooledBrowser(browser, shared);
        pooled.owners.add(owner);
        
        browserCache.put(cacheKey, pooled);
        lastAccessTime.put(cacheKey, System.currentTimeMillis());
        
        MCEF.LOGGER.info("Created new browser for URL: {} (pool size: {})", 
            url, browserCache.size());
        
        // Cleanup if needed
        if (browserCache.size() > MAX_POOL_SIZE) {
            // Only entries with no owners that have been idle longer than BROWSER_TIMEOUT_MS are
            // removed, so the pool can stay above MAX_POOL_SIZE.
            cleanup();
        }
        
        return browser;
    }
    
    /**
     * Release a browser owner. A non-shared browser will be closed if no owners remain.
     */
    public synchronized void releaseBrowser(MCEFBrowser browser, Object owner) {
        for (Map.Entry<String, PooledBrowser> entry : browserCache.entrySet()) {
            PooledBrowser pooled = entry.getValue();
            // Matched by identity, not equals.
            if (pooled.browser == browser) {
                pooled.owners.remove(owner);
                // Releasing restarts the idle timer, so the timeout counts from the last release.
                lastAccessTime.put(entry.getKey(), System.currentTimeMillis());
                
                MCEF.LOGGER.info("Released browser (remaining owners: {})", 
                    pooled.owners.size());
                
                // Close if no owners
                if (pooled.owners.isEmpty() && !pooled.shared) {
                    browserCache.remove(entry.getKey());
                    lastAccessTime.remove(entry.getKey());
                    browser.close(true);
                    MCEF.LOGGER.info("Closed non-shared browser with no owners");
                }
                return;
            }
        }
        
        // Browser not in pool, close it directly
        browser.close(true);
    }
    
    /**
     * Clean up unused browsers based on timeout.
     */
    public synchronized void cleanup() {
        long now = System.currentTimeMillis();
        // Keys are collected first because removing from lastAccessTime while iterating it would
        // throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        
        for (Map.Entry<String, Long> entry : lastAccessTime.entrySet()) {
            String key = entry.getKey();
            long lastAccess = entry.getValue();
            
            PooledBrowser pooled = browserCache.get(key);
            if (pooled != null && pooled.owners.isEmpty() && 
                (now - lastAccess) > BROWSER_TIMEOUT_MS) {
                toRemove.add(key);
            }
        }
        
        for (String key : toRemove) {
            PooledBrowser pooled = browserCache.remove(key);
            lastAccessTime.remove(key);
            if (pooled != null) {
                pooled.browser.close(true);
                MCEF.LOGGER.info("Cleaned up unused browser from pool");
            }
        }
        
        if (!toRemove.isEmpty()) {
            MCEF.LOGGER.info("Pool cleanup: removed {} browsers (pool size: {})", 
                toRemove.size(), browserCache.size());
        }
    }
    
    /**
     * Close all browsers in the pool.
     */
    public synchronized void shutdown() {
        MCEF.LOGGER.info("Shutting down browser pool ({} browsers)", browserCache.size());
        for (PooledBrowser pooled : browserCache.values()) {
            pooled.browser.close(true);
        }
        browserCache.clear();
        lastAccessTime.clear();
    }
    
    private String getCacheKey(String url, boolean transparent, boolean shared) {
        // For example, "a" with transparent=false gives "a|false|true" when shared and "a|false|1",
        // "a|false|2", ... when not, so each transparency setting gets its own shared entry and no
        // browser replaces another in the pool.
        return url + "|" + transparent + "|" + (shared ? "true" : String.valueOf(++nonSharedCount));
    }
}
