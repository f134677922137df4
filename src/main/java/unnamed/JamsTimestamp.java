/*
 * Immutable holder for the meta time of a jams response, compared to drop older tiles.
 */
package unnamed;

public final class JamsTimestamp {
   public final long time;

   public JamsTimestamp(final long time) {
      this.time = time;
   }
}
