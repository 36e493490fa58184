/*
 * An ImageView that shows a bitmap through one shared Matrix and lets the user pan with one finger
 * and pinch-zoom with two, keeping the image pinned so its edges do not pull inside the view.
 * onMeasure computes a cover scale (the larger of the two view/bitmap ratios), stores it as the
 * minimum zoom, multiplies it by the host's zoom factor and shifts the image by the host's zoom
 * offsets. The touch listener, ScaleListener and doScale then post translations and scales onto
 * that matrix, clamping against right and bottom, which are derived from saveScale. The host, a
 * PanZoomView, gets continuePTZ while dragging, stopPTZ with the final matrix on release, and
 * onViewClick for a tap; it must be set before the view is measured, because onMeasure calls it
 * unconditionally.
 */
package com.cyroren.withbaby.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    /**
     * Host callbacks; used by onMeasure and by every drag, tap and release, so this must be set
     * before measuring or touching.
     */
    PanZoomView mPanZoomView;
    /**
     * Every gesture accumulates into this matrix, which is reapplied with setImageMatrix after
     * each change.
     */
    Matrix matrix = new Matrix();
    /**
     * Gesture state: DRAG from a press, ZOOM once pinching begins, NONE after release or
     * pointer-up; the move branch pans only in DRAG.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    /**
     * Overwritten on every onMeasure with the cover scale, so the image can never be zoomed out to
     * leave empty bands.
     */
    public float minScale = 1f;
    float maxScale = 3f;

    Point ivViewPoint = new Point(0, 0); // scaled image size, updated while dragging
    /**
     * Set by any scale step or by movement past MIN_DRAG_DISTANCE; it stays set until the next
     * ACTION_UP that does not count as a tap.
     */
    boolean hasChanged = false;   // to prevent click while panning

    /**
     * Half the difference between the view size and the scaled bitmap along each axis, set in
     * onMeasure; negative when the bitmap overflows the view.
     */
    float redundantXSpace, redundantYSpace;
    float saveScale = 1f;
    /**
     * right and bottom are how far the translation may go negative, so pans keep x in [-right, 0]
     * and y in [-bottom, 0]; origWidth/origHeight are the bitmap size at the scale applied in
     * onMeasure.
     */
    public float right, bottom, origWidth, origHeight;
    float width, height;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int CLICK = 3;
    /**
     * Scratch array filled by matrix.getValues so the translation can be read from MTRANS_X and
     * MTRANS_Y.
     */
    float m[];

    /**
     * Bitmap size used by onMeasure for the fit scale; setImageBitmap falls back to 1024x768 when
     * given null.
     */
    public float bmWidth =0;
    public float bmHeight =0;

    /**
     * Pixels of movement on either axis before a press counts as a drag instead of a tap.
     */
    static final int MIN_DRAG_DISTANCE = 8;


    /**
     * Off by default; until enabled, onTouch returns false for every event.
     */
    boolean touchEnabled = false;

    ScaleGestureDetector mScaleDetector;
    Context context;
    private static final String TAG ="TouchImageView";

    /**
     * Makes the view clickable, switches to matrix scaling so the shared matrix is what gets
     * drawn, and attaches its own touch listener.
     */
    public TouchImageView(Context context) {
        super(context);
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This placeholder translation is replaced when onMeasure calls matrix.setScale.
        matrix.setTranslate(1f, 1f);
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(mOnTouchListener);
    }


    public void setTouchEnabled(boolean enabled){
        touchEnabled = enabled;
    }
    public boolean isTouchEnabled(){
        return touchEnabled;
    }

    public void setPanZoomView(PanZoomView pzv){
        this.mPanZoomView = pzv;
    }

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning false while disabled, or before any image is set, leaves the event to the
            // view's default handling.
            if(!isTouchEnabled() || getDrawable() == null){
                Log.i(TAG, "onTouch()  touch Disabled ");
                return false;
            }

            // The scale detector is only fed events that carry two or more pointers.
            if (event.getPointerCount() >= 2) {
                mScaleDetector.onTouchEvent(event);
            }
            // The current translation is read before the switch; the pan clamps below compare
            // against it.
            matrix.getValues(m);
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];
            PointF curr = new PointF(event.getX(), event.getY());
            // The drawable bounds mapped through the current image matrix give the on-screen
            // rectangle, used to keep the right and bottom edges from moving inside the view.
            Rect imageBounds = getDrawable().getBounds();
            RectF imageBoundsCopy = new RectF(imageBounds);
            getImageMatrix().mapRect(imageBoundsCopy);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "onTouch()   ACTION_DOWN  ");
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    // Every press starts as a drag; hasChanged decides at release whether it was
                    // really a tap.
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // last moves only after a drag step, so before the threshold is crossed these
                    // deltas measure from the down point.
                    float delta_x = curr.x - last.x;
                    float delta_y = curr.y - last.y;
                    if( Math.abs(delta_x) > MIN_DRAG_DISTANCE ||
                            Math.abs(delta_y) > MIN_DRAG_DISTANCE){
                           hasChanged = true;
                    }
                    Log.i(TAG, "onTouch()   ACTION_MOVE  ");
                    // After a pinch, mode stays ZOOM until pointer-up sets NONE, so the remaining
                    // finger does not pan.
                    if (mode == DRAG && hasChanged) {


                        mPanZoomView.continuePTZ();

                        // Current on-screen image size, used to choose which axes may move.
                        float w = Math.round(origWidth * saveScale);
                        float h = Math.round(origHeight * saveScale);


                        // When the image is narrower than the view, horizontal movement is dropped
                        // and y is clamped to [-bottom, 0]. Example: y = -50 and delta_y = 80 give
                        // 30 > 0, so delta_y becomes 50 and y lands at 0.
                        if(w < width) { // Drag UP DOWN NOT LEFT RIGHT
                            delta_x = 0;
                            if(y + delta_y > 0 )
                                delta_y = -y;
                            else if( y + delta_y < -bottom)
                                delta_y  = -(bottom + y );

                        } else if(h < height) { // Drag LEFT RIGHT NOT UP DOWN
                            delta_y = 0;
                            if(x + delta_x > 0 )
                                delta_x = -x;
                            else if( x + delta_x < -right)
                                delta_x  = -(right + x );

                        }else {
                            if(x + delta_x > 0 )
                                delta_x = -x;
                            else if( x + delta_x < -right)
                                delta_x  = -(right + x );

                            if(y + delta_y > 0 )
                                delta_y = -y;
                            else if( y + delta_y < -bottom)
                                delta_y  = -(bottom + y );


                            // Pulls the right edge back to the view edge. Example: right edge 1200
                            // and delta_x -150 give 1050 < 1080, so delta_x becomes -120 and the
                            // edge lands at 1080.
                            if(imageBoundsCopy.right + delta_x < width )
                                delta_x  = width - imageBoundsCopy.right ;


                            if(imageBoundsCopy.bottom + delta_y < height )
                                delta_y  = height - imageBoundsCopy.bottom ;


                        }

                        Log.i(TAG, "width =" + width + " height " + height + " bottom " + bottom + " right " + right + " x " + x + " y " + y);
                        Log.i(TAG, "bottom =" + imageBoundsCopy.bottom + " initial bottom " + imageBounds.bottom + " r =" + imageBoundsCopy.right + " initial right =" + imageBounds.right);
                        // The clamped deltas are applied and last advances, so the next move event
                        // measures only the new motion.
                        matrix.postTranslate(delta_x, delta_y);
                        last.set(curr.x, curr.y);

                        ivViewPoint = new Point((int)w,(int) h);
                        Log.i(TAG, "onTouch()   ACTION_MOVE  mode = "+mode+" w,h "+ivViewPoint);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "onTouch()   ACTION_UP minScale " + minScale);
                    // A press and release with no movement past the threshold and no scaling
                    // counts as a tap and goes to the host as a click.
                    if( mode == DRAG && !hasChanged ){
                        mPanZoomView.onViewClick();
                        mode = NONE;
                    }else{
                        mode = NONE;
                        // Any other release, including the end of a pinch, hands the host the
                        // final matrix, the unmapped drawable bounds and minScale, then clears
                        // hasChanged for the next gesture.
                        RectF imageBoundsCopy2 = new RectF(getDrawable().getBounds());
                        getImageMatrix().mapRect(imageBoundsCopy2);
                        Log.i(TAG, "onTouch before stopPinch bounds = "+getDrawable().getBounds()+" scaled "+imageBoundsCopy2);
                        mPanZoomView.stopPTZ(matrix,getDrawable().getBounds(), minScale);
                        hasChanged=false;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Log.i(TAG, "onTouch()   ACTION_POINTER_UP " );
                    // Ends panning or zooming so the finger left on the screen does nothing until
                    // a new press.
                    mode = NONE;
                    break;
            }

            // Every handled event reapplies the matrix and redraws, whichever branch ran.
            setImageMatrix(matrix);
            invalidate();
            return true; // indicate event was handled
        }

    };

    /**
     * Lets another view route its touch events through this same handler.
     */
    public View.OnTouchListener getOnTouchListener(){
        return mOnTouchListener;
    }


    @Override
    public void setImageBitmap(Bitmap bm){
        super.setImageBitmap(bm);
        if(bm!=null) {
            bmWidth = bm.getWidth();
            bmHeight = bm.getHeight();
        }else{
            bmWidth = 1024;
            bmHeight = 768;
        }
    }

    /**
     * Upper bound for saveScale in onScale and doScale.
     */
    public void setMaxZoom(float x) {
        maxScale = x;
    }

    /**
     * Lower bound for saveScale; onMeasure overwrites it on each measure pass.
     */
    public void setMinZoom(float x) {
        minScale = x;
        Log.i(TAG, "setMinZoom  "+x);
    }

    /**
     * When pinching
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Switching to ZOOM stops the move branch from also panning while pinching.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each event's factor is limited to [0.8, 1.2]; a detector factor of 1.5 becomes 1.2.
            float mScaleFactor = (float) Math.min(Math.max(.8f, detector.getScaleFactor()), 1.2);
            hasChanged = true;
            float origScale = saveScale;
            saveScale *= mScaleFactor;

            Log.i(TAG, "onScale()   saveScale = " + saveScale + " minScale " + minScale);
            // Clamps the total scale and recomputes the step factor so the matrix agrees. Example:
            // saveScale 2.8 times 1.2 is 3.36 > 3, so saveScale becomes 3 and the factor becomes 3
            // / 2.8 ≈ 1.071.
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // The pan limits depend on the scale, so they are recomputed before any clamping
            // below.
            right = width * saveScale - width - (2 * redundantXSpace * saveScale);
            bottom = height * saveScale - height  - (2 * redundantYSpace * saveScale);

            Log.i(TAG, "onScale() mScaleFactor "+mScaleFactor);


            // When the image exceeds the view in both directions it scales around the fingers'
            // focus; otherwise it scales around the view centre.
            if (!(origWidth * saveScale <= width || origHeight * saveScale <= height)) {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(m);
                float x = m[Matrix.MTRANS_X];
                float y = m[Matrix.MTRANS_Y];
                // Only shrinking can expose empty space, so only then is the translation pulled
                // back into [-right, 0] and [-bottom, 0].
                if (mScaleFactor < 1) {
                    if (x < -right)
                        matrix.postTranslate(-(right + x), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -bottom)
                        matrix.postTranslate(0, -(bottom + y));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }

                Log.i(TAG, "onScale width =" + width + " height " + height + " bottom " + bottom + " right " + right + " x " + x + " y " + y);

            } else {
                matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
                if (mScaleFactor < 1) {
                    matrix.getValues(m);
                    float x = m[Matrix.MTRANS_X];
                    float y = m[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        // When the image is narrower than the view, only the vertical translation
                        // is clamped.
                        if (Math.round(origWidth * saveScale) < width) {
                            if (y < -bottom)
                                matrix.postTranslate(0, -(bottom + y));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -right)
                                matrix.postTranslate(-(right + x), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }

                    Log.i(TAG, "onScale width =" + width + " height " + height + " bottom " + bottom + " right " + right + " x " + x + " y " + y);
                }
            }

            // Finally, a right or bottom edge left inside the view is pushed back out to the view
            // edge.
            Rect imageBounds = getDrawable().getBounds();
            RectF imageBoundsCopy = new RectF(imageBounds);
            matrix.mapRect(imageBoundsCopy);

            if (imageBoundsCopy.right < width)
                matrix.postTranslate(width - imageBoundsCopy.right, 0);
            if (imageBoundsCopy.bottom < height)
                matrix.postTranslate(0, height - imageBoundsCopy.bottom);

            Log.i(TAG, "onScale bottom =" + imageBoundsCopy.bottom + " initial bottom " + imageBounds.bottom + " r =" + imageBoundsCopy.right + " initial right =" + imageBounds.right);


            return true;
        }
    }

    /**
     * Programmatic zoom with the same saveScale clamping and pan limits as onScale, but without
     * the [0.8, 1.2] step limit and with a caller-given focal point; edges are pushed back only
     * when shrinking.
     */
    public void doScale(float mScaleFactor, int focalPoint_X, int focalPoint_Y) {


        // The copy stays in drawable coordinates until a shrinking branch maps it through the
        // matrix.
        Rect imageBounds = getDrawable().getBounds();
        RectF imageBoundsCopy = new RectF(imageBounds);
        hasChanged = true;
        float origScale = saveScale;
        saveScale *= mScaleFactor;

        Log.i(TAG, "doScale()   saveScale = " + saveScale + " minScale " + minScale);
        if (saveScale > maxScale) {
            saveScale = maxScale;
            mScaleFactor = maxScale / origScale;
        } else if (saveScale < minScale) {
            saveScale = minScale;
            mScaleFactor = minScale / origScale;
        }

        right = width * saveScale - width - (2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);


        // This is the reverse of the onScale test, so this branch scales around the view centre.
        if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
            matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
            if (mScaleFactor < 1) {
                matrix.getValues(m);
                float x = m[Matrix.MTRANS_X];
                float y = m[Matrix.MTRANS_Y];
                if (mScaleFactor < 1) {
                    if (Math.round(origWidth * saveScale) < width) {
                        if (y < -bottom)
                            matrix.postTranslate(0, -(bottom + y));
                        else if (y > 0)
                            matrix.postTranslate(0, -y);
                    } else {
                        if (x < -right)
                            matrix.postTranslate(-(right + x), 0);
                        else if (x > 0)
                            matrix.postTranslate(-x, 0);
                    }

                    matrix.mapRect(imageBoundsCopy);
                    if (imageBoundsCopy.right < width)
                        matrix.postTranslate(width - imageBoundsCopy.right, 0);
                    if (imageBoundsCopy.bottom < height)
                        matrix.postTranslate(0, height - imageBoundsCopy.bottom);

                }
                Log.i(TAG, "onScale width =" + width + " height " + height + " bottom " + bottom + " right " + right + " x " + x + " y " + y);
                Log.i(TAG, "onScale bottom =" + imageBoundsCopy.bottom + " initial bottom " + imageBounds.bottom + " r =" + imageBoundsCopy.right + " initial right =" + imageBounds.right);
            }
        } else {
            // The image is larger than the view in both directions, so it scales around the
            // caller's focal point.
            matrix.postScale(mScaleFactor, mScaleFactor, focalPoint_X, focalPoint_Y);
            matrix.getValues(m);
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];
            if (mScaleFactor < 1) {
                if (x < -right)
                    matrix.postTranslate(-(right + x), 0);
                else if (x > 0)
                    matrix.postTranslate(-x, 0);
                if (y < -bottom)
                    matrix.postTranslate(0, -(bottom + y));
                else if (y > 0)
                    matrix.postTranslate(0, -y);

                matrix.mapRect(imageBoundsCopy);
                if (imageBoundsCopy.right < width)
                    matrix.postTranslate(width - imageBoundsCopy.right, 0);
                if (imageBoundsCopy.bottom < height)
                    matrix.postTranslate(0, height - imageBoundsCopy.bottom);

            }

            Log.i(TAG, "onScale width =" + width + " height " + height + " bottom " + bottom + " right " + right + " x " + x + " y " + y);
            Log.i(TAG, "onScale bottom =" + imageBoundsCopy.bottom + " initial bottom " + imageBounds.bottom + " r =" + imageBoundsCopy.right + " initial right =" + imageBounds.right);
        }

    }

    /**
     * Starts a gesture from an event delivered elsewhere, seeding last so the next move's deltas
     * are measured from it.
     */
    public void setTouchMode(int requestMode, MotionEvent event){
        last.set(event.getX(), event.getY());
        start.set(last);

        mode = requestMode;
    }

    /**
     * Restores the host's zoom state on each measure pass: cover scale, times the zoom factor,
     * then the host's offsets.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        //Fit to screen.
        float scaleX = (float) width / bmWidth;
        float scaleY = (float) height / bmHeight;
        // The larger ratio makes the bitmap cover the view. Example: a 1080x1920 view and a
        // 640x480 bitmap give 1.6875 and 4, so the scale is 4 and the width is cropped.
        float scale = Math.max(scaleX, scaleY);

        setMinZoom(scale); // will crop the video

        Log.i(TAG, "onMeasure width = " + width + " height " + height + " scale " + scale + " zoom = "+mPanZoomView.getVideoZoomFactor());
        // saveScale includes the host zoom factor, while minScale keeps only the cover scale.
        scale = scale * mPanZoomView.getVideoZoomFactor();
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        saveScale = scale;

        // Center the image

        redundantYSpace = height - scale * bmHeight;
        redundantXSpace = width - scale * bmWidth;
        redundantYSpace /= 2;
        redundantXSpace /= 2;
        Log.i(TAG, "onMeasure Matrix: " + matrix);

        if( getDrawable() != null) {
            Rect imageBounds = getDrawable().getBounds();
            RectF imageBoundsCopy;
                    // Bounds can be empty before the drawable is laid out, so the bitmap size is
                    // used instead.
                    if (imageBounds.isEmpty())
                        imageBoundsCopy = new RectF(0, 0, bmWidth, bmHeight);
                    else
                        imageBoundsCopy = new RectF(imageBounds);

            matrix.mapRect(imageBoundsCopy);

            float x = mPanZoomView.getVideoZoomOffsetX();
            float y = mPanZoomView.getVideoZoomOffsetY();
            float w = mPanZoomView.getVideoZoomWidth();
            float h = mPanZoomView.getVideoZoomHeight();

            // The host offset, given in its own w/h coordinate space, is converted to on-screen
            // pixels. Example: x = 100, w = 400 and a mapped width of 2560 give 640.
            float translate_x = (x / w * (imageBoundsCopy.right - imageBoundsCopy.left));
            float translate_y = (y / h * (imageBoundsCopy.bottom - imageBoundsCopy.top));


            int x_offset = mPanZoomView.getVideoViewOffsetX();
            int y_offset = mPanZoomView.getVideoViewOffsetY();

            // adjust translation for offset of videoview
            matrix.postTranslate(-translate_x - x_offset, -translate_y - y_offset);
            Log.i(TAG, "onMeasure  imageBounds " + imageBounds);
            Log.i(TAG, "onMeasure  imageBoundsCopy.right " + imageBoundsCopy.right + "imageBoundsCopy.left " + imageBoundsCopy.left);
            Log.i(TAG, "onMeasure x " + x + " y " + y + " w " + w + " h  " + h + " translate_x " + translate_x + " translate_y " + translate_y + " scale = " + scale);
        } else {
            matrix.postTranslate(-redundantXSpace, -redundantYSpace);
        }

        // Equals scale times bmWidth, so 2560 in the example; right and bottom come from it and
        // saveScale.
        origWidth = width - 2 * redundantXSpace;
        origHeight = height - 2 * redundantYSpace;
        right = width * saveScale - width - (2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);

        setImageMatrix(matrix);
    }
    /**
     * Implemented by the host; the getters supply the zoom state that onMeasure restores, and the
     * callbacks report drags, releases and taps.
     */
    public interface PanZoomView {
        void startPTZ();
        void continuePTZ();
        void stopPTZ(Matrix matrix, Rect bounds, float scale);
        void onViewClick();

        /**
         * @return current zoom factor of the video
         */
        float getVideoZoomFactor();
        /**
         * @return current offset for zooming
         */
        float getVideoZoomOffsetX();

        /**
         * @return current offset for zooming
         */
        float getVideoZoomOffsetY();

        /**
         * @return current width for zooming
         */
        float getVideoZoomWidth();

        /**
         * @return current height for zooming
         */
        float getVideoZoomHeight();

        /**
         * @return current left offset of the video view
         */
        int getVideoViewOffsetX();

        /**
         * @return current top offset of the video view
         */
        int getVideoViewOffsetY();
    }
}
