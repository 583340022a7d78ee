/*
 * Draws one compass direction label as an AR annotation. setType chooses the direction;
 * createContent then loads the matching drawable and sets the direction angle and content width
 * kept by ArIndicatorView; onDraw paints the bitmap at the left edge at the current vertical
 * position, which each size change resets.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.disaster.otsu.R;

/**
 * 方向アノテーション用ビュークラス
 */
public class ArDirectionIndicatorView extends ArIndicatorView {

    /**
     * Read only by createContent, so set it before that call; null is treated as north.
     */
    private Type type;

    public enum Type {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    /**
     * コンストラクタ
     */
    public ArDirectionIndicatorView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArDirectionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArDirectionIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 方向種別取得
     * @return Type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * 方向種別設定
     * @param type Type
     */
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.bitmap != null) {
            // The bitmap is null until createContent has run, and nothing is drawn before then.
            canvas.drawBitmap(this.bitmap, 0, (int)this.positionY, null);
        } else {
            Log.e(AppUtil.getTag(), "bitmap is null");
        }

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Any resize puts the label back at DEFAULT_Y.
        this.positionY = DEFAULT_Y;
    }

    /**
     * コンテンツイメージ生成
     */
    public void createContent() {

        // 方向角
        this.direction = 0;

        int resource;
        // Angles are degrees clockwise from north: east 90, south 180, west 270, while north or no
        // type keeps 0.
        if (this.type == Type.EAST) {
            resource = R.drawable.ar_direction_east;
            this.direction = 90;
        } else if (this.type == Type.SOUTH) {
            resource = R.drawable.ar_direction_south;
            this.direction = 180;
        } else if (this.type == Type.WEST) {
            resource = R.drawable.ar_direction_west;
            this.direction = 270;
        } else {
            resource = R.drawable.ar_direction_north;
        }

        // The decoded width becomes contentWidth, which is read straight from the bitmap, so the
        // drawable must decode successfully.
        this.bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), resource);
        this.contentWidth = this.bitmap.getWidth();

    }

}
