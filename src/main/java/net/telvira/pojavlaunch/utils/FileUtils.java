package net.telvira.pojavlaunch.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** Creates the folder when missing; true when it exists afterwards. */
    public static boolean ensureDirectorySilently(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
