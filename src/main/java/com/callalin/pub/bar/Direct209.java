package com.callalin.pub.bar;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

final class Direct209 {
    static final String RAID = "patch_main/bundles/script_compressed_kor_201_201_u_p.bytes";
    static final String PATH = "patch_main/bundles/script_compressed_kor_209_209_u_p.bytes";
    static final String STANDARD = "af0d7280732904bac33bdd0f0724aff02647a3b29e1b84b60c0b1f8b93c54191";

    final int LEN;
    final int START;
    final int END;
    final String code;
    final String OUTSIDE;

    private Direct209(boolean raid) {
        LEN = raid ? 4328541 : 3507099;
        START = raid ? 4324453 : 3273983;
        END = raid ? 4328541 : 3320010;
        code = raid ? "201" : "209";
        OUTSIDE =
                raid
                        ? "4968e65736da68177ae66dbf572817eaecddcb191eb757d1a3b2d92d9aa368b9"
                        : STANDARD;
    }

    static boolean check(Context con, NXPatcherFile file, boolean fresh) {
        if (file == null
                || (!RAID.equals(file.getPath())
                        && !PATH.equals(file.getPath()))) {
            return NXFileManager.fileExistsOnLocal(con, file, fresh);
        }
        return new Direct209(RAID.equals(file.getPath()))
                .apply(con, file, fresh);
    }

    boolean apply(Context con, NXPatcherFile file, boolean fresh) {
        String path = file.getPath();
        String url = file.getFullPath();
        if (url == null
                || !url.matches(
                        "http://203\\.0\\.113\\.30:8/dof/555/an/m[0-9]{4,9}/"
                                + path.replace(".", "\\."))
                || file.getSize() != LEN) {
            return NXFileManager.fileExistsOnLocal(con, file, fresh);
        }
        synchronized (Direct209.class) {
            File target = null;
            try {
                File out = NXFileManager.getResourceFilePath(con, path);
                String hash = file.getHash();
                String current = inspect(out);
                if (current.equalsIgnoreCase(hash)) {
                    Log.i("GM" + code, "current " + hash);
                    return NXFileManager.fileExistsOnLocal(con, file, true);
                }
                if (!hash.matches("[0-9a-fA-F]{32}")) {
                    throw new IOException(code + " manifest");
                }
                target = File.createTempFile("gm" + code + "-", ".tmp", out.getParentFile());
                fetch(url, hash, target);
                File previous = new File(out.getParentFile(), ".gm" + code + ".previous");
                File backup =
                        File.createTempFile(
                                "gm" + code + "-backup-", ".tmp", out.getParentFile());
                // keep a verified copy of the current shard so it can be put back
                try {
                    try (FileInputStream in = new FileInputStream(out);
                            FileOutputStream outStream = new FileOutputStream(backup)) {
                        final byte[] buffer = new byte[65536];
                        for (int r; (r = in.read(buffer)) > 0; ) outStream.write(buffer, 0, r);
                        outStream.getFD().sync();
                    }
                    if (!inspect(backup).equals(current) || !backup.renameTo(previous))
                        throw new IOException(code + " backup");
                } catch (Throwable e) {
                    backup.delete();
                    throw e;
                }
                backup.delete();
                if (!target.renameTo(out)) throw new IOException(code + " rename");
                try {
                    if (!hash.equalsIgnoreCase(inspect(out))
                            || !NXFileManager.fileExistsOnLocal(con, file, true))
                        throw new IOException(code + " native verification");
                } catch (Exception e) {
                    if (!previous.renameTo(out))
                        Log.e("GM" + code, "restore previous manually");
                    throw e;
                }
                Log.i("GM" + code, "swapped and verified " + hash);
                return true;
            } catch (Exception e) {
                Log.e("GM" + code, "direct update failed", e);
            } finally {
                if (target != null) target.delete();
            }
            return NXFileManager.fileExistsOnLocal(con, file, true);
        }
    }

    // SHA-256 over the bytes outside [START, END) must match OUTSIDE; returns the MD5 of the whole file
    String inspect(File file) throws Exception {
        if (!file.isFile() || file.length() != LEN) throw new IOException("unexpected shard size");
        MessageDigest outer = MessageDigest.getInstance("SHA-256");
        MessageDigest whole = MessageDigest.getInstance("MD5");
        final byte[] b = new byte[65536];
        int cursor = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            for (int r; (r = in.read(b)) > 0; ) {
                whole.update(b, 0, r);
                if (cursor < START) outer.update(b, 0, Math.min(r, START - cursor));
                int next = cursor + r;
                if (next > END) {
                    int skip = Math.max(0, END - cursor);
                    outer.update(b, skip, r - skip);
                }
                cursor = next;
            }
        }
        if (cursor != LEN || !OUTSIDE.equals(hex(outer.digest())))
            throw new IOException("not a compatible balance shard");
        return hex(whole.digest());
    }

    void fetch(String url, String hash, File target) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try {
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(3000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Accept-Encoding", "identity");
            if (con.getResponseCode() != 200 || con.getContentLength() != LEN)
                throw new IOException(code + " response mismatch");
            try (InputStream in = con.getInputStream();
                    FileOutputStream out = new FileOutputStream(target)) {
                final byte[] b = new byte[65536];
                int total = 0;
                for (int r; (r = in.read(b)) > 0; ) {
                    total += r;
                    if (total > LEN) throw new IOException(code + " overflow");
                    out.write(b, 0, r);
                }
                if (total != LEN) throw new EOFException();
                out.getFD().sync();
            }
        } finally {
            con.disconnect();
        }
        if (!hash.equalsIgnoreCase(inspect(target)))
            throw new IOException(code + " hash mismatch");
    }

    static String hex(byte[] v) {
        StringBuilder s = new StringBuilder();
        for (byte q : v) s.append(String.format(Locale.US, "%02x", q & 255));
        return s.toString();
    }
}
