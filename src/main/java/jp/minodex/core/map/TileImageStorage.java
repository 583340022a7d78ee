/*
 * Keeps tile image bytes on disk under a path built from the package's storage prefix. The type,
 * data ID, zoom and x follow as directories, and y is the file name. Each public call checks the
 * storage state anew. When external storage is present and writable, it uses plain File streams on
 * that path; otherwise it passes the same path string to the Context's private file APIs. The
 * static helpers measure or delete everything under the prefix, which covers every type and data
 * ID at once.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.minodex.core.application.StorageUtil;

public class TileImageStorage {
    /**
     * Chunk size for reads from private storage; the external read path declares its own 1024-byte
     * buffer instead.
     */
    private static final int BUFFER_SIZE = 16384;
    private String mType = null;
    private Context mContext = null;
    private String mDataID = null;

    TileImageStorage(Context context, String type, String dataID) {
        mContext = context;
        mType = type;
        mDataID = dataID;
    }

    /**
     * Returns false when the write fails. Load must pick the same storage later, or the tile will
     * not be found.
     */
    public boolean save(byte[] byte_array, int x, int y, int zoom) {
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return writeToLocalStorage(byte_array, x, y, zoom);
        } else {
            return writeToExternalStorage(byte_array, x, y, zoom);
        }
    }

    public byte[] load(int x, int y, int zoom) {
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return readFromLocalStorage(x, y, zoom);
        } else {
            return readFromExternalStorage(x, y, zoom);
        }
    }

    /**
     * The y argument is not used: the directory stops at x, so all tiles of one column share it.
     * For zoom 5 and x 10, the tail is mType, mDataID, 5 and 10 joined by the separator.
     */
    public String getDirectoryName(int x, int y, int zoom) {
        String s = StorageUtil.seperator();
        return StorageUtil.prefix(mContext.getPackageName()) + mType + s + mDataID + s + zoom + s + x;
    }

    /**
     * Appends y as the last segment, so zoom 5, x 10, y 20 ends in 5, 10, 20. getFileName yields
     * the same last segment for the external paths.
     */
    public String getFilePath(int x, int y, int zoom) {
        String s = StorageUtil.seperator();
        return getDirectoryName(x, y, zoom) + s + y;
    }

    private String getFileName(int y) {
        return String.format("%d", y);
    }

    /*
     * return whether file exists
     */
    public boolean isFileExists(int x, int y, int zoom) {
        // Looks where save and load go: without external storage the path is a file name in the
        // app's private files directory.
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return mContext.getFileStreamPath(getFilePath(x, y, zoom)).exists();
        }
        return new File(getFilePath(x, y, zoom)).exists();
    }

    public static long getCacheSize(Context context) {
        String path = StorageUtil.prefix(context.getPackageName());
        File dir = new File(path);

        return directorySize(dir);
    }

    /**
     * Divides by 1048576, so 1572864 bytes gives "1.5 MB"; the decimal mark follows the default
     * locale.
     */
    public static String getCacheSizeString(Context context) {
        long bytes = getCacheSize(context);
        double mega = 1024 * 1024;
        return String.format("%.1f%s", bytes / mega, " MB");
    }

    /**
     * Sums file lengths through every subdirectory. A missing directory counts as 0, and directory
     * entries themselves add nothing.
     */
    private static long directorySize(File dir) {
        long sum = 0;

        if (dir.exists()) {
            File[] f = dir.listFiles();
            for (int i = 0; i < f.length; i++) {
                if (f[i].isDirectory()) {
                    sum += directorySize(f[i]);
                } else {
                    sum += f[i].length();
                }
            }
        }
        return sum;
    }

    public static void removeCache(Context context) {
        String path = StorageUtil.prefix(context.getPackageName());
        File dir = new File(path);

        removeDirectoryRecursive(dir);
    }

    /**
     * Children go first because File.delete does not remove a non-empty directory. The directory
     * passed in is removed too, and a failed delete is not reported.
     */
    public static void removeDirectoryRecursive(File dir) {
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                removeDirectoryRecursive(f);
            }
        }
        dir.delete();
    }

    private boolean writeToLocalStorage(byte[] byte_array, int x, int y, int zoom) {
        try {
            // MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream fos = mContext.openFileOutput(getFilePath(x, y, zoom), Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(byte_array);
            // The flush has to come before fos is closed, since closing the underlying stream
            // directly would drop bytes still held in the buffer.
            bos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean writeToExternalStorage(byte[] byte_array, int x, int y, int zoom) {
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return false;
        }
        String directory_name = getDirectoryName(x, y, zoom);
        String file_name = getFileName(y);
        FileOutputStream fos = null;

        try {
            File directory = new File(directory_name);
            // Creates the zoom and x directories when absent. The result is not checked, so a
            // failure shows up as an exception when opening the file below.
            directory.mkdirs();

            File file = new File(directory_name, file_name);
            fos = new FileOutputStream(file);
            fos.write(byte_array);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("TileImageStorage", e.toString());
            return false;
        } finally {
            // A second close after the normal one does no harm; it matters when write threw before
            // closing.
            try { if (fos != null) fos.close(); } catch (Exception e) {};
        }
        return true;
    }

    /**
     * Reads the whole file in 16 KB chunks; a missing file or any other exception yields null.
     */
    private byte[] readFromLocalStorage(int x, int y, int zoom) {
        FileInputStream fis      = null;
        ByteArrayOutputStream bs = null;

        try {
            fis = mContext.openFileInput(getFilePath(x, y, zoom));
            bs = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = fis.read(buf, 0, BUFFER_SIZE)) != -1) {
                bs.write(buf, 0, len);
            }
            bs.flush();
            byte[] result = bs.toByteArray();
            fis.close();
            bs.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception e) {};
            try { if (bs != null) bs.close(); } catch (Exception e) {};
        }
        return null;
    }

    private byte[] readFromExternalStorage(int x, int y, int zoom) {
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return null;
        }
        String directory_name = getDirectoryName(x, y, zoom);
        String file_name = getFileName(y);
        // Shadows the class constant, so this path reads in 1 KB chunks.
        final int BUFFER_SIZE = 1024;
        byte[] result = new byte[BUFFER_SIZE];

        if (!StorageUtil.isExternalStorageReadOnly()) {
            FileInputStream fis = null;
            try {
                File file = new File(directory_name, file_name);
                fis = new FileInputStream(file);

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                len = fis.read(buf, 0, BUFFER_SIZE);
                while (len != -1) {
                    bs.write(buf, 0, len);
                    len = fis.read(buf, 0, BUFFER_SIZE);
                }
                result = bs.toByteArray();
                fis.close();
            } catch (FileNotFoundException e) {
                // A missing tile returns null just like a read error.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try { if (fis != null) fis.close(); } catch (Exception e) {};
            }
        }
        return result;
    }
}
