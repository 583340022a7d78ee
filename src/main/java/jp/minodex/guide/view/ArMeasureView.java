/*
 * Draws a horizontally scrolling scale strip for the AR view. Every constructor decodes one scale
 * image; setPositionX converts the device azimuth into a horizontal offset and redraws, and onDraw
 * tiles the image four times around that offset.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import jp.minodex.disaster.otsu.R;

public class ArMeasureView extends View {

    /**
     * Decoded once in initialize by every constructor, so onDraw can rely on it being set.
     */
    private Bitmap measure;

    private float positionX = 0;

    /**
     * コンストラクタ
     */
    public ArMeasureView(Context context) {
        super(context);
        this.initialize();
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArMeasureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    /**
     * イニシャライズ
     */
    private void initialize() {

        // コンパスイメージ読み込み
        this.measure = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ar_measure);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int margin = 0;
        // One tile to the left of positionX and two to the right, abutted because margin is 0,
        // keep the strip covered as positionX moves left.
        canvas.drawBitmap(this.measure, positionX - this.measure.getWidth() - margin, 0, null);
        canvas.drawBitmap(this.measure, positionX, 0, null);
        canvas.drawBitmap(this.measure, positionX + this.measure.getWidth() + margin, 0, null);
        canvas.drawBitmap(this.measure, positionX + this.measure.getWidth() * 2 + margin * 2, 0, null);

    }

    /**
     * レイアウト位置X設定
     * @param azimuth 方角
     * @param display Displayオブジェクト
     */
    public void setPositionX(long azimuth, Display display) {
        // Maps the full 360 degrees onto 1.5 display widths: with a 1080 px wide display and
        // azimuth 90, positionX = -(1080 × 1.5 / 360 × 90) = -405 px.
        this.positionX = - (display.getWidth() * 1.5f / 360 * azimuth);
        this.invalidate();
    }

}
