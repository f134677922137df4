package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with the given suffix, such as ".xml".
 */
public final class SuffixFilter implements FilenameFilter {

	private final String suffix;

	public SuffixFilter(String suffix) {
		this.suffix = suffix;
	}

	public boolean accept(File dir, String name) {
		// Case-sensitive: with ".xml", "a.XML" is refused. Directories with a matching name pass
		// too.
		return name.endsWith(suffix);
	}
}
