package unnamed;

/**
 * Render state that adds jamsZoom, reset to -1 and carried over by clone and copyTo.
 */
public class JamsOverlayItem extends RenderState {
   public int jamsZoom;

   public JamsOverlayItem(final TileRenderer renderer) {
      super(renderer);
   }

   @Override
   public void reset() {
      super.reset();
      this.jamsZoom = -1;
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
      ((JamsOverlayItem)target).jamsZoom = this.jamsZoom;
   }
}
