package com.garmeza.mobilauto;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Singleton list of the sectors, in the server's order. The reply to operation 25 carries the
 * whole list in its item list and replaces it; the reply to 26 (near sectors) adds or updates
 * the sectors it carries. Changed ids go to the sector list forms.
 */
public class SectorDataList {
    protected static SectorDataList instance = null;

    protected Vector<SectorData> vector = new Vector<SectorData>();

    /**
     * Get instance
     * @return The instance
     */
    public static SectorDataList getInstance() {
        if (instance == null)
            instance = new SectorDataList();
        return instance;
    }

    /**
     * Get item
     * @param id Id
     * @return Sector data or null
     */
    public SectorData getItem(int id) {
        for (Enumeration<SectorData> e = vector.elements(); e.hasMoreElements();) {
            SectorData item = e.nextElement();
            if (item != null && item.getId() == id)
                return item;
        }
        return null;
    }

    /**
     * Get count
     * @return Count
     */
    public int getCount() {
        return vector.size();
    }

    /**
     * Enumerate values
     * @return Enumeration
     */
    public Enumeration<SectorData> elements() {
        return vector.elements();
    }

    /**
     * Get data by location
     * @param location Location, may be null
     * @return The first sector whose border holds the location, or null
     */
    public SectorData getDataByLocation(Location location) {
        if (location == null)
            return null;
        for (Enumeration<SectorData> e = vector.elements(); e.hasMoreElements();) {
            SectorData item = e.nextElement();
            if (item != null && item.isLocationInside(location))
                return item;
        }
        return null;
    }

    /**
     * Handle message
     * @param message Message
     */
    public void handleMessage(Message message) {
        if (message == null)
            return;
        int operationId = message.getOperationId();
        if (operationId != 25 && operationId != 26)
            return;
        // A reply without an item list, such as an error, leaves the list alone.
        MessageNode itemListNode = message.getItemListNode();
        if (itemListNode == null)
            return;

        Vector<Object> ids = null;
        if (operationId == 25) {
            vector.removeAllElements();
        } else {
            ids = new Vector<Object>();
        }
        int count = itemListNode.getChildCount();
        for (int i = 0; i < count; i++) {
            SectorData item = new SectorData();
            if (!item.parse(itemListNode.getChild(i)))
                continue;
            SectorData existingItem = getItem(item.getId());
            if (existingItem == null)
                vector.addElement(item);
            else
                existingItem.assign(item);
            if (ids != null)
                ids.addElement(new Integer(item.getId()));
        }
        if (ids != null && ids.isEmpty())
            return;

        // A null vector makes the form resync its whole list. The filter form's sector picker
        // is a separate form, refreshed while it is the current one.
        SectorListForm.getInstance().processChanges(ids);
        FormImplementation current = FormImplementation.getCurrent();
        if (current instanceof SectorListForm && current != SectorListForm.getInstance())
            ((SectorListForm)current).processChanges(ids);
    }
}
