/*
 * An ImageView whose image matrix is first fitted to a target box and then changed by finger drags
 * and pinches. setImageBitmap records the bitmap that initImage measures, and initImage scales and
 * centers it. onTouchEvent turns one-finger moves into translations and changes in two-finger
 * spread into small scale steps. Each transform is post-concatenated onto one shared matrix around
 * a tracked center point. getImage crops a box out of the view's drawing cache.
 */
package com.cyveren.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 带缩放功能的图片控件
 * 
 * */
public class TouchImageView extends ImageView {

    // 常量及默认值
    static final int NONE = 0;
    /**
     * Gesture states kept in mode. DRAG begins on the first finger down, ZOOM on a second finger
     * down, and NONE when any finger lifts.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final float DEFAULT_SCALE = 1F;
    /**
     * Step added to or taken from the running scale factor at each zoom step.
     */
    static final float STEP = 0.01f;

    public static final int BIGGER = 3;
    public static final int SMALLER = 4;

    // 相关变量
    private int mode = NONE;
    /**
     * Last finger position, truncated to whole pixels, that a drag was measured from.
     */
    private int xPosition, yPosition;
    /**
     * Finger spacing when the last zoom step fired, and the spacing now.
     */
    private float beforeLenght, afterLenght;

    // 中心点和变换矩阵
    private int centerX, centerY;
    /**
     * Shared transform. Every operation post-concatenates onto it, so effects compound in the
     * order of the calls.
     */
    private Matrix matrix = new Matrix();
    /**
     * These factors persist between calls and keep growing while the zoom keeps the same
     * direction.
     */
    private float scaleDegreeX = DEFAULT_SCALE;
    private float scaleDegreeY = DEFAULT_SCALE;
    private float dx, dy;
    /**
     * Only setImageBitmap sets this field. Until it is set, initImage returns without changing
     * anything.
     */
    private Bitmap source;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initImage(int screenW, int screenHeight, int distW, int distH) {

        if (getDrawable() == null || source == null) {
            return;
        }

        centerX = (int) (screenW * 0.5);
        centerY = (int) (screenHeight * 0.5);

        float dst_top = 0;
        float dst_left = 0;

        float scalc_value = 1.0f;

        float dwidth = source.getWidth();
        float dheight = source.getHeight();

        // Picks the axis that makes the bitmap cover the box. For example, with a 400x200 bitmap,
        // a 300x300 box and a 300-wide screen, 120000 > 60000. That gives scale 1.5, a width of
        // 600 and dst_left -150, so the sides are cropped.
        if (distH * dwidth > distW * dheight) {
            scalc_value = distH / dheight;
            dst_left = (screenW - dwidth * scalc_value) * 0.5f;
        } else {
            scalc_value = distW / dwidth;
            dst_top = (screenHeight - dheight * scalc_value) * 0.5f;
        }

        matrix.postScale(scalc_value, scalc_value);
        // Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel.
        matrix.postTranslate((int) (dst_left + 0.5f), (int) (dst_top + 0.5f));

        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        source = bm;
    }

    /**
     * Crops a vertically centered box that starts at left 0. For example, a view height of 800 and
     * distH 600 give top 100. The box must fit inside the cache, or createBitmap throws.
     */
    public Bitmap getImage(int distW, int distH) {
        System.gc();
        this.buildDrawingCache();
        Bitmap b = this.getDrawingCache();
        if (b != null) {
            int top = (this.getHeight() - distH) / 2;
            int left = 0;
            b = Bitmap.createBitmap(b, left, top, distW, distH, null, false);

        }
        return b;
    }

    /**
     * Distance between the first two pointers, so it needs at least two of them.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index, so any finger's down and up events match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                xPosition = (int) event.getX();
                yPosition = (int) event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                beforeLenght = spacing(event);
                break;
            // Lifting any finger stops the gesture. The remaining finger does not drag again until
            // a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - xPosition;
                    float dy = y - yPosition;
                    // Moves of 2 px or less keep the old start point, so small jitter adds up
                    // until it passes the threshold.
                    if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                        setPosition(dx, dy);
                        xPosition = (int) x;
                        yPosition = (int) y;
                    }
                } else if (mode == ZOOM) {
                    if (spacing(event) > 10f) {
                        afterLenght = spacing(event);
                        float gapLenght = afterLenght - beforeLenght;
                        if (gapLenght == 0) {
                            break;
                        } else if (Math.abs(gapLenght) > 5f) {
                            if (gapLenght > 0) {
                                setScale(BIGGER);
                            } else {
                                setScale(SMALLER);
                            }
                            beforeLenght = afterLenght;
                        }
                    }
                }
                break;
        }
        // Consuming every event keeps later moves coming to this view.
        return true;
    }

    public void rotate() {
        matrix.postRotate(90, centerX, centerY);
        setImageMatrix(matrix);
    }

    /**
     * A change of direction first resets the factor to 1. Repeated BIGGER calls compound as 1.01,
     * then 1.02, then 1.03, for a total of about 1.061. Any other flag applies the current factors
     * again.
     */
    public void setScale(int flag) {
        if (flag == BIGGER) {
            if (scaleDegreeX < 1f)
                scaleDegreeX = 1f;
            if (scaleDegreeY < 1f)
                scaleDegreeY = 1f;
            scaleDegreeX += STEP;
            scaleDegreeY += STEP;
        } else if (flag == SMALLER) {
            if (scaleDegreeX > 1f)
                scaleDegreeX = 1f;
            if (scaleDegreeY > 1f)
                scaleDegreeY = 1f;
            scaleDegreeX -= STEP;
            scaleDegreeY -= STEP;
        }
        matrix.postScale(scaleDegreeX, scaleDegreeY, centerX, centerY);
        setImageMatrix(matrix);
    }

    /**
     * The center moves with the image, so later scale and rotate pivots follow it. The int center
     * truncates each step, so 150 + 2.7 becomes 152.
     */
    public void setPosition(float x, float y) {
        this.dx = x;
        this.dy = y;
        centerX += dx;
        centerY += dy;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

}
