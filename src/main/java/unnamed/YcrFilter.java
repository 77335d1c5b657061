package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class YcrFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        // Case-sensitive, so a name ending in '.YCR' is rejected.
        return name.endsWith(".ycr");
    }
}
