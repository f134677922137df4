package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.BalloonAnimator;
import unnamed.BalloonLayoutUpdater;

/**
 * Оверлей для отображения информационных всплывающих окон
 */
public class BalloonOverlay extends Overlay {

    private BalloonRender render;
    private BalloonItem balloonItem;

    // Анимация показа балуна
    public static int ANIMATION_DURATION = 400;
    private ViewGroup container;
    private boolean animating = false;

    private boolean touchDown = false;

    public BalloonOverlay(MapController mapController) {
        super(mapController);
        setPriority((byte) 126);

        // Создаем контейнер для оверлея и добавляем его во View
        container = new FrameLayout(mapController.getContext());
        mapController.getParentViewGroup().addView(container);
        container.setVisibility(View.INVISIBLE);

        Context context = mapController.getMapView().getContext();

        // Создаем рендер для рисования баллонов
        render = new BalloonRender(context);
        setIRender(render);

        // Создаем элемент для отображения баллона
        balloonItem = new BalloonItem(context, new GeoPoint(0, 0));
        // The overlay always starts with exactly one item, which getBalloonItem reads back at
        // index 0.
        addOverlayItem(balloonItem);


    }

    /**
     * Получает элемент для показа с помощью баллона
     * @return элемент для показа с помощью баллона
     */
    public BalloonItem getBalloonItem(){
        // Assumes the list is never empty; it holds exactly one item after construction and after
        // setBalloonItem.
        return (BalloonItem) getOverlayItems().get(0);
    }

