/*
 * Wraps an item id and its updated time so items sort by time, ascending by default or descending
 * when desc is set, with the id breaking ties. toString gives the id.
 */
package com.lorvivio.android.everclip.util;

public class ItemUpdatedTimeComparator implements Comparable<Object> {
    public long id;
    public long updatedTime;
    public boolean sortDesc = false;

    public ItemUpdatedTimeComparator(long id, long updatedTime) {
        this.id = id;
        this.updatedTime = updatedTime;
    }

    public ItemUpdatedTimeComparator(long id, long updatedTime, boolean desc) { 
    	this(id, updatedTime);
    	sortDesc = desc;
    }
    
    @Override
    public int compareTo(Object other) {
        int ret = -1;
        // Casts without a check, so comparing against any other type throws ClassCastException.
        long otherId = ((ItemUpdatedTimeComparator) other).id;
        long otherTime = ((ItemUpdatedTimeComparator) other).updatedTime;
        if (sortDesc) {
            // Descending: newer first, and at equal times the smaller id first, the reverse of the
            // ascending tie order. Example: equal times with ids 2 and 7 give 2 before 7 here, 7
            // before 2 ascending.
            if (updatedTime > otherTime) ret = -1;
            else if (updatedTime == otherTime) {
                if (id < otherId) ret = -1;
                else if (id == otherId) ret = 0;
                else ret = 1;
            } else ret = 1;
        } else {
            if (updatedTime < otherTime) ret = -1;
            else if (updatedTime == otherTime) {
                // equal times: larger id comes first
                if (id < otherId) ret = 1;
                else if (id == otherId) ret = 0;
                else ret = -1;
            } else ret = 1;
        }

        return ret;
    }

    @Override
    public String toString() {
        return String.valueOf(this.id); 
    }
}
