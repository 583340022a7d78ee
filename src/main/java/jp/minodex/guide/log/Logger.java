package jp.minodex.guide.log;

import android.content.Context;
import android.util.Log;

import org.fluentd.logger.FluentLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;

/**
 * Sends failure logs to the log server (fluentd) while the Fluentd log flag of UserDefaults is on;
 * otherwise they only go to Logcat.
 *
 * Records are sent one after another on a worker thread, so send returns at once and may be called
 * from any thread. The server is AppConfig.LOG_HOSTNAME:LOG_HOSTPORT, read when each record is
 * sent, and the tag is AppConfig.LOG_TAGPREFIX + "." + TAG_ERROR. A record that cannot be
 * delivered is kept by the fluentd client and sent again with the next one.
 */
public class Logger {

    private static final String TAG = "Logger";

    /** Tag (after the prefix) of the failure records. */
    public static final String TAG_ERROR = "error";

    private static Logger ourInstance = new Logger();

    public static Logger getInstance() {
        return ourInstance;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Logger");
        thread.setDaemon(true);
        return thread;
    });

    private Logger() {
    }

    /**
     * @param context the screen the failure happened on; may be null
     * @param data    what to log
     */
    public void send(Context context, LogData data) {
        Log.e(TAG, data.toString());

        if (!UserDefaults.getInstance().getUseFluentdLog()) {
            return;
        }

        final Map<String, Object> record = record(data);
        executor.execute(() -> {
            FluentLogger logger = FluentLogger.getLogger(AppConfig.LOG_TAGPREFIX, AppConfig.LOG_HOSTNAME, AppConfig.LOG_HOSTPORT);
            if (!logger.log(TAG_ERROR, record)) {
                Log.w(TAG, "Could not send the log to " + AppConfig.LOG_HOSTNAME + ":" + AppConfig.LOG_HOSTPORT);
            }
        });
    }

    /**
     * The fields of LogData.toString, by the same keys: only the ones that are set, location as
     * "latitude,longitude" when both are set.
     */
    private static Map<String, Object> record(LogData data) {
        Map<String, Object> record = new HashMap<>();
        if (data.message != null) record.put("message", data.message);
        if (data.response != null) record.put("response", data.response);
        if (data.URL != null) record.put("URL", data.URL);
        if (data.prettyFunction != null) record.put("pretty_function", data.prettyFunction);
        if (data.latitude != null && data.longitude != null) record.put("location", data.latitude + "," + data.longitude);
        return record;
    }
}
