/*
 * Callbacks through which the gesture handlers report touches in view coordinates: scroll, press,
 * tap and fling events, a two-finger tap, and a scale sequence of begin, repeated scale updates
 * and end.
 */
package unnamed;

public interface GestureListener {

    void onScroll(float distanceX, float distanceY, float lastX, float lastY);

    void onLongPress(float x, float y);

    void onDown(float x, float y);

    void onUp(float x, float y);

    void onDoubleTap(float x, float y);

    void onSingleTapUp(float x, float y);

    void onTwoFingersSingleTap(float x, float y);

    void onFling(float velocityX, float velocityY);

    void onScaleBegin(float x, float y);

    void onScaleEnd();

    void onScale(float x, float y, float scale);
}
