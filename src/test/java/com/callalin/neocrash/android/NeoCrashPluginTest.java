/*
 * Robolectric tests for NeoCrashPlugin run with the native library loaded. Before each test, setUp
 * re-inits the plug-in and wipes pending crash data, extra fields, the debug level and the log
 * proxy, so no test sees another's leftovers. The tests check init and foreground tracking,
 * device-log reading, network type codes, and debug-level filtering. They also check how handled,
 * uncaught and native crashes are returned, written to files or kept pending, along with ANR and
 * OOM flags, report JSON rewriting, exit-history merging, log routing and chunking, toasts, and
 * extra info in reports.
 */
package com.callalin.neocrash.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(NativeLibraryTestRunner.class)
public class NeoCrashPluginTest
{
    /**
     * Each proxy call is recorded as "event tag message" or "dev message", so a whole sequence can
     * be checked with one assertEquals.
     */
    private final List<String> proxyLines = new ArrayList<>();
    private final INeoTestGameLogProxy proxy = new INeoTestGameLogProxy() {
        @Override public void EventLog(String tag, String message) { proxyLines.add("event " + tag + " " + message); }
        @Override public void DevLog(String message) { proxyLines.add("dev " + message); }
    };
    private Application app;

    // The plug-in keeps its state in static fields and the native side, as on a device across calls.
    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        NeoCrashPlugin.init(app);
        NeoCrashPlugin.ClearPendingCrashData();
        NeoCrashPlugin.ClearAllData();
        // Level 0 and no proxy are the baseline the filtering tests assume; for example, DevLog
        // without a level is hidden at level 0.
        NeoCrashPlugin.OnSetDebugLevel(0);
        NeoCrashPlugin.SetGameLogProxy(null);
    }

    /**
     * Throws on null or on text that is not a JSON object, so it is used only where a report is
     * expected.
     */
    private static JsonObject json(String text)
    {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject pending()
    {
        return json(NeoCrashPlugin.GetPendingCrashData());
    }

    private static JsonObject pendingReportException()
    {
        // The pending record stores report_json as a string, so it is parsed a second time to
        // reach its n_exception object.
        return json(pending().get("report_json").getAsString()).getAsJsonObject("n_exception");
    }

    private static List<String> logMessages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NEOCRASH*")) {
            // Each item becomes "priority message", e.g. "4 saved", since Log.INFO is 4.
            messages.add(item.type + " " + item.msg);
        }
        return messages;
    }

    @Test
    public void initReportsStateAndTracksForeground()
    {
        assertTrue(NeoCrashPlugin.HasNativePluginLoaded);
        assertTrue(NeoCrashPlugin.GetUseNeoCrashState());
        NeoCrashPlugin.OnNativePluginReady();
        assertEquals(app.getPackageName(), NeoCrashPlugin.GetPackageName());
        // Report files are written under this path in the later tests.
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), NeoCrashPlugin.ExternalCacheDirPath);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof NeoCrashExceptionHandler);

        // setup() drives the activity to resumed, which the plug-in counts as foreground, and
        // PostCrash copies that state into b_Foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(NeoCrashPlugin.IsAppForeground());
        assertTrue(json(NeoCrashPlugin.PostCrash("n", "m")).getAsJsonObject("n_exception").get("b_Foreground").getAsBoolean());
        // Pausing and stopping the only activity puts the app in the background.
        activity.pause().stop();
        assertFalse(NeoCrashPlugin.IsAppForeground());
        assertFalse(json(NeoCrashPlugin.PostCrash("n", "m")).getAsJsonObject("n_exception").get("b_Foreground").getAsBoolean());

        // A null context leaves the earlier application in place instead of clearing it.
        NeoCrashPlugin.init(null);
        assertSame(app, NeoCrashPlugin.AppContext);
    }

    @Test
    public void readAndroidLogsReturnsLogcatLinesOrEmpty() throws Exception
    {
        File logFile = new File(System.getenv("LOGCAT_STUB_FILE"));
        Files.write(logFile.toPath(), "I/Game: first\nE/Game: second\n".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("I/Game: first\nE/Game: second\n", NeoCrashPlugin.ReadAndroidLogs());
        } finally {
            // With the file deleted the read fails, and the test expects an empty string rather
            // than null.
            logFile.delete();
        }
        assertEquals("", NeoCrashPlugin.ReadAndroidLogs());
    }

    @Test
    public void networkConnectTypeFollowsActiveNetwork()
    {
        // Without a context the code is -100; with a context but no active or no connected network
        // it is -1.
        NeoCrashPlugin.AppContext = null;
        assertEquals(-100, NeoCrashPlugin.GetNetworkConnectType());
        NeoCrashPlugin.init(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, NeoCrashPlugin.GetNetworkConnectType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(-1, NeoCrashPlugin.GetNetworkConnectType());

        // Expected codes: Wi-Fi 0, mobile 4, ethernet and Bluetooth both 1.
        int[][] cases = { { ConnectivityManager.TYPE_WIFI, 0 }, { ConnectivityManager.TYPE_MOBILE, 4 },
                { ConnectivityManager.TYPE_ETHERNET, 1 }, { ConnectivityManager.TYPE_BLUETOOTH, 1 } };
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    c[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(c[1], NeoCrashPlugin.GetNetworkConnectType());
        }
    }

    @Test
    public void debugLevelFiltersDevLog()
    {
        NeoCrashPlugin.SetGameLogProxy(proxy);
        // DevLog without a level is dropped at level 0, while DevLog(0, ...) passes.
        NeoCrashPlugin.DevLog("hidden at level 0");
        NeoCrashPlugin.DevLog(0, "always");
        // Setting the level emits its own "Debug Level Set: 2" dev line. At level 2, level-two
        // lines pass and level-three lines are dropped.
        NeoCrashPlugin.OnSetDebugLevel(2);
        assertEquals(2, NeoCrashPlugin.GetDebugLevel());
        NeoCrashPlugin.DevLog(2, "level two");
        NeoCrashPlugin.DevLog(3, "level three");
        assertEquals(List.of("dev always", "dev Debug Level Set: 2", "dev level two"), proxyLines);
    }

    @Test
    public void exceptionReportIsReturnedOrWrittenButNotKept() throws Exception
    {
        // Below level 3 the report comes back as a string and nothing is kept pending.
        String report = NeoCrashPlugin.OnExceptionOccurred("LuaError", "bad call");
        assertEquals("LuaError", json(report).getAsJsonObject("n_exception").get("e_name").getAsString());
        assertNull(NeoCrashPlugin.GetPendingCrashData());

        NeoCrashPlugin.OnSetDebugLevel(3);
        // At level 3 the report goes to CrashReport.json in the external cache dir, and an empty
        // string is returned.
        assertEquals("", NeoCrashPlugin.OnExceptionOccurred("LuaError", "written"));
        File file = new File(NeoCrashPlugin.ExternalCacheDirPath, "CrashReport.json");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"written\""));
    }

    @Test
    public void uncaughtExceptionIsKeptThenChained() throws Exception
    {
        AtomicReference<Throwable> chained = new AtomicReference<>();
        // The earlier default handler is set before init, so the plug-in's handler captures it and
        // chains to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.set(e));
        NeoCrashPlugin.init(app);

        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        // Joining waits until both handlers have run before anything is asserted.
        thread.join();
        assertEquals("boom", chained.get().getMessage());
        JsonObject exception = pendingReportException();
        assertEquals("java.lang.IllegalStateException", exception.get("e_name").getAsString());
        assertEquals("boom", exception.get("e_message").getAsString());
        // A Java crash has no dump, so dump_path is an empty string.
        assertEquals("", pending().get("dump_path").getAsString());

        NeoCrashPlugin.ClearPendingCrashData();
        NeoCrashPlugin.OnSetDebugLevel(3);
        // At level 3 this crash is written to CrashReport2.json, and nothing is kept pending.
        assertEquals("", NeoCrashPlugin.OnApplicationCrashed("Fatal", "written"));
        assertTrue(new File(NeoCrashPlugin.ExternalCacheDirPath, "CrashReport2.json").exists());
        assertNull(NeoCrashPlugin.GetPendingCrashData());
    }

    @Test
    public void nativeCrashKeepsFirstDumpAndReport() throws Exception
    {
        // Added before the crash so the native report carries "boss".
        NeoCrashPlugin.AddJsonInfo(7, "stage", "boss");
        NeoCrashPlugin.MakeNativeCrash();
        String firstDump = pending().get("dump_path").getAsString();
        assertTrue(new File(firstDump).exists());
        assertEquals("NativeCrash", pendingReportException().get("e_name").getAsString());
        assertTrue(pending().get("report_json").getAsString().contains("\"boss\""));

        // A second native crash keeps the first dump path and leaves exactly one .dmp file in the
        // cache dir.
        NeoCrashPlugin.MakeNativeCrash();
        assertEquals(firstDump, pending().get("dump_path").getAsString());
        assertEquals(1, new File(NeoCrashPlugin.ExternalCacheDirPath).listFiles((d, n) -> n.endsWith(".dmp")).length);

        NeoCrashPlugin.ClearPendingCrashData();
        // Clearing the pending record also deletes its dump file.
        assertFalse(new File(firstDump).exists());
        assertNull(NeoCrashPlugin.GetPendingCrashData());

        NeoCrashPlugin.OnSetDebugLevel(3);
        // At level 3 the native report text is written unchanged to DumpReport.json.
        NeoCrashPlugin.OnApplicationCrashedByNative("/none.dmp", "{\"n_exception\":{}}");
        File file = new File(NeoCrashPlugin.ExternalCacheDirPath, "DumpReport.json");
        assertEquals("{\"n_exception\":{}}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anrAndOomFlagsAreStoredAndReported()
    {
        // Sending the app to the background is no memory pressure; a critical level while running is.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(NeoCrashPlugin.GetPendingCrashData());
        // The ANR flag is stored in the "crash_data" preferences, and RUNNING_CRITICAL sets is_oom
        // there. Together they make a pending record with e_name "OOMCrash" even though no
        // exception occurred.
        NeoCrashPlugin.SetANRCrash(true);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(app.getSharedPreferences("crash_data", Context.MODE_PRIVATE).getBoolean("is_anr", false));
        assertTrue(app.getSharedPreferences("crash_data", Context.MODE_PRIVATE).getBoolean("is_oom", false));

        JsonObject data = pending();
        assertTrue(data.get("is_anr").getAsBoolean());
        assertTrue(data.get("is_oom").getAsBoolean());
        JsonObject exception = pendingReportException();
        assertEquals("OOMCrash", exception.get("e_name").getAsString());
        assertTrue(exception.get("b_ANRCrash").getAsBoolean());
        assertEquals("Application Not Responding detected on previous run", exception.get("s_Message").getAsString());

        // Once the OOM flag is cleared, later reports omit b_OOMCrash entirely rather than setting
        // it false, while the ANR flag stays.
        NeoCrashPlugin.SetOOMCrash(false);
        NeoCrashPlugin.OnApplicationCrashed("Fatal", "after anr");
        assertTrue(pendingReportException().get("b_ANRCrash").getAsBoolean());
        assertNull(pendingReportException().get("b_OOMCrash"));
    }

    @Test
    public void injectFlagsRewritesOnlyValidReports()
    {
        String report = "{\"n_exception\":{\"e_name\":\"x\"}}";
        // With both flags false the text comes back unchanged; with a flag set, "{}" gains a new
        // n_exception object.
        assertEquals(report, NeoCrashPlugin.InjectFlagsToReportJson(report, false, false));
        assertTrue(json(NeoCrashPlugin.InjectFlagsToReportJson("{}", false, true))
                .getAsJsonObject("n_exception").get("b_OOMCrash").getAsBoolean());

        // The message and trace are added, but the empty callstack is left out rather than stored
        // as "".
        JsonObject exception = json(NeoCrashPlugin.InjectFlagsToReportJson(report, true, false, "msg", "", "trace"))
                .getAsJsonObject("n_exception");
        assertEquals("x", exception.get("e_name").getAsString());
        assertEquals("msg", exception.get("s_Message").getAsString());
        assertNull(exception.get("s_Callstack"));
        assertEquals("trace", exception.get("s_AnrTrace").getAsString());

        // Malformed JSON, an n_exception that is not an object, and empty input are all returned
        // as given.
        assertEquals("{not json", NeoCrashPlugin.InjectFlagsToReportJson("{not json", true, true));
        assertEquals("{\"n_exception\":1}", NeoCrashPlugin.InjectFlagsToReportJson("{\"n_exception\":1}", true, false));
        assertEquals("", NeoCrashPlugin.InjectFlagsToReportJson("", true, false));
    }

    @Test
    public void pendingDataMergesExitHistoryOnce()
    {
        // The trace holds two thread blocks. Only the main thread's block, without its trailing
        // newline, is expected as anr_callstack, while anr_trace keeps the whole text.
        String trace = "\"main\" prio=5 tid=1 Blocked\n  at Game.loop(Game.java:10)\n\"Thread-2\" prio=5 tid=2\n  at Other.run\n";
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager shadow = shadowOf(am);
        // An exit record with REASON_ANR for this process supplies the description and trace that
        // are merged in.
        shadow.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(1500).setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8))).build());
        // Storing a crash merges the exit history into the same pending record.
        NeoCrashPlugin.OnApplicationCrashed("Fatal", "stored");

        JsonObject data = pending();
        assertTrue(data.get("is_anr").getAsBoolean());
        assertEquals("Input dispatching timed out", data.get("anr_message").getAsString());
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at Game.loop(Game.java:10)", data.get("anr_callstack").getAsString());
        assertEquals(trace, data.get("anr_trace").getAsString());
        JsonObject exception = pendingReportException();
        assertEquals("stored", exception.get("e_message").getAsString());
        assertTrue(exception.get("b_ANRCrash").getAsBoolean());

        // The exit record is marked as seen, so clearing the records leaves nothing pending.
        NeoCrashPlugin.ClearPendingCrashData();
        assertNull(NeoCrashPlugin.GetPendingCrashData());
    }

    @Test
    public void gameLogProxyReceivesLogsUntilCleared()
    {
        // Level 1 lets the proxy's own "Unity Proxy Has Set" dev line through.
        NeoCrashPlugin.OnSetDebugLevel(1);
        NeoCrashPlugin.SetGameLogProxy(proxy);
        NeoCrashPlugin.EventLog("Stage", "start");
        // An event with an empty tag is dropped, not forwarded.
        NeoCrashPlugin.EventLog("", "dropped");
        NeoCrashPlugin.DevLog("dev line");
        assertEquals(List.of("dev Unity Proxy Has Set", "event Stage start", "dev dev line"), proxyLines);

        NeoCrashPlugin.SetGameLogProxy(null);
        // With no proxy set, events go to the Android log as "[tag] message".
        NeoCrashPlugin.EventLog("Stage", "to logcat");
        assertTrue(logMessages().contains(Log.INFO + " [Stage] to logcat"));
        assertEquals(3, proxyLines.size());
    }

    @Test
    public void longLogsAreChunkedBy4000()
    {
        // The 9500 characters split into 4000, 4000 and 1500 with "#n: " prefixes. The
        // 8000-character error splits exactly in two, and a short message gets no prefix.
        String text = "a".repeat(4000) + "b".repeat(4000) + "c".repeat(1500);
        NeoCrashPlugin.LogI(text);
        NeoCrashPlugin.LogE(text.substring(0, 8000));
        NeoCrashPlugin.LogW("warn");
        assertEquals(List.of(Log.INFO + " #1: " + "a".repeat(4000), Log.INFO + " #2: " + "b".repeat(4000),
                Log.INFO + " #3: " + "c".repeat(1500), Log.ERROR + " #1: " + "a".repeat(4000),
                Log.ERROR + " #2: " + "b".repeat(4000), Log.WARN + " warn"),
                logMessages().subList(logMessages().size() - 6, logMessages().size()));
    }

    @Test
    public void logWithToastShowsToast()
    {
        NeoCrashPlugin.LogWithToast(app, "saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertTrue(logMessages().contains(Log.INFO + " saved"));
    }

    @Test
    public void infosAndUserInfoAppearInReport()
    {
        // Escaped quotes survive into the stored string value.
        NeoCrashPlugin.AddJsonInfo(1, "map", "cave \"2\"");
        NeoCrashPlugin.AddJsonInfo(1, "level", 12);
        NeoCrashPlugin.AddJsonInfo(2, "ratio", 0.5);
        NeoCrashPlugin.AddJsonInfo(2, "paid", true);
        // -1 read as an unsigned 64-bit value is 18446744073709551615.
        NeoCrashPlugin.AddJsonInfoUnsigned(3, "seed", -1L);
        // Re-adding id 1 "level" replaces 12 with 13 in its original position instead of
        // appending.
        NeoCrashPlugin.AddJsonInfo(1, "level", 13);
        // SetUserInfo is an instance method, hence the new object.
        new NeoCrashPlugin().SetUserInfo("u1", "Kim", "vip");

        JsonObject report = json(NeoCrashPlugin.PostCrash("E", "M"));
        assertEquals("u1", report.getAsJsonObject("n_user").get("s_UserId").getAsString());
        assertEquals("Kim", report.getAsJsonObject("n_user").get("s_UserName").getAsString());
        assertEquals("vip", report.getAsJsonObject("n_user").get("s_UserExtra").getAsString());
        assertEquals("[{\"id\":1,\"key\":\"map\",\"value\":\"cave \\\"2\\\"\"},{\"id\":1,\"key\":\"level\",\"value\":13},"
                + "{\"id\":2,\"key\":\"ratio\",\"value\":0.5},{\"id\":2,\"key\":\"paid\",\"value\":true},"
                + "{\"id\":3,\"key\":\"seed\",\"value\":18446744073709551615}]", report.get("n_infos").toString());

        NeoCrashPlugin.ClearAllData();
        // ClearAllData empties n_infos but still leaves it present as an array.
        assertEquals(0, json(NeoCrashPlugin.PostCrash("E", "M")).getAsJsonArray("n_infos").size());
    }

    @Test
    public void quitClearsProxyAndStateIsReported()
    {
        NeoCrashPlugin.SetGameLogProxy(proxy);
        NeoCrashPlugin.OnSetDebugLevel(1);
        // Quitting returns an empty string, drops the proxy and logs a done line at level 1.
        assertEquals("", NeoCrashPlugin.OnApplicationQuit());
        assertNull(NeoCrashPlugin.GameLogProxy);
        assertTrue(logMessages().contains(Log.INFO + " OnApplicationQuit Done!"));

        // These statics are set directly and then restored, so later tests see the defaults.
        NeoCrashPlugin.IsAppObscured = true;
        NeoCrashPlugin.CrashReportState = 2;
        assertTrue(NeoCrashPlugin.IsAppObscured());
        assertEquals(2, NeoCrashPlugin.GetCrashReportState());
        NeoCrashPlugin.IsAppObscured = false;
        NeoCrashPlugin.CrashReportState = 0;
    }
}
