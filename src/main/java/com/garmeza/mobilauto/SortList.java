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
     * Serialize, for Preferences
     * @return Node with one child "s" a key: its field name "f" and direction "d"
     */
    public MessageNode serialize() {
        MessageNode node = new MessageNode();
        node.setName("sl");
        for (SortStandard item : vector) {
            MessageNode child = node.addChild("s");
            child.addChild("f", item.getFieldName());
            child.addChild("d", Integer.toString(item.getDirection()));
        }
        return node;
    }

    /**
     * Parse the node that serialize wrote; its keys replace the list's
     * @param node Node
     */
    public void parse(MessageNode node) {
        clear();
        for (int i = 0; i < node.getChildCount(); i++) {
            MessageNode child = node.getChild(i);
            SortStandard item = new SortStandard();
            for (int j = 0; j < child.getChildCount(); j++) {
                String name = child.getChild(j).getName();
                if (Comparator.compare(name, "f") == 1)
                    item.setFieldName(child.getChild(j).getText());
                else if (Comparator.compare(name, "d") == 1)
                    item.setDirection(Utilities.stringToInteger(child.getChild(j).getText(), 0));
            }
            addItem(item);
        }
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
