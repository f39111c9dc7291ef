package com.dorrobex.qupaimodule;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOperator {

    /**
     * The size of a file, or of a folder with everything under it, in megabytes. A file that
     * does not exist counts 0.
     */
    public static double getDirSize(File file) {
        if (file.isDirectory()) {
            double size = 0;
            for (File child : file.listFiles()) {
                size += getDirSize(child);
            }
            return size;
        }
        return file.length() / 1024.0 / 1024.0;
    }

    /** Deletes a file, or a folder with everything under it and the folder itself. */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the bitmap as a PNG file at path.
     *
     * @return whether the file was written; false when there is no bitmap
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
