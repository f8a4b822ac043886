/*
 * Collects crash information for an Android app and keeps it across process death so that the next
 * launch can report it. init stores the application context and storage paths, starts
 * NeoCrashExceptionHandler and the native dump handler when the native library loaded, and tracks
 * foreground state and memory pressure through lifecycle and component callbacks. The crash entry
 * points take a report from the native side and persist it with any dump path in the "crash_data"
 * preferences, where SetANRCrash and SetOOMCrash also record the kind of failure. On the next run
 * GetPendingCrashData merges those records with the OS exit history on API 30+ into one JSON
 * string, and ClearPendingCrashData deletes the dumps and records once they are handled. All state
 * lives in static fields, so init has to run before any method that reads AppContext can do its
 * work.
 */
package com.callalin.neocrash.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

/**
 * Nearly all members are static; the Context constructor only forwards to init, so creating an
 * instance adds no state beyond what init sets.
 */
public class NeoCrashPlugin 
{
    private static final String LogTag = "NEOCRASH*";

    /**
     * Both the constant and GetUseNeoCrashState report true unconditionally; nothing in this class
     * branches on them.
     */
    public static final boolean UseNeoCrash = true;
    public static boolean GetUseNeoCrashState()
    {
        return true;
    }

    /**
     * Set by the static initializer; init, UpdateForegroundState and the fallback in
     * GetPendingCrashData check it before calling native methods, since a native method whose
     * library failed to load throws UnsatisfiedLinkError.
     */
    public static boolean HasNativePluginLoaded = false;

    public static native void AddJsonInfo(int id, String key, String value);
    public static native void AddJsonInfo(int id, String key, Number value);
    public static native void AddJsonInfoUnsigned(int id, String key, Number value);
    public static native void AddJsonInfo(int id, String key, boolean value);

    public static void OnNativePluginReady()
    {
    }

    /**
     * Native; the string it returns is what the crash entry points store or write as the report
     * JSON, and GetPendingCrashData also uses it to build a fallback report.
     */
    public static native String PostCrash(String e_name, String e_message);
    public native void SetUserInfo(String userId, String userName, String userExtra);

    public static INeoTestGameLogProxy GameLogProxy;

    public static native void MakeNativeCrash();
    public static native void ClearAllData();

    public static native void InitBreakpad(String path);
    public static native void SetForeground(boolean isForeground);

    /**
     * Captured once when the class initializes, so it holds the pid of the process that loaded
     * this class.
     */
    public static final int ProcessId = android.os.Process.myPid();
    
    public static String GetPackageName()
    {
        return PackageName;
    }

    /**
     * These paths stay empty strings until init runs; ExternalCacheDirPath falls back to
     * InternalStoragePath, which itself stays empty if getFilesDir returned null.
     */
    public static String PackageName = "";
    public static String InternalStoragePath = "";
    public static String ExternalCacheDirPath = "";

    /**
     * Only ever set in init, to the application context; SaveCrashData, SetANRCrash, SetOOMCrash,
     * GetPendingCrashData and ClearPendingCrashData do nothing or return null while it is null,
     * and GetNetworkConnectType returns -100.
     */
    public static Context AppContext = null;

    public static boolean IsAppObscured = false;

    /**
     * Gates logging and report output: DevLog prints only messages whose level is at most this
     * value, and at 3 or more the crash entry points write report files to ExternalCacheDirPath
     * instead of saving them for the next run. It starts at 0, so level-1 DevLog output stays
     * silent until OnSetDebugLevel raises it.
     */
    private static int DebugLevel = 0;
    public static int CrashReportState = 0;

    private static boolean IsMonitoringPerformance = false;

    /**
     * Counts started minus stopped activities, clamped at zero; a count above zero means
     * foreground. volatile makes the latest value visible to IsAppForeground on other threads.
     */
    private static volatile int sStartedActivityCount = 0;
    private static volatile boolean sIsForeground = false;
    
    static
    {
        // Runs once on first use of the class; a load failure is recorded rather than rethrown, so
        // the Java side keeps working without native reporting.
        try {
            System.loadLibrary("NeoCrash");
            HasNativePluginLoaded = true;
        }
        catch (Throwable t) {
            HasNativePluginLoaded = false;
            LogE("Failed to load NeoCrash Plugin: " + t.getMessage());
        }
    }
    
    public NeoCrashPlugin()
    {
    }
    
    public NeoCrashPlugin(Context context)
    {
        init(context);
    }

