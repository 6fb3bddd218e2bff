package com.garmeza.mobilauto;

import java.util.Vector;

/**
 * The driver's order filters with an on/off flag. Comparator.filter applies an enabled list to
 * the hot orders. The list is its own lock while it is edited or copied.
 */
public class FilterList {
    protected static FilterList instance = null;

    protected Vector<IFilter> vector = new Vector<IFilter>();
    protected boolean isEnabled = false;
    protected boolean isVisible = true;

    /**
     * Get instance
     * @return The driver's filter list of the hot orders
     */
    public static FilterList getInstance() {
        if (instance == null)
            instance = new FilterList();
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
     * @param item Filter
     */
    public void addItem(IFilter item) {
        if (item != null)
            vector.addElement(item);
    }

    /**
     * Remove item
     * @param index Index
     */
    public void removeItem(int index) {
        if (index >= 0 && index < vector.size())
            vector.removeElementAt(index);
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
     * @return Filter or null
     */
    public IFilter getItem(int index) {
        return (index >= 0 && index < vector.size() ? vector.elementAt(index) : null);
    }

    /**
     * Is empty
     * @return Is empty
     */
    public boolean isEmpty() {
        return vector.isEmpty();
    }

    /**
     * Is enabled
     * @return Is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Set enabled
     * @param isEnabled Is enabled
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Is visible
     * @return Is visible
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Get description text
     * @return The filter texts joined by "; ", or the disabled or empty text. The radius filter
     * tells while its location is still being found.
     */
    @Override
    public String toString() {
        if (!isEnabled())
            return Application.getInstance().localization_getValue("ORDER_FILTER_LIST_DISABLED");
        if (isEmpty())
            return Application.getInstance().localization_getValue("ORDER_FILTER_LIST_EMPTY");
        String result = "";
        for (int i = 0, count = getCount(); i < count; i++) {
            IFilter item = getItem(i);
            String text = OrderFilterListForm.getFilterText(item);
            if (Utilities.isStringEmpty(text, false))
                continue;
            if (item instanceof FilterOrderDistance && !OrderListForm.getInstanceHot().isFilterRadiusLocationValid())
                text += " (" + Application.getInstance().localization_getValue("ORDER_FILTER_RADIUS_SEARCHING_COORDINATES") + ")";
            result += (result.length() > 0 ? "; " : "") + text;
        }
        return result;
    }

    /**
     * Serialize
     * @return Serialized data: "fl" with "en" (1 - enabled) and one "f" node per filter
     */
    public MessageNode serialize() {
        MessageNode result = new MessageNode();
        result.setName("fl");
        result.addChild("en", isEnabled ? "1" : "0");
        for (int i = 0, count = getCount(); i < count; i++) {
            IFilter item = getItem(i);
            if (item != null)
                result.addChild(item.serialize());
        }
        return result;
    }

    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        if (node == null || Comparator.compare(node.getName().trim(), "fl") != 1)
            return false;

        clear();
        isEnabled = false;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            if (Comparator.compare(s, "en") == 1) {
                isEnabled = (Utilities.stringToInteger(mnode.getText().trim(), 0) != 0);
            } else if (Comparator.compare(s, "f") == 1) {
                // The "c" child picks the class: b - FilterBitMask, d - FilterOrderDistance,
                // anything else FilterStandard.
                String classTag = null;
                for (int j = 0, childCount = mnode.getChildCount(); j < childCount; j++) {
                    MessageNode child = mnode.getChild(j);
                    if (child != null && Comparator.compare(child.getName().trim().toLowerCase(), "c") == 1)
                        classTag = child.getText().trim();
                }
                IFilter item;
                if (Comparator.compare(classTag, "b") == 1)
                    item = new FilterBitMask();
                else if (Comparator.compare(classTag, "d") == 1)
                    item = new FilterOrderDistance();
                else
                    item = new FilterStandard();
                if (item.parse(mnode))
                    addItem(item);
            }
        }
        return true;
    }
}
