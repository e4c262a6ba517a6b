/*
 * Lets one finger drag and two fingers pinch-zoom an image by rewriting the image matrix. Each
 * gesture stage saves the current matrix in startMatrix. Every move rebuilds matrix from
 * startMatrix plus the whole offset or scale since that stage, so changes do not pile up from move
 * to move.
 */
package com.almevik.hangliantongguan.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

//图片查看：单指拖动，双指缩放（通过图片矩阵）
public class MatrixImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private float startX, startY, startDistance;
    private boolean zooming = false;

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startMatrix.set(getImageMatrix());
                startX = event.getX();
                startY = event.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // Pinches starting less than 10 pixels apart are ignored, which also keeps
                // startDistance, the scale divisor, away from zero.
                if (startDistance > 10f) {
                    startMatrix.set(getImageMatrix());
                    zooming = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                matrix.set(startMatrix);
                if (zooming && event.getPointerCount() > 1) {
                    // The scale is the ratio of the current to the starting finger distance,
                    // centred on the fingers' midpoint; for example, 100 to 150 px gives 1.5.
                    float scale = distance(event) / startDistance;
                    matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                } else if (!zooming) {
                    matrix.postTranslate(event.getX() - startX, event.getY() - startY);
                }
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                zooming = false;
                startMatrix.set(getImageMatrix());
                // When one of two fingers lifts, dragging resumes from the finger still down and
                // the current matrix, so the image does not jump.
                startX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                startY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
