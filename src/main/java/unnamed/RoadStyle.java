package unnamed;

/**
 * How jam tracks of one style are drawn at one zoom level: the line's colour and width, the width
 * taken off per street category, the speed range the style is for, and the direction arrows
 * (a shaft of arrowLength, then arrowGap of nothing, a head arrowHeadLength long and
 * arrowHeadWidth to each side, all stroked arrowWidth wide in arrowColor).
 */
public final class RoadStyle {

    final float speedFrom;
    final float speedTo;
    final int lineColor;
    final float lineWidth;
    final float spacing;
    final boolean hasArrows;
    final int arrowColor;
    final float arrowLength;
    final float arrowGap;
    final float arrowWidth;
    final float arrowHeadWidth;
    final float arrowHeadLength;
    /**
     * Half the line width, rounded up: how far the line reaches beside the track's points.
     */
    final int margin;

    /**
     * Parameters land in fields of other names: streetModifier in spacing, dash in arrowLength,
     * space in arrowGap, thickness in arrowWidth, arrowHeight in arrowHeadWidth, and the parameter
     * arrowLength in arrowHeadLength.
     */
    public RoadStyle(float speedFrom, float speedTo, int lineColor, float lineWidth, float streetModifier,
            boolean hasArrows, int arrowColor, float dash, float space, float thickness, float arrowHeight,
            float arrowLength) {
        this.speedFrom = speedFrom;
        this.speedTo = speedTo;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.spacing = streetModifier;
        this.hasArrows = hasArrows;
        this.arrowColor = arrowColor;
        this.arrowLength = dash;
        this.arrowGap = space;
        this.arrowWidth = thickness;
        this.arrowHeadWidth = arrowHeight;
        this.arrowHeadLength = arrowLength;
        // E.g. lineWidth 5 gives margin 3, and 4 gives 2.
        this.margin = (int) Math.ceil(lineWidth / 2.0f);
    }
}
