/*
 * Rewrites a stream URL so that it points straight at a cached IP address of the stream's host, in
 * the form the host's CDN expects. DNS lookups run on a private HandlerThread and fill a map keyed
 * by domain, and every access to that map synchronizes on it. getCdnUrl only reads the map. The
 * first call for a domain, or a call after its entry's 60-second lifetime, returns the URL
 * unchanged and schedules a lookup. Once a fresh entry exists, its canonical name selects a
 * CdnProvider, whose buildUrl builds the final URL around the IP.
 */
package com.taldelor.live.player;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.taldelor.live.core.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class DNSCache {
    /**
     * CDN服务商及其域名匹配规则
     */
    enum CdnProvider {
        ChinaCenter(".*(ourdvs.net|ourdvs.com)$") {
            @Override
            public String buildUrl(String rawUrl, String ip) {
                Uri uri = Uri.parse(rawUrl);
                return String.format("%s://%s%s?wsHost=%s&wsiphost=ipdbm", uri.getScheme(), ip, uri.getPath(), uri.getHost());
            }
        }, GoSun(null), Dnion(".*(tlgslb.com|fastcdn.com$)") {
            @Override
            public String buildUrl(String rawUrl, String ip) {
                Uri uri = Uri.parse(rawUrl);
                return String.format("%s://%s/%s%s", uri.getScheme(), ip, uri.getHost(), uri.getPath());
            }
        },

        UnKnown(null);

        private String domainPattern;

        CdnProvider(String domainPattern) {
            this.domainPattern = domainPattern;
        }

        public final String getDomainPattern() {
            return domainPattern;
        }

        /**
         * Used by providers without an override, so their URL is returned as given.
         */
        public String buildUrl(String rawUrl, String ip) {
            return rawUrl;
        }
    }

    class CacheEntry {
        NetworkUtil.HostInfo hostInfo;

        private long createdAt;
        private int ttlSeconds = 60;

        public CacheEntry(int ttl, NetworkUtil.HostInfo hostInfo) {
            this.hostInfo = hostInfo;
            this.createdAt = System.currentTimeMillis();
        }

        public final boolean isExpired() {
            // ttlSeconds always holds its default of 60, so an entry created at time t counts as
            // expired from t + 60000 ms on.
            return (this.createdAt + ttlSeconds * 1000) <= System.currentTimeMillis();
        }
    }

    private static DNSCache sInstance;

    public static DNSCache getInstance() {
        if (sInstance == null)
            sInstance = new DNSCache();

        return sInstance;
    }

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final Map<String, CacheEntry> ipMap;

    public DNSCache() {
        // Lookups happen on this dedicated thread, so callers of refreshIP never block on DNS.
        this.mHandlerThread = new HandlerThread("com.taldelor.live.player.dns");
        this.mHandlerThread.start();
        this.mHandler = new Handler(mHandlerThread.getLooper());
        ipMap = new HashMap<String, CacheEntry>();
    }

    public void refreshIP(final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String domain = NetworkUtil.getDomainFromUrl(url);
                NetworkUtil.HostInfo hostInfo = NetworkUtil.getHostInfo(domain);
                // A failed lookup leaves any older entry in place.
                if (hostInfo != null) {
                    synchronized (ipMap) {
                        ipMap.put(domain, new CacheEntry(60, hostInfo));
                    }
                }
            }
        });
    }

    /**
     * Get the CDN url that can be recognized
     */
    public String getCdnUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;

        String domain = NetworkUtil.getDomainFromUrl(url);
        CacheEntry entry = null;
        synchronized (ipMap) {
            entry = ipMap.get(domain);
        }

        // On a miss the caller still gets a playable URL, the original one, while the lookup runs;
        // the rewritten form appears only on later calls.
        if (entry == null || entry.isExpired()) {
            refreshIP(url);
            return url;
        }

        CdnProvider provider = findCDNProvider(entry.hostInfo.canonicalName);
        return provider.buildUrl(url, entry.hostInfo.ip);
    }

    /**
     * The order of the enum constants decides which pattern wins when several match.
     */
    private static CdnProvider[] cdns = CdnProvider.values();

    private CdnProvider findCDNProvider(final String cName) {
        if (TextUtils.isEmpty(cName)) return CdnProvider.UnKnown;

        for (CdnProvider p : cdns) {
            String pattern = p.getDomainPattern();
            // GoSun and UnKnown have no pattern, so they are skipped and can never be returned
            // from the loop.
            if (TextUtils.isEmpty(pattern)) continue;
            // String.matches must match the whole canonical name; the leading .* in each pattern
            // allows any prefix.
            if (cName.matches(pattern)) return p;
        }

        return CdnProvider.UnKnown;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Drops any queued lookups before stopping the lookup thread.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandlerThread.quit();
    }
}
