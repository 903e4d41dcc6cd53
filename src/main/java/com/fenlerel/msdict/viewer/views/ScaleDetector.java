/*
 * Turns raw MotionEvents into a two-finger pinch gesture and reports its begin, updates and end to
 * one ScaleListener. onTouchEvent starts a gesture when a second pointer goes down with the first
 * two pointers more than 10 pixels apart, and records their midpoint and distance. Later moves
 * recompute the scale factor against that starting distance, but only once the distance has
 * changed by more than 6 pixels. A pointer lifting ends the gesture. Listeners read getScaleFactor
 * and getFocus inside their callbacks, and a listener must be set before any two-pointer event
 * arrives.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class ScaleDetector
{
    public interface ScaleListener
    {
        void onScaleBegin(ScaleDetector detector);

        void onScale(ScaleDetector detector);

        void onScaleEnd(ScaleDetector detector);
    }

    /**
     * scaleFactor is measured against initialDistance from the gesture start, not against the
     * previous update; lastDistance is the distance at the last onScale call and drives the
     * 6-pixel threshold.
     */
    float scaleFactor, initialDistance, lastDistance;
    PointF focus = new PointF();
    ScaleListener listener;
    boolean scaling = false;

    public void setListener(ScaleListener listener)
    {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (event == null)
            return false;
        // ACTION_POINTER_UP still counts the pointer being lifted, so the end of a two-finger
        // gesture still reaches the switch below.
        if (event.getPointerCount() < 2)
            return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_POINTER_DOWN:
            initialDistance = getDistance(event);
            // Fingers 10 pixels or closer do not start a gesture, which also keeps the later
            // division by initialDistance away from zero.
            if (initialDistance > 10)
            {
                computeFocus(event);
                scaleFactor = 1;
                scaling = true;
                lastDistance = initialDistance;
                Log.d("ScaleGestureDetector", "Start scaling at (" + focus.x + "," + focus.y
                        + ") distance " + initialDistance);
                listener.onScaleBegin(this);
                return true;
            }
            return false;
        case MotionEvent.ACTION_POINTER_UP:
            if (scaling)
            {
                Log.d("ScaleGestureDetector", "End scaling");
                scaling = false;
                listener.onScaleEnd(this);
                return true;
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            if (scaling)
            {
                float currentDistance = getDistance(event);
                // Example: initial 100, last 100; a current distance of 104 gives no callback,
                // while 107 sets scaleFactor to 1.07 and lastDistance to 107.
                if (currentDistance > 10
                        && (lastDistance - currentDistance > 6 || lastDistance - currentDistance < -6))
                {
                    scaleFactor = currentDistance / initialDistance;
                    lastDistance = currentDistance;
                    listener.onScale(this);
                }
                // While scaling, moves are consumed even when the change is too small to report.
                return true;
            }
        }
        return false;
    }

    public boolean isFinished()
    {
        return !scaling;
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    public PointF getFocus()
    {
        return focus;
    }

    protected float getDistance(MotionEvent event)
    {
        // Only pointers 0 and 1 are used, so any further fingers do not affect distance or focus.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    protected void computeFocus(MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        focus.set(x / 2, y / 2);
    }
}
