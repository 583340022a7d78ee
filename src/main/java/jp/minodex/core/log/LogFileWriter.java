/*
 * Writes debug log lines to Logcat and appends them to a single text file at the root of external
 * storage, through one eagerly created shared instance. Each putString call opens the file in
 * append mode, writes one line and closes it again, so no handle stays open between calls. When
 * AppConfig.DEBUG is false nothing reaches the file; putLocation then only sends a notice without
 * coordinates to Logcat.
 */
package jp.minodex.core.log;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;

public class LogFileWriter {

    private static String LOG_FILE_NAME   = "jp.minodex.GGShelter.log";
    private static LogFileWriter ourInstance = new LogFileWriter();

    public static LogFileWriter getInstance() {
        return ourInstance;
    }

    public void putLocation(final String tag, final Location location)
    {
        // In non-debug builds only a notice without coordinates goes to Logcat and nothing is written to the file.
        // location must not be null.
        if (!AppConfig.DEBUG) {
            Log.e(tag, "Location updated");
            return;
        }

        putString(tag, "Location:{ " + location.getLatitude() + ", " + location.getLongitude() + " }");
    }

    /**
     * Write string into log file
     *
     * @param tag log tag
     * @param arg message to write
     */
    public void putString(final String tag, final String arg)
    {
        if (!AppConfig.DEBUG) {
            return;
        }

        Log.e(tag, arg);

        // A missing local address is written as UNKNOWN, so every line keeps its four fields.
        String ipAddress = AppUtil.getLocalIpv4Address();

        if (ipAddress == null) {
            ipAddress = "UNKNOWN";
        }

        File targetDir = Environment.getExternalStorageDirectory();

        // Without usable external storage the message has still gone to Logcat above, but it is
        // not saved.
        if(!targetDir.exists() || !targetDir.canWrite()){
            return ;
        }
        String mailSdCardPath = targetDir.getAbsolutePath() + "/" +LOG_FILE_NAME;

        BufferedWriter bw = null;

        try{

            // The true flag opens the file in append mode, so earlier lines are kept across calls
            // and app runs.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mailSdCardPath,true),"UTF-8"));

            String timeStamp = new Date().toString();

            // Date, TAG, IP address, Message
            bw.append(timeStamp + " " + tag + " " + ipAddress + " " + arg + "\n");

            bw.close();

        } catch (
                UnsupportedEncodingException e)
        {
            // Write failures are printed and swallowed; callers never see an exception from this
            // method.
            e.printStackTrace();

        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }catch(IOException e)
        {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
