/*
 * Draws a shelter annotation for the AR view: the place's title as white text on a nine-patch
 * background chosen from the place's annotation image, rotated 60 degrees counterclockwise.
 * setPlace splits the title into lines; createContent renders through createContentBitmap and
 * createContentBackground into the bitmap field and sets contentWidth; onDraw paints that bitmap.
 * createContent must run after setPlace, because without a place no background and so no bitmap is
 * made. Out-of-memory errors during rendering are caught and leave the previous bitmap in place.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.disaster.otsu.R;

/**
 * 避難所アノテーション用ビュークラス
 */
public class ArPlaceIndicatorView extends ArIndicatorView {

    public static float DEFAULT_Y = 80;

    // 距離
    private double distance;

    // 避難所モデル
    private Place place;

    // 避難所イメージ
    private Bitmap bitmap;

    // テキスト
    private String text = "";

    // タイトル
    private String[] title = new String[]{ "" };

    /**
     * コンストラクタ
     */
    public ArPlaceIndicatorView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArPlaceIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArPlaceIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, 0, (int)this.positionY, null);
        } else {
            Log.e(AppUtil.getTag(), "bitmap is null");
        }

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.positionY = DEFAULT_Y;
    }

    /**
     * コンテンツイメージ生成
     */
    public void createContent() {

        try {

        // A null content bitmap, from empty text, no place or lack of memory, leaves the existing
        // bitmap unchanged.
        Bitmap textBitmap = this.createContentBitmap();
        if (textBitmap == null) return;

        int width = textBitmap.getWidth();
        int height = textBitmap.getHeight();

        Matrix matrix = new Matrix();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(textBitmap, 0, 0, null);

        // With an identity matrix this is a plain copy, after which both temporary bitmaps are
        // recycled; the new bitmap's width becomes contentWidth.
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        this.contentWidth = this.bitmap.getWidth();

        bitmap.recycle();
        textBitmap.recycle();

        } catch (OutOfMemoryError exception) {
        }

    }

    /**
     * コンテンツイメージ生成
     */
    private Bitmap createContentBitmap() {

        // ignore exception
        try {

        Bitmap bitmap = null;

        Matrix matrix = new Matrix();
        matrix.postRotate(-60);

        Runtime.getRuntime().gc();
        // The font size is 14 scaled by screen density, for example 42 px at density 3.
        int textFontSize = this.getTextFontSize();
        Paint paint = new Paint();
        paint.setTextSize(textFontSize);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 0, 1, Color.BLACK);

        int textWidth = (int)getTextWidth(paint);
        int textHeight = (int)this.getTextHeight(paint);
        // An empty title gives zero width, and a zero-sized bitmap cannot be created, so null is
        // returned.
        if (textWidth <= 0 || textHeight <= 0) return null;

        Bitmap textBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);

        for (int i = 0; i < this.title.length; i++) {

            // Each line is centered in the widest line's width: a 60 px line in a 100 px bitmap
            // starts at x = 20.
            double centerX = (textWidth / 2.0);
            // テキスト開始位置X
            int x = (int)(centerX - Math.ceil(paint.measureText(this.title[i])) / 2);

            // テキスト開始位置Y
            float y;
            // The baseline of line i is the ascent times i + 1, plus 4 px after the first line;
            // with ascent 33 the lines sit at 33 and 70.
            y = Math.abs(paint.getFontMetrics().ascent) * (i + 1);
            y += i > 0 ? 4 : 0;

            canvas.drawText(this.title[i], x, y, paint);

        }

        // 4 px padding on every side: a 100 × 84 text block is drawn at (4, 4) on a 108 × 92
        // background.
        int backgroundWidth = textWidth + 8;
        int backgroundHeight = textHeight + 8;

        Bitmap background = this.createContentBackground(backgroundWidth, backgroundHeight);

        // No place means no background, so the text bitmap is freed and no content is produced.
        if (background == null) {
            textBitmap.recycle();
            return null;
        }

        Bitmap content = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(content);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(textBitmap, 4, 4, null);

        // The rotation enlarges the bounds to fit the turned rectangle, so the result is larger
        // than backgroundWidth × backgroundHeight.
        bitmap = Bitmap.createBitmap(content, 0, 0, backgroundWidth, backgroundHeight, matrix, true);

        textBitmap.recycle();
        background.recycle();
        content.recycle();

        return bitmap;

        } catch (OutOfMemoryError exception) {
        }

        return null;

    }

    /**
     * 背景テキスト画像生成
     * @param width int
     * @param height int
     */
    private Bitmap createContentBackground(int width, int height) {

        if (this.place == null) return null;

        // デフォルトイメージ
        int resource = R.drawable.ar_shelter_pin_black;

        // An annotation image name selects a drawable; otherwise the black shelter pin is used.
        if (this.place.getAnnotationImage() != null && this.place.getAnnotationImage().length() > 0) {

            String annotationImage = this.place.getAnnotationImage();

            // Splits camel case before each capital that follows a non-capital and before a
            // capital that starts a capitalized word, keeping acronyms whole: GPSPin gives GPS and
            // Pin, which become drawable/ar_gps_pin.
            String[] words = annotationImage.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
            String resourceId = "";
            for (String word : words) resourceId += word.toLowerCase(Locale.getDefault()) + "_";
            String name = "drawable/ar_" + resourceId.substring(0, resourceId.length() - 1);

            // getIdentifier returns 0 when no drawable has that name, so an unknown image falls
            // back to the default pin.
            resource = this.getResources().getIdentifier(name, null, this.getContext().getPackageName());
            if (resource == 0) resource = R.drawable.ar_shelter_pin_black;

        }

        // The resource must be a nine-patch, since it is cast to NinePatchDrawable; the bounds
        // stretch it to the text size plus padding.
        NinePatchDrawable drawable = ((NinePatchDrawable)this.getContext().getResources().getDrawable(resource));
        drawable.setBounds(new Rect(0, 0, width, height));

        // bitmap作成
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError exception) {
        }

        return null;

    }

    /**
     * テキストフォントサイズ取得
     * @return int
     */
    private int getTextFontSize() {
        float density = this.getContext().getResources().getDisplayMetrics().density;
        return (int)(14 * density);
    }

    /**
     * テキスト幅取得
     * @param paint Paint
     * @return double
     */
    private double getTextWidth(Paint paint) {
        double width = 0;

        for (int i = 0; i < this.title.length; i++) {
            // The width is that of the widest line, each line rounded up.
            double w = Math.ceil(paint.measureText(this.title[i]));
            if (width < w) width = w;
        }

        return width;
    }

    /**
     * テキスト高さ取得
     * @param paint Paint
     * @return double テキスト高さ
     */
    private double getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height is ceil(|ascent| + |descent| + |leading|), times the line count: ascent -33,
        // descent 9 and leading 0 give 42 per line and 84 for two lines.
        return Math.ceil(Math.abs(metrics.ascent) + Math.abs(metrics.descent) + Math.abs(metrics.leading)) * this.title.length;
    }

    /**
     * 距離取得
     * @return double
     */
    public double getDistance() {
        return this.distance;
    }

    /**
     * 距離設定
     * @param distance double
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * 避難所取得
     * @return Place
     */
    public Place getPlace() {
        return this.place;
    }

    /**
     * 避難所設定
     * @param place Place
     */
    public void setPlace(Place place) {

        this.place = place;

        // Without a title the previous lines are kept.
        if (this.place.getTitle() == null) return;

        // A title such as "A | B" becomes two lines, A and then B followed by a filled circle;
        // parts after the second are dropped, and a title without the separator becomes one line
        // ending in the circle.
        String[] title = this.place.getTitle().split(" \\| ", 0);
        if (title.length >= 2) {
            this.title = new String[]{ title[0], title[1] + " \u25cf" };
        } else {
            this.title = new String[]{ this.place.getTitle() + " \u25cf" };
        }

    }

}
