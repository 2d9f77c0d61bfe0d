/*
 * Tests the full-screen ad path. FG_playFullScreenVideo makes the game start an activity with an
 * intent; the test builds FGVideoActivity from that intent by hand, then fires the player's
 * prepared, completion and error callbacks through Robolectric's VideoView shadow. Results come
 * back as Unity messages read through Harness, and tracking events as entries in the stored report
 * queue. Each call to play replaces video and player, so after a second play they refer to the
 * newest activity.
 */
package com.cyvonor.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.activity.FGVideoActivity;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.FGMovieModel;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoTest {
    /**
     * The shop_link extra expected for the first bundled ad, which is also the data of the VIEW
     * intent a touch opens.
     */
    private static final String SHOP = "https://shop.example/product/Magic%20Hula%20Hoop";
    private static final String OK = "onPlayFullScreenVideoSuccess", FAIL = "onPlayFullScreenVideoFail";
    private UnityPlayerActivity game;
    private FGVideoActivity video;
    private ShadowVideoView player;

    /**
     * Every test starts from a fresh launch, which also resets the SDK's statics.
     */
    @Before
    public void launch() throws Exception {
        game = Harness.launch();
    }

    /**
     * Robolectric does not start activities by itself, so the started intent is taken and the
     * activity is built from it. The duration is set to 20000 ms before onPrepared fires, so the
     * countdown starts from a known length. Returns the intent so extras can be checked.
     */
    private Intent play(int type) throws Exception {
        FGUnityBridge.FG_playFullScreenVideo(type);
        Intent intent = Harness.nextStarted(game);
        video = Robolectric.buildActivity(FGVideoActivity.class, intent).setup().get();
        player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        player.setDuration(20000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        return intent;
    }

    private TextView label() {
        return video.findViewById(R.id.time_label);
    }

    /**
     * Advances the paused main looper's clock by 200 ms, running any delayed work that falls due;
     * the result messages to Unity in these tests arrive only after this.
     */
    private static void after200ms() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void rewardVideoPlaysToTheEndAndReportsCompletion() throws Exception {
        Intent intent = play(1);
        FGMovieModel ad = FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().get(0);
        assertEquals(FGVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ad.path, intent.getStringExtra("vidoe_path"));
        assertEquals(SHOP, intent.getStringExtra("shop_link"));
        assertEquals(ad.imgs.get(0).imgPath, intent.getStringExtra("image_path"));
        assertEquals(2, intent.getIntExtra("img_type", -1));
        assertEquals(1, intent.getIntExtra("type", -1));
        assertEquals(Uri.parse(ad.path).toString(), player.getVideoURIString());
        // The label shows the remaining whole seconds: a duration of 20000 ms at position 0 reads
        // "20".
        Harness.waitFor(() -> "20".contentEquals(label().getText()));

        // On completion the close button and the static image show, and the gif view is hidden.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        View close = video.findViewById(R.id.finish_video_btn);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.img_view).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.gif_view).getVisibility());
        // Clicking close finishes the activity; the success message arrives only after the looper
        // is advanced.
        close.performClick();
        assertTrue(video.isFinishing());
        after200ms();
        // Compared as the whole string, including the prefix before the JSON.
        assertEquals("3{\"isSuc\":true,\"msg\":\"video completed\",\"video\":\"movie.mp4\"}", Harness.message(OK, 1));
        // Each category is searched as a quoted "category" pair, so a longer category that only
        // shares the prefix would not match.
        for (String event : new String[]{"cross_reward_start", "cross_reward_finish", "cross_reward_return"}) {
            Harness.waitFor(() -> Harness.queue().contains("\"category\":\"" + event + "\""));
        }
    }

    @Test
    public void interstitialCountsDownFiveSeconds() throws Exception {
        play(2);
        // For type 2, the first success message has empty text and arrives without any completion
        // or close.
        assertEquals("", Harness.message(OK, 1));
        assertEquals(2, video.getIntent().getIntExtra("type", -1));
        ((VideoView) video.findViewById(R.id.videoView)).seekTo(3200);
        Harness.waitFor(() -> "2".contentEquals(label().getText()));
        ((VideoView) video.findViewById(R.id.videoView)).seekTo(5000);
        Harness.waitFor(() -> video.findViewById(R.id.finish_video_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, label().getVisibility());
        Harness.waitFor(() -> Harness.queue().contains("cross_inter_start"));
    }

    @Test
    public void backAndPlaybackErrorReportFailure() throws Exception {
        play(1);
        // Back counts as a cancel; the asserted text includes its trailing space.
        video.onBackPressed();
        after200ms();
        assertEquals("3{\"isSuc\":false,\"msg\":\"video cancelled \",\"video\":\"movie.mp4\"}", Harness.message(FAIL, 1));

        // The second play in the same test, so its failure is the second FAIL message.
        play(1);
        player.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        after200ms();
        assertTrue(Harness.message(FAIL, 2).contains("\"msg\":\"video errored when playing\""));
    }

    @Test
    public void noAdReportsNoVideo() throws Exception {
        // With the list emptied, the bridge fails at once and no activity is started.
        FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().clear();
        FGUnityBridge.FG_playFullScreenVideo(1);
        assertEquals("3{\"isSuc\":false,\"msg\":\"no video\"}", Harness.message(FAIL, 1));
    }

    @Test
    public void touchOpensTheShopLinkOrTheStorePage() throws Exception {
        play(1);
        // A touch down on the frame starts a VIEW intent for the shop link from the video activity
        // and queues cross_reward_enter_store.
        video.findViewById(R.id.frame_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent shop = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse(SHOP), shop.getData());
        Harness.waitFor(() -> Harness.queue().contains("cross_reward_enter_store"));

        // Started directly with no shop link and a package name; a touch then opens that package's
        // market page, started from the game's context.
        FGVideoActivity.start(game, "android.resource://x/1", "com.example.rush", null, 1, "31", "rush", -1, null);
        video = Robolectric.buildActivity(FGVideoActivity.class, Harness.nextStarted(game)).setup().get();
        video.findViewById(R.id.frame_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Uri.parse("market://details?id=com.example.rush"), Harness.nextStarted(game).getData());
    }

    @Test
    public void nextPlayTakesTheNextAdInTurn() throws Exception {
        // An appended second ad makes plays alternate and wrap: movie.mp4, second.mp4, then
        // movie.mp4 again. Back closes each one before the next play.
        FGMovieModel second = new FGMovieModel();
        second.video_name = "second.mp4";
        second.path = "android.resource://com.cyvonor.mutantbox/2";
        second.pkg_name = "com.example.second";
        FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().add(second);
        String[] order = {"movie.mp4", "second.mp4", "movie.mp4"};
        for (String name : order) {
            assertEquals(name, play(1).getStringExtra("vidoe_name"));
            video.onBackPressed();
            after200ms();
        }
    }
}
