/*
 * Supplies map tiles to the Maps SDK from a local cache and falls back to a download when a tile
 * is not stored. Both constructors build one TileImageStorage keyed by type and data ID, plus a
 * downloader that shares that storage, so downloaded tiles become cache hits on later requests.
 * setVisible only decides whether fetched bytes are handed back: while the provider is hidden,
 * tiles are still loaded or downloaded, but NO_TILE is returned.
 */
package jp.minodex.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class TileImageProvider implements TileProvider {

    private static final int DEFAULT_WIDTH = 256;
    private static final int DEFAULT_HEIGHT= 256;
    private static final String DEFAULT_TYPE = "map";
    private static final String DEFAULT_DATA_ID ="std";
    private static final String DEFAULT_EXTENSION ="png";

    private Context mContext;
    private TileImageStorage mStorage;
    private TileImageDownloader mDownloader;

    private String mType;
    private String mDataID;
    private String mExtension;

    private int mWidth, mHeight;

    private boolean isVisible;


    public TileImageProvider(Context context){
        mContext = context;
        mWidth = DEFAULT_WIDTH;
        mHeight = DEFAULT_HEIGHT;
        mType = DEFAULT_TYPE;
        mDataID = DEFAULT_DATA_ID;
        mExtension = DEFAULT_EXTENSION;

        mStorage = new TileImageStorage(mContext, mType, mDataID);
        mDownloader = new TileImageDownloader(mContext, mStorage, mDataID, mExtension);
        isVisible = true;
    }


    /**
     * タイル画像の情報を指定してプロバイダを作成する。dataIDがortの場合は拡張子をjpgにする
     *
     * @param context  コンテキスト
     * @param width タイル画像の幅
     * @param height タイル画像の高さ
     * @param type タイル画像の種類
     * @param dataID タイル画像のID
     */
    public TileImageProvider(Context context, int width, int height,String type, String dataID){

        mContext = context;
        mWidth = width;
        mHeight = height;
        mType = type;
        mDataID = dataID;
        mExtension = DEFAULT_EXTENSION;

        // Only the exact ID "ort" switches to jpg. The extension also goes into the downloader's
        // URLs and MIME type.
        if (mDataID.equals("ort"))
            mExtension = "jpg";

        mStorage = new TileImageStorage(mContext, mType, mDataID);
        mDownloader = new TileImageDownloader(mContext, mStorage, mDataID, mExtension);
        isVisible = true;
    }


    @Override
    public Tile getTile(int x, int y, int zoom) {

        // ファイルがキャッシュされている場合　ファイルからタイル画像を生成
        if (mStorage.isFileExists(x, y, zoom)) {

            // A stored file that loads as null or empty yields NO_TILE here and is not downloaded
            // again.
            byte[] imgs = mStorage.load(x,y,zoom);
            if (imgs == null || imgs.length <= 0) {
                return NO_TILE;
            } else{
                if (isVisible) {
                    return new Tile(mWidth, mHeight, imgs);
                } else {
                    return NO_TILE;
                }
            }
        }

        // ファイルがない場合は画像をダウンロード
        byte[] imgs = mDownloader.execute(x, y, zoom);

        // null covers no network, a non-200 reply and a failed save in the downloader.
        if (imgs == null || imgs.length <= 0)
            return NO_TILE;

        if (isVisible) {
            return new Tile(mWidth, mHeight, imgs);
        } else
            return NO_TILE;
    }


    public TileImageDownloader getDownloader() {
        return mDownloader;
    }


    public String getType() {
        return mType;
    }


    public void setVisible(boolean flag) {
        isVisible = flag;
    }

}
