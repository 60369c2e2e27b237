/*
 * Holds file helpers. copyFile streams one file into another through buffered streams. closeAll
 * closes any number of streams and prints IOExceptions instead of throwing them; copyFile relies
 * on it in its finally block.
 */
package com.vellevik.lib_base.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    /**
     * Null or empty arrays and null entries are skipped; only IOException is caught, so after a
     * failed close the remaining closeables are still closed.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables != null && closeables.length != 0) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true only after every byte has been written and flushed; it returns false if the
     * parent directory can't be created or any IOException occurs. An existing target is
     * overwritten.
     */
    public static boolean copyFile(File source, File target) {
        InputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        File parentFile = target.getParentFile();
        boolean returnRes = false;
        // A missing parent directory is created first; a target without a parent (a bare relative
        // name) skips this step.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            return false;
        }
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(source));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target));
            // Copies in 4096-byte chunks; for example, a 10,000-byte file is typically read as
            // 4096, 4096 and 1808 bytes before read returns -1.
            byte[] buffer = new byte[4096];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
            }
            // Flushing before returnRes is set means a failed write of the buffered tail returns
            // false, instead of being swallowed later by closeAll.
            bufferedOutputStream.flush();
            returnRes = true;
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            closeAll(bufferedInputStream, bufferedOutputStream);
        }

        return returnRes;
    }
}
