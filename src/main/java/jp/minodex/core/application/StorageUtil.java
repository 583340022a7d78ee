/*
 * When external storage is mounted and writable, prefix creates and returns "<storage
 * root>/Android/data/<package>/files/", and seperator returns "/". Otherwise prefix is empty and
 * seperator returns "#".
 */
package jp.minodex.core.application;

import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static String seperator() {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            return "/";
        }
        return "#";
    }

    public static String prefix(String packageName) {
        String prefix = "";
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            prefix = Environment.getExternalStorageDirectory().getPath();
            prefix += "/Android/data/" + packageName + "/files/";
            File dir = new File(prefix);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return prefix;
    }
}
