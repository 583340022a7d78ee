package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * AR表示用アノテーションビューの基底クラス
 *
 * The subclass draws its content bitmap at (0, positionY). The view lies on the camera image at the
 * compass bearing {@link #direction}; the caller turns the heading into an x position and moves the
 * whole view there with {@link #setPositionX(float)}.
 */
public abstract class ArIndicatorView extends View {

    /**
     * Y position of the content, set again on every size change.
     */
    public static float DEFAULT_Y = 0;

    // コンテンツイメージ
    protected Bitmap bitmap;

    // コンテンツ表示位置Y
    protected float positionY = DEFAULT_Y;

    // 表示位置X
    protected float positionX;

    // 方位角(度、北から時計回り)
    protected double direction;

    // コンテンツ幅
    protected int contentWidth;

    /**
     * コンストラクタ
     */
    public ArIndicatorView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param attrs 属性情報
     */
    public ArIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * コンテンツイメージ生成
     */
    public abstract void createContent();

    /**
     * 方位角取得
     * @return direction in degrees
     */
    public double getDirection() {
        return this.direction;
    }

    /**
     * 方位角設定
     * @param direction direction in degrees, clockwise from north
     */
    public void setDirection(double direction) {
        this.direction = direction;
    }

    /**
     * コンテンツ幅取得
     */
    public int getContentWidth() {
        return this.contentWidth;
    }

    /**
     * 表示位置X設定: moves the view so that its left edge is at x in the parent.
     */
    public void setPositionX(float x) {
        this.positionX = x;
        this.setX(x);
    }
}
