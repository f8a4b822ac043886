package com.callalin.neocrash.android;

import android.content.Context;

/**
 * Default uncaught exception handler: hands the throwable's name and message to
 * NeoCrashPlugin.OnApplicationCrashed, then chains to the handler that was installed before it.
 */
public class NeoCrashExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler PreviousHandler;

    public void Init(Context context)
    {
        PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        try {
            NeoCrashPlugin.OnApplicationCrashed(throwable.getClass().getName(), throwable.getMessage());
        }
        catch (Throwable t) {
            NeoCrashPlugin.LogE("NeoCrashExceptionHandler failed: " + t.getMessage());
        }

        if (PreviousHandler != null) {
            PreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
