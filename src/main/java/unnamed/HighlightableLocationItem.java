/*
 * Provides a hidden location item of type 2 that swaps its drawable according to bearing state.
 * Its highlight flag is read by the renderer to tint it.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class HighlightableLocationItem extends MyLocationItem {

    private boolean highlighted;
    private Drawable normalDrawable;
    private Drawable highlightDrawable;

    public HighlightableLocationItem(GeoPoint geoPoint, Drawable icon) {
        super(geoPoint, icon);
        highlighted = false;
        normalDrawable = icon;
        setType(2);
        setPriority((byte) 126);
        setVisible(false);
    }

    /**
     * Подсвечивать местоположение или нет
     */
    boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Установить новую картинку
     */
    public void setHighlightDrawable(Drawable highlightDrawable) {
        this.highlightDrawable = highlightDrawable;
    }

    /**
     * With the bearing unknown and a highlight drawable set, that drawable becomes current.
     * Otherwise the constructor's icon is restored, so the swap undoes itself once a bearing is
     * known.
     */
    public Drawable getDrawable() {
        if (isBearingUnknown() && highlightDrawable != null) {
            setDrawable(highlightDrawable);
            return highlightDrawable;
        }
        setDrawable(normalDrawable);
        return super.getDrawable();
    }

}
