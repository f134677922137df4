/*
 * Builds one jams track polyline as projected integer x/y pairs, together with its style id,
 * average speed, street category and a running bounding box. Each addPoint call projects a
 * GeoPoint through CoordConversion.toXY into the shared projectedPoint, appends x then y to points
 * and widens the min/max box, so projectedPoint must still be set when points are added.
 */
package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class JamTrack {
   LongPoint projectedPoint;
   /**
    * Flat array of x,y pairs; pointCount counts ints, not points, so a track of 3 points has
    * pointCount 6.
    */
   int[] points;
   int pointCount;
   int styleId;
   float avgSpeed;
   int streetCategory;
   RoadStyle[] styles;
   int minX;
   int minY;
   int maxX;
   int maxY;

   public JamTrack(final int styleId, final float avgSpeed, final int streetCategory, int capacity) {
      // A floor of 2 keeps doubling meaningful: a zero length would double to zero and the first
      // write would fail.
      if (capacity < 2) {
         capacity = 2;
      }

      this.points = new int[capacity];
      this.pointCount = 0;
      this.minX = Integer.MAX_VALUE;
      this.minY = Integer.MAX_VALUE;
      this.maxX = 0;
      this.maxY = 0;
      this.projectedPoint = new LongPoint();
      this.styleId = styleId;
      this.avgSpeed = avgSpeed;
      this.streetCategory = streetCategory;
   }

   public void addPoint(final GeoPoint point) {
      // Grows by doubling when fewer than two free slots remain, so both ints of the next pair
      // fit; e.g. length 4 with pointCount 4 becomes length 8.
      if (this.pointCount >= this.points.length - 1) {
         final int[] grown = new int[this.points.length << 1];
         System.arraycopy(this.points, 0, grown, 0, this.points.length);
         this.points = grown;
      }

      // projectedPoint is reused as the output point of the projection.
      final LongPoint projected = CoordConversion.toXY(point, this.projectedPoint);
      // The long projection is narrowed to int here, and the box is kept in the same int units.
      final int x = (int)projected.x;
      final int y = (int)projected.y;
      if (x < this.minX) {
         this.minX = x;
      }

      if (y < this.minY) {
         this.minY = y;
      }

      if (x > this.maxX) {
         this.maxX = x;
      }

      if (y > this.maxY) {
         this.maxY = y;
      }

      this.points[this.pointCount++] = x;
      this.points[this.pointCount++] = y;
   }
}
