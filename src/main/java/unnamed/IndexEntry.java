/*
 * Holds the key of one index entry read by TileArchiveHeader.
 */
package unnamed;

public class IndexEntry {
  public int entryKey;
}
