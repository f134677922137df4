package unnamed;

/**
 * Render state that adds state2, reset to -1 and carried over by clone and copyTo.
 */
public class JamsOverlayItem extends RenderState {
   public int state2;

   public JamsOverlayItem(final TileRenderer renderer) {
      super(renderer);
   }

   @Override
   public void reset() {
      super.reset();
      this.state2 = -1;
   }

   @Override
   protected Object clone() {
      final JamsOverlayItem copy = new JamsOverlayItem(this.getRenderer());
      this.copyTo(copy);
      return copy;
   }

   @Override
   public void copyTo(final RenderState target) {
      super.copyTo(target);
      ((JamsOverlayItem)target).state2 = this.state2;
   }
}
