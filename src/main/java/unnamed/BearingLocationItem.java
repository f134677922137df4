/*
 * Provides a hidden location item of type 1 with priority 126 that carries two extra pieces of
 * state. One is a flag telling whether magnetic declination has been applied. The other is an
 * anchor LongPoint that stays null until set; the GPS listener sets it to the item's previous
 * point on each fix that arrives while GPS is already active.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BearingLocationItem extends MyLocationItem {

    private boolean declinationApplied = false;
    private LongPoint anchor = null;

    public BearingLocationItem(GeoPoint geoPoint, Drawable icon) {                                
        super(geoPoint, icon);
        setType(1);
        setVisible(false);
        setPriority((byte) 126);
    }

    /**
     * Применена ли поправка на поволонный угол<br>
     * для north-up карт
     */
    public boolean isDeclinationApplied() {
        return declinationApplied;
    }

    public void setDeclinationApplied(boolean declinationApplied) {
        this.declinationApplied = declinationApplied;
    }

    /**
     * Точка для выколнения плавного перемещения маркера
     */
    public LongPoint getAnchor() {
        return anchor;
    }

    public void setAnchor(LongPoint anchor) {
        this.anchor = anchor;
    }

}
