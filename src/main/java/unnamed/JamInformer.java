/*
 * Holds one informer point from a jams response: its latitude, longitude, integer value and a
 * color code derived from a color name.
 */
package unnamed;

public final class JamInformer {
   public final double latitude;
   public final double longitude;
   public final int value;
   public final int color;

   JamInformer(final double latitude, final double longitude, final int value, final String colorName) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.value = value;
      // Color codes: "red" gives 1, "yellow" 2, "green" 3, and any other name, null included,
      // gives 6.
      if ("red".equals(colorName)) {
         this.color = 1;
      } else if ("yellow".equals(colorName)) {
         this.color = 2;
      } else if ("green".equals(colorName)) {
         this.color = 3;
      } else if ("false".equals(colorName)) {
         this.color = 6;
      } else {
         this.color = 6;
      }

      // Builds a score word whose ending follows the value: 1 keeps the bare word, 2 to 4 add one
      // ending, 0 and 5 upward another; a negative value takes the no-data text instead.
      final StringBuilder label = new StringBuilder(11);
      if (this.value >= 0 && this.color != 0) {
         label.append("балл");
         if (this.value >= 2 && this.value <= 4) {
            label.append("а");
         } else if (this.value == 0 || this.value >= 5) {
            label.append("ов");
         }
      } else {
         label.append("нет данных");
      }

      label.toString();
   }
}
