/*
 * Checks that DNSCache rewrites RTMP URLs of two CDN host patterns to the addresses in the test
 * hosts file, answering unchanged until a background refresh fills the cache. A URL whose host is
 * already an address stays unchanged.
 */
package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;

import com.taldelor.live.core.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test JVM resolves names from src/test/resources/hosts. */
@RunWith(RobolectricTestRunner.class)
public class DNSCacheTest {

    @Test
    public void rewritesTheUrlsOfBothCdnPatterns() {
        DNSCache cache = new DNSCache();
        // The first pattern drops the query, puts the address in the host and appends wsHost and
        // wsiphost parameters.
        assertEquals("rtmp://127.0.0.2/live/s1?wsHost=live.ourdvs.net&wsiphost=ipdbm",
                rewritten(cache, "rtmp://live.ourdvs.net/live/s1?token=1"));
        // The second pattern keeps the original host as the first path segment after the address.
        assertEquals("rtmp://127.0.0.3/pull.fastcdn.com/live/s1",
                rewritten(cache, "rtmp://pull.fastcdn.com/live/s1"));

        String plain = "rtmp://127.0.0.1:1935/live/s1";
        cache.refreshIP(plain);
        // Nothing should change here, so the test idles for a fixed time instead of awaiting a
        // condition.
        StandIn.idle(300);
        assertEquals(plain, cache.getCdnUrl(plain));
    }

    /** The first look-up answers the URL as it is and refreshes the cache. */
    private static String rewritten(DNSCache cache, String url) {
        assertEquals(url, cache.getCdnUrl(url));
        // The loop ends once the refresh has landed and the look-up returns a different URL.
        StandIn.await(() -> !cache.getCdnUrl(url).equals(url));
        return cache.getCdnUrl(url);
    }
}
