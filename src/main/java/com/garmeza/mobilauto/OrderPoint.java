package com.garmeza.mobilauto;

/**
 * One route point of an order, read from a "p" node with "lat" and "lng" children (degrees,
 * '.' as the decimal separator).
 */
public class OrderPoint extends Location {

    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        if (node == null)
            return false;

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            if (Comparator.compare(s, "lat") == 1)
                setLatitude(Utilities.stringToDouble(mnode.getText(), Double.NaN));
            else if (Comparator.compare(s, "lng") == 1)
                setLongitude(Utilities.stringToDouble(mnode.getText(), Double.NaN));
        }
        // A point without valid coordinates is still kept, and callers skip it by isValid.
        return true;
    }
}
