/*
 * Runs one whole game session under Robolectric against a local SdkServer and prints what each
 * side received. It starts the server before launching the game activity, so every request made
 * from then on reaches it. Each step acts as a Unity script would: it calls a bridge method, or a
 * bridge method by name, then waits for the reply message. It advances the paused main looper
 * wherever a step posts work to it. The steps cover splash, login, a custom event, purchase,
 * restore, a full-screen video, a window video and both store pages. The server is stopped in the
 * finally block, even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.activity.FGVideoActivity;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.sdk.support.FGUnityBridge;
import com.cyvonor.sdk.support.Harness;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import sdkserver.SdkServer;

/**
 * Starts the game under Robolectric beside the SDK server stand-in, and plays the Unity scripts'
 * part: it calls the bridge's methods as a script would and prints every message the scripts get.
 * Run: mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void play() throws Exception {
        // Started before the launch, because the launch itself leads to the guest login request
        // whose reply is read below.
        SdkServer server = new SdkServer().start();
        try {
            UnityPlayerActivity game = Harness.launch();
            FGUnityBridge.setTips(new JSONArray("['Tip: the window ad can be dragged']"));
            FGUnityBridge.loading(100);
            FGUnityBridge.hideSplash();
            // Moves the main looper's clock forward two seconds, so main-thread tasks posted by
            // the calls above, delayed up to that long, run before the splash state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Harness.message("onGuestLoginSuccess", 1);
            // mSplashDialog is the static field that UnityPlayerActivity.onCreate sets, so it
            // belongs to the activity just launched.
            System.out.println("splash showing: " + UnityPlayerActivity.mSplashDialog.isShowing());

            FGUnityBridge.FG_logCustomEvent("level_up", "{'level':3}");
            // The server has not marked gems_100 as paid, so this purchase ends in onPurchaseFail;
            // ClientTest shows the msg "unpaid".
            Harness.callBridge("FG_purchase", "gems_100", "", "USD");
            Harness.message("onPurchaseFail", 1);
            // The restore body carries the open id stored by the successful login above.
            FGUnityBridge.FG_queryProductHasBuyed();
            Harness.message("onRestoreSuccess", 1);

            // The web ads from stubs/sdkserver/ads.json replace the local ones once downloaded.
            Harness.waitFor(() -> FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().get(0).isWebVideo);
            FGUnityBridge.FG_playFullScreenVideo(1);
            // The play call starts FGVideoActivity through the game activity; that recorded Intent
            // is used to build the video screen.
            Intent intent = Harness.nextStarted(game);
            FGVideoActivity video = Robolectric.buildActivity(FGVideoActivity.class, intent).setup().get();
            // The media host's part: the video gets ready, then plays to its end.
            ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
            // Robolectric does no real playback, so the test calls the view's own listeners with
            // fresh MediaPlayer objects: prepared first, then completed, in the order a real
            // player would.
            player.getOnPreparedListener().onPrepared(new MediaPlayer());
            player.getOnCompletionListener().onCompletion(new MediaPlayer());
            video.findViewById(R.id.finish_video_btn).performClick();
            // Lets the callbacks posted by the finish click run before the success message is
            // awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Harness.message("onPlayFullScreenVideoSuccess", 1);

            // Adds a window video at 0,0 with scale 1.0 and removes it at once, so only the add
            // and remove paths run.
            FGUnityBridge.FG_addWindowVideo(0, 0, 1.0f);
            FGUnityBridge.FG_removeWindowVideo();
            FGUnityBridge.FG_goToGooglePlay("com.example.game");
            System.out.println("started: " + Harness.nextStarted(game).getData());
            FGUnityBridge.FG_ratingAndCommenting();
            System.out.println("started: " + Harness.nextStarted(game).getData());

            Harness.tick();
            // Waits until the queued events no longer hold level_up, which means the report was
            // sent and server.reports() below includes it.
            Harness.waitFor(() -> !Harness.queue().contains("level_up"));
            System.out.println("the SDK server got " + server.reports().size() + " events:");
            server.reports().forEach(event -> System.out.println("  " + event));
            System.out.println("the Unity scripts got:");
            Harness.messages().forEach(message -> System.out.println("  " + message));
        } finally {
            server.stop();
        }
    }
}
