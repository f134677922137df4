package unnamed;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;

public class JamsLoadableTile extends Tile {
   private MetaData cachedData = null;

   public boolean hasData() {
      return this.cachedData != null;
   }

   public JamsLoadableTile(final Context context, final long tileId, final int x, final int y, final int zoom, final int layerId, final String source, final boolean cached) {
      super(context, tileId, x, y, zoom, layerId, source, cached, false);
   }

   /**
    * Parses the tile bytes once and keeps the result; later calls only skip items. Does nothing
    * when the tile is not marked empty.
    */
   public void loadData(final MetaDataParser parser) {
      if (!this.empty) {
         return;
      }

      if (this.hasData()) {
         parser.skipItems();
      } else {
         try {
            byte[] bytes;
            if ((bytes = this.getImageBytes()) != null && bytes.length > 0) {
               this.cachedData = parser.parse(bytes);
               parser.skipItems();
            }
         } catch (final Exception e) {
            ;
         }
      }

   }
}
