/*
 * Tests the small window ad. FG_addWindowVideo builds an FGLocalMovieLoader, kept in the bridge's
 * private sLoader; its mView is added to the game's decor view, and its mVideoView plays the
 * window ads in turn. The tests reach the loader by reflection, fire player callbacks through
 * Robolectric shadows, and check Unity messages and stored-queue entries. The last three tests
 * start a local SdkServer that serves ad config and files, and the After method stops it.
 */
package com.cyvonor.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.vidoes.FGLocalMovieLoader;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.FGMovieModel;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class WindowVideoTest {
    private SdkServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads sLoader again on every call; it is null once FG_removeWindowVideo has run.
     */
    private static FGLocalMovieLoader loader() throws Exception {
        return (FGLocalMovieLoader) Harness.get(FGUnityBridge.class, "sLoader");
    }

    /**
     * Collects, depth first, the text of every TextView under view into the given list; Buttons
     * count because they extend TextView, and other leaf views are skipped.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void addWindowVideoPlacesTheWindowAndOpensTheStoreOnTouch() throws Exception {
        UnityPlayerActivity game = Harness.launch();
        FrameLayout decor = (FrameLayout) game.getWindow().getDecorView();
        // The child count before the add, so the check below shows exactly one view was added.
        int children = decor.getChildCount();
        FGUnityBridge.FG_addWindowVideo(0, 0, 1.0f);
        assertEquals("", Harness.message("onAddWindowVideoSuccess", 1));
        FrameLayout window = loader().mView;
        assertEquals(decor, window.getParent());
        assertEquals(children + 1, decor.getChildCount());

        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) window.getLayoutParams();
        // Computed in dp and then converted, with truncation at both steps. For a 411 dp screen at
        // density 2.0: (411 - 230) * 0.5 = 90.5, truncated to 90 dp, times 2 gives 180 px.
        assertEquals((int) ((int) ((dm.widthPixels / dm.density - 230) * 0.5) * dm.density), params.leftMargin);
        assertEquals((int) ((int) ((dm.heightPixels / dm.density - 318) * 0.5) * dm.density), params.topMargin);
        // The window is 230 by 318 dp at scale 1.0.
        assertEquals((int) (230 * dm.density), params.width);
        assertEquals((int) (318 * dm.density), params.height);
        assertTrue(texts(window, new ArrayList<>()).containsAll(List.of("Drag Towers Duel 3", "PLAY", "Ad")));

        // A second add while a window is showing adds no view and sends no second success message.
        FGUnityBridge.FG_addWindowVideo(0, 0, 1.0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, decor.getChildCount());
        assertEquals(1, Harness.count("onAddWindowVideoSuccess"));

        // A touch down opens the market page for the ad's package from the game and queues
        // cross_window_enter_store.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Uri.parse("market://details?id=com.example.towers3.android"), Harness.nextStarted(game).getData());
        Harness.waitFor(() -> Harness.queue().contains("cross_window_enter_store"));

        // A second window ad appended now is picked up on completion: the video URI and the app
        // name label switch to it.
        FGMovieModel next = new FGMovieModel();
        next.video_name = "farm";
        next.app_name = "Block Farm";
        next.path = "android.resource://com.cyvonor.mutantbox/7";
        FGMovieDataManager.getInstance().getAllAvailableWindowVideos().add(next);
        shadowOf(loader().mVideoView).getOnCompletionListener().onCompletion(null);
        assertEquals(next.path, shadowOf(loader().mVideoView).getVideoURIString());
        assertTrue(texts(window, new ArrayList<>()).contains("Block Farm"));
    }

    @Test
    public void singleWindowVideoIsLoadedAgainAfterAnError() throws Exception {
        Harness.launch();
        FGUnityBridge.FG_addWindowVideo(0, 0, 1.0f);
        VideoView video = loader().mVideoView;
        video.pause();
        MediaPlayer failed = new MediaPlayer();
        // The failed player is in the ERROR state with ASSERT behaviour, so any call on it that
        // the state forbids throws; the error handler has to recover through the view.
        shadowOf(failed).setState(ShadowMediaPlayer.State.ERROR);
        shadowOf(failed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(video).getOnErrorListener().onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // With one ad, recovery replays that same ad and queues cross_window_error.
        assertTrue(video.isPlaying());
        assertEquals(FGMovieDataManager.getInstance().getAllAvailableWindowVideos().get(0).path, shadowOf(video).getVideoURIString());
        Harness.waitFor(() -> Harness.queue().contains("cross_window_error"));
    }

    @Test
    public void removeWindowVideoDetachesItAndAllowsAnotherAdd() throws Exception {
        Harness.launch();
        FGUnityBridge.FG_addWindowVideo(0, 0, 0.5f);
        FrameLayout window = loader().mView;
        FGUnityBridge.FG_removeWindowVideo();
        // Removing detaches the view and clears sLoader, which is what lets the next add succeed
        // again.
        assertNull(window.getParent());
        assertNull(loader());

        FGUnityBridge.FG_addWindowVideo(0, 0, 0.5f);
        assertEquals(2, Harness.count("onAddWindowVideoSuccess"));
        assertTrue(loader().mView.getParent() != null);

        FGUnityBridge.FG_removeWindowVideo();
        // With the window list emptied, the add fails with empty text.
        FGMovieDataManager.getInstance().getAllAvailableWindowVideos().clear();
        FGUnityBridge.FG_addWindowVideo(0, 0, 0.5f);
        assertEquals("", Harness.message("onAddWindowVideoFail", 1));
    }

    @Test
    public void clientResumeRestartsAPausedWindowVideo() throws Exception {
        Harness.launch();
        FGUnityBridge.FG_addWindowVideo(0, 0, 1.0f);
        VideoView video = loader().mVideoView;
        // Pausing first proves that playback is resumed by the bridge's onResume.
        video.pause();
        assertTrue(!video.isPlaying());
        FGUnityBridge.onResume();
        assertTrue(video.isPlaying());
    }

    @Test
    public void windowFromTheLayoutGoesIntoTheGivenLayoutOrCentredOnTheDecor() throws Exception {
        UnityPlayerActivity game = Harness.launch();
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        RelativeLayout parent = new RelativeLayout(game);
        // The layout path adds the window into the given RelativeLayout with CENTER_IN_PARENT,
        // showing the first ad's app name.
        FrameLayout inLayout = new FGLocalMovieLoader().playWindowVideosPrivate(game, parent);
        assertEquals(parent, inLayout.getParent());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) inLayout.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals("Drag Towers Duel 3", ((TextView) inLayout.findViewById(R.id.app_name_label)).getText().toString());

        FrameLayout centred = new FGLocalMovieLoader().playWindowVideos(game);
        assertEquals(game.getWindow().getDecorView(), centred.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) centred.getLayoutParams();
        // This margin is computed directly in pixels, unlike the bridge path: 1080 px at density
        // 2.625 gives (1080 - 603.75) * 0.5 = 238.125, truncated to 238.
        assertEquals((int) ((dm.widthPixels - 230 * dm.density) * 0.5), params.leftMargin);
        assertEquals((int) (318 * dm.density), params.height);
    }

    @Test
    public void webAdsAreRetriedDownloadedAndReplaceTheLocalAds() throws Exception {
        UnityPlayerActivity game = Harness.launch();
        // Launch's first config attempt runs with no server, so the ads can only arrive through a
        // later attempt once the server starts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        server = new SdkServer().start();
        // Advances the looper clock by 10 s so that delayed retries fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<FGMovieModel> full = FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos();
        List<FGMovieModel> window = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
        // The web ads replace the bundled ones: each list ends up with exactly one entry marked
        // isWebVideo.
        Harness.waitFor(() -> full.size() == 1 && full.get(0).isWebVideo && full.get(0).imgs.size() == 1
                && window.size() == 1 && window.get(0).isWebVideo);

        File files = game.getFilesDir();
        assertEquals("rush_full", full.get(0).video_name);
        // Downloads go into per-kind folders under filesDir.
        assertEquals(new File(files, "fullscreen_video"), new File(full.get(0).path).getParentFile());
        assertEquals(new File(files, "fullscreen_image"), new File(full.get(0).imgs.get(0).imgPath).getParentFile());
        assertEquals(new File(files, "window_video"), new File(window.get(0).path).getParentFile());
        // The same length as the bundled movie shows the whole file was written.
        assertEquals(new File("src/main/res/raw/movie.mp4").length(), new File(full.get(0).path).length());
    }

    @Test
    public void webAdWithAPlainHttpLinkIsFetchedOverHttps() throws Exception {
        // The only ad is a window ad whose video link uses plain http.
        server = new SdkServer("{'msg':[{'category':'小窗口广告','adv_name':'plain','to_name':'33','url':'com.example.plain',"
                + "'adv_info':{'video':['http://localhost:18443/files/min.mp4']}}]}").start();
        Harness.launch();
        List<FGMovieModel> window = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
        Harness.waitFor(() -> window.size() == 1 && window.get(0).isWebVideo);
        // A length equal to the bundled min.mp4 shows the file was fully fetched despite the http
        // link.
        assertEquals(new File("src/main/res/raw/min.mp4").length(), new File(window.get(0).path).length());
    }

    @Test
    public void adWhoseSwitchIsOffLeavesTheList() throws Exception {
        // The config lists no ads and switches off movie.mp4: the bundled full-screen ad is
        // removed, and the window ad min stays.
        server = new SdkServer("{'msg':[],'off':['movie.mp4']}").start();
        Harness.launch();
        Harness.waitFor(() -> FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().isEmpty());
        assertEquals("min", FGMovieDataManager.getInstance().getAllAvailableWindowVideos().get(0).video_name);
    }
}
