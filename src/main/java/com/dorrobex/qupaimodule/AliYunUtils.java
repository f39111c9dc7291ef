package com.dorrobex.qupaimodule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AliYunUtils {

    /**
     * Copies the file at from to the path to.
     *
     * @return false when from is not a file
     */
    public static boolean fileCopy(String from, String to) throws IOException {
        File source = new File(from);
        if (!source.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return true;
    }
}
