package com.garmeza.mobilauto;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Filter on one order field. The value is an Integer, a Double, or a Vector of Integer sector ids
 * that the field must be one of. The result holds the comparisons of the field with the value
 * that keep an order: 4 - more, 1 - equal, 2 - less (5 keeps values at or above the value).
 */
public class FilterStandard implements IFilter {
    protected String fieldName = null;
    protected Object value = null;
    protected int result = 0;
    protected boolean isActive = false;
    protected boolean isFilled = false;

    /**
     * Get field name
     * @return Field name
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Set field name
     * @param fieldName Field name
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Get value
     * @return Value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Set value
     * @param value Value: Integer, Double, Vector of Integer or null
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Get result
     * @return Comparison result bits that keep an order
     */
    public int getResult() {
        return result;
    }

    /**
     * Set result
     * @param result Comparison result bits that keep an order
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Is active
     * @return Is active
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Set active
     * @param isActive Is active
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Is filled
     * @return True when the value is final; false for a near-sector filter whose value is still
     * the chosen sector id while its neighbours are awaited
     */
    public boolean isFilled() {
        return isFilled;
    }

    /**
     * Set filled
     * @param isFilled Is filled
     */
    public void setFilled(boolean isFilled) {
        this.isFilled = isFilled;
    }

    /**
     * Get description text
     * @param description Field description
     * @param showResult Show the comparison signs before the value
     * @param valueDescription Text shown instead of the value, or null
     * @param unit Unit shown after the value, or null
     * @return Description text, e.g. "Cost: >= 100 $"
     */
    public String toString(String description, boolean showResult, String valueDescription, String unit) {
        String text = valueDescription;
        if (Utilities.isStringEmpty(text, false))
            text = valueToString(value);
        if (Utilities.isStringEmpty(text, false))
            return description;
        String signs = "";
        if (showResult) {
            if ((result & 2) > 0)
                signs += "<";
            if ((result & 4) > 0)
                signs += ">";
            if ((result & 1) > 0)
                signs += "=";
        }
        return description + ": " + (signs.length() > 0 ? signs + " " : "") + text
                + (Utilities.isStringEmpty(unit, false) ? "" : " " + unit);
    }

    /**
     * Value to string
     * @param value Value
     * @return Text, a vector comma-joined
     */
    private static String valueToString(Object value) {
        if (value == null)
            return null;
        if (!(value instanceof Vector<?>))
            return value.toString();
        String result = null;
        for (Enumeration<?> e = ((Vector<?>)value).elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o != null)
                result = (result == null ? "" : result + ",") + o.toString();
        }
        return result;
    }

    /**
     * Get class tag
     * @return Class tag written to the "c" child
     */
    protected String getClassTag() {
        return "s";
    }

    /**
     * Serialize
     * @return Serialized data
     */
    public MessageNode serialize() {
        MessageNode result = new MessageNode();
        result.setName("f");
        result.addChild("c", getClassTag());
        result.addChild("n", fieldName);
        result.addChild("r", Integer.toString(this.result));
        result.addChild("a", isActive ? "1" : "0");
        result.addChild("fd", isFilled ? "1" : "0");
        // The value type is kept in "vt": i - Integer, d - Double, v - Vector of Integer, each
        // element in its own "v" child. A null value has no "vt".
        if (value instanceof Integer) {
            result.addChild("vt", "i");
            result.addChild("v", value.toString());
        } else if (value instanceof Double) {
            result.addChild("vt", "d");
            result.addChild("v", value.toString());
        } else if (value instanceof Vector<?>) {
            result.addChild("vt", "v");
            for (Enumeration<?> e = ((Vector<?>)value).elements(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (o != null)
                    result.addChild("v", o.toString());
            }
        }
        return result;
    }

    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        if (node == null || Comparator.compare(node.getName().trim(), "f") != 1)
            return false;

        String valueType = null;
        Vector<String> values = new Vector<String>();
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            String text = mnode.getText().trim();
            if (Comparator.compare(s, "n") == 1)
                fieldName = text;
            else if (Comparator.compare(s, "r") == 1)
                result = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "a") == 1)
                isActive = (Utilities.stringToInteger(text, 0) != 0);
            else if (Comparator.compare(s, "fd") == 1)
                isFilled = (Utilities.stringToInteger(text, 0) != 0);
            else if (Comparator.compare(s, "vt") == 1)
                valueType = text;
            else if (Comparator.compare(s, "v") == 1)
                values.addElement(text);
        }

        value = null;
        if (Comparator.compare(valueType, "v") == 1) {
            Vector<Integer> vector = new Vector<Integer>();
            for (Enumeration<String> e = values.elements(); e.hasMoreElements();)
                vector.addElement(new Integer(Utilities.stringToInteger(e.nextElement(), 0)));
            value = vector;
        } else if (!values.isEmpty()) {
            if (Comparator.compare(valueType, "i") == 1)
                value = new Integer(Utilities.stringToInteger(values.firstElement(), 0));
            else if (Comparator.compare(valueType, "d") == 1)
                value = new Double(Utilities.stringToDouble(values.firstElement(), 0));
        }
        return !Utilities.isStringEmpty(fieldName, false);
    }
}
