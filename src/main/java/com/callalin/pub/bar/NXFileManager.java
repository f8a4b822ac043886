package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;

final class NXFileManager {
    private NXFileManager() {}

    static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The frames alone, without the exception's message (which may hold a whole response). */
    static String getStackTraceStringOnly(Exception e) {
        StringBuilder s = new StringBuilder(e.getClass().getName());
        for (StackTraceElement element : e.getStackTrace()) s.append("\n\tat ").append(element);
        return s.toString();
    }

    /** Where a patch file lives in the app's storage; its folder is created. */
    static File getResourceFilePath(Context con, String path) {
        File file = new File(con.getFilesDir(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The local copy exists with the expected size and, when fresh, the expected MD5. */
    static boolean fileExistsOnLocal(Context con, NXPatcherFile file, boolean fresh) {
        if (file == null) return false;
        File local = getResourceFilePath(con, file.getPath());
        if (!local.isFile() || local.length() != file.getSize()) return false;
        if (!fresh) return true;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (FileInputStream in = new FileInputStream(local)) {
                final byte[] b = new byte[65536];
                for (int r; (r = in.read(b)) > 0; ) md5.update(b, 0, r);
            }
            return Direct209.hex(md5.digest()).equalsIgnoreCase(file.getHash());
        } catch (Exception e) {
            NXLog.d("fileExistsOnLocal: " + e.getMessage());
            return false;
        }
    }
}
