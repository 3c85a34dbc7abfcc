/*
 * Wraps a file with its last-modified time for sorting by age, oldest first by default or newest
 * first when desc is set.
 */
package com.lorvivio.android.everclip.util;

import java.io.File;

public class FileLastModifiedComparator implements Comparable<Object> {
    public File file;
    public boolean sortDesc = false;

    public long time;

    public FileLastModifiedComparator(File file) {
        this.file = file;
        // The time is read once here, so later file changes are not seen; File.lastModified gives
        // 0 for a missing file, so it sorts as oldest.
        time = file.lastModified();
    }

    public FileLastModifiedComparator(File file, boolean desc) {
        this(file);
        sortDesc = desc;
    }

    @Override
    public int compareTo(Object other) {
        // Only this object's sortDesc is consulted, so every object in one sort needs the same
        // flag.
        int ret = -1;
        long otherTime = ((FileLastModifiedComparator) other).time;
        if (sortDesc) {
            if (time > otherTime) ret = -1;
            else if (time == otherTime) ret = 0;
            else ret = 1;
        } else {
            if (time < otherTime) ret = -1;
            else if (time == otherTime) ret = 0;
            else ret = 1;
        }
        return ret;
    }


}
