/*
 * Translates Android touch events into calls on a GestureListener. handleTouch first offers each
 * event to the platform GestureDetector, which calls back into this class's gesture and double-tap
 * methods. Only events the detector does not report as handled drive the manual tracking, which
 * reports scroll deltas between successive move events. Flags shared by both paths link them; for
 * example, long press is suppressed while a double tap is in progress.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.utils.Utils;

public class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    protected boolean pressed = false;
    protected GestureDetector detector;
    protected boolean scrolling = false;
    protected boolean scrolled = false;
    protected float lastX = 0;
    protected float lastY = 0;
    protected GestureListener listener;
    boolean doubleTapping = false;
    int downX, downY;
    boolean doubleTapPending = false;

    public GestureHandler(Context context, GestureListener listener) {
        detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    public void handleTouch(MotionEvent event) {

        if (listener == null) {
            return;
        }

        // Events the detector reports as handled, such as the down and up of a double tap where
        // onDoubleTapEvent returns true, skip the manual tracking below.
        if (!detector.onTouchEvent(event))

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Zeroing lastX and lastY marks that the next move only records a starting
                    // point; a move landing exactly at (0,0) is therefore also treated as a first
                    // move.
                    lastX = lastY = 0;
                    scrolling = true;
                    pressed = true;
                    return;
                case MotionEvent.ACTION_UP:
                    listener.onUp(event.getX(), event.getY());
                    scrolling = false;
                    return;
                case MotionEvent.ACTION_MOVE:
                    if (scrolling) {
                        // For example, a finger moving from x=100 to x=110 gives distanceX=10,
                        // reported as -10 together with the previous position 100.
                        if (lastX == lastY && lastY == 0) {
                            lastX = event.getX();
                            lastY = event.getY();
                        } else {
                            float x = event.getX();
                            float y = event.getY();
                            float distanceX = x - lastX;
                            float distanceY = y - lastY;
                            listener.onScroll(-distanceX, -distanceY, lastX, lastY);
                            lastX = x;
                            lastY = y;
                            scrolled = true;
                        }
                    }
            }
    }

    /**
     * Returning true makes the detector report the up event as handled, so handleTouch's ACTION_UP
     * branch does not run; the listener receives onUp from here instead.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener != null) {
            listener.onFling(velocityX, velocityY);
            listener.onUp(e2.getX(), e2.getY());
        }
        return true;
    }

    /**
     * Returning false leaves move events to the manual scroll tracking in handleTouch.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Returning false lets the down event still reach handleTouch's ACTION_DOWN branch unless the
     * detector handles it for a double tap.
     */
    public boolean onDown(MotionEvent event) {
        listener.onDown(event.getX(), event.getY());
        return false;
    }

    public void onLongPress(MotionEvent event) {
        // Long press fires only while pressed and outside a double tap; lastX and lastY are set to
        // the press point so a following move scrolls relative to it instead of recording a new
        // start.
        if (listener != null && !doubleTapping && pressed) {
            float x = event.getX();
            float y = event.getY();
            listener.onLongPress(x, y);
            lastX = x;
            lastY = y;
        }
    }

    public void onShowPress(MotionEvent event) {
    }

    /**
     * Returning true marks the tap's up as handled, so handleTouch does not also send onUp for it.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        if (listener != null) {
            listener.onSingleTapUp(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Receives the down, moves and up of the second tap of a double tap.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                // doubleTapPending records that the second touch is still near its start;
                // doubleTapping blocks long press until the up.
                doubleTapPending = true;
                doubleTapping = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (doubleTapPending) {
                    // The double tap is reported only if the finger never left the box around the
                    // second touch.
                    listener.onDoubleTap(event.getX(), event.getY());
                }
                doubleTapPending = false;
                doubleTapping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // moving out of a 10px box around the first touch cancels the double tap
                if (!Utils.intersects(downX - 5, downY - 5, 10, 10, x, y)) {
                    doubleTapPending = false;
                    // doubleTapping stays set after cancelling, so long press remains blocked
                    // until the up.
                    doubleTapping = true;
                }
                // Returning false lets this move reach the manual scroll tracking in handleTouch.
                return false;
            default:
                return true;
        }
    }

}
