/*
 * Shared by every test class here: it launches the game activity on a clean slate, runs report
 * ticks on demand, and reads results back. Unity messages are read from Robolectric's ShadowLog
 * under the tag UnityPlayer, and the report queue from Storage under "reportDatas". Private
 * statics are read and written by reflection. waitFor is the polling loop that message and
 * nextStarted build on.
 */
package com.cyvonor.sdk.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvonor.mutantbox.events.ReportDataEvents;
import com.cyvonor.mutantbox.storage.Storage;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.MSDKVideoLoader;
import com.triggergame.peace.android.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game as its launcher does and reads back what the Unity scripts receive. */
public class Harness {

    /** Clears the statics that one launch leaves for the next. */
    public static void reset() throws Exception {
        // Field names are looked up by reflection, so a renamed static makes every launch fail
        // with NoSuchFieldException.
        if (get(ReportDataEvents.class, "instance") != null) {
            ReportDataEvents.getInstances().onDestory();
        }
        set(ReportDataEvents.class, "instance", null);
        set(FGUnityBridge.class, "sClient", null);
        set(FGUnityBridge.class, "sActivity", null);
        set(FGUnityBridge.class, "sLoader", null);
        set(FGUnityBridge.class, "loginIndex", 0);
        set(FGMovieDataManager.class, "sDataManager", null);
        set(FGMovieDataManager.class, "sActivity", null);
        set(MSDKVideoLoader.class, "sVideoLoader", null);
    }

    public static UnityPlayerActivity launch() throws Exception {
        reset();
        // setup runs create, start and resume; the idle then runs the work those steps posted to
        // the main looper.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles the main looper until the condition holds; work on other threads gets 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock, so it bounds how long background threads get. The first idle
        // handles work that is already posted before the first check, and on timeout the messages
        // Unity has received so far go into the error text.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; Unity got " + messages());
            }
            // The sleep gives other threads time to post before the next idle.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every UnitySendMessage so far, as "method(message)". */
    public static List<String> messages() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Drops everything up to and including the first '.'; a message with no '.' has
            // indexOf -1 and is kept whole.
            list.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return list;
    }

    /** Waits for the n-th (from 1) message to the Unity method and returns its text. */
    public static String message(String method, int n) throws InterruptedException {
        waitFor(() -> count(method) >= n);
        int seen = 0;
        for (String m : messages()) {
            // Matching on "method(" keeps onX from matching onXY. For the entry
            // "onPlayFullScreenVideoFail(x)", the result is "x", with both parentheses stripped.
            if (m.startsWith(method + "(") && ++seen == n) {
                return m.substring(method.length() + 1, m.length() - 1);
            }
        }
        throw new AssertionError();
    }

    public static long count(String method) {
        return messages().stream().filter(m -> m.startsWith(method + "(")).count();
    }

    /** The report queue as stored, "" when empty. */
    public static String queue() {
        String queue = Storage.getInstances().getString("reportDatas");
        return queue == null ? "" : queue;
    }

    /** One timer tick of the report, as init's first tick. */
    public static void tick() {
        // Tests that call this before starting a server get a send attempt that fails, and the
        // entries are kept for a later tick.
        ReportDataEvents.getInstances().onDestory();
        ReportDataEvents.getInstances().init();
    }

    public static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        // Peeking waits without consuming; get then consumes the intent, so the next call sees the
        // following one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls a private bridge method as Unity does through JNI. */
    public static void callBridge(String name, Object... args) throws Exception {
        // Every declared method with that name is invoked with the same arguments, and
        // invoke(null, ...) means they must be static.
        for (Method m : FGUnityBridge.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
        }
    }

    /**
     * Reads a static field only, since the field is read from null.
     */
    public static Object get(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static field; reset uses it to clear singletons between tests.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
