/*
 * Checks what a single launch of the game sets up: the splash dialog, the bridge client, the SDK
 * context and language, and the bundled ads that load with no server running. The second test
 * drives the splash through the static bridge setters and its delayed hide. Both tests rely on
 * Harness.launch to clear the statics left by earlier tests.
 */
package com.cyvonor.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.FGMovieModel;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsSplashCreatesClientAndLoadsAdConfig() throws Exception {
        UnityPlayerActivity activity = Harness.launch();
        assertTrue(UnityPlayerActivity.mSplashDialog.isShowing());
        assertNotNull(FGUnityBridge.sClient);
        assertEquals(activity, FGSDK.getInstances().getContext());
        // The language constant reads "zh" after launch.
        assertEquals("zh", Constant.GAME_LANG);

        FGMovieModel full = FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().get(0);
        assertEquals(1, FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos().size());
        assertEquals("movie.mp4", full.video_name);
        // getIdentifier returns 0 when no resource has that name, so both ids are checked to be
        // non-zero before the URIs are built from them.
        int movie = activity.getResources().getIdentifier("movie", "raw", activity.getPackageName());
        int max = activity.getResources().getIdentifier("max", "raw", activity.getPackageName());
        assertTrue(movie != 0 && max != 0);
        // Bundled ads are android.resource URIs made of the package name and the raw id; the image
        // has type 2.
        assertEquals("android.resource://com.cyvonor.mutantbox/" + movie, full.path);
        assertEquals("android.resource://com.cyvonor.mutantbox/" + max, full.imgs.get(0).imgPath);
        assertEquals(2, full.imgs.get(0).type);

        // Exactly one bundled window ad, with the package name that the window touch test opens in
        // the market.
        FGMovieModel window = FGMovieDataManager.getInstance().getAllAvailableWindowVideos().get(0);
        assertEquals(1, FGMovieDataManager.getInstance().getAllAvailableWindowVideos().size());
        assertEquals("min", window.video_name);
        assertEquals("com.example.towers3.android", window.pkg_name);
    }

    @Test
    public void splashAnswersTheBridge() throws Exception {
        Harness.launch();
        // The splash views are found by child position: the first TextView is the percentage and
        // the second is the tip.
        ViewGroup content = UnityPlayerActivity.mSplashDialog.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        TextView percent = (TextView) root.getChildAt(0);
        TextView tip = (TextView) root.getChildAt(1);

        // 42.9 is shown as "42%": the fractional part is dropped, not rounded.
        FGUnityBridge.loading(42.9);
        FGUnityBridge.setTips(new JSONArray("['Tip: merge mutants']"));
        // "#FF0000" parses to Color.RED for the tip text; bgColor sets the root's ColorDrawable.
        FGUnityBridge.setFontColor("#FF0000");
        FGUnityBridge.bgColor("#123456");
        assertEquals("42%", percent.getText().toString());
        assertEquals("Tip: merge mutants", tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) root.getBackground()).getColor());

        // Passing false hides both the percentage and the tip.
        FGUnityBridge.showTextInfo(false);
        assertEquals(View.GONE, percent.getVisibility());
        assertEquals(View.GONE, tip.getVisibility());

        FGUnityBridge.hideSplash();
        // At 1900 ms the dialog is still showing, and by 2100 ms it is gone, so the hide is
        // delayed by an amount between those two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(UnityPlayerActivity.mSplashDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(UnityPlayerActivity.mSplashDialog.isShowing());
    }
}
