package com.igaworks.install;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/** Where the SDK runs its blocking work: the platform's shared background pool. */
public class BackgroundExecutor {
    /**
     * Shared with every AsyncTask in the process that runs on this pool.
     */
    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
}
