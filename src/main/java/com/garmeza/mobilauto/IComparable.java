package com.garmeza.mobilauto;

/**
 * Data that lists sort and filter by field name (see Comparator.sort and Comparator.filter).
 */
public interface IComparable {
    /**
     * Get field
     * @param name Field name
     * @return Field value (String, Integer, Long, Double, Boolean, ...) or null for an unknown name
     */
    public Object getField(String name);
}
