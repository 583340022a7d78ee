package jp.minodex.core.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

/**
 * ハザードレイヤーのタイル画像を API サーバーから取得するプロバイダ。
 *
 * Tiles of one hazard mode (AppConfig.MAP_HAZARD_MODE_*, e.g. "otsu/sediment") are served by the
 * app's own host at
 * {@code <scheme>://<host>/tiles/<mode>/<zoom>/<x>/<y>.<extension>} (same x/y/zoom scheme as
 * the GSI tiles). They are not stored: a layer is shown only while online.
 * getTile blocks while a tile downloads, so the map must call it off the main thread.
 */
public class HazardImageProvider implements TileProvider {

    private static final int DEFAULT_WIDTH = 256;
    private static final int DEFAULT_HEIGHT = 256;
    private static final int TIMEOUT_MILLISEC = 10000;

    private Context mContext;
    private String mMode;
    private String mExtension;

    private int mWidth, mHeight;

    /**
     * @param context   コンテキスト
     * @param mode      ハザードの種類 (AppConfig.MAP_HAZARD_MODE_*)
     * @param extension タイル画像の拡張子
     */
    public HazardImageProvider(Context context, String mode, String extension) {
        mContext = context;
        mMode = mode;
        mExtension = extension;
        mWidth = DEFAULT_WIDTH;
        mHeight = DEFAULT_HEIGHT;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] imgs = download(x, y, zoom);

        // A missing tile (no data there, no network or an error) leaves the base map visible.
        if (imgs == null || imgs.length <= 0) {
            return NO_TILE;
        }
        return new Tile(mWidth, mHeight, imgs);
    }

    /**
     * The URL of a tile, or null while no API host is known.
     */
    private String getTileURLString(int x, int y, int zoom) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        return URLStringFactory.APIScheme() + "://" + URLStringFactory.APIHostname()
                + "/tiles/" + mMode + "/" + zoom + "/" + x + "/" + y + "." + mExtension;
    }

    private byte[] download(int x, int y, int zoom) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // No request is made without a usable network.
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnectedOrConnecting()) {
            return null;
        }

        String url = getTileURLString(x, y, zoom);
        if (url == null) {
            return null;
        }

        try {
            // A 4xx/5xx answer (e.g. 404 outside the covered area) throws and gives no tile.
            return HttpClient.getByteArray(url, TIMEOUT_MILLISEC, url.startsWith("https"));
        } catch (Exception e) {
            Log.w("HazardImageProvider", "Error occured on requesting image. URL:" + url);
        }
        return null;
    }
}
