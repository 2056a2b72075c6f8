// Stand-in for the outside DiskUtils library: the free space at a path, read from the file system.
package com.dikra.diskutils;

import java.io.File;

public class DiskUtils {
    /**
     * Free megabytes at sPath.
     */
    public static int availableSpace(String sPath) {
        return (int) (new File(sPath).getUsableSpace() / (1024 * 1024));
    }
}
