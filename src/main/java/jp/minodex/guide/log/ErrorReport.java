package jp.minodex.guide.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.MainApplication;
import jp.minodex.disaster.otsu.R;

/**
 * エラーレポート
 *
 * setup installs a handler that writes the report of an uncaught exception to a file before the
 * app ends as usual. On the next launch presentIfNeeded asks whether to mail that report to
 * AppConfig.ERROR_REPORT_MAIL; the file is removed either way.
 */
public class ErrorReport {

    private static final String TAG = "ErrorReport";
    private static final String REPORT_FILE_NAME = "error_report.txt";
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private static File reportFile;
    private static boolean isHandlerInstalled;

    /**
     * Build date and time of the app: the time stamp of classes.dex in the installed package.
     *
     * @return "yyyy/MM/dd HH:mm:ss", or "" when it cannot be read; never null
     */
    public static String getBuildDateTime() {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(MainApplication.getContext().getApplicationInfo().sourceDir);
            ZipEntry entry = zipFile.getEntry("classes.dex");
            if (entry == null || entry.getTime() <= 0) {
                return "";
            }
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(entry.getTime()));
        } catch (Exception e) {
            return "";
        } finally {
            try { if (zipFile != null) zipFile.close(); } catch (Exception e) {}
        }
    }

    /**
     * Installs the crash handler (once per process); the handler that was set before still runs
     * after the report is written.
     */
    public static synchronized void setup(Context context) {
        final Context appContext = context.getApplicationContext();
        reportFile = new File(appContext.getFilesDir(), REPORT_FILE_NAME);
        if (isHandlerInstalled) {
            return;
        }
        isHandlerInstalled = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                FileOutputStream out = new FileOutputStream(reportFile);
                out.write(report(appContext, thread, throwable).getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                Log.e(TAG, "Could not write the error report.", e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * When the last run ended with an uncaught exception, asks whether to mail its report.
     */
    public static void presentIfNeeded(final Activity activity) {
        File file = new File(activity.getFilesDir(), REPORT_FILE_NAME);
        if (!file.exists()) {
            return;
        }

        final String report;
        try {
            Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
            report = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not read the error report.", e);
            return;
        } finally {
            file.delete();
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_report_title)
                .setMessage(R.string.error_report_message)
                .setPositiveButton(R.string.error_report_positive_button, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.ERROR_REPORT_MAIL));
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.error_report_title));
                    intent.putExtra(Intent.EXTRA_TEXT, report);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No mail app.", e);
                    }
                })
                .setNegativeButton(R.string.error_report_negative_button, null)
                .show();
    }

    private static String report(Context context, Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception e) {
            // the version line stays empty
        }

        return "Date: " + new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()) + "\n"
                + "App: " + context.getPackageName() + " " + version + "\n"
                + "Build: " + getBuildDateTime() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Thread: " + thread.getName() + "\n\n"
                + stackTrace;
    }
}
