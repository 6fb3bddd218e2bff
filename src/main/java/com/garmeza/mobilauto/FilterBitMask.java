package com.garmeza.mobilauto;

/**
 * Filter on the bits of an integer order field: the field masked with the bit mask is compared
 * with the value, and the result holds the comparisons that keep an order (4 - more, 1 - equal,
 * 2 - less). The "own" filter (field "op", mask 4, value 0, result 3) keeps the orders whose
 * parameter bit 4 is clear.
 */
public class FilterBitMask implements IFilter {
    protected String fieldName = null;
    protected int bitMask = 0;
    protected int value = 0;
    protected int result = 0;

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
     * Get bit mask
     * @return Bit mask
     */
    public int getBitMask() {
        return bitMask;
    }

    /**
     * Set bit mask
     * @param bitMask Bit mask
     */
    public void setBitMask(int bitMask) {
        this.bitMask = bitMask;
    }

    /**
     * Get value
     * @return Value compared with the masked field
     */
    public int getValue() {
        return value;
    }

    /**
     * Set value
     * @param value Value compared with the masked field
     */
    public void setValue(int value) {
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
     * Get description text
     * @param description Field description
     * @return Description text
     */
    public String toString(String description) {
        return description;
    }

    /**
     * Serialize
     * @return Serialized data
     */
    public MessageNode serialize() {
        MessageNode result = new MessageNode();
        result.setName("f");
        result.addChild("c", "b");
        result.addChild("n", fieldName);
        result.addChild("m", Integer.toString(bitMask));
        result.addChild("v", Integer.toString(value));
        result.addChild("r", Integer.toString(this.result));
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

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            String text = mnode.getText().trim();
            if (Comparator.compare(s, "n") == 1)
                fieldName = text;
            else if (Comparator.compare(s, "m") == 1)
                bitMask = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "v") == 1)
                value = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "r") == 1)
                result = Utilities.stringToInteger(text, 0);
        }
        return !Utilities.isStringEmpty(fieldName, false);
    }
}
