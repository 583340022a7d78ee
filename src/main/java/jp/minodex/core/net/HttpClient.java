/*
 * Static helpers that GET a URL into bytes, a string or a bitmap, and POST a body whose reply is
 * read back as JSON. The GET path shares cookies through MainApplication's CookieManager. Stored
 * cookies go out with the request, and Set-Cookie values from the reply are saved. Replies of 301,
 * 302 and 303 are followed by calling the three-argument getByteArray again with the Location URL,
 * choosing HTTP or HTTPS from its scheme. The string, image and bitmap overloads all funnel into
 * getByteArray, and a timeout of 0 leaves the connect wait unbounded.
 */
package jp.minodex.core.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;

import org.json.JSONObject;

public class HttpClient {
    /**
     * When isHTTPS is false, it hands over to the plain overload, which casts to HttpURLConnection
     * and so accepts either scheme.
     */
    public static byte[] getByteArray(String URLString, int timeout, Boolean isHTTPS) throws Exception {
        if (!isHTTPS) {
            return getByteArray(URLString, timeout);
        }

        int size;
        byte[] buffer = new byte[1024];
        HttpsURLConnection con = null;
        InputStream is = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            URL url = new URL(URLString);

            // This static setting applies to every HttpURLConnection made afterwards in the
            // process, not just this one.
            HttpsURLConnection.setFollowRedirects(true);
            con = (HttpsURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);

            // ssl: the platform's default certificate validation is used.

            // Cookie for passing.
            CookieManager cookieManager = MainApplication.getCookieManager();
            String cookieHeader = getCookieHeader(cookieManager, url);
            if (!TextUtils.isEmpty(cookieHeader)) {
                con.setRequestProperty("Cookie", cookieHeader);
            }

            con.setRequestMethod("GET");
            con.setConnectTimeout(timeout);

            // register cookie
            Map<String, List<String>> responseHeaders = con.getHeaderFields();
            // Reading the header fields made the connection send the request, so the cookie
            // header, method and timeout had to be set before it. The later con.connect() opens
            // nothing new.
            List<String> cookies = responseHeaders.get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    List<HttpCookie> listCookie = HttpCookie.parse(cookie);
                    // Only the first cookie parsed from each Set-Cookie header is stored, under the
                    // request URI.
                    cookieManager.getCookieStore().add(url.toURI(), listCookie.get(0));
                }
            }

            int status = con.getResponseCode();

            boolean redirect = false;

            // normally, 3xx is redirect
            if (status != HttpURLConnection.HTTP_OK) {
                // Only 301, 302 and 303 take the redirect branch. Any other non-200 code falls
                // through, and getInputStream then throws for codes of 400 and up.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = con.getHeaderField("Location");

                // Each hop is a fresh call with the same timeout, and the finally block below
                // disconnects this connection once it returns.
                return getByteArray(newUrl, timeout, newUrl.startsWith("https"));
            }

            con.connect();
            is = con.getInputStream();

            byteArrayOutputStream = new ByteArrayOutputStream();

            // Copies the body in 1 KB chunks until the stream reports -1.
            while ((size = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, size);
            }

            return byteArrayOutputStream.toByteArray();
        }  finally {
            // Runs whether the read succeeded or threw; the connection is dropped before the
            // streams are closed.
            if (con != null) {
                con.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * Same steps as the HTTPS form: cookies, GET, cookie registration, redirect check, then the
     * body read. Redirects still route through the three-argument overload, so a hop from http to
     * https keeps working.
     */
    public static byte[] getByteArray(String URLString, int timeout) throws Exception {
        int size;
        byte[] buffer = new byte[1024];
        HttpURLConnection con = null;
        InputStream is = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            URL url = new URL(URLString);

            HttpURLConnection.setFollowRedirects(true);
            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);

            // Cookie for passing.
            CookieManager cookieManager = MainApplication.getCookieManager();
            String cookieHeader = getCookieHeader(cookieManager, url);
            if (!TextUtils.isEmpty(cookieHeader)) {
                con.setRequestProperty("Cookie", cookieHeader);
            }

            con.setRequestMethod("GET");
            con.setConnectTimeout(timeout);

            // register cookie
            Map<String, List<String>> responseHeaders = con.getHeaderFields();
            List<String> cookies = responseHeaders.get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    List<HttpCookie> listCookie = HttpCookie.parse(cookie);
                    cookieManager.getCookieStore().add(url.toURI(), listCookie.get(0));
                }
            }

            int status = con.getResponseCode();

            boolean redirect = false;

            // normally, 3xx is redirect
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = con.getHeaderField("Location");

                return getByteArray(newUrl, timeout, newUrl.startsWith("https"));
            }

            con.connect();
            is = con.getInputStream();

            byteArrayOutputStream = new ByteArrayOutputStream();

            while ((size = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, size);
            }

            return byteArrayOutputStream.toByteArray();
        }  finally {
            if (con != null) {
                con.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * Builds the Cookie header from the store's cookies for this URI, leaving out Secure cookies
     * unless the URL is https. Each cookie's string form is joined with ";". An empty result means
     * the caller sets no header.
     */
    private static String getCookieHeader(CookieManager cookieManager, URL url) throws Exception {
        List<HttpCookie> matched = new ArrayList<HttpCookie>();
        for (HttpCookie cookie : cookieManager.getCookieStore().get(url.toURI())) {
            if (!cookie.getSecure() || "https".equalsIgnoreCase(url.getProtocol())) {
                matched.add(cookie);
            }
        }
        return TextUtils.join(";", matched);
    }

    /**
     * Returns "" for an empty body; other bodies are decoded with the platform default charset.
     */
    public static String getString(String URLString, int timeout, Boolean isHTTPS) throws Exception {
        byte[] byteArray = getByteArray(URLString, timeout, isHTTPS);
        if (byteArray == null || byteArray.length <= 0) {
            return "";
        }
        return new String(byteArray);
    }

    public static String getString(String URLString, int timeout) throws Exception {
        return getString(URLString, timeout, URLString.startsWith("https://"));
    }

    public static String getString(String URLString) throws Exception {
        // Timeout 0 leaves the connect wait unbounded.
        return getString(URLString, 0);
    }

    public static Bitmap getImage(String URLString, int timeout, Boolean isHTTPS) throws Exception {
        byte[] imageBytes = getByteArray(URLString, timeout, isHTTPS);
        if (imageBytes == null) {
            return null;
        }
        // decodeByteArray returns null when the bytes are not an image it can decode, so callers
        // must handle a null Bitmap.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public static Bitmap getImage(String URLString, int timeout) throws Exception {
        return getImage(URLString, timeout, URLString.startsWith("https://"));
    }

    public static Bitmap getImage(String URLString) throws Exception {
        return getImage(URLString, 0);
    }

    public static Bitmap getBitmap(String URLString, int timeout, Boolean isHTTPS) throws Exception {
        byte[] imageBytes = getByteArray(URLString, timeout, isHTTPS);
        if (imageBytes == null) {
            return null;
        }
        // Same steps as getImage: fetch the bytes, then decode, with null when decoding fails.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public static Bitmap getBitmap(String URLString, int timeout) throws Exception {
        return getBitmap(URLString, timeout, URLString.startsWith("https://"));
    }

    public static Bitmap getBitmap(String URLString) throws Exception {
        return getBitmap(URLString, 0);
    }

    /**
     * URLString must be https, since the connection is cast to HttpsURLConnection. The body is
     * written in the platform default charset, and only the first line of the reply is parsed, so
     * the JSON must arrive on one line. The body is logged at error level before sending.
     */
    public static JSONObject postParameter(String URLString, String postParameter) throws Exception {
        Log.e(AppUtil.getTag(), "postJson: " + postParameter);

        URL url = new URL(URLString);
        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

        httpsConn.setRequestMethod("POST");
        httpsConn.setInstanceFollowRedirects(true);
        httpsConn.setDoOutput(true);
        httpsConn.setDoInput(true);
        // 0 means the connect wait has no limit.
        httpsConn.setConnectTimeout(0);

        BufferedReader br = null;
        try {
            OutputStreamWriter ow = new OutputStreamWriter(httpsConn.getOutputStream());
            ow.write(postParameter);
            ow.flush();
            ow.close();

            httpsConn.connect();

            br = new BufferedReader(new InputStreamReader(httpsConn.getInputStream(), "UTF-8"));
            String jsonString = br.readLine();
            JSONObject result = new JSONObject(jsonString);

            return result;
        } finally {
            if (br != null) {
                br.close();
            }
            // Runs after both success and failure of the write, read or parse.
            httpsConn.disconnect();
        }
    }
}
