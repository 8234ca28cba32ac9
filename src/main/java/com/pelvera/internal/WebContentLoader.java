/*
 * Serves HTML for a URL from a size-bounded memory-and-disk cache or, on a miss or an expired
 * entry, from a network GET, and hands the HTML and its content-option headers to a Callback.
 * Every URL is first rewritten with an sdkVersion query parameter, and that rewritten string is
 * both the address fetched and the cache key, so load and updateCache share entries. Cache
 * capacities are read from ConfigManager at construction and follow later config changes through a
 * listener.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build.VERSION_CODES;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory/disk-backed cache of HTML content and associated request headers.
 */
@TargetApi(VERSION_CODES.KITKAT)
class WebContentLoader {
    private static final String TAG = WebContentLoader.class.getSimpleName();
    
    static final String SDK_VERSION_PARAMETER_NAME = "sdkVersion";
    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUFFIX = ".xcc";
    private static final String DISK_CACHE_SUBDIRECTORY = "XoneWebContentCache";
    
    public interface Callback {
        public void loaded(String html, Map<String, String> contentOptions);
        public void error(Exception e);
    }
    
    public static WebContentLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private String urlWithVersion(String url) {
        return Uri
                .parse(url)
                .buildUpon()
                .appendQueryParameter(SDK_VERSION_PARAMETER_NAME, "1.6.1")
                .build()
                .toString();
    }

    public void load(final String urlString, final Callback callbacks) {
        // Bad input is reported through the callback instead of thrown; with null callbacks the
        // call is silent.
        if (urlString == null || urlString.isEmpty()) {
            if (callbacks != null) {
                callbacks.error(new IllegalArgumentException("Null or empty URL"));
            }
            return;
        }

        // Make sure we always add the version
        final String urlStringWithVersion = urlWithVersion(urlString);

        // Is this content cached?
        CachedWebContent cachedWebContent = mDiskBackedCache.get(urlStringWithVersion);
        if (cachedWebContent != null) {
            DebugLog.d(TAG, "Cache hit");
            if (!cachedWebContent.isExpired()) {
                // Yes and it's good to use, notify callbacks and return
                if (callbacks != null) {
                    callbacks.loaded(cachedWebContent.getHtml(), cachedWebContent.getContentOptions());
                }
                return;
            } else {
                DebugLog.d(TAG, "Expired");
                // The stale entry is dropped before refetching, so if the fetch then fails nothing
                // is cached for this URL.
                mDiskBackedCache.remove(urlStringWithVersion);
            }
        }

        // Pull content from URL
        WebRequestManager.getInstance().get(urlStringWithVersion, new WebRequestManager.WebCallback() {
            @Override
            public void onSuccess(String content, Map<String, List<String>> responseHeaderMap) {
                Map<String, String> contentOptions = parseContentOptions(responseHeaderMap);

                CachedWebContent cachedWebContent = new CachedWebContent();
                cachedWebContent.setUrlString(urlStringWithVersion);
                cachedWebContent.setHtml(content);
                cachedWebContent.setContentOptions(contentOptions);
                
                // Stored before the callback runs, so a load made from inside loaded already gets
                // a cache hit.
                mDiskBackedCache.put(urlStringWithVersion, cachedWebContent);

                if (callbacks != null) {
                    callbacks.loaded(content, contentOptions);
                }
            }
            @Override
            public void onException(Exception e) {
                if (callbacks != null) {
                    callbacks.error(e);
                }
            }
        }).send();
    }
    
    /**
     * Seeds or overwrites an entry with HTML obtained elsewhere, using the same URL rewriting as
     * load so a later load finds it.
     */
    public void updateCache(String urlString, String html, Map<String, String> contentOptions) {
        String urlStringWithVersion = urlWithVersion(urlString);
        
        CachedWebContent cachedWebContent = new CachedWebContent();
        cachedWebContent.setUrlString(urlStringWithVersion);
        cachedWebContent.setHtml(html);
        cachedWebContent.setContentOptions(contentOptions);
        
        mDiskBackedCache.put(urlStringWithVersion, cachedWebContent);
    }
    
    /**
     * Keeps only headers whose names start with the configured prefix, with the name kept whole
     * and only the first value. With prefix "X-Opt-", a header X-Opt-Color: [red, blue] gives
     * {X-Opt-Color=red}. Null names and empty value lists are skipped.
     */
    public static Map<String, String> parseContentOptions(Map<String, List<String>> responseHeaderMap) {
        // Collect the first value of each content option header into a map
        HashMap<String, String> contentOptions = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header: responseHeaderMap.entrySet()) {
            if (header.getKey() != null &&
                header.getKey().startsWith(ConfigManager.getInstance().contentOptionsHeaderPrefix) && 
                header.getValue().size() > 0) {
                String headerName = header.getKey();
                String headerValue = header.getValue().get(0);
                
                contentOptions.put(headerName, headerValue);
            }
        }
        
        return contentOptions;
    }

    /**
     * Cache entry keyed by its stored URL, so the key put in and getCacheKey agree only when
     * setUrlString gets the same rewritten URL.
     */
    private static class CachedWebContent extends CachedObject<String> {
        private String mHtml;
        private String mUrlString;

        private Map<String, String> mContentOptions;

        public CachedWebContent() {
            super();
        }

        public String getHtml() {
            return mHtml;
        }

        public Map<String, String> getContentOptions() {
            return mContentOptions;
        }

        public void setUrlString(String urlString) {mUrlString = urlString;}
        public void setHtml(String html) {mHtml = html;}
        public void setContentOptions(Map<String, String> contentOptions) {mContentOptions = contentOptions;}

        @Override
        public String getCacheKey() {
            return mUrlString;
        }

        /**
         * Reads htmlContentMaxAge on each call instead of storing it, so a config change affects
         * entries already cached.
         */
        @Override
        public int getMaxAgeSeconds() {
            return ConfigManager.getInstance().htmlContentMaxAge;
        }

    }

    private DiskBackedCache<String, CachedWebContent> mDiskBackedCache;

    private WebContentLoader() {
        mDiskBackedCache = new DiskBackedCache<String, CachedWebContent>(
                CachedWebContent.class,
                DISK_CACHE_SUBDIRECTORY,
                DISK_CACHE_PREFIX,
                DISK_CACHE_SUFFIX,
                ConfigManager.getInstance().maxHtmlMemoryCacheItems,
                ConfigManager.getInstance().maxHtmlDiskCacheItems
        );
        // Runs once, before any get or put, since the cache is only reached through the singleton.
        mDiskBackedCache.init();

        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener() {
            @Override
            public void onChange(ConfigManager manager, ConfigManager oldInstance) {
                // Each capacity is resized only when its own value changed.
                if (manager.maxHtmlMemoryCacheItems != oldInstance.maxHtmlMemoryCacheItems) {
                    mDiskBackedCache.setInMemoryCapacity(manager.maxHtmlMemoryCacheItems);
                }
                if (manager.maxHtmlDiskCacheItems != oldInstance.maxHtmlDiskCacheItems) {
                    mDiskBackedCache.setDiskCapacity(manager.maxHtmlDiskCacheItems);
                }
            }
        });
    }
    
    /**
     * Holder idiom, so the loader and its cache are built on the first getInstance call, with JVM
     * class initialisation keeping that to one instance.
     */
    private static class SingletonHolder {
        private static WebContentLoader INSTANCE = new WebContentLoader();
    }
}
