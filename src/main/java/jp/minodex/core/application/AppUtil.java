/*
 * Static, stateless helpers shared by the app. Three locale methods walk the same decision chain
 * on the default locale: Japanese, Korean, Chinese split by country, else English. Each returns
 * the code form its consumer needs. Text loading passes from loadTextAsset to loadText to
 * readStream, trying a language-specific asset folder before the root. Analytics events reach
 * Firebase through the MainApplication registered in AppConfig. Timestamp helpers convert between
 * UTC strings ending in Z and Japan time.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import jp.minodex.disaster.otsu.R;

import org.apache.http.conn.util.InetAddressUtils;

public class AppUtil {
    /*-----------------------------*/
    // Constants
    /*-----------------------------*/
    private static final String DEFAULT_ENCORDING = "UTF-8";
    /**
     * Serves as both the BufferedInputStream buffer size and the chunk size readStream copies per
     * read.
     */
    private static final int DEFAULT_READ_LENGTH = 8192;

    /*-----------------------------*/
    // Static-getters (swift like)
    /*-----------------------------*/
    // Getters
    public static Boolean isJapanese() {
        return getDefaultLanguage().equals("ja");
    }

    /**
     * Same chain as getDefaultLanguage but returns region-style codes: "zh-CN" only for country
     * CN, "zh-TW" for every other or empty country, and "en" for any language other than ja, ko or
     * zh.
     */
    public static String getGoogleWebSiteLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (language.startsWith("ja")) {
            // japanese
            return "ja";
        }
        if (language.startsWith("ko")) {
            // korean
            return "ko";
        }
        if (language.startsWith("zh")) {
            // chinese
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN") || country.equals("cn")) {
                // simplized chinese
                return "zh-CN";
            } else {
                // tw & hk. in fact, hk should be "zh-HK" but differ.
                return "zh-TW";
            }
        } else {
            return "en";
        }
    }

    /**
     * Returns script-style codes for Chinese, "zh-Hans" or "zh-Hant"; loadTextAsset uses the
     * result as the asset subfolder name.
     */
    public static String getDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (language.startsWith("ja")) {
            // japanese
            return "ja";
        }
        if (language.startsWith("ko")) {
            // korean
            return "ko";
        }
        if (language.startsWith("zh")) {
            // chinese
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN") || country.equals("cn")) {
                // simplized chinese
                return "zh-Hans";
            } else {
                // tw & hk. in fact, hk should be "zh-HK" but differ.
                return "zh-Hant";
            }
        } else {
            return "en";
        }
    }

    public static Locale getAppLocale() {
        String language = Locale.getDefault().getLanguage();
        if (language.startsWith("ja")) {
            // japanese
            return Locale.JAPANESE;
        }
        if (language.startsWith("ko")) {
            // korean
            return Locale.KOREAN;
        }
        if (language.startsWith("zh")) {
            // chinese
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN") || country.equals("cn")) {
                // simplized chinese
                return Locale.SIMPLIFIED_CHINESE;
            } else {
                // tw & hk. in fact, hk should be "zh-HK" but differ.
                return Locale.TRADITIONAL_CHINESE;
            }
        } else {
            return Locale.ENGLISH;
        }
    }

    public static boolean canConnectNetwork(Context context) {
        // getActiveNetworkInfo is null when no network is active, which yields false; otherwise
        // the result says whether that network is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    // TAG
    public static final String getTag() {
        // On Android's runtime, frames 0 to 2 are the stack walk itself and getTag, so index 3 is
        // the caller. A call from presentNavicon gives a tag like "AppConfig.presentNavicon:"
        // followed by its source line. Calling getTag through another helper names that helper
        // instead.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        String className = ste.getClassName();
        String tag = className.substring(className.lastIndexOf(".") + 1) +
                "." + ste.getMethodName() + ":" + ste.getLineNumber();
        return tag;
    }

    // md5
    public static String MD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md5.update(str.getBytes());
            byte[] bytes = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // The 0xFF mask turns a negative byte such as -1 into 255, and the loop pads to
                // two digits, so 0x0A gives "0a". Sixteen digest bytes therefore always give 32
                // lowercase hex characters.
                String md5str = Integer.toHexString(0xFF & bytes[i]);
                while (md5str.length() < 2) {
                    md5str = "0" + md5str;
                }
                sb.append(md5str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String MD5000(String str) {
        String md5 = MD5(str);
        // i runs from 1 to 1381. Together with the first call, the input is hashed 1382 times, and
        // each round hashes the previous 32-character hex string.
        for (int i = 1; i < 1382; i++) {
            md5 = MD5(md5);
        }
        return md5;
    }

    // text load
    public static final byte[] readStream(final InputStream origStream, final int size)
            throws IOException {
        // Reads the whole stream into memory in chunks of up to size bytes until read signals the
        // end. size must be positive, because BufferedInputStream rejects zero.
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[size];
        final BufferedInputStream bis = new BufferedInputStream(origStream, size);
        try {
            int read = 0;
            while ((read = bis.read(buffer, 0, size)) > 0) {
                ostream.write(buffer, 0, read);
            }

            // toByteArray copies the data, so the reset in the finally block leaves the returned
            // array intact.
            return ostream.toByteArray();
        } finally {
            try {
                ostream.reset();
                // Closing the BufferedInputStream also closes the caller's stream. Close failures
                // are swallowed so they cannot replace the result or an earlier exception.
                bis.close();
            } catch (final Exception ex) {
            }
        }
    }

    public static final String loadText(final InputStream stream, final String encode)
            throws IOException {
        final byte[] readBytes = readStream(stream, DEFAULT_READ_LENGTH);
        final String text = new String(readBytes, encode);
        return text;
    }

    public static final String loadTextAsset(final String assetFile, final Context context)
            throws IOException {
        // Tries the file under the folder named by getDefaultLanguage first, for example
        // "ja/guide.html" for guide.html on a Japanese device, and then at the asset root. Only
        // when both opens fail does the second exception reach the caller.
        final AssetManager am = context.getAssets();
        final String language = getDefaultLanguage();
        try {
            return loadText(am.open(language + "/" + assetFile), DEFAULT_ENCORDING);
        } catch (Exception ex) {
            try {
                return loadText(am.open(assetFile), DEFAULT_ENCORDING);
            } catch (Exception ex2) {
                throw ex2;
            }
        }
    }

    // check ImageButton Enableed
    public static void setImageButtonEnabled(Context ctxt, boolean isEnabled, ImageButton item, int iconResId) {
        item.setEnabled(isEnabled);
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        // When disabled, the button stops taking clicks through setEnabled and shows a lightened
        // copy of its icon.
        Drawable icon = isEnabled ? originalIcon : convertDrawableToGrayScale(ctxt, originalIcon);
        item.setImageDrawable(icon);
    }

    public static Drawable convertDrawableToGrayScale(Context ctxt, Drawable drawable) {
        // replace off icon to imagebutton
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. The SCREEN blend can only lighten pixels.
        Drawable res = drawable.mutate();
        res.setColorFilter(ctxt.getResources().getColor(R.color.alpha_50_white), PorterDuff.Mode.SCREEN);
        return res;
    }

    // dpi
    public static int getPixelByDp(Resources res, int dp) {
        // Scales by display density and truncates: 3 dp at density 1.5 is 4.5, cut to 4.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                res.getDisplayMetrics());
    }

    // GPSが有効かを表示
    public static String isLocationEnabled(Context context) {
        // Returns the raw setting, a comma-separated list of allowed providers, rather than a
        // boolean; callers test its contents.
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    }

    // Firebase
    public static void gaiSend(Context ctxt, String str) {
        // Events are dropped silently until AppConfig.setMainApplication has been called.
        if (AppConfig.getInstance().getMainApplication() == null) {
            return;
        }
        FirebaseAnalytics tracker = AppConfig.getInstance().getMainApplication().getTracker();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, str);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, str);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, str);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    // IPv4
    public static String getLocalIpv4Address() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. IPv6
            // addresses are skipped. Returns null when there is none or when listing interfaces
            // throws SocketException.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpv4Address", ex.toString());
        }
        return null;
    }

    // Convert DP to Pixel
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160f is the scale factor: at 480 dpi it is 3.0, so 10 dp becomes 30 px.
        // Unlike getPixelByDp, the result is not truncated.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    // Convert Pixel to DP
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    // Device size
    public static Point displaySize(Activity activity) {
        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        return size;
    }

    // Date
    /*
     * Parse entry date.
     */
    public static String parseEntryDate(String entryDate) {
        // When parsing fails, GMT2JST returns "", so this yields just "(JST)".
        return String.format("%s(%s)", GMT2JST(entryDate), "JST");
    }

    public static String GMT2JST(String strGMT) {
        try {
            // The input must end in a literal Z. It is read as GMT and printed in Asia/Tokyo,
            // UTC+9, without the T and Z, so a time of 15:30:00Z becomes 00:30:00 on the next day.
            SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dateGMT = sdfGMT.parse(strGMT);

            SimpleDateFormat sdfJST = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfJST.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            String strJST = sdfJST.format(dateGMT);
            return strJST;
        } catch (ParseException e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
        return "";
    }

    public static String JST2GMT(String strJST) {
        try {
            SimpleDateFormat sdfJST = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Read as GMT, then moved back JST's nine hours ("JST" is no zone id on Android, but Asia/Tokyo on a JVM).
            sdfJST.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dateJST = sdfJST.parse(strJST);
            // 1000 * 60 * 60 * 9 = 32400000 ms fits in int. A time of 12:00:00Z comes out as
            // 03:00:00Z, and 05:00:00Z rolls back to 21:00:00Z on the previous day.
            long diffMSec =  1000 * 60 * 60 * 9;
            Date dateGMT = new Date(dateJST.getTime() - diffMSec);

            SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdfGMT.format(dateGMT);
        } catch (ParseException e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
        return "";
    }

    public static String i18nAssetURL(String url, Context ctxt) {
        // Returns url unchanged; no per-language rewriting happens here.
        return url;
    }
}
