package com.callalin.neocrash.android;

/**
 * Implemented by the host engine and handed in through NeoCrashPlugin.SetGameLogProxy.
 */
public interface INeoTestGameLogProxy
{
    void EventLog(String tag, String message);

    void DevLog(String message);
}
