package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilter
implements FilenameFilter
{
    final String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Case-sensitive match on the name only; dir is not consulted.
     */
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
