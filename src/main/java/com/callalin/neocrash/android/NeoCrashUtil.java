/*
 * Static helpers shared by the plug-in: one reused Gson instance for JSON, a UTF-8 file writer
 * that logs failures instead of throwing, and a toast posted to the main thread.
 */
package com.callalin.neocrash.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class NeoCrashUtil
{
    /**
     * Gson instances are thread-safe once built, so every caller shares this one.
     */
    private static final Gson JsonInstance = new Gson();

    public static Gson Json()
    {
        return JsonInstance;
    }

    public static void WriteStringToFile(String dir, String fileName, String text)
    {
        File folder = new File(dir);
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream throws
        // and the catch below logs it.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            // A null text writes an empty file rather than failing.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            NeoCrashPlugin.LogE("WriteStringToFile failed: " + e.getMessage());
        }
    }

    /**
     * Shows the toast on the main thread, since the engine calls in from its own thread.
     */
    public static void ToastLog(Context context, String message, int duration)
    {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, duration).show());
    }
}
