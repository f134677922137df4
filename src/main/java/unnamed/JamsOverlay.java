/*
 * Keeps live traffic data for the map: it downloads a style sheet first, then vector jams for an
 * area around the current view, stores at most one parsed JamsTile per zoom level and picks the
 * informer nearest the map centre. Control arrives through map events, startup, visibility changes
 * and downloader callbacks; update decides whether styles or jams are needed, requestJams records
 * a pending MapPosition and queues a type 2 job, onCreateDownloadJob builds the URL and stores the
 * requested area as job user data, and onFinishDownload parses the body into styles or a JamsTile.
 * getJamsTile and updateInformer search jamsByZoom for the nearest available zoom. Every change to
 * pendingRequests happens inside a block synchronized on the overlay.
 */
package unnamed;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsOverlay extends Overlay implements StartupController.StartupListener, OnMapListener, DownloadHandler {
   /**
    * Lowest zoom for jams: below it isLoadRequired returns false, requestJams queues nothing and
    * getJamsTile returns null.
    */
   public static int minZoom = 4;
   /**
    * Attempt count at which a visible overlay reports a failed non-200 download.
    */
   private static final int DOWNLOAD_RETRIES = 4;
   /**
    * Positions whose jams download is in flight; requestJams clears the list before adding, so it
    * holds one entry at a time.
    */
   private final ArrayList<MapPosition> pendingRequests;
   private final MapController controller;
   private JamInformer jamsInformer;
   private boolean noDataVisible;
   /**
    * Indexed by zoom, 0 to 22; each slot holds the latest accepted tile for that zoom, and slots
    * are nulled when tiles expire or an older tile is superseded.
    */
   public final JamsTile[] jamsByZoom;
   private boolean visible;
   /**
    * Null until the style download parses; while null, update fetches styles instead of jams and
    * requestJams does nothing.
    */
   private StyleParser styles;
   private boolean downloadFailed;
   private final TileOverlayLayer tileListener;
   private final Paint paint;

   public JamsOverlay(final MapController controller) {
      super(controller);
      this.controller = controller;
      this.jamsByZoom = new JamsTile[23];
      this.pendingRequests = new ArrayList<>();
      this.tileListener = new TileOverlayLayer(this);
      this.paint = new Paint();
      this.paint.setAntiAlias(false);
      // Registering with the tiled surface, the startup controller and the map makes tile, startup
      // and map events reach this overlay.
      controller.getTiledSurface().addListener(this.tileListener);
      controller.getStartupController().addStartupListener(this);
      controller.addMapListener(this);
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public synchronized void setVisible(final boolean visible) {
      this.visible = visible;
      // Re-running update lets becoming visible start a style or jams download and refreshes the
      // informer state either way.
      this.update(false);
      this.controller.notifyRepaint();
   }

   private MapPosition getCurrentPosition() {
      final MapModel model = this.controller.getMapModel();
      int x;
      int y;
      int zoom;
      // Reading x, y and zoom under the model lock keeps the three values from the same map state.
      synchronized(model) {
         x = model.getX();
         y = model.getY();
         zoom = model.getZoom();
         this.controller.getMapRotator();
      }

      return new MapPosition(x, y, zoom);
   }

   public void update(final boolean force) {
      final String message = "update: " + force;
      int x;
      int y;
      int zoom;
      // Styles come first: while none are loaded and the overlay is visible, only the style job
      // (type 1) is queued, and jams are requested once the styles parse in onFinishDownload.
      if (this.styles == null && this.visible) {
         this.controller.getDownloader().downloadProccess(this, 1);
      } else {
         final MapPosition position = this.getCurrentPosition();
         JamsTile current = null;
         x = position.x;
         y = position.y;
         zoom = position.zoom;
         current = this.jamsByZoom[zoom];
         boolean expired = false;
         // Only when the tile at the current zoom is past its jams expiry are expired tiles at
         // every zoom dropped; the informer is then not kept and a repaint follows.
         if (current != null && current.isJamsExpired()) {
            expired = true;
            final int count = this.jamsByZoom.length;

            for(int index = 0; index < count; ++index) {
               if (this.jamsByZoom[index] != null && this.jamsByZoom[index].isJamsExpired()) {
                  this.jamsByZoom[index] = null;
               }
            }
         }

         this.updateInformer(!expired);
         if (expired) {
            this.controller.notifyRepaint();
         }

         // Jams are requested when forced, or when visible and the current zoom has no tile, its
         // update interval has passed, or the view has moved out of its area.
         if (force || this.visible && (current == null || current.isTrackExpired() || this.isLoadRequired(current, x, y, zoom))) {
            this.requestJams(new MapPosition(x, y, zoom));
         }

      }
   }

   /**
    * Returns true when the visible screen rectangle, in world units, no longer lies strictly inside
    * the cached tile's area. Below minZoom it is never required.
    */
   private boolean isLoadRequired(final JamsTile tile, final int x, final int y, final int zoom) {
      // One screen pixel at zoom z spans 2^(23-z) world units; e.g. at zoom 15 the shift is 8, so
      // a 1080-pixel-wide view spans 276480 units and its left edge lies 138240 units left of x.
      if (zoom >= minZoom) {
         final int width = this.controller.getWidth();
         final int height = this.controller.getHeight();
         final int shift = 23 - zoom;
         final int spanX = width << shift;
         final int spanY = height << shift;
         final int left = x - (spanX >> 1);
         final int top = y - (spanY >> 1);
         return !Utils.overlapsWithOffsets(left, top, spanX, spanY, tile.tileX, tile.tileY, tile.tileWidth, tile.tileHeight);
      } else {
         return false;
      }
   }

   /**
    * True when a pending request at the same zoom has its centre strictly within one full screen
    * span of position on each axis, so small pans do not queue a second download.
    */
   private boolean hasPendingRequest(final MapPosition position) {
      final int width = this.controller.getWidth();
      final int height = this.controller.getHeight();
      final int shift = 23 - position.zoom;
      final int spanX = width << shift;
      final int spanY = height << shift;
      final int x = position.x;
      final int y = position.y;
      final int left = x - spanX;
      final int top = y - spanY;
      final int right = x + spanX;
      final int bottom = y + spanY;
      // Download callbacks change the list on other paths, so it is iterated under the overlay
      // lock.
      synchronized(this) {
         Iterator<MapPosition> iterator = this.pendingRequests.iterator();

         MapPosition pending;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            pending = iterator.next();
         } while(pending.zoom != position.zoom || pending.x <= left || pending.x >= right || pending.y <= top || pending.y >= bottom);

         return true;
      }
   }

   private void requestJams(final MapPosition position) {
      // All must hold: styles loaded, zoom at least minZoom, nothing pending nearby, downloader
      // config present and allowing the semaphores layer at this zoom.
      if (this.styles != null && position.zoom >= minZoom && !this.hasPendingRequest(position) && Downloader.config != null && Downloader.config.isZoomAllowed("semaphores", position.zoom)) {
         Downloader.config.zoomRanges.get("semaphores");
         // A view of zero size would give a zero span, so nothing is requested until the
         // controller has a size.
         if (this.getMapController().getWidth() != 0 && this.getMapController().getHeight() != 0) {
            synchronized(this) {
               // Only the newest position stays pending; the job reads the map position again when
               // it is created.
               this.pendingRequests.clear();
               this.pendingRequests.add(position);
            }

            // Type 2 leads the downloader back to onCreateDownloadJob for the jams job.
            this.controller.getDownloader().downloadProccess(this, 2);
         }
      }
   }

   private synchronized void onJamsTileDownloaded(final JamsTile tile) {
      // Only a tile with no error code (-1) and parsed meta is accepted; anything else is ignored
      // without changing state.
      if (tile != null && tile.errorCode == -1 && tile.meta != null) {
         final String message = "onNewJamsDownloaded: " + tile.serial + " " + tile.zoom;
         this.jamsByZoom[tile.zoom] = tile;
         synchronized(this) {
            final ArrayList<MapPosition> requests = this.pendingRequests;
            Iterator<MapPosition> iterator = requests.iterator();

            while(iterator.hasNext()) {
               final MapPosition request;
               // Removes the first pending request at the same zoom whose centre lies strictly
               // inside the new tile's area.
               if ((request = iterator.next()).zoom == tile.zoom && request.x > tile.tileX && request.x < tile.tileX + tile.tileWidth && request.y > tile.tileY && request.y < tile.tileY + tile.tileHeight) {
                  // Breaking right after the removal avoids touching the iterator again, which
                  // would throw ConcurrentModificationException.
                  requests.remove(request);
                  break;
               }
            }
         }

         final long time = tile.meta.time;
         int index = 0;

         // drop tiles older than the one just received
         for(int count = this.jamsByZoom.length; index < count; ++index) {
            // Every stored tile has non-null meta, because only such tiles pass the check above;
            // tiles with the same time as the new one are kept.
            if (this.jamsByZoom[index] != null && this.jamsByZoom[index].meta.time < time) {
               this.jamsByZoom[index] = null;
            }
         }

         // The informer is kept if no tile covers the centre, since fresh data just arrived.
         this.updateInformer(true);
         this.controller.notifyRepaint();
      }
   }

   public synchronized JamsTile getJamsTile(final Tile tile) {
      // Finds a jams tile for a map tile: the same zoom, else the nearest lower zoom down to
      // minZoom, replaced by the nearest higher zoom up to 17 if that is strictly closer; e.g. for
      // zoom 12 with tiles at 10 and 13, 13 wins, and with 11 and 13 the lower one stays.
      if (tile.zoom >= minZoom) {
         int zoom;
         JamsTile jamsTile;
         JamsTile candidate;
         if ((jamsTile = this.jamsByZoom[zoom = tile.zoom]) == null) {
            for(int index = zoom - 1; index >= minZoom; --index) {
               if ((candidate = this.jamsByZoom[index]) != null) {
                  jamsTile = candidate;
                  break;
               }
            }

            for(int index = zoom + 1; index <= 17; ++index) {
               if ((candidate = this.jamsByZoom[index]) != null) {
                  if (jamsTile == null || zoom - jamsTile.zoom > candidate.zoom - zoom) {
                     jamsTile = candidate;
                  }
                  break;
               }
            }
         }

         if (jamsTile != null) {
            // Map tile position in world units is tile index times 128 times 2^(23-zoom); e.g. at
            // zoom 20 the scale is 8, so tileX 5 starts at 5120.
            final float scale = (float)Math.pow(2.0D, 23 - tile.zoom);
            final float density = Tile.getDensityScale();
            final int left = (int)((tile.tileX << 7) * scale);
            final int top = (int)((tile.tileY << 7) * scale);
            final int size = (int)(scale * Tile.getTileSize() * density);
            // The chosen tile is returned only if its area intersects the map tile's rectangle.
            if (Utils.intersectsWithOffsets(left, top, size, size, jamsTile.tileX, jamsTile.tileY, jamsTile.tileWidth, jamsTile.tileHeight)) {
               return jamsTile;
            }
         }
      }

      return null;
   }

   protected StyleParser getStyles() {
      return this.styles;
   }

   public boolean isNoDataVisible() {
      return this.noDataVisible;
   }

   public boolean isDownloadFailed() {
      return this.downloadFailed;
   }

   /**
    * Picks the informer to show: finds a tile by the same zoom search as getJamsTile using the map
    * centre, discards it if the centre lies outside its area, then takes the informer closest to
    * the centre by CoordConversion.getDistance. With no tile found, keepInformer decides whether
    * the previous informer stays.
    */
   public void updateInformer(final boolean keepInformer) {
      JamsTile jamsTile = null;
      int x;
      int y;
      int zoom;
      if (this.visible) {
         try {
            x = this.controller.getMapModel().getX();
            y = this.controller.getMapModel().getY();
            JamsTile candidate;
            if ((zoom = this.controller.getMapModel().getZoom()) >= minZoom) {
               if ((jamsTile = this.jamsByZoom[zoom]) == null) {
                  int index;
                  for(index = zoom - 1; index >= minZoom; --index) {
                     if ((candidate = this.jamsByZoom[index]) != null) {
                        jamsTile = candidate;
                        break;
                     }
                  }

                  for(index = zoom + 1; index <= 17; ++index) {
                     if ((candidate = this.jamsByZoom[index]) != null) {
                        if (jamsTile == null || zoom - jamsTile.zoom > candidate.zoom - zoom) {
                           jamsTile = candidate;
                        }
                        break;
                     }
                  }
               }

               if (jamsTile != null && (x < jamsTile.tileX || x > jamsTile.tileX + jamsTile.tileWidth || y < jamsTile.tileY || y > jamsTile.tileY + jamsTile.tileHeight)) {
                  jamsTile = null;
               }
            }
         } catch (final Throwable e) {
            ;
         }

         if (jamsTile != null) {
            if (jamsTile.informerCount > 0) {
               this.jamsInformer = jamsTile.informers[0];
               int nearest = -1;
               final GeoPoint center = this.controller.getMapModel().getPosition().toGeoPoint();
               double minDistance = Double.MAX_VALUE;
               double distance = 0.0D;

               for(int index = 0; index < jamsTile.informerCount; ++index) {
                  final JamInformer informer;
                  // Null entries are skipped, and the strict comparison keeps the first of equally
                  // distant informers.
                  if ((informer = jamsTile.informers[index]) != null && (distance = CoordConversion.getDistance(center.getLat(), center.getLon(), informer.latitude, informer.longitude)) < minDistance) {
                     minDistance = distance;
                     nearest = index;
                  }
               }

               if (nearest >= 0) {
                  this.jamsInformer = jamsTile.informers[nearest];
               } else {
                  this.jamsInformer = null;
               }
            } else {
               this.jamsInformer = null;
            }
         } else if (!keepInformer) {
            this.jamsInformer = null;
         }
      }

      // No-data is shown only when visible, with neither a tile nor an informer, and either a
      // request is still pending or styles are missing.
      boolean noData = true;
      if (jamsTile != null || this.jamsInformer != null) {
         noData = false;
      } else if (this.pendingRequests.isEmpty() && this.styles != null) {
         noData = false;
      }

      this.noDataVisible = noData && this.visible;
      // The controller is told even when the informer is null, so it can clear what it shows.
      this.controller.jamsInformerIsUpdated(this.jamsInformer);
      this.controller.notifyRepaint();
   }

   public DownloadJob onCreateDownloadJob(final int type) {
      DownloadJob job;
      // Type 1 is the style sheet download; type 2 is jams for the area around the current
      // position.
      if (type == 1) {
         return new DownloadJob(1, Downloader.getServer(7) + "/tjamstyles.gz", this);
      } else if (type == 2) {
         final MapPosition position = this.controller.getMapModel().getPosition();
         // Slots 0 to 4 carry zoom, left, top, width and height of the requested area in world
         // units, read back in onFinishDownload to construct the JamsTile.
         final int[] area = new int[6];
         area[0] = position.zoom;
         final int width = this.controller.getWidth();
         final int height = this.controller.getHeight();
         final int shift = 23 - position.zoom;
         final int spanX = width << shift;
         final int spanY = height << shift;
         final int left = position.x - (spanX >> 1);
         final int top = position.y - (spanY >> 1);
         // the requested area reaches one screen beyond each edge of the view
         final LongPoint corner = new LongPoint();
         // With a span of 1000 units the area runs from left minus 1000 to left plus 2000, so
         // width and height are three spans each.
         corner.x = left - spanX;
         corner.y = top - spanY;
         area[1] = (int)corner.x;
         area[2] = (int)corner.y;
         final GeoPoint topLeft = CoordConversion.toLL(corner);
         corner.x = left + (spanX << 1);
         corner.y = top + (spanY << 1);
         area[3] = (int)corner.x - area[1];
         area[4] = (int)corner.y - area[2];
         // Both corners are converted back to latitude and longitude for the query parameters.
         final GeoPoint bottomRight = CoordConversion.toLL(corner);
         final StringBuilder url = new StringBuilder();
         url.append(Downloader.getServer(7));
         url.append("/jamsvec?");
         url.append("zoom=");
         url.append(position.zoom);
         url.append("&tl_lat=");
         final String topLat = Utils.doubleToString(topLeft.getLat());
         url.append(topLat);
         url.append("&tl_lon=");
         final String leftLon = Utils.doubleToString(topLeft.getLon());
         url.append(leftLon);
         url.append("&br_lat=");
         final String bottomLat = Utils.doubleToString(bottomRight.getLat());
         url.append(bottomLat);
         url.append("&br_lon=");
         final String rightLon = Utils.doubleToString(bottomRight.getLon());
         url.append(rightLon);
         // The four coordinate strings and the zoom are hashed together with the device UUID bytes
         // by Downloader.xorAndHash to form the packetid value.
         final StringBuilder packetKey;
         (packetKey = new StringBuilder(50)).append(topLat);
         packetKey.append(leftLon);
         packetKey.append(bottomLat);
         packetKey.append(rightLon);
         packetKey.append(position.zoom);
         final long packetId = Downloader.xorAndHash(packetKey.toString().getBytes(), Downloader.getUUIDBytes());
         url.append("&packetid=");
         url.append(packetId);
         url.append("&gzip");
         url.append("&betajams");
         (job = new DownloadJob(2, url.toString(), this)).setUserData(area);
         return job;
      } else {
         return null;
      }
   }

   public void onStartDownload(final int type) {
   }

   /**
    * Returns true when the body was parsed; a failed parse on the last attempt sets
    * downloadFailed, and a non-200 or empty response clears pending requests and refreshes the
    * informer.
    */
   public boolean onFinishDownload(final DownloadJob job, final boolean lastAttempt) {
      boolean success = false;
      if (job.getResponseCode() == HttpURLConnection.HTTP_OK && job.getData() != null) {
         final ByteArrayInputStream rawStream = new ByteArrayInputStream(job.getData());
         InputStream stream = null;
         this.downloadFailed = false;
         // The priority values match the types 1 and 2 given to the jobs in onCreateDownloadJob.
         switch(job.getPriority()) {
         case 1:
            try {
               try {
                  if (job.getData() != null) {
                     // Gzip is detected from the data itself, so both compressed and plain bodies
                     // are read.
                     if (Utils.isGzipped(job.getData())) {
                        stream = new GZIPInputStream(rawStream);
                     } else {
                        stream = rawStream;
                     }

                     // Styles are assigned before parsing and reset to null on any failure, so
                     // update requests them again.
                     this.styles = new StyleParser();
                     XmlReader.parse(this.styles, new Cp1251Reader(stream));
                     success = true;
                     if (this.visible) {
                        // Once styles exist, jams for the current position are requested
                        // immediately when visible.
                        this.requestJams(this.controller.getMapModel().getPosition());
                     }
                  }
               } catch (final Throwable e) {
                  this.styles = null;
                  success = false;
               }
            } finally {
               // Closing the gzip stream also closes the byte stream beneath it.
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (final IOException e) {
                     ;
                  }
               }

            }

            if (!success && lastAttempt) {
               this.downloadFailed = true;
            }

            return success;
         case 2:
            try {
               try {
                  if (job.getData() != null) {
                     if (Utils.isGzipped(job.getData())) {
                        stream = new GZIPInputStream(rawStream);
                     } else {
                        stream = rawStream;
                     }

                     final int[] area = (int[])job.getUserData();
                     final JamsTile tile;
                     // The tile is built from the area stored in the job and filled by XmlReader
                     // as it parses.
                     XmlReader.parse(tile = new JamsTile(area[0], area[1], area[2], area[3], area[4]), new InputStreamReader(stream));
                     this.onJamsTileDownloaded(tile);
                     success = true;
                  }
               } catch (final Throwable e) {
                  success = false;
               }
            } finally {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (final IOException e) {
                     ;
                  }
               }

            }

            if (!success && lastAttempt) {
               this.downloadFailed = true;
               // The request is no longer pending, so a later update may ask for the view again.
               synchronized(this) {
                  this.pendingRequests.clear();
               }
            }
         // Case 2 falls through to here to return its result.
         default:
            return success;
         }
      } else {
         // On a bad response the flag is set only while visible, and then when it was already set
         // or the attempts reached DOWNLOAD_RETRIES; hiding the overlay clears it.
         this.downloadFailed = this.isVisible() && (this.downloadFailed || job.getAttempts() >= DOWNLOAD_RETRIES);
         synchronized(this) {
            // Clearing pending requests lets a later update ask for the view again.
            this.pendingRequests.clear();
         }

         this.updateInformer(true);
         return false;
      }
   }

   public void onStartup(final ConfigHandler config) {
      // The first update after startup fetches styles if the overlay is already visible.
      this.update(false);
   }

   public void onMapActionEvent(final MapEvent event) {
      // Message codes 3, 6 and 9 re-run update(false); any other code is ignored.
      switch(event.getMsg()) {
      case 3:
      case 6:
      case 9:
         this.update(false);
      default:
      }
   }
}
