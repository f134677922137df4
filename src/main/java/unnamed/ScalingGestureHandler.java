/*
 * Adds two-finger pinch scaling and two-finger taps to the base gesture handling. Each event first
 * updates the pointer count, the largest count seen in the gesture, and the two finger positions.
 * The masked action then drives the state: a second finger going down begins scaling, moves report
 * the span ratio and midpoint, and dropping back to one finger returns to scrolling. A two-finger
 * tap is reported on release unless a scale move came more than 250 ms after scaling began. For
 * events the platform detector handles, only the up resets the pointer maximum.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public class ScalingGestureHandler extends GestureHandler {

    protected boolean scaling = false;
    protected float startSpan;
    protected boolean quickTap = false;
    protected long scaleStartTime;
    protected int pointerCount;
    protected int maxPointers;
    protected float firstX, firstY, secondX, secondY;

    public ScalingGestureHandler(Context context, GestureListener listener) {
        super(context, listener);
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // Tracking runs before the null-listener check, so the pointer state stays current either
        // way.
        pointerCount = event.getPointerCount();
        if (pointerCount > maxPointers) {
            maxPointers = pointerCount;
        }
        // Positions are copied only while exactly two pointers are down, so after a finger lifts
        // they hold the last two-finger positions used for the two-finger tap midpoint.
        if (maxPointers >= 2 && pointerCount == 2) {
            firstX = event.getX(0);
            firstY = event.getY(0);
            secondX = event.getX(1);
            secondY = event.getY(1);
        }

        if (listener == null) {
            return;
        }

        if (!detector.onTouchEvent(event)) {

            // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastX = lastY = 0;
                    scrolling = true;
                    scaling = false;
                    pressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // The platform detector cancels its taps once a second finger goes down, so
                    // it never reports the two-finger tap; it is taken here.
                    if (maxPointers == 2) {
                        onSingleTapUp(event);
                    }
                    listener.onUp(event.getX(), event.getY());
                    scrolling = false;
                    // Resetting to 1 prepares the maximum for the next gesture.
                    maxPointers = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scaling) {
                        // Example: fingers at (0,0) and (30,40) give a span of 50; with startSpan
                        // 25 the scale is 2.0 and the midpoint is (15,20).
                        float span = (float) Math.sqrt((firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY));
                        float x = (firstX + secondX) / 2;
                        float y = (firstY + secondY) / 2;
                        float scale = span / startSpan;
                        listener.onScale(x, y, scale);
                        // Clearing scrolled makes onFling ignore a fling that ends a pinch.
                        scrolled = false;
                        long time = System.currentTimeMillis() - scaleStartTime;
                        if (time > 250) {
                            quickTap = false;
                        }
                    } else if (scrolling) {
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
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The count already includes the new finger, so only the second finger starts
                    // scaling and a third starts nothing.
                    if (pointerCount == 2) {
                        float span = (float) Math.sqrt((firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY));
                        // A zero span is replaced by 1 so the later division by startSpan never
                        // divides by zero.
                        if (span == 0) {
                            span = 1f;
                        }
                        startSpan = span;
                        float centerX = (firstX + secondX) / 2;
                        float centerY = (firstY + secondY) / 2;
                        listener.onScaleBegin(centerX, centerY);
                        scaling = true;
                        scrolling = false;
                        // Clearing pressed blocks the long-press callback for the rest of this
                        // gesture.
                        pressed = false;
                        scaleStartTime = System.currentTimeMillis();
                        quickTap = true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The count still includes the lifting finger, so this fires when going from
                    // two fingers to one.
                    if (pointerCount == 2) {
                        scaling = false;
                        scrolling = true;
                        // Zeroed so the first move with one finger only records a position instead
                        // of scrolling by the gap to the old point.
                        lastX = 0;
                        lastY = 0;
                        listener.onScaleEnd();
                    }
                    break;
            }
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    maxPointers = 1;
                    break;
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are passed on only when the last movement was a scroll and not a pinch.
        if (scrolled) {
            return super.onFling(e1, e2, velocityX, velocityY);
        } else {
            return true;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            // A two-finger tap needs exactly two fingers at most, one finger left at the final up,
            // and quickTap still set; it is reported at the midpoint of the last two-finger
            // positions.
            if (maxPointers == 2 && pointerCount == 1 && quickTap) {
                maxPointers = 1;
                float x = (firstX + secondX) / 2;
                float y = (firstY + secondY) / 2;
                listener.onTwoFingersSingleTap(x, y);
            } else if (maxPointers == 1) {
                float y = e.getY();
                float x = e.getX();
                listener.onSingleTapUp(x, y);
            }
        }
        return true;
    }
}
