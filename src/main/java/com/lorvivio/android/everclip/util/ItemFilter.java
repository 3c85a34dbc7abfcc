/*
 * Holds list filter criteria (type, query, clipped flag), which clear() resets to their initial
 * defaults.
 */
package com.lorvivio.android.everclip.util;

public class ItemFilter {
    public int type = 0;
    public String query = null;
    public boolean clipped = false;

    public void clear() {
        type = 0;
        query = null;
        clipped = false;
    }

}
