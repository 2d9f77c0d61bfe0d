/*
 * Robolectric tests that drive the bridge the way a Unity script would, with or without a local
 * SdkServer. Each test that wants a server calls startServer, and @After stops it. In the others,
 * requests fail with a connection error. Replies come as messages made of a one-character prefix
 * and then JSON; the tests strip the prefix with substring(1). Retry timing is checked by moving
 * the main looper's clock. Between steps the tests sleep briefly so pool threads can finish and
 * post their callbacks.
 */
package com.cyvonor.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyvonor.mutantbox.events.ReportDataEvents;
import com.cyvonor.mutantbox.storage.UTokenStorage;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * The two message names Unity gets for a guest login result.
     */
    private static final String OK = "onGuestLoginSuccess", FAIL = "onGuestLoginFail";
    private SdkServer server;

    private void startServer() throws Exception {
        // Tests that leave the server unstarted keep the field null, so @After skips it.
        server = new SdkServer("{}").start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void autoLoginAtStartStoresOpenIdAndQueuesLoginEvent() throws Exception {
        startServer();
        Harness.launch();
        // The first success message, read after the launch's automatic login.
        JSONObject reply = new JSONObject(Harness.message(OK, 1).substring(1));
        // Checks the exact prefix character before the JSON.
        assertTrue(Harness.message(OK, 1).startsWith("3{"));
        assertTrue(reply.getBoolean("isSuc"));
        assertTrue(reply.getString("openid").startsWith("guest_"));
        assertEquals(reply.getString("openid"), UTokenStorage.getOpenId());
        // The login event is queued after the reply arrives, so the test polls until the queued
        // text holds it.
        Harness.waitFor(() -> Harness.queue().contains("\"event\":\"login\""));
    }

    @Test
    public void autoLoginFailsWithoutServerAndRetries20sLater() throws Exception {
        Harness.launch();
        // With no server the connect fails, so the reply is isSuc false with a non-empty msg and
        // no open id is stored.
        JSONObject reply = new JSONObject(Harness.message(FAIL, 1).substring(1));
        assertFalse(reply.getBoolean("isSuc"));
        assertFalse(reply.getString("msg").isEmpty());
        assertNull(UTokenStorage.getOpenId());

        // At 19 s the retry is not due yet; the sleep lets any pool thread finish, and the idle
        // runs its callbacks, so a count of 1 shows there was no early retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Harness.count(FAIL));
        startServer();
        // One more second reaches the 20 s mark, and the retry now finds the server and succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Harness.message(OK, 1);
    }

    @Test
    public void manualGuestLoginAnswersWithoutRetry() throws Exception {
        Harness.launch();
        Harness.message(FAIL, 1);
        FGUnityBridge.FG_guestLogin();
        // The manual login adds a second failure but schedules no retry of its own.
        Harness.message(FAIL, 2);
        // Only autoLogin comes back 20 s later, once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Harness.message(FAIL, 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After 20 s exactly one more failure arrives, from the automatic retry only, making three
        // in all.
        assertEquals(3, Harness.count(FAIL));

        startServer();
        FGUnityBridge.FG_guestLogin();
        assertTrue(Harness.message(OK, 1).contains("\"isSuc\":true"));
    }

    @Test
    public void purchaseIsUnpaidUntilTheBillingStandInMarksItPaid() throws Exception {
        startServer();
        Harness.launch();
        Harness.message(OK, 1);
        Harness.callBridge("FG_purchase", "gems_100", "", "USD");
        // The server has not marked the product as paid, so the purchase fails with msg "unpaid".
        JSONObject fail = new JSONObject(Harness.message("onPurchaseFail", 1).substring(1));
        assertEquals("unpaid", fail.getString("msg"));

        server.markPaid("gems_100");
        // After markPaid the same product succeeds, and the reply names it in productId.
        Harness.callBridge("FG_purchase", "gems_100", "level 3", "USD");
        JSONObject paid = new JSONObject(Harness.message("onPurchaseSuccess", 1).substring(1));
        assertEquals("gems_100", paid.getString("productId"));
    }

    @Test
    public void restoreAlwaysAnswersUnity() throws Exception {
        Harness.launch();
        FGUnityBridge.FG_queryProductHasBuyed();
        // With no server the restore still answers through onRestoreSuccess, with isSuc false.
        assertFalse(new JSONObject(Harness.message("onRestoreSuccess", 1).substring(1)).getBoolean("isSuc"));

        startServer();
        FGUnityBridge.FG_queryProductHasBuyed();
        // With the server and no paid orders, the whole message is compared exactly, prefix
        // included.
        assertEquals("3{\"isSuc\":true,\"orders\":[]}", Harness.message("onRestoreSuccess", 2));
    }

    @Test
    public void storePagesOpenForAGivenPackageAndForRating() throws Exception {
        UnityPlayerActivity activity = Harness.launch();
        FGUnityBridge.FG_goToGooglePlay("com.example.game");
        Intent store = Harness.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());

        FGUnityBridge.FG_ratingAndCommenting();
        // The rating page uses the app's own package name.
        assertEquals(Uri.parse("market://details?id=com.cyvonor.mutantbox"), Harness.nextStarted(activity).getData());
    }

    @Test
    public void bridgeDropsCallsBeforeTheClientAndDestroyStopsTheReportTimer() throws Exception {
        // Clears the bridge's state so no client exists; each call below must return without a
        // message or an exception.
        Harness.reset();
        FGUnityBridge.FG_guestLogin();
        FGUnityBridge.FG_queryProductHasBuyed();
        FGUnityBridge.FG_playFullScreenVideo(1);
        FGUnityBridge.onResume();
        FGUnityBridge.FG_logCustomEvent("level_up", "{}");
        assertTrue(Harness.messages().isEmpty());

        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Reads the private timer field of the ReportDataEvents singleton by reflection.
        Field timer = ReportDataEvents.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertTrue(timer.get(ReportDataEvents.getInstances()) != null);
        // Driving the activity to destroy forwards onDestroy to FGUnityBridge, after which the
        // timer must be null.
        game.pause().stop().destroy();
        assertNull(timer.get(ReportDataEvents.getInstances()));
    }
}
