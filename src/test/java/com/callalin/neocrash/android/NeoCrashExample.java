/*
 * Drives the plug-in end to end the way a game engine would, with Robolectric's application as the
 * host. It sets the debug level, a proxy that prints to standard output, user info and extra
 * fields, then reads the device log and network type, reports a handled exception and a native
 * crash, and finally clears pending data and quits. The setup calls come first because the reports
 * carry the infos and user info set before them.
 */
package com.callalin.neocrash.android;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plays the game engine's part: calls the plug-in as the engine would, with Robolectric as the
 * Android host, and prints what came back. Run: mvn -q test -Dtest=NeoCrashExample
 */
@RunWith(NativeLibraryTestRunner.class)
public class NeoCrashExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NeoCrashPlugin.init(app);
        // Level 1 lets dev lines through to the proxy, including the plug-in's own line confirming
        // the proxy was set.
        NeoCrashPlugin.OnSetDebugLevel(1);
        NeoCrashPlugin.SetGameLogProxy(new INeoTestGameLogProxy() {
            @Override public void EventLog(String tag, String message) { System.out.println("engine event [" + tag + "] " + message); }
            @Override public void DevLog(String message) { System.out.println("engine dev " + message); }
        });
        new NeoCrashPlugin().SetUserInfo("player-1", "Kim", "server=asia");
        NeoCrashPlugin.AddJsonInfo(1, "scene", "Lobby");
        NeoCrashPlugin.AddJsonInfo(1, "fps", 60);
        NeoCrashPlugin.EventLog("Scene", "Lobby loaded");
        NeoCrashPlugin.LogI("logged to the Android log");

        // The device's log, as the logcat stand-in shows it.
        Files.write(new File(System.getenv("LOGCAT_STUB_FILE")).toPath(),
                "I/Unity: Lobby loaded\n".getBytes(StandardCharsets.UTF_8));
        // The file named by LOGCAT_STUB_FILE is written just before this read, so the printed logs
        // hold that single line.
        System.out.println("ReadAndroidLogs: " + NeoCrashPlugin.ReadAndroidLogs());
        System.out.println("Network type: " + NeoCrashPlugin.GetNetworkConnectType());

        System.out.println("OnExceptionOccurred: " + NeoCrashPlugin.OnExceptionOccurred("NullReferenceException", "player was null"));
        NeoCrashPlugin.MakeNativeCrash();

        // The native crash leaves a pending record with a dump path, so this prints data while the
        // line after the clear prints null.
        System.out.println("Pending before clear: " + NeoCrashPlugin.GetPendingCrashData());
        NeoCrashPlugin.ClearPendingCrashData();
        System.out.println("Pending after clear: " + NeoCrashPlugin.GetPendingCrashData());
        System.out.println("OnApplicationQuit: \"" + NeoCrashPlugin.OnApplicationQuit() + "\"");
    }
}
