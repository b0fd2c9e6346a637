/*
 * Stores a token as UTF-8 text in a file in the shared data directory. Both methods resolve the
 * public TOKEN_FILE path the first time they need it, so a path assigned earlier replaces the
 * default location.
 */
package net.telvira.pojavlaunch.warriors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.instances.Instances;

public class TokenFileUtils {
    public static File TOKEN_FILE = null;

    public static String readToken() throws IOException {
        if (TOKEN_FILE == null) {
            TOKEN_FILE = new File(Instances.SHARED_DATA_DIRECTORY, "nunca_compartilhe_esse_arquivo.token");
        }
        if (TOKEN_FILE != null && TOKEN_FILE.exists()) {
            try (FileInputStream fis = new FileInputStream(TOKEN_FILE);
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[4096];
                int read;
                // Reads the whole file in 4096-byte chunks and decodes it only at the end, so a
                // multibyte character split across chunks is still decoded correctly.
                while ((read = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }
                return baos.toString(StandardCharsets.UTF_8.name());
            }
        }
        // null means no token file exists yet.
        return null;
    }

    public static void saveToken(String token) throws IOException {
        if (TOKEN_FILE == null) {
            TOKEN_FILE = new File(Instances.SHARED_DATA_DIRECTORY, "nunca_compartilhe_esse_arquivo.token");
        }
        // The mkdirs result is ignored; if the folder cannot be created, opening the stream below
        // throws an IOException.
        TOKEN_FILE.getParentFile().mkdirs();
        // false truncates any earlier token, and sync() forces the bytes to storage before the
        // stream closes.
        try (FileOutputStream fos = new FileOutputStream(TOKEN_FILE, false)) {
            fos.write(token.getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        }
    }
}
