package com.callalin.pub.bar;

/** A file of the patch: its relative path, download URL, size and MD5 hash. */
class NXPatcherFile {
    private final String path;
    private final String fullPath;
    private final long size;
    private final String hash;

    NXPatcherFile(String path, String fullPath, long size, String hash) {
        this.path = path;
        this.fullPath = fullPath;
        this.size = size;
        this.hash = hash;
    }

    String getPath() {
        return path;
    }

    String getFullPath() {
        return fullPath;
    }

    long getSize() {
        return size;
    }

    String getHash() {
        return hash;
    }
}