    /**
     * Устонавливает элемент для информационно баллона
     * @param balloonItem элемент для показа с помощью баллона
     */
    public void setBalloonItem(BalloonItem balloonItem){
        // Ignored while the overlay is hidden; a null or invisible item also leaves the current
        // one in place.
        if (!isVisible()) {
            return;
        }
        if (balloonItem != null && balloonItem.isVisible()) {
            // Replaces rather than adds, keeping the single-item invariant, and marks the balloon
            // as animating so the next prepareDraw schedules a layout update.
            overlayItems.clear();
            addOverlayItem(balloonItem);

            animating = true;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    @Override
    public List prepareDraw() {
        prepareDrawList.clear();

        if (!isVisible()) {
            return prepareDrawList;
        }

        BalloonItem balloonItem = getBalloonItem();

        // Layout is posted to the UI thread via the container rather than done inside the draw
        // pass.
        if (balloonItem != null && (animating || balloonItem.isChange())) {
            container.post(new BalloonLayoutUpdater(this, balloonItem));
        }

        for (OverlayItem overlayItem : (List<OverlayItem>) overlayItems) {

            BalloonItem item = (BalloonItem) overlayItem;

            // While animating nothing is added to the draw list, so a balloon is neither drawn nor
            // hit-testable until the animation ends.
            if (!animating && item.isVisible()) {
                ScreenPoint pos = mapController.getScreenPoint(item.getPoint());
                item.setScreenPoint(pos);

                int offsetLeft = -item.getOffsetX() - item.getOffsetCenterX();
                int offsetTop = -item.getOffsetY() - item.getOffsetCenterY();

                int x = (int) pos.getX();
                int y = (int) pos.getY();

                // Box of the balloon on screen: it sits above the anchor point by its height plus
                // the render's vertical offset, and starts anchorX pixels left of it. Width and
                // height reduce to item width and item height plus verticalOffset.
                int left = x + offsetLeft - item.getAnchorX();
                int top = y + offsetTop - item.getHeight() - render.verticalOffset;
                int width = x + offsetLeft + item.getWidth()
                        - item.getAnchorX() - left;
                int height = y + offsetTop - top;
                // Only balloons overlapping the map view are drawn; everything else is culled.
                if (Utils.intersectsWithOffsets(left, top, width, height, 0,
                        0, mapController.getMapView().getWidth(),
                        mapController.getMapView().getHeight())) {

                    prepareDrawList.add(item);
                }

            }
        }
        return getPrepareDrawList();
    }

    /**
     * Событие нажатия. Происходит первым, вне зависимости куда касаются.
     * Устанавливает флаг touchDown, setPressed = true для touched item;
     *
     * @param x x-координата точки
     * @param y y-координата точки
     * @return true if event handled - обработано данное событие или нет.
     */
    @Override
    public boolean onDown(float x, float y) {
        for (OverlayItem item : (List<OverlayItem>) getPrepareDrawList()) {

            BalloonItem balloonItem = (BalloonItem) item;

            if (balloonItem != null && hitTest(balloonItem, (int) x, (int) y)) {
                balloonItem.setPressed(true);
                touchDown = true;

                mapController.notifyRepaint();
                // Нажатие обработано, остальные элементы не проверяем.
                return true;
            }
        }

        // Событие не обработано.
        return false;
    }

    /**
     * Событие отпускания пальца. Происходит вне зависимости куда касаются.
     * Для item, над которым был произведен onDown, setPressed(false).
     *
     * @param x x-координата точки
     * @param y y-координата точки
     * @return true if event handled - обработано данное событие или нет.
     */
    @Override
    public boolean onUp(float x, float y) {

        /**
         * Если поднял во время хождения по item, то вернет true;
         */
        boolean releasedOnBalloon = false;

        // Any release clears the pressed look if a press started here; the return value reports
        // whether the release point is over the balloon.
        for (OverlayItem item : (List<OverlayItem>) getPrepareDrawList()) {

            BalloonItem balloonItem = (BalloonItem) item;

            if (balloonItem != null) {
                boolean hit = hitTest(balloonItem, (int) x, (int) y);
                if (touchDown) {
                    balloonItem.setPressed(false);
                }

                mapController.notifyRepaint();
                releasedOnBalloon = hit;
            }
        }
        /**
         * Снимаем touchDown.
         */
        touchDown = false;
        return releasedOnBalloon;
    }

    private boolean handleTap(float x, float y) {
        for (OverlayItem item : (List<OverlayItem>) getPrepareDrawList()) {

            BalloonItem balloonItem = (BalloonItem) item;

            if (balloonItem != null && hitTest(balloonItem, (int) x, (int) y)) {

                // Replays the tap as a synthetic down/up pair into the balloon's view tree so its
                // own click listeners fire; both share one down time so they form a single
                // gesture.
                long downTime = SystemClock.uptimeMillis();
                balloonItem.forwardTouchEvent(MotionEvent.obtain(downTime,
                        downTime, MotionEvent.ACTION_DOWN, x, y, 0));
                balloonItem.forwardTouchEvent(MotionEvent.obtain(downTime,
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y,
                        0));
                balloonItem.setPressed(false);
                mapController.notifyRepaint();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return handleTap(x, y);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        return handleTap(x, y);
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return handleTap(x, y);
    }

    /**
     * Скруллинг; Происходит при условии, что touchDown должен быть истиной,
     * т.е. предварительно onDown был отработан; Из x, y и lastX, lastY
     * вычисляем предыдущее положение треви на экране, текущее, и веделяем,
     * случился ли где-то на item.
     */
    @Override
    public boolean onScroll(float x, float y, float lastX, float lastY) {
        // x, y are the finger's move and lastX, lastY its previous position, so their sum is the
        // current pointer position.
        x = x + lastX;
        y = y + lastY;

        for (OverlayItem item : (List<OverlayItem>) getPrepareDrawList()) {

            BalloonItem balloonItem = (BalloonItem) item;

            // Only acts after onDown hit a balloon; otherwise scrolls fall through to other
            // overlays.
            if (balloonItem != null && touchDown) {
                boolean belongPrev = hitTest(balloonItem, (int) lastX,
                        (int) lastY);
                boolean belongCurrent = hitTest(balloonItem, (int) x, (int) y);
                if (belongPrev && !belongCurrent) {
                    // Из item'а вышел, setPressed(false).
                    balloonItem.setPressed(false);
                    mapController.notifyRepaint();
                    return true;
                } else if (!belongPrev && belongCurrent) {
                    // На item зашел, setPressed(true)
                    balloonItem.setPressed(true);
                    mapController.notifyRepaint();
                    return true;
                } else if (belongPrev) {
                    // болтаюсь на item, ничего не делаю.
                    return true;
                } else {
                    // болтался все время где-то далеко, при условии, что был
                    // нажат,
                    // возвращаю setPressed (false)
                    if (!belongPrev && balloonItem.isPressed()) {
                        balloonItem.setPressed(false);
                        mapController.notifyRepaint();
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param balloonItem содержит store точки, ее смещение по всем осям, ее
     *                    top,bottom,right,left
     * @param x           точка где я нажимал
     * @param y           точка где я нажимал
     * @return true - признак того, что в однoм из баллончиков попал и можно с ним
     * что то делать
     */
    private boolean hitTest(BalloonItem balloonItem, int x, int y) {
        ScreenPoint pos = balloonItem.getScreenPoint();
        int offsetTop = -balloonItem.getOffsetY() - balloonItem.getOffsetCenterY();
        int offsetLeft = -balloonItem.getOffsetX() - balloonItem.getOffsetCenterX();

        int screenX = (int) pos.getX();
        int screenY = (int) pos.getY();

        int left = screenX + offsetLeft - balloonItem.getAnchorX();
        // Same box as in prepareDraw, except the height here excludes verticalOffset, so the gap
        // under the balloon doesn't count as a hit.
        int top = screenY + offsetTop - balloonItem.getHeight() - render.verticalOffset;
        int width = screenX + offsetLeft + balloonItem.getWidth()
                - balloonItem.getAnchorX() - left;
        int height = screenY + offsetTop - render.verticalOffset - top;
        if (Utils.intersects(left, top, width, height, x, y)) {

            // точки на кеве Rect'цее, то бишь на весьма заманчивое и уже
            // отрисованое
            // изображении
            return true;
        }
        return false;
    }

    public static boolean isAnimating(BalloonOverlay b) {
        return b.animating;
    }

    public static BalloonRender getRender(BalloonOverlay b) {
        return b.render;
    }

    public static MapController getControllerRef(BalloonOverlay b) {
        return b.mapController;
    }
    public static MapController getOverlayController(BalloonOverlay b) {
        return b.mapController;
    }
    public static MapController getController(BalloonOverlay b) {
        return b.mapController;
    }

    public static boolean setAnimating(BalloonOverlay b, boolean animating) {
        b.animating = animating;
        return animating;
    }

    public static ViewGroup getContainer(BalloonOverlay b) {
        return b.container;
    }

    public static void startAnimation(BalloonOverlay b, BalloonItem balloonItem) {
        // Starts the scale from a small dp-based value; the animator posted below takes it from
        // there.
        balloonItem.animationScale = 10*b.render.getDensity();
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) listener.onBalloonAnimationStart(balloonItem);

        BalloonAnimator balloonAnimator = new BalloonAnimator(b, balloonItem, listener);
        b.mapController.getMapView().post(balloonAnimator);
    }

    public static void adjustPosition(BalloonOverlay b, BalloonItem balloonItem) {
        ScreenPoint pos = b.mapController.getScreenPoint(balloonItem.getPoint());

        int pointX = (int) pos.getX() - balloonItem.getOffsetX() -
                balloonItem.getOffsetCenterX();
        int pointY = (int) pos.getY() - balloonItem.getOffsetY() -
                balloonItem.getOffsetCenterY();

        boolean needAnimate = false;
        final int space = (int) (10*b.render.getDensity());
        final int minSpace = (int) (20*b.render.getDensity());
        int newY = b.mapController.getMapView()
                .getHeight() >> 1;

        int newX = b.mapController.getMapView()
                .getWidth() >> 1;
        // Balloon top above the screen: move the target center up by the overflow plus a 10 dp
        // margin.
        if (pointY - balloonItem.getHeight() - b.render.verticalOffset < 0) {
            newY += (pointY - balloonItem.getHeight() - b.render.verticalOffset - space);
            needAnimate = true;
        } else if (pointY > b.mapController.getMapView().getHeight() - b.render.bottomMargin) {

            // Below the bottom margin: shift down so half the marker's drawable height and the
            // margin also stay visible. The marker item must be set before this runs.
            int drawableHeight = balloonItem.getOverlayItem().getDrawable() != null ?
                    balloonItem.getOverlayItem().getDrawable().getIntrinsicHeight() >> 1 : 0;

            newY += (pointY - b.mapController
                    .getMapView().getHeight() + b.render.bottomMargin + drawableHeight + space);

            needAnimate = true;
        }

        int maxX = b.mapController.getMapView().getWidth() - b.render.rightMargin;

        // Too far right: move the anchor right so the balloon shifts left. Anchor is capped at
        // width - 20 dp so the tail stays on the body; any remaining overflow is handled by
        // panning the map.
        if (pointX + (balloonItem.getWidth() >> 1) > maxX - space) {
            // справа не помещается на экране
            balloonItem.setAnchorX(balloonItem.getWidth() - maxX + pointX + space);
            if (balloonItem.getAnchorX() > balloonItem.getWidth() - minSpace) {
                balloonItem.setAnchorX(balloonItem.getWidth() - minSpace);

                newX += (balloonItem.getWidth() - maxX + pointX + space -
                        (balloonItem.getWidth() - minSpace));
                needAnimate = true;
            }
        } else if (pointX - (balloonItem.getWidth() >> 1) < space) {
            // слева не помещается на экране
            balloonItem.setAnchorX(pointX - space);

            if (balloonItem.getAnchorX() < minSpace) {
                balloonItem.setAnchorX(minSpace);
                newX -= (minSpace - (pointX - space));
                needAnimate = true;
            }
        } else {
            // Fits horizontally, so the anchor is centered.
            balloonItem.setAnchorX(balloonItem.getWidth() >> 1);
        }


        // Pans only while showing the balloon; a plain re-layout never moves the map.
        if (needAnimate && b.animating) {
            b.getMapController().setPositionAnimationTo(b.mapController
                    .get23Point(new ScreenPoint(newX, newY)));
        }
    }
}
