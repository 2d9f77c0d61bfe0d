/*
 * Creates a single cached pool lazily on the first call; synchronized, so callers that arrive
 * together share one pool, which grows as needed and reuses idle threads.
 */
package com.cyvonor.mutantbox.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one shared background pool.
 */
public class ThreadManager {
    private static ExecutorService sThreadPollProxy;

    public static synchronized ExecutorService getThreadPollProxy() {
        if (sThreadPollProxy == null) {
            sThreadPollProxy = Executors.newCachedThreadPool();
        }
        return sThreadPollProxy;
    }
}
