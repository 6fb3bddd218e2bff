package com.garmeza.mobilauto;

/**
 * One order filter of a FilterList. Its field name is an OrderData.getField name.
 */
public interface IFilter {
    /**
     * Get field name
     * @return Field name
     */
    public String getFieldName();

    /**
     * Serialize
     * @return Serialized data: an "f" node whose "c" child names the filter class
     */
    public MessageNode serialize();

    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node);
}
