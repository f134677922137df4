package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.BalloonClickListener;

/**
 * Елемент оверлея для показа в нем информационного окна (баллоона)
 */
public class BalloonItem extends OverlayItem {

    private OverlayItem overlayItem; //Элемент маркера, для которого отображается баллон
    private boolean pressed = false;
    public float animationScale = 100f;
    /**
     * Флаг указывающий нужно ли перерисавать содержимое балуна на канвасе.
     */
    private boolean change = false;

    protected ViewGroup model;

    protected TextView textView;

    protected Bitmap normalBitmap, pressedBitmap;
    protected int width, height;

    protected int anchorX;

    private CharSequence text;
    public Map<View, OnBalloonListener> listenerMap;

    protected float density;

    private OnBalloonListener balloonListener;

    private View.OnClickListener clickListener = new BalloonClickListener(this);

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);

        // Highest byte priority, one above the balloon overlay's 126.
        setPriority((byte) 127);
        /*
         * Инициализация мапы для хранения соответствия View и их слушателей
		 * нажатий.
		 */
        listenerMap = new HashMap<View, OnBalloonListener>();

        Resources res = context.getResources();
        // Falls back to density 1 so dp-based sizes still work if display metrics can't be read.
        try {
            density = res.getDisplayMetrics().density;

        } catch (Exception e) {
            density = 1;
        }
        inflateView(context);
    }

    /**
     * Устанавливает текст для TextView
     */
    public void setText(CharSequence text) {
        this.text = text;
        setChange(true);
    }

    /**
     * Возвращает текст для TextView
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * Определяет надо ли перерисовать канвас.
     * @return true - надо перерисовать
     */
    public boolean isChange() {
        return change;
    }

    /**
     * Устанавливает флаг означающий, что следует перерисовать канвас.
     * @param change
     */
    public void setChange(boolean change) {
        this.change = change;
    }

    /**
     * Получает элемент маркера, для которого отображается баллон
     * @return элемент маркера
     */
    public OverlayItem getOverlayItem() {
        return overlayItem;
    }

    /**
     * Устанавливает элемент маркера, для который нужно показать балон
     * @param overlayItem
     */
    public void setOverlayItem(OverlayItem overlayItem) {
        this.overlayItem = overlayItem;
    }

    public OnBalloonListener getOnBalloonListener() {
        return balloonListener;
    }

    /**
     * Устанавливает слушателя нажатия на баллон
     * @param listener
     */
    public void setOnBalloonListener(OnBalloonListener listener) {
        this.balloonListener = listener;
        // Both the root view and the text view map to the same listener, so a click on either
        // reaches it through the shared click handler.
        listenerMap.put(model, listener);
        model.setOnClickListener(this.clickListener);
        if (textView != null) {
            listenerMap.put(textView, listener);
            textView.setOnClickListener(this.clickListener);
        }
    }

    /**
     * Binds a listener to a child found by id; silently does nothing if the view isn't inflated or
     * has no such child.
     */
    public void setOnBalloonViewClickListener(int id, OnBalloonListener listener) {
        if(model == null) {
            return;
        }

        View view = model.findViewById(id);

        if (view == null) return;

        listenerMap.put(view, listener);
        view.setOnClickListener(this.clickListener);
    }

    boolean isPressed() {
        return pressed;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    /**
     * Смещение по x точки привязки балуна относительно его левого края
     */
    public int getAnchorX(){
        return anchorX;
    }

    public void setAnchorX(int x){
        anchorX = x;
    }

    /**
     * @return текущий битмап баллона
     */
    public Bitmap getBitmap() {

        if (pressed)
            return pressedBitmap;
        else
            return normalBitmap;
    }

    public void inflateView(Context context) {
        View newLayout = LayoutInflater.from(context).inflate(
                R.layout.ymk_balloon_default_layout, null);
        TextView tv_text = (TextView) newLayout
                .findViewById(R.id.ymk_balloon_text_view);
        model = (ViewGroup) newLayout;
        if (tv_text != null)
            textView = tv_text;
    }

    /**
     * Замеряет View и строит битмапы обычного и нажатого состояния.
     */
    public View measureAndRender(int maxBalloonWidth, int frameHeight) {

        View view = model;

        if (textView != null) {
            textView.setMaxWidth(maxBalloonWidth);
            if (text != null) {
                textView.setText(text);
            }
        }

        // First pass measures the full content at most maxBalloonWidth wide, so the TextView wraps
        // and its Layout holds real line widths.
        view.measure(View.MeasureSpec
                .makeMeasureSpec(maxBalloonWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth() > maxBalloonWidth ?
                        maxBalloonWidth : view.getMeasuredWidth(),
                view.getMeasuredHeight());

        // Shrinks the text's max width to its widest wrapped line, so the balloon isn't wider than
        // the text. Example: lines of 180 and 140 px under a 300 px limit give a width of 180.
        // The max width is the view's, so the view's padding is added and the line width rounded
        // up; less would wrap the widest line again.
        // getLayout() is only non-null after the layout pass above.
        if (textView != null) {
            int lineCount = textView.getLayout().getLineCount();
            float[] lineWidth = new float[lineCount];
            float maxLineWidth = 0;
            for (int i = 0; i < lineCount; i++) {

                lineWidth[i] = textView.getLayout().getLineWidth(i);
                if (maxLineWidth < lineWidth[i]) maxLineWidth = lineWidth[i];
            }
            textView.setMaxWidth((int) Math.ceil(maxLineWidth) + textView.getCompoundPaddingLeft()
                    + textView.getCompoundPaddingRight());
        }


        // Second pass is needed because the max width changed; without it the bitmaps would keep
        // the wider first-pass size.
        view.measure(View.MeasureSpec
                .makeMeasureSpec(maxBalloonWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth() > maxBalloonWidth ?
                        maxBalloonWidth : view.getMeasuredWidth(),
                view.getMeasuredHeight());

        // Build double bitmap cache
        view.setDrawingCacheEnabled(true);
        // The normal and pressed bitmaps are copied from the same cache by toggling pressed state;
        // destroyDrawingCache between them forces the second getDrawingCache to redraw in the
        // pressed state.
        view.buildDrawingCache(true);
        view.setPressed(false);

        Bitmap drawingCache = view.getDrawingCache();
        if (drawingCache != null) normalBitmap = Bitmap.createBitmap(drawingCache);
        view.destroyDrawingCache();

        view.setPressed(true);
        drawingCache = view.getDrawingCache();
        if (drawingCache != null) pressedBitmap = Bitmap.createBitmap(drawingCache);
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        view.setPressed(false);
        // Relies on normalBitmap having been set by this or an earlier call; frameHeight is added
        // so the height also covers the frame under the content.
        height = normalBitmap.getHeight() + frameHeight;
        width = normalBitmap.getWidth();
        // Default anchor sits 30 dp from the right edge (15 * density doubled by the shift); e.g.
        // width 200 at density 2 gives 200 - 60 = 140.
        anchorX = width - ((int) (15 * density) << 1);

        return model;
    }

    public boolean forwardTouchEvent(MotionEvent ev) {
        // Copies the event so the caller's MotionEvent isn't moved, then shifts it from screen
        // coordinates into the balloon view's own coordinates.
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(-getScreenPoint().getX() + getAnchorX() + getOffsetCenterX()
                ,-getScreenPoint().getY() + getHeight() + getOffsetCenterY());
        return model.dispatchTouchEvent(event);
    }
}
