/*
 * Parses one jams response, as an XML handler, into tracks, informers and timing metadata for a
 * rectangular area at one zoom. startElement sets a section and a state from tag names, characters
 * reads the current element's text according to that state, and endElement closes the meta and
 * informer sections and builds the timestamp. JamsOverlay creates the tile with the requested
 * area, runs XmlReader.parse on it and then reads the public result fields and expiry checks.
 */
package unnamed;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsTile extends XmlDefaultHandler {
   /**
    * -1 means no error; any other value makes JamsOverlay reject the tile.
    */
   public int errorCode;
   /**
    * Shared counter that gives each tile its serial number in creation order.
    */
   private static int counter = 0;
   private int styleId;
   public final int serial;
   public final int tileWidth;
   public final int tileX;
   public final int tileY;
   public final int tileHeight;
   public byte zoom;
   private float avgSpeed;
   private int streetCategory;
   /**
    * Current section: 0 none, 1 meta, 2 tracks, 8 informers.
    */
   private int parseSection;
   /**
    * Tells characters how to read the next text: 3 time, 4 next update, 5 informer expiry, 6 jams
    * expiry, 7 retry timeout, 9 track coordinates; 0 ignores it.
    */
   private int parseState;
   private long metaTime;
   /**
    * Stays 0 until jams_expire_in is read, in which case isJamsExpired is true as soon as the
    * clock passes lastUpdated.
    */
   public int expireMs;
   public int informerCount;
   public JamTrack[] tracks;
   public int trackCount;
   public JamInformer[] informers;
   private int updateIntervalMs;
   public JamsTimestamp meta;
   public long lastUpdated;
   /** Whether the styles cached on the tracks are the night ones (set by TileOverlayLayer). */
   boolean nightMode;

   public JamsTile(final int zoom, final int tileX, final int tileY, final int tileWidth, final int tileHeight) {
      this.errorCode = -1;
      this.zoom = (byte)zoom;
      this.tileX = tileX;
      this.tileY = tileY;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.serial = counter++;
      this.tracks = new JamTrack[50];
      this.informers = new JamInformer[20];
      final long now = System.currentTimeMillis();
      this.metaTime = now;
      this.lastUpdated = now;
   }

   @Override
   public void startElement(final String name, final Attributes attributes) {
      this.parseState = 0;
      // No end tag resets the tracks section, so once it starts only track elements are recognised
      // for the rest of the document.
      if (this.parseSection != 2) {
         if (name.equals("tracks")) {
            this.parseSection = 2;
            this.parseState = 2;
         } else if (name.equals("tjam_tracks")) {
            try {
               final String error;
               // A missing or blank error attribute means no error; an unparsable one leaves the
               // previous code.
               if ((error = attributes.getValue("error")) == null || error.trim().length() <= 0) {
                  this.errorCode = -1;
               } else {
                  this.errorCode = Integer.parseInt(error);
               }
            } catch (final Exception e) {
               ;
            }
         } else if (name.equals("meta")) {
            this.parseSection = 1;
            this.parseState = 1;
         } else if (this.parseSection == 1) {
            if (name.equals("time")) {
               this.parseState = 3;
            } else if (name.equals("next_update")) {
               this.parseState = 4;
            } else if (name.equals("informer_expire_in")) {
               this.parseState = 5;
            } else if (name.equals("jams_expire_in")) {
               this.parseState = 6;
            } else if (name.equals("retry_timeout")) {
               this.parseState = 7;
            } else if (name.equals("jam_informers")) {
               // Informer elements count only after jam_informers opens, until its end tag returns
               // the section to 0.
               this.parseSection = 8;
               this.parseState = 8;
            }
         } else if (this.parseSection == 8 && name.equals("informer")) {
            try {
               // An informer with a missing or malformed attribute throws and is skipped.
               final JamInformer informer = new JamInformer(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")), Integer.parseInt(attributes.getValue("value")), attributes.getValue("color"));
               if (this.informerCount >= this.informers.length) {
                  final JamInformer[] grown = new JamInformer[this.informers.length << 1];
                  System.arraycopy(this.informers, 0, grown, 0, this.informers.length);
                  this.informers = grown;
               }

               this.informers[this.informerCount++] = informer;
            } catch (final Exception e) {
               ;
            }
         }
      } else if (name.equals("track")) {
         this.parseState = 9;

         try {
            // An unparsable style_id keeps the value from the previous track.
            this.styleId = Integer.parseInt(attributes.getValue("style_id"));
         } catch (final Exception e) {
            ;
         }

         String value;
         // A missing or unparsable avg_speed becomes -1 and a missing or unparsable
         // street_category becomes 1.
         if ((value = attributes.getValue("avg_speed")) != null && !value.equals("")) {
            try {
               this.avgSpeed = Float.parseFloat(value);
            } catch (NumberFormatException e) {
               this.avgSpeed = -1.0F;
            }
         } else {
            this.avgSpeed = -1.0F;
         }

         if ((value = attributes.getValue("street_category")) != null && !value.equals("")) {
            try {
               this.streetCategory = Integer.parseInt(value);
            } catch (NumberFormatException e) {
               this.streetCategory = 1;
            }
         } else {
            this.streetCategory = 1;
         }
      }

   }

   @Override
   public void endElement(final String name) {
      if (name.equals("meta")) {
         this.parseSection = 0;
         // metaTime is the construction time unless a time element replaced it.
         this.meta = new JamsTimestamp(this.metaTime);
      } else if (name.equals("jam_informers")) {
         this.parseSection = 0;
      }

   }

   @Override
   public void characters(final char[] chars, final int length) {
      // Track text is parsed straight from the char buffer, so no string is made for it.
      final String text = this.parseState == 9 ? null : new String(chars, 0, length);
      switch(this.parseState) {
      case 3:
         this.metaTime = Long.parseLong(text);
         break;
      case 4:
         try {
            // Seconds become milliseconds, e.g. "60" gives 60000; an unparsable value falls back
            // to 120000.
            this.updateIntervalMs = Integer.parseInt(text) * 1000;
         } catch (final Exception e) {
            this.updateIntervalMs = 120000;
         }
         break;
      case 5:
         try {
            Integer.parseInt(text);
         } catch (final Exception e) {
            ;
         }
         break;
      case 6:
         try {
            // Seconds become milliseconds as well, with 600000 when the text does not parse.
            this.expireMs = Integer.parseInt(text) * 1000;
         } catch (final Exception e) {
            this.expireMs = 600000;
         }
         break;
      case 7:
         try {
            Integer.parseInt(text);
         } catch (final Exception e) {
            ;
         }
         break;
      case 9:
         try {
            Thread.yield();
            // Initial capacity is one int per seven chars, e.g. 700 chars give 100 ints; JamTrack
            // raises it to at least 2.
            final JamTrack track = new JamTrack(this.styleId, this.avgSpeed, this.streetCategory, length / 7);
            boolean hasLat = false;
            final GeoPoint point = new GeoPoint();
            int start = 0;

            // the track text is a list of space-terminated lat/lon pairs
            for(int index = 0; index < length; ++index) {
               // Values end at a space, so a value after the last space is not read, and a
               // latitude without a following longitude adds no point.
               if (chars[index] == ' ') {
                  final double value = Utils.parseFixedFloat(chars, start, index);
                  if (hasLat) {
                     point.setLon(value);
                     track.addPoint(point);
                     hasLat = false;
                  } else {
                     point.setLat(value);
                     hasLat = true;
                  }

                  start = index + 1;
               }
            }

            if (this.trackCount >= this.tracks.length) {
               final JamTrack[] grown = new JamTrack[this.tracks.length << 1];
               System.arraycopy(this.tracks, 0, grown, 0, this.tracks.length);
               this.tracks = grown;
            }

            // The projection scratch point is released once parsing is done; addPoint needs it, so
            // no points can be added to a stored track.
            track.projectedPoint = null;
            this.tracks[this.trackCount++] = track;
         } catch (final Throwable e) {
            ;
         }
      }

      // Resetting the state stops later text outside an element from being read as this field
      // again.
      this.parseState = 0;
   }

   boolean isTrackExpired() {
      // E.g. with an update interval of 120000, a tile made at time T is stale once the clock
      // passes T plus 120 seconds.
      return System.currentTimeMillis() > this.lastUpdated + this.updateIntervalMs;
   }

   boolean isJamsExpired() {
      return System.currentTimeMillis() > this.lastUpdated + this.expireMs;
   }
}
