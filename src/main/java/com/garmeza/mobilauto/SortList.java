package com.garmeza.mobilauto;

import java.util.Vector;

/**
 * Ordered sort keys of an order or sector list, applied by Comparator.sort key by key. An empty
 * list sorts nothing, so items keep their arrival order.
 */
public class SortList {
    protected static SortList instance = null;

    protected Vector<SortStandard> vector = new Vector<SortStandard>();
    protected boolean isEnabled = true;
    protected boolean isVisible = true;

    /**
     * Get instance
     * @return The driver's sort list of the hot orders
     */
    public static SortList getInstance() {
        if (instance == null)
            instance = new SortList();
        return instance;
    }

    /**
     * Clear list
     */
    public void clear() {
        vector.removeAllElements();
    }

    /**
     * Add item
     * @param item Sort key
     */
    public void addItem(SortStandard item) {
        if (item != null)
            vector.addElement(item);
    }

    /**
     * Get count
     * @return Count
     */
    public int getCount() {
        return vector.size();
    }

    /**
     * Get item
     * @param index Index
     * @return Sort key or null
     */
    public SortStandard getItem(int index) {
        return (index >= 0 && index < vector.size() ? vector.elementAt(index) : null);
    }

    /**
     * Is enabled
     * @return Is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Is visible
     * @return Is visible
     */
    public boolean isVisible() {
        return isVisible;
    }
}
