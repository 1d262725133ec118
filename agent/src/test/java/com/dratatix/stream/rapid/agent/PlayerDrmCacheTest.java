/*
 * Checks that, with DRM info caching on, the init info a Widevine player raises is stored per
 * stream id. It also checks that this info is handed to the next player built for that stream. A
 * helper builds and prepares a DRM player and waits for it. The test raises the info on the first
 * player's ijk instance and reads it back from the second.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.standard.StandardPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GatewayServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerDrmCacheTest {
    /**
     * Listener events from every player in the test, kept in a thread-safe list because listeners
     * may run off the test thread.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    private RapidAgentPlayer preparedDrmPlayer(Application app) throws Exception {
        RapidAgentLiveUri uri = new RapidAgentLiveUri("drm1", "drm1");
        uri.setDrmType(RapidAgentUri.DRM_TYPE_WIDEVINE);
        uri.setDrmLicenseUrl("http://127.0.0.1:9/licence");
        // setEnableCacheDrmInfo(true) is what makes the info go into
        // StandardPlayer.drmInitInfoCache.
        RapidAgentPlayer player = new RapidAgentPlayerSDK.RapidAgentPlayerBuilder(app, uri).setEnableCacheDrmInfo(true).build();
        player.setOnPreparedListener(mp -> seen.add("prepared"));
        player.setOnDrmInitInfoListener((mp, info) -> seen.add("drm " + info));
        player.prepareAsync();
        // remove both tests for and consumes the "prepared" entry, so after each prepare only DRM
        // entries remain in seen.
        AgentFixture.await("prepared", () -> seen.remove("prepared"), 5000);
        return player;
    }

    @Test
    public void drmInitInfoRaisedByThePlayerIsCachedForTheNextPlayerOfTheStream() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            Application app = AgentFixture.appWithPermissions();
            AgentFixture.initOk(app, gateway);

            RapidAgentPlayer first = preparedDrmPlayer(app);
            ((IjkMediaPlayer) first.getInternalPlayer()).postDrmInitInfo("pssh-of-drm1");
            AgentFixture.await("the DRM init info", () -> seen.contains("drm pssh-of-drm1"), 3000);
            // The cache is keyed by the stream id given to the uri.
            assertEquals("pssh-of-drm1", StandardPlayer.drmInitInfoCache.get("drm1"));
            first.release();

            RapidAgentPlayer second = preparedDrmPlayer(app);
            // The second player's ijk instance already holds the cached info.
            assertEquals("pssh-of-drm1", ((IjkMediaPlayer) second.getInternalPlayer()).getDrmInitInfo());
            // Only the first player's "drm" entry is in seen, so the second player raised no DRM
            // init info event.
            assertTrue(seen.toString(), seen.size() == 1);
            second.release();
        }
    }
}
