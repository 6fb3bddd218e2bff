package com.garmeza.mobilauto;

import java.util.Vector;

/**
 * One sector: id, name, the drivers in it (count and list as the server words them), the
 * driver's place in its queue and its border. A sector list item is an "i" node with children
 * si, sn, sc, sl, sz and sb ("lat,lng;lat,lng;..."); the status message sends the driver's
 * sector as s, h, c, l and z.
 */
public class SectorData implements IComparable {
    protected int id = 0;
    protected String name = null;
    protected String driverCount = null;
    protected String driverList = null;
    protected String position = null;
    protected Vector<Location> border = new Vector<Location>();

    /**
     * Clear fields
     */
    public void clear() {
        id = 0;
        name = null;
        driverCount = null;
        driverList = null;
        position = null;
        border.removeAllElements();
    }

    /**
     * Copy all fields
     * @param sectorData Source sector data (null - clear)
     */
    public void assign(SectorData sectorData) {
        if (sectorData == this)
            return;
        clear();
        if (sectorData == null)
            return;
        id = sectorData.id;
        name = sectorData.name;
        driverCount = sectorData.driverCount;
        driverList = sectorData.driverList;
        position = sectorData.position;
        border.addAll(sectorData.border);
    }

    /**
     * Get id
     * @return Id
     */
    public int getId() {
        return id;
    }

    /**
     * Set id as string
     * @param id Id as string
     */
    public void setId(String id) {
        this.id = Utilities.stringToInteger(id == null ? null : id.trim(), 0);
    }

    /**
     * Get name
     * @return Name, never null
     */
    public String getName() {
        return (name == null ? "" : name);
    }

    /**
     * Set name
     * @param name Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set driver count
     * @param driverCount Driver count as text
     */
    public void setDriverCount(String driverCount) {
        this.driverCount = driverCount;
    }

    /**
     * Set driver list
     * @param driverList Driver list as text
     */
    public void setDriverList(String driverList) {
        this.driverList = driverList;
    }

    /**
     * Set position
     * @param position The driver's place in the sector queue as text
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Get description text
     * @return Name with the driver data
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Get description text
     * @param doShowDriverData Add the queue place, the driver count and the driver list
     * @return Description text, e.g. "Centre (2/5)\r\n12, 7, 31"
     */
    public String toString(boolean doShowDriverData) {
        String result = getName();
        if (!doShowDriverData)
            return result;
        boolean hasPosition = !Utilities.isStringEmpty(position, true);
        boolean hasDriverCount = !Utilities.isStringEmpty(driverCount, true);
        if (hasPosition || hasDriverCount)
            result += " (" + (hasPosition ? position.trim() : "") + (hasPosition && hasDriverCount ? "/" : "")
                    + (hasDriverCount ? driverCount.trim() : "") + ")";
        if (!Utilities.isStringEmpty(driverList, true))
            result += "\r\n" + driverList.trim();
        return result;
    }

    /**
     * Is location inside
     * @param location Location
     * @return True when the location lies within the sector border
     */
    public boolean isLocationInside(Location location) {
        if (location == null || !location.isValid() || border.size() < 3)
            return false;
        // Ray casting along the latitude line: each border edge that crosses it east of the
        // location flips the result.
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        boolean result = false;
        for (int i = 0, j = border.size() - 1; i < border.size(); j = i++) {
            Location a = border.elementAt(i);
            Location b = border.elementAt(j);
            if ((a.getLatitude() > lat) != (b.getLatitude() > lat)
                    && lng < (b.getLongitude() - a.getLongitude()) * (lat - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude())
                result = !result;
        }
        return result;
    }

    /**
     * Parse
     * @param node Sector node "i"
     * @return Result (true - ok, false - error or no positive id)
     */
    public boolean parse(MessageNode node) {
        clear();

        if (node == null || Comparator.compare(node.getName().trim(), "i") != 1)
            return false;

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            if (Comparator.compare(s, "si") == 1)
                setId(mnode.getText());
            else if (Comparator.compare(s, "sn") == 1)
                setName(mnode.getText());
            else if (Comparator.compare(s, "sc") == 1)
                setDriverCount(mnode.getText());
            else if (Comparator.compare(s, "sl") == 1)
                setDriverList(mnode.getText());
            else if (Comparator.compare(s, "sz") == 1)
                setPosition(mnode.getText());
            else if (Comparator.compare(s, "sb") == 1) {
                // Points that cannot be read are skipped.
                String[] points = mnode.getText().split(";");
                for (int j = 0; j < points.length; j++) {
                    String[] values = points[j].split(",");
                    if (values.length != 2)
                        continue;
                    Location location = new Location();
                    location.setLatitude(Utilities.stringToDouble(values[0].trim(), Double.NaN));
                    location.setLongitude(Utilities.stringToDouble(values[1].trim(), Double.NaN));
                    if (location.isValid())
                        border.addElement(location);
                }
            }
        }

        return Utilities.isIntegerPositive(id);
    }

    /* (non-Javadoc)
     * @see com.garmeza.mobilauto.IComparable#getField(java.lang.String)
     */
    @Override
    public Object getField(String name) {
        if (Comparator.compare(name, "si") == 1)
            return new Integer(getId());
        if (Comparator.compare(name, "sn") == 1)
            return getName();
        return null;
    }
}
