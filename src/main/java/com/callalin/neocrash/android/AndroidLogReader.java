package com.callalin.neocrash.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the app's recent log lines through the device's log tool.
 */
public class AndroidLogReader
{
    /**
     * Runs "logcat -d" and returns its lines, or null when the tool cannot run or fails.
     */
    public static StringBuilder GetLogs()
    {
        try {
            Process process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).start();
            StringBuilder logs = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logs.append(line).append("\n");
                }
            }
            return (process.waitFor() == 0) ? logs : null;
        }
        catch (Exception e) {
            NeoCrashPlugin.LogE("AndroidLogReader failed: " + e.getMessage());
            return null;
        }
    }
}