    // Sets up storage paths, the native crash handler and foreground/memory tracking
    public synchronized static void init(Context context) {
        // synchronized on the class so concurrent callers do not interleave the field writes
        // below; returning on null leaves every path field at its previous value.
        if (context == null) {
            LogE("init: context is null!");
            return;
        }
        
        // Keeping the application context rather than the caller's context avoids holding an
        // activity in a static field.
        AppContext = context.getApplicationContext();
        PackageName = AppContext.getPackageName();

        File filesDir = AppContext.getFilesDir();
        if (filesDir != null) {
            InternalStoragePath = filesDir.getAbsolutePath();
        }
        
        File extCacheDir = AppContext.getExternalCacheDir();
        if (extCacheDir != null) {
            ExternalCacheDirPath = extCacheDir.getAbsolutePath();
        } else {
            // Fallback to internal if external unmounted/nonexistent
            ExternalCacheDirPath = InternalStoragePath;
        }


        // When the library failed to load, the exception handler, the dump setup and both callback
        // registrations below are all skipped, so the foreground flag stays false and memory
        // callbacks never set the OOM flag.
        if (HasNativePluginLoaded) {
            try {
                // Has its own try so a failure here still lets the dump handler start in the next
                // block.
                new NeoCrashExceptionHandler().Init(AppContext);
            }
            catch (Exception e) {
                LogE("Failed to init ExceptionHandler: " + e.getMessage());
            }

            try {
                // Dumps go to ExternalCacheDirPath, which matches the directory
                // GetPendingCrashData and ClearPendingCrashData scan first whenever the external
                // cache exists.
                InitBreakpad(ExternalCacheDirPath);
                // Pushes the current flag to the native side right after setup, because the
                // lifecycle callbacks only report again on the next activity transition.
                UpdateForegroundState(sIsForeground);
                LogI("NeoCrash has started! DumpPath: " + ExternalCacheDirPath);

            }
            catch (Exception e) {
                LogE("Failed to init Breakpad: " + e.getMessage());
            }

            // Register lifecycle callbacks to track background/foreground state
            if (AppContext instanceof Application) {
                ((Application) AppContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Start/stop pairs decide foreground, so switching between two activities
                        // never drops the count to zero. Example: A started gives 1, B starts
                        // gives 2, A stops gives 1, still foreground.
                        sStartedActivityCount++;
                        UpdateForegroundState(sStartedActivityCount > 0);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Forces true regardless of the count, so an activity resumed without a
                        // counted start still reports foreground until the next stop recomputes
                        // the state from the count.
                        UpdateForegroundState(true);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {}

                    @Override
                    public void onActivityStopped(Activity activity) {
                        sStartedActivityCount--;
                        // Clamping matters when an activity that started before these callbacks
                        // were registered stops: its stop has no counted start and would otherwise
                        // push the count to -1, which would leave later starts reading as
                        // background.
                        if (sStartedActivityCount < 0) {
                            sStartedActivityCount = 0;
                        }
                        UpdateForegroundState(sStartedActivityCount > 0);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                    @Override
                    public void onActivityDestroyed(Activity activity) {}
                });

                // Register ComponentCallbacks2 to flag OOM crash when trimming memory
                ((Application) AppContext).registerComponentCallbacks(new ComponentCallbacks2() {
                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {}

                    @Override
                    public void onLowMemory() {
                        LogW("[NeoCrash] onLowMemory received - SetOOMCrash(true) flagged.");
                        // The low-memory signal only marks a flag; SaveCrashData and
                        // GetPendingCrashData later read it and inject b_OOMCrash into the report.
                        SetOOMCrash(true);
                    }

                    @Override
                    public void onTrimMemory(int level) {
                        LogI("[NeoCrash] onTrimMemory received level: " + level);
                        // Only TRIM_MEMORY_RUNNING_CRITICAL (15) sets the flag; RUNNING_MODERATE (5),
                        // RUNNING_LOW (10) and the levels from TRIM_MEMORY_UI_HIDDEN (20) up, which
                        // come when the app goes to the background, are only logged.
                        if (level >= TRIM_MEMORY_RUNNING_CRITICAL && level < TRIM_MEMORY_UI_HIDDEN) {
                            SetOOMCrash(true);
                            LogW("[NeoCrash] Critical trim memory level (" + level + ") - SetOOMCrash(true) flagged.");
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the cached Java flag; the native side is not queried.
     */
    public static boolean IsAppForeground() {
        return sIsForeground;
    }

    private static void UpdateForegroundState(boolean foreground) {
        // The Java flag is updated first, so IsAppForeground stays correct even when the native
        // call is skipped or throws.
        sIsForeground = foreground;
        if (HasNativePluginLoaded) {
            try {
                SetForeground(foreground);
            } catch (Throwable t) {
                // ignore native errors
            }
        }
    }

    public static String ReadAndroidLogs()
    {
        // AndroidLogReader may return null; callers always get a string, empty in that case.
        StringBuilder logs = AndroidLogReader.GetLogs();
        return (logs == null) ? "" : logs.toString();
    }

    public static int GetCrashReportState()
    {
        return CrashReportState;
    }

    /**
     * Result codes by case: -100 without a context or ConnectivityManager, -1 when no network is
     * connected, 0 for Wi-Fi, 4 for mobile, 1 for Ethernet and any other connected type, and -20
     * if a lookup throws.
     */
    public static int GetNetworkConnectType()
    {
        if (AppContext == null)
        {
            return -100;
        }

        try
        {
            ConnectivityManager cm = (ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            {
                return -100;
            }

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (null != info && info.isConnected())
            {
                if (ConnectivityManager.TYPE_ETHERNET == info.getType())
                {
                    return 1;
                }
                else if (ConnectivityManager.TYPE_WIFI == info.getType())
                {
                    return 0;
                }
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    return 4;
                }
                
                // Connected types other than the three checked above, such as TYPE_BLUETOOTH or
                // TYPE_VPN, get the same code as Ethernet.
                return 1;
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            return -20;
        }
    }

    public static int GetDebugLevel()
    {
        return DebugLevel;
    }

    public static void OnSetDebugLevel(int debugLevel) 
    {
        // The confirmation below is logged at level 1, so it appears only when the new level is at
        // least 1.
        DebugLevel = debugLevel;
        DevLog("Debug Level Set: " + DebugLevel);
    }

    public static String OnApplicationQuit()
    {
        // Dropping the proxy routes later DevLog and EventLog output straight to logcat; the empty
        // string returned carries no data.
        GameLogProxy = null;
        DevLog("OnApplicationQuit Done!");

        return "";
    }

    /**
     * Receives the dump path and report from the native side. With DebugLevel 3 or more and a
     * non-empty dump directory, the report goes to DumpReport.json and nothing is stored for the
     * next run; otherwise it is persisted through SaveCrashData, and the closing separator is
     * logged only on that second branch.
     */
    public static void OnApplicationCrashedByNative(String path, String report)
    {
        DevLog("=========================================");
        DevLog("Report Json: " + report);
        DevLog("Dump File Path: " + path);

        // Clearing the proxy makes the DevLog calls that follow write to logcat directly.
        GameLogProxy = null;

        if (IsMonitoringPerformance)
        {
            IsMonitoringPerformance = false;
        }

        if (3 <= DebugLevel && null != ExternalCacheDirPath && !ExternalCacheDirPath.isEmpty())
        {
            NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "DumpReport.json", report);
            return;
        }
        else
        {
            // 릴리즈 기기에서는 캡처 즉시 로컬에 보관하여 다음 실행 시 전송하도록 함
            if (AppContext != null) {
                SaveCrashData(AppContext, path, report);
            }
            DevLog("OnApplicationCrashedByNative: Saved crash data to storage for reporting on next startup.");
        }
        DevLog("=========================================");
    }

    public static void OnPreDumpSaved(String path, String report) {
        // Storing the path at this point means that, if the process dies before
        // OnApplicationCrashedByNative runs, the next launch can still find the record through
        // GetPendingCrashData.
        DevLog("OnPreDumpSaved: " + path);
        // 크래시가 발생하여 .dmp 파일이 기기에 물리적으로 생성되기 "직전", 파일 경로를 로컬에 즉시 기록합니다.
        if (AppContext != null) {
            SaveCrashData(AppContext, path, report);
        }
    }

    /**
     * commit writes synchronously, unlike apply, so the flag is on disk before the call returns,
     * which matters when the process may be killed right afterwards.
     */
    public static void SetANRCrash(boolean isANR) {
        LogI("[NeoCrash] SetANRCrash called: " + isANR);
        if (AppContext != null) {
            SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("is_anr", isANR).commit();
        }
    }

    /**
     * Same synchronous write under is_oom; besides a call with false, only ClearPendingCrashData
     * resets it.
     */
    public static void SetOOMCrash(boolean isOOM) {
        LogI("[NeoCrash] SetOOMCrash called: " + isOOM);
        if (AppContext != null) {
            SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("is_oom", isOOM).commit();
        }
    }

    /**
     * Fatal path: the native PostCrash builds the report; at DebugLevel 3 or more it is written to
     * CrashReport2.json and an empty string is returned, otherwise it is saved for the next run
     * and returned to the caller.
     */
    public static String OnApplicationCrashed(String e_name, String e_message)
    {
        GameLogProxy = null;
        DevLog(2, "OnApplicationCrashed Called: " + e_name + " / " + e_message);
        String reportString = PostCrash(e_name, e_message);
        DevLog(2, "OnApplicationCrashed Post Crash Logs: " + reportString);

        if (IsMonitoringPerformance)
        {
            IsMonitoringPerformance = false;
        }

        if (3 <= DebugLevel && null != ExternalCacheDirPath && !ExternalCacheDirPath.isEmpty())
        {
            NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "CrashReport2.json", reportString);
            return "";
        }
        else
        {
            // 릴리즈 기기에서는 리포트를 보관하여 다음 실행 시 전송하도록 함
            if (AppContext != null) {
                // A null dumpPath keeps a stored dump whose file still exists; otherwise
                // SharedPreferences treats putString with null as removing the dump_path key.
                SaveCrashData(AppContext, null, reportString);
            }
            DevLog("OnApplicationCrashed: Saved fatal crash data to storage for reporting on next startup.");
        }
        return reportString;
    }


    /**
     * Non-fatal path: the report is returned, or written to CrashReport.json at DebugLevel 3 or
     * more, but never saved to preferences, so it does not appear in GetPendingCrashData. It also
     * clears GameLogProxy, so proxy logging stops until SetGameLogProxy is called again.
     */
    public static String OnExceptionOccurred(String e_name, String e_message)
    {
        GameLogProxy = null;
        String reportString = PostCrash(e_name, e_message);
        DevLog("OnExceptionOccurred Post Crash Logs: " + reportString);

        IsMonitoringPerformance = false;

        if (3 <= DebugLevel && null != ExternalCacheDirPath && !ExternalCacheDirPath.isEmpty())
        {
            NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "CrashReport.json", reportString);
            return "";
        }
        else
        {
            DevLog("OnExceptionOccurred Done: " + reportString);
        }
        return reportString;
    }


    /**
     * Shares its name with the field, which Java allows because methods and fields live in
     * separate namespaces; it returns the field as is.
     */
    public static boolean IsAppObscured()
    {
        return IsAppObscured;
    }

    // Overload without ANR message, callstack and trace
    public static String InjectFlagsToReportJson(String reportJson, boolean isAnr, boolean isOom) {
        return InjectFlagsToReportJson(reportJson, isAnr, isOom, null, null, null);
    }

    /**
     * Rewrites reportJson only when a flag is set: the report is parsed, n_exception is created if
     * absent, and the flags and any non-empty ANR texts are added, replacing existing values under
     * those names. Null or empty input parses to null and is returned unchanged; malformed JSON,
     * or an n_exception that is not an object, throws inside the try and also returns the input
     * unchanged.
     */
    public static String InjectFlagsToReportJson(String reportJson, boolean isAnr, boolean isOom, String anrMessage, String anrCallstack, String anrTrace) {
        if (isAnr || isOom) {
            try {
                com.google.gson.Gson gson = NeoCrashUtil.Json();
                com.google.gson.JsonObject root = gson.fromJson(reportJson, com.google.gson.JsonObject.class);
                if (root != null) {
                    com.google.gson.JsonObject nException = root.getAsJsonObject("n_exception");
                    if (nException == null) {
                        nException = new com.google.gson.JsonObject();
                        root.add("n_exception", nException);
                    }
                    if (isAnr) {
                        nException.addProperty("b_ANRCrash", true);
                        if (anrMessage != null && !anrMessage.isEmpty()) {
                            nException.addProperty("s_Message", anrMessage);
                        }
                        if (anrCallstack != null && !anrCallstack.isEmpty()) {
                            nException.addProperty("s_Callstack", anrCallstack);
                        }
                        if (anrTrace != null && !anrTrace.isEmpty()) {
                            nException.addProperty("s_AnrTrace", anrTrace);
                        }
                        LogI("[NeoCrash] Injected b_ANRCrash, s_Message, s_Callstack, s_AnrTrace into reportJson");
                    }
                    if (isOom) {
                        nException.addProperty("b_OOMCrash", true);
                        LogI("[NeoCrash] Injected b_OOMCrash: true into reportJson");
                    }
                    reportJson = gson.toJson(root);
                }
            } catch (Exception e) {
                LogE("[NeoCrash] InjectFlagsToReportJson failed: " + e.getMessage());
            }
        }
        return reportJson;
    }

    /**
     * Returns null below API 30, where ApplicationExitInfo does not exist, for a null argument,
     * when the OS kept no trace, or on any read error.
     */
    private static String ReadTraceStream(ApplicationExitInfo exitInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        if (exitInfo == null) return null;
        try (InputStream traceStream = exitInfo.getTraceInputStream()) {
            if (traceStream == null) return null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            int totalBytes = 0;
            // Reading stops once at least 524,288 bytes are collected, so the result can exceed
            // that by less than one 8192-byte buffer; 64 full reads reach it exactly.
            final int MAX_BYTES = 512 * 1024; // 512KB limit

            while ((bytesRead = traceStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                if (totalBytes >= MAX_BYTES) {
                    break;
                }
            }
            // The bytes collected are decoded as UTF-8 in a single step.
            return baos.toString("UTF-8");
        } catch (Throwable t) {
            LogE("[NeoCrash] Failed to read trace input stream: " + t.getMessage());
        }
        return null;
    }

    /**
     * Finds the block for the thread named main in a thread dump: collection starts at a line
     * beginning with the quoted name main, copies lines until the next quoted header containing
     * prio=, and returns null if no main header is found.
     */
    private static String ExtractMainThreadCallstack(String traceString) {
        if (traceString == null || traceString.isEmpty()) return null;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(traceString));
            String line;
            StringBuilder callstackBuilder = new StringBuilder();
            boolean inMainThread = false;
            int linesRead = 0;
            final int MAX_STACK_LINES = 100; // line limit after the "main" header

            while ((line = reader.readLine()) != null) {
                if (!inMainThread) {
                    if (line.startsWith("\"main\" ") || line.equals("\"main\"")) {
                        inMainThread = true;
                        callstackBuilder.append(line).append("\n");
                    }
                } else {
                    if (line.startsWith("\"") && line.contains("prio=")) {
                        // We reached the beginning of the next thread
                        break;
                    }
                    callstackBuilder.append(line).append("\n");
                    linesRead++;
                    // linesRead counts lines after the header and is checked after each append, so
                    // at most 101 lines follow the header, 102 including it.
                    if (linesRead > MAX_STACK_LINES) {
                        break;
                    }
                }
            }
            if (inMainThread && callstackBuilder.length() > 0) {
                // trim removes the trailing newline added after the last copied line.
                return callstackBuilder.toString().trim();
            }
        } catch (Throwable t) {
            LogE("[NeoCrash] Failed to extract main thread callstack: " + t.getMessage());
        }
        return null;
    }

    /**
     * Reads the main thread's frames in the current process at call time, one indented "at" line
     * per frame; trim also drops the indent of the first line. Any error yields null.
     */
    private static String GetUiThreadCallstack() {
        try {
            StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement element : stackTrace) {
                    sb.append("    at ").append(element.toString()).append("\n");
                }
                return sb.toString().trim();
            }
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Keeps the first dump across repeated saves. Example: stored dump_path a.dmp exists and a new
     * call brings b.dmp, so b.dmp is deleted from disk and a.dmp stays stored, while the report is
     * still replaced by the new one. If the stored file is gone, the new path, even null, takes
     * its place.
     */
    private static void SaveCrashData(Context context, String dumpPath, String reportJson) {
        if (context == null) {
            LogE("SaveCrashData: Context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("crash_data", Context.MODE_PRIVATE);

        // 1. Dump Path:
        // 이미 .dmp 파일 경로가 저장되어 있고 파일이 존재한다면 이를 보존합니다.
        String existingDumpPath = prefs.getString("dump_path", null);
        boolean hasExistingDumpFile = (existingDumpPath != null && !existingDumpPath.isEmpty() && new java.io.File(existingDumpPath).exists());

        if (hasExistingDumpFile) {
            // 기존 dmp 파일이 존재하는 경우 주소를 갱신하지 않고 유지합니다.
            if (dumpPath != null && !dumpPath.equals(existingDumpPath)) {
                // 새로 전달된 dmp 파일은 디스크에서 삭제합니다
                java.io.File deprecatedDumpFile = new java.io.File(dumpPath);
                if (deprecatedDumpFile.exists()) {
                    deprecatedDumpFile.delete();
                    LogI("[NeoCrash] Preserved initial dump: " + existingDumpPath + ", discarded newer dump: " + dumpPath);
                }
            }
            dumpPath = existingDumpPath;
        }

        // Flags set earlier by SetANRCrash, SetOOMCrash or the memory callbacks are written into
        // the stored report, without ANR texts.
        boolean isAnr = prefs.getBoolean("is_anr", false);
        boolean isOom = prefs.getBoolean("is_oom", false);

        // 2. Report JSON:
        // ANR/OOM 플래그가 켜져 있다면 JSON에 플래그를 주입합니다.
        if (isAnr || isOom) {
            reportJson = InjectFlagsToReportJson(reportJson, isAnr, isOom);
        }

        // commit is synchronous, so the record reaches disk before this crash-time call returns.
        prefs.edit()
                .putString("report_json", reportJson)
                .putString("dump_path", dumpPath)
                .commit();

        LogI("[NeoCrash] SaveCrashData done. Dump: " + dumpPath + ", isANR: " + isAnr + ", isOOM: " + isOom + " (diagnostics JSON refreshed)");
    }

    /**
     * Returns crash data left from the previous run (dump path, report JSON, ANR/OOM flags)
     * as a JSON string, or null if there is none.
     */
    public static String GetPendingCrashData() {
        if (AppContext == null) {
            LogE("[NeoCrash] GetPendingCrashData: AppContext is null");
            return null;
        }
        // Reads what the crash entry points stored, fills gaps from the cache directory and the OS
        // exit history, then returns one JSON object or null.
        SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
        String reportJson = prefs.getString("report_json", null);
        String dumpPath = prefs.getString("dump_path", null);

        // Look for a leftover .dmp file in the cache directory if no valid dump path is stored
        if (dumpPath == null || dumpPath.isEmpty() || !new java.io.File(dumpPath).exists()) {
            java.io.File cacheDir = AppContext.getExternalCacheDir();
            if (cacheDir == null || !cacheDir.exists()) {
                cacheDir = AppContext.getCacheDir();
            }
            if (cacheDir != null && cacheDir.exists()) {
                java.io.File[] dmps = cacheDir.listFiles((dir, name) -> name != null && name.endsWith(".dmp"));
                if (dmps != null && dmps.length > 0) {
                    dumpPath = dmps[0].getAbsolutePath();
                    LogI("[NeoCrash] GetPendingCrashData: Found orphaned .dmp file in cache: " + dumpPath);
                }
            }
        }

        boolean isAnr = prefs.getBoolean("is_anr", false);
        boolean isOom = prefs.getBoolean("is_oom", false);

        // 1. [Ground Truth] Check historical ApplicationExitInfo (most authoritative on API 30+)
        String anrMessage = null;
        String anrCallstack = null;
        String anrTrace = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppContext != null) {
            try {
                ActivityManager am = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    // pid 0 with maxNum 1 asks for the single most recent exit record of this
                    // package, whatever process it came from.
                    List<ApplicationExitInfo> exitInfos = am.getHistoricalProcessExitReasons(PackageName, 0, 1);
                    if (exitInfos != null && !exitInfos.isEmpty()) {
                        ApplicationExitInfo latestExit = exitInfos.get(0);
                        long exitTime = latestExit.getTimestamp();
                        SharedPreferences reportedPrefs = AppContext.getSharedPreferences("neocrash_exit_info", Context.MODE_PRIVATE);
                        // A separate preference file remembers the timestamp of the last exit
                        // record evaluated, and ClearPendingCrashData does not clear it. Example:
                        // stored 1000, latest exit 1500, so it is evaluated and 1500 stored; on
                        // the next launch with the same record, 1500 > 1500 fails and it is
                        // skipped.
                        long lastReportedTime = reportedPrefs.getLong("last_reported_exit_timestamp", 0);

                        if (exitTime > lastReportedTime) {
                            int reason = latestExit.getReason();
                            LogI("[NeoCrash] ApplicationExitInfo: reason=" + reason + " (" + latestExit.getDescription() + "), time=" + exitTime);
                            if (reason == ApplicationExitInfo.REASON_ANR) {
                                isAnr = true;
                                // is_anr is persisted so a later call during this run still
                                // reports the ANR, even though the exit record is now marked as
                                // seen.
                                prefs.edit().putBoolean("is_anr", true).commit();
                                reportedPrefs.edit().putLong("last_reported_exit_timestamp", exitTime).apply();
                                LogI("[NeoCrash] OS Ground Truth confirmed: REASON_ANR");

                                anrMessage = latestExit.getDescription(); // Use OS ANR reason / description
                                // Attempt to read trace stream in API 30+
                                anrTrace = ReadTraceStream(latestExit);
                                // Extract main thread callstack from OS trace stream if possible
                                anrCallstack = ExtractMainThreadCallstack(anrTrace);
                            } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                                isOom = true;
                                prefs.edit().putBoolean("is_oom", true).commit();
                                reportedPrefs.edit().putLong("last_reported_exit_timestamp", exitTime).apply();
                                LogI("[NeoCrash] OS Ground Truth confirmed: REASON_LOW_MEMORY");
                            } else {
                                // Other exit reasons are only marked as seen; they do not change
                                // the flags.
                                reportedPrefs.edit().putLong("last_reported_exit_timestamp", exitTime).apply();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                LogE("[NeoCrash] Failed to query ApplicationExitInfo: " + t.getMessage());
            }
        }

        // If ANR and fields are empty, fill with a default message and the UI thread callstack
        if (isAnr) {
            if (anrMessage == null || anrMessage.isEmpty()) {
                anrMessage = "Application Not Responding detected on previous run";
            }
            if (anrCallstack == null || anrCallstack.isEmpty()) {
                // GetUiThreadCallstack reads the main thread of the current process, not the run
                // that produced the ANR.
                anrCallstack = GetUiThreadCallstack();
            }
        }

        // Fallback: If report_json is missing but crash data exists, generate report_json
        if ((dumpPath != null && !dumpPath.isEmpty()) || (reportJson != null && !reportJson.isEmpty()) || isAnr || isOom) {
            LogI("[NeoCrash] GetPendingCrashData -> isANR: " + isAnr + ", isOOM: " + isOom + ", dump: " + dumpPath);
            if (reportJson == null || reportJson.isEmpty()) {
                LogI("[NeoCrash] GetPendingCrashData: report_json missing, generating fallback JSON");
                try {
                    if (HasNativePluginLoaded) {
                        // Naming priority when both flags are set: OOM wins over ANR, which wins
                        // over a plain native crash.
                        String e_name = isOom ? "OOMCrash" : (isAnr ? "ANRCrash" : "NativeCrash");
                        String e_msg = isOom ? "Out of Memory detected on previous run" : (isAnr ? "Application Not Responding detected on previous run" : "Crash dump detected on startup");
                        reportJson = PostCrash(e_name, e_msg);
                    }
                } catch (Throwable t) {
                    LogE("Failed to call PostCrash for fallback: " + t.getMessage());
                }
                if (reportJson == null || reportJson.isEmpty()) {
                    // Built by concatenation because every inserted value is one of the fixed
                    // literals above, so nothing needs escaping.
                    reportJson = "{\"n_exception\":{\"e_name\":\"" + (isOom ? "OOMCrash" : (isAnr ? "ANRCrash" : "NativeCrash")) + "\",\"e_message\":\"" + (isOom ? "Out of Memory detected on previous run" : (isAnr ? "Application Not Responding detected on previous run" : "Crash dump detected on startup")) + "\"}}";
                }
            }

            // Inject fresh ground-truth flags and OS-verified message, stacks into JSON on read
            if (isAnr || isOom) {
                // Flags are injected again on read, now with the OS ANR message, callstack and
                // trace, replacing any values SaveCrashData wrote under the same names.
                reportJson = InjectFlagsToReportJson(reportJson, isAnr, isOom, anrMessage, anrCallstack, anrTrace);
            }

            // report_json is embedded as a string, so callers parse the outer object first and
            // then the report string separately.
            com.google.gson.JsonObject returnObj = new com.google.gson.JsonObject();
            returnObj.addProperty("dump_path", dumpPath != null ? dumpPath : "");
            returnObj.addProperty("report_json", reportJson != null ? reportJson : "");
            returnObj.addProperty("is_anr", isAnr);
            returnObj.addProperty("is_oom", isOom);
            if (anrMessage != null && !anrMessage.isEmpty()) {
                returnObj.addProperty("anr_message", anrMessage);
            }
            if (anrCallstack != null && !anrCallstack.isEmpty()) {
                returnObj.addProperty("anr_callstack", anrCallstack);
            }
            if (anrTrace != null && !anrTrace.isEmpty()) {
                returnObj.addProperty("anr_trace", anrTrace);
            }

            return returnObj.toString();
        }
        LogI("[NeoCrash] GetPendingCrashData: No pending crash data found.");
        return null;
    }

    /**
     * Deletes the stored dump, each .dmp file in the external cache (or the internal cache when
     * the external one is missing), and every crash_data key including the flags;
     * neocrash_exit_info is left intact, so old OS exit records stay marked as seen.
     */
    public static void ClearPendingCrashData() {
        LogI("[NeoCrash] ClearPendingCrashData called. Clearing prefs and cleaning up dump files.");
        if (AppContext != null) {
            try {
                SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
                
                // 1. Delete registered dump path
                String dumpPath = prefs.getString("dump_path", null);
                if (dumpPath != null && !dumpPath.isEmpty()) {
                    java.io.File dumpFile = new java.io.File(dumpPath);
                    if (dumpFile.exists()) {
                        dumpFile.delete();
                    }
                }

                // 2. [Cleanup] Clean up any other stale .dmp file in cache directories
                java.io.File cacheDirToClean = AppContext.getExternalCacheDir();
                if (cacheDirToClean == null || !cacheDirToClean.exists()) {
                    cacheDirToClean = AppContext.getCacheDir();
                }
                if (cacheDirToClean != null && cacheDirToClean.exists()) {
                    java.io.File[] dmps = cacheDirToClean.listFiles((dir, name) -> name != null && name.endsWith(".dmp"));
                    if (dmps != null) {
                        for (java.io.File dmp : dmps) {
                            try {
                                dmp.delete();
                            } catch (Throwable ignored) {}
                        }
                    }
                }

                // 3. Clear preferences
                prefs.edit().clear().commit();
                LogI("[NeoCrash] ClearPendingCrashData finished successfully.");
            } catch (Throwable t) {
                LogE("Failed to ClearPendingCrashData: " + t.getMessage());
            }
        }
    }

    public static void SetGameLogProxy(INeoTestGameLogProxy proxy)
    {
        // A null proxy sends DevLog and EventLog output back to logcat; the crash entry points and
        // OnApplicationQuit also clear it.
        GameLogProxy = proxy;
        if (null != GameLogProxy)
        {
            DevLog("Unity Proxy Has Set");
        }
    }
    
    /**
     * Returns total device RAM in bytes from ActivityManager.MemoryInfo, or 0 without a context,
     * without an ActivityManager, or if the query throws.
     */
    private static long _getTotalMemory()
    {
        long totalMemory = 0;
        
        Context context = AppContext;
        if (context == null)
        {
            return 0;
        }
        
        try
        {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
            {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                totalMemory = memInfo.totalMem;
            }
        }
        catch (Exception e)
        {
        }
        
        return totalMemory;
    }
    
    public static void EventLog(String tag, String message)
    {
        // Calls with a null or empty tag are dropped. Without a proxy the line is formatted as
        // "[tag] message" and goes through DevLog at level 1, so it is silent while DebugLevel is
        // 0.
        if (null != tag && !tag.isEmpty())
        {
            if (null != GameLogProxy)
            {
                GameLogProxy.EventLog(tag, message);
            }
            else
            {
                DevLog(String.format("[%s] %s", tag, message));
            }
        }
    }

    public static void DevLog(String message)
    {
        DevLog(1, message);
    }

    public static void DevLog(int logLevel, String message)
    {
        // Higher numbers mean more verbose messages; with the default DebugLevel of 0 only
        // messages at level 0 or below get through.
        if (logLevel > DebugLevel)
        {
            return;
        }

        if (null != GameLogProxy)
        {
            GameLogProxy.DevLog(message);
        }
        else
        {
            LogI(message);
        }
    }

    /**
     * Splits long messages into numbered chunks of 4000 characters. Example: 9500 characters give
     * #1 for 0 to 4000 and #2 for 4000 to 8000, then the loop test 5500 > 8000 fails and #3 prints
     * the last 1500; exactly 8000 characters give two chunks.
     */
    public static void LogI(String message)
    {
        int max_str_len    = 4000;
        int message_length = message.length();

        if (max_str_len < message_length)
        {
            int start  = 0;
            int log_id = 1;

            // log 길이가 너무 길면 4000 자리 단위로 끊어서 출력(android log filter 후 동일 시간대 로그)
            while (message_length - max_str_len > start) 
            {
                Log.i(LogTag, "#" + log_id + ": " + message.substring(start, start + max_str_len));
                start += max_str_len;
                log_id++;
            }
            Log.i(LogTag, "#" + log_id + ": " + message.substring(start));
        }
        else
        {
            Log.i(LogTag, message);
        }
    }

    public static void LogW(String message)
    {
        Log.w(LogTag, message);
    }

    /**
     * Same 4000-character chunking as LogI, at error priority.
     */
    public static void LogE(String message)
    {
        int max_str_len    = 4000;
        int message_length = message.length();

        if (max_str_len < message_length)
        {
            int start  = 0;
            int log_id = 1;

            // log 길이가 너무 길면 4000 자리 단위로 끊어서 출력(android log filter 후 동일 시간대 로그)
            while (message_length - max_str_len > start) 
            {
                Log.e(LogTag, "#" + log_id + ": " + message.substring(start, start + max_str_len));
                start += max_str_len;
                log_id++;
            }
            Log.e(LogTag, "#" + log_id + ": " + message.substring(start));
        }
        else
        {
            Log.e(LogTag, message);
        }
    }

    /**
     * Logs at info level and then shows a short toast through NeoCrashUtil; the parameter takes
     * any Context despite its name.
     */
    public static void LogWithToast(Context activity, String message)
    {
        LogI(message);
        ToastLog(activity, message);
    }

    public static void ToastLog(Context activity, String message)
    {
        NeoCrashUtil.ToastLog(activity, message, Toast.LENGTH_SHORT);
    }
}
