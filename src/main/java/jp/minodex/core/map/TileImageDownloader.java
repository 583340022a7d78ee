/*
 * Fetches map tile images by x, y and zoom from a remote tile server, saves them through a
 * TileImageStorage and returns the stored bytes. execute makes a blocking HTTP GET on the calling
 * thread. Only after the body is saved does it read the tile back from storage and start a
 * background thread that queues the tiles one zoom deeper with the system DownloadManager. That
 * prefetch converts the tile's edges to latitude and longitude, and back into tile indexes at the
 * next zoom, using the standard Web Mercator tile formulas. Tiles already present in storage are
 * not queued again.
 */
package jp.minodex.core.map;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// TileImage のタイルデータをダウンロード、保存を行う
public class TileImageDownloader {

    private Context mContext;
    private String mDataID;
    private String mExtension;
    private TileImageStorage mStorage;

    /**
     * The system download service, used only for the next-zoom prefetch.
     */
    private DownloadManager mDownloadManager;


    TileImageDownloader(Context context, TileImageStorage storage, String dataid, String extension) {
        mContext = context;
        mStorage = storage;
        mDataID = dataid;
        mExtension = extension;

        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /**
     * mDataIDで指定されたタイル画像を取得し、ストレージへ保存する
     *
     * @param X タイル座標
     * @param Y タイル座標
     * @param Z 拡大レベル
     * @return 画像データ
     */
    public byte[] execute(int X, int Y, int Z) {

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Without an active, available network no request is made and null is returned, which the
        // provider treats as no tile.
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnectedOrConnecting()) {
            return null;
        }

        // 地理院タイルの取得先
        String url = "https://cyberjapandata.gsi.go.jp/xyz/" + mDataID + "/" + Z + "/" + X + "/" + Y + "." + mExtension;
        HttpGet httpget = new HttpGet(url);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            // The handler's string only signals the outcome. OK means status 200 and a saved body;
            // any other result, including an exception while saving, gives NG.
            String response = client.execute(httpget, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return "NG";
                    }

                    try {
                        byte[] body = EntityUtils.toByteArray(response.getEntity());

                        // イメージデータを保存
                        if (mStorage.save(body, X, Y, Z))
                            return "OK";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return "NG";
                }
            });

            if (!response.equals("OK")) {
                return null;
            }

            // The returned bytes are read back from storage rather than taken from the downloaded
            // body, so callers get what storage actually holds.
            byte[] res = mStorage.load(X,Y,Z);

            // 次の拡大レベルの地図もイメージストレージへ保存
            storeNextZoomLevelTile(X, Y, Z);
            return res;

        } catch (IOException e) {
            e.printStackTrace();
            Log.w("TileImageDownloader", "Error occured on requesting image. URL:" + url);
        } finally {
            // Runs on every path, releasing the client's connections even when the request throws.
            client.getConnectionManager().shutdown();
        }

        return null;
    }


    private void storeNextZoomLevelTile(final int x, final int y, final int zoom) {

        // A separate thread keeps the prefetch off the caller, so execute returns without waiting
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                enqueueStoreNextZoomLevelTile(x, y, zoom);
            }
        }).start();
    }


    private void enqueueStoreNextZoomLevelTile(int baseX, int baseY, int baseZoom) {

        // ZoomLevelは0-19まで
        if (baseZoom + 1 > 19) {
            return;
        }

        // 基準タイルの緯度経度の範囲から、次の拡大レベルで含まれるタイルの開始と終着座標を求める
        int leftST = lonToTileX(tileLongitude(baseX, baseY, baseZoom, false), baseZoom + 1);
        // Example: base tile (1, 1) at zoom 1 spans longitudes 0 to 180 and latitudes from 0
        // southward. At zoom 2 these edges give x from 2 to 4 and y from 2 to 4, so tiles 2 and 3
        // are queued in each direction.
        int topST = latToTileY(tileLatitude(baseX, baseY, baseZoom, false), baseZoom + 1);
        int rightST = lonToTileX(tileLongitude(baseX, baseY, baseZoom, true), baseZoom + 1);
        int bottonST = latToTileY(tileLatitude(baseX, baseY, baseZoom, true), baseZoom + 1);

        // Min and max order each pair, so the loops below always start from the smaller index,
        // whichever order the edges converted to.
        int leftR = Math.max(leftST, rightST);
        int leftL= Math.min(leftST, rightST);
        int topR = Math.max(topST, bottonST);
        int topL = Math.min(topST, bottonST);

        // The larger values are edges, one past the last tile, so the loops stop before them.
        for (int x = 0; x < leftR - leftL; x++) {
            for (int y = 0; y < topR - topL; y++) {

                // Tiles already in storage are skipped, so repeated views do not queue the same
                // download again.
                if (mStorage.isFileExists(leftL + x, topL + y, baseZoom + 1))
                    continue;

                Uri.Builder builder = new Uri.Builder();
                String scheme = "https";
                builder.scheme(scheme);

                builder.authority("cyberjapandata.gsi.go.jp");
                builder.path("/xyz/" + mDataID + "/" + (baseZoom + 1) + "/" + (leftL + x) + "/" + (topL + y) + "." + mExtension );
                Uri downloadUrl = builder.build();

                Log.w("TileImageDownloader", downloadUrl.toString());

                // ディレクトリを生成
                File target = new File(mStorage.getDirectoryName(leftL + x, topL + y, baseZoom + 1));
                // The target folder is created first, so the download manager has a place to write
                // the file.
                target.mkdirs();

                // タイル画像の保存先を作成
                target = new File(mStorage.getFilePath(leftL + x, topL + y, baseZoom + 1));

                // Downloaderを動かすためのリクエストを生成する
                DownloadManager.Request request = new DownloadManager.Request(downloadUrl);

                request.setDestinationUri(Uri.fromFile(target));
                request.setTitle("TileImage");
                // WiFiとモバイル回線でのダウンロードを許可する.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                // MIMEタイプを設定する.
                request.setMimeType("image/"+ mExtension);

                // 通知バーを表示させない.
                request.setShowRunningNotification(false);
                // ダウンロード一覧に表示させない.
                request.setVisibleInDownloadsUi(false);

                // Queued downloads finish asynchronously in the system service; this method
                // neither waits for them nor checks their result.
                mDownloadManager.enqueue(request);
            }
        }
    }


    // 経度から、ZoomLevelでのタイルのX座標を返す
    private int lonToTileX(double lon, int zoom) {
        // Called with tile edges only, so the nearest edge index is taken: lon 90, zoom 2 gives 3,
        // the first tile right of that edge.
        return (int) Math.round((lon + 180) / 360 * (1 << zoom));
    }


    // 緯度から、ZoomLevelでのタイルのY座標を返す。
    private int latToTileY(double lat, int zoom) {
        // Uses the same nearest-edge rule as lonToTileX: the round trip through the latitude is
        // not exact, so an edge must not be truncated.
        return (int) Math.round((1 - Math.log( Math.tan(lat * Math.PI / 180) +
                1 / Math.cos(lat * Math.PI / 180)) / Math.PI) / 2 * (1 << zoom));
    }


    // ZoomLevelで指定したX,Y座標から、タイルの上辺（isLowerの場合は下辺）の緯度を返す
    private double tileLatitude(int x, int y, int zoom, boolean isLower) {

        // s is the number of tiles along one axis at this zoom.
        int s = 1 << zoom;

        double n = Math.PI - (isLower ? (y + 1) : y) * (2 * Math.PI) / (double) s;

        // (e^n - e^-n) / 2 is sinh(n), the inverse Mercator step. Row edge 0 gives n = π and the
        // topmost latitude, and the middle row edge gives n = 0 and latitude 0.
        double lat_rad = Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5);

        return lat_rad * (180 / Math.PI);
    }


    // ZoomLevelで指定したX,Y座標から、タイルの左辺（isRightの場合は右辺）の経度を返す。
    private double tileLongitude(int x, int y, int zoom, boolean isRight) {

        // Example: at zoom 1, x 1 gives a left edge of 0 and a right edge of 180 after the shift
        // by 180.
        double lon = (360 / (double) (1 << zoom)) * (isRight ? (x + 1) : x);

        return lon - 180;
    }
}
