package com.garmeza.mobilauto;

/**
 * One sort key: the getField name of the sorted items and the direction passed to
 * Comparator.sort.
 */
public class SortStandard {
    protected String fieldName = null;
    protected int direction = 0;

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
     * Get direction
     * @return Direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Set direction
     * @param direction Direction
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }
}
