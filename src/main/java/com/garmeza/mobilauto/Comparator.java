package com.garmeza.mobilauto;

import java.util.Vector;

/**
 * The project's own comparison. compare gives one of the bits the filters use: 1 - equal,
 * 2 - less, 4 - more (the first value compared with the second). null is equal to null and less
 * than anything else; strings compare case-sensitively.
 */
public class Comparator {
    private static final int EQUAL = 1;
    private static final int LESS = 2;
    private static final int MORE = 4;

    /**
     * Compare
     * @param s1 First string
     * @param s2 Second string
     * @return 1 - equal, 2 - less, 4 - more
     */
    public static int compare(String s1, String s2) {
        if (s1 == null || s2 == null)
            return compareNull(s1, s2);
        return sign(s1.compareTo(s2));
    }

    /**
     * Compare
     * @param i1 First value
     * @param i2 Second value
     * @return 1 - equal, 2 - less, 4 - more
     */
    public static int compare(int i1, int i2) {
        return sign(i1 < i2 ? -1 : (i1 > i2 ? 1 : 0));
    }

    /**
     * Compare element by element; a shorter vector that equals the start of the longer is less
     * @param v1 First vector
     * @param v2 Second vector
     * @return 1 - equal, 2 - less, 4 - more
     */
    public static int compare(Vector<Integer> v1, Vector<Integer> v2) {
        return compareObject(v1, v2);
    }

    /**
     * Object to integer
     * @param o Number or string
     * @param defaultValue Value returned for anything else
     * @return Value
     */
    public static int objectToInteger(Object o, int defaultValue) {
        return Utilities.objectToInteger(o, defaultValue);
    }

    /**
     * Sort test of two orders
     * @param existing Order already in the list
     * @param data Order to place
     * @param sortList Sort keys
     * @return True when existing sorts after data, so data goes before it
     */
    public static boolean sort(OrderData existing, OrderData data, SortList sortList) {
        return sortComparable(existing, data, sortList);
    }

    /**
     * Sort test of two sectors
     * @param existing Sector already in the list
     * @param data Sector to place
     * @param sortList Sort keys
     * @return True when existing sorts after data, so data goes before it
     */
    public static boolean sort(SectorData existing, SectorData data, SortList sortList) {
        return sortComparable(existing, data, sortList);
    }

    /**
     * Filter test of an order
     * @param data Order
     * @param filterList Filters; a null, disabled or empty list keeps every order
     * @return True when the order is excluded: it fails one of the filters
     */
    public static boolean filter(OrderData data, FilterList filterList) {
        if (data == null || filterList == null)
            return false;
        synchronized (filterList) {
            if (!filterList.isEnabled() || filterList.isEmpty())
                return false;
            for (int i = 0, count = filterList.getCount(); i < count; i++) {
                if (!isFilterPassed(data, filterList.getItem(i)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Is filter passed. A bit mask filter compares the field masked with its bit mask with its
     * value. A standard filter that is active and filled compares the field with its value, or
     * tests that the field is one of a vector value (equal when it is). The order passes when the
     * comparison gives one of the filter's result bits. A field the order does not have (null)
     * passes.
     */
    private static boolean isFilterPassed(OrderData data, IFilter filter) {
        if (filter instanceof FilterBitMask) {
            FilterBitMask filterBitMask = (FilterBitMask)filter;
            Object field = data.getField(filterBitMask.getFieldName());
            if (field == null)
                return true;
            int value = objectToInteger(field, 0) & filterBitMask.getBitMask();
            return (compare(value, filterBitMask.getValue()) & filterBitMask.getResult()) != 0;
        }
        if (filter instanceof FilterStandard) {
            FilterStandard filterStandard = (FilterStandard)filter;
            Object value = filterStandard.getValue();
            if (!filterStandard.isActive() || !filterStandard.isFilled() || value == null)
                return true;
            Object field = data.getField(filterStandard.getFieldName());
            if (field == null)
                return true;
            int result;
            if (value instanceof Vector<?>) {
                result = 0;
                for (Object item : (Vector<?>)value) {
                    if (compareObject(field, item) == EQUAL) {
                        result = EQUAL;
                        break;
                    }
                }
            } else {
                result = compareObject(field, value);
            }
            return (result & filterStandard.getResult()) != 0;
        }
        return true;
    }

    /**
     * Sort test by the keys in order: the first key whose fields differ decides. Direction 1 sorts
     * ascending, 0 (any other) descending. Equal items keep their order.
     */
    private static boolean sortComparable(IComparable existing, IComparable data, SortList sortList) {
        if (existing == null || data == null || sortList == null)
            return false;
        for (int i = 0, count = sortList.getCount(); i < count; i++) {
            SortStandard sortStandard = sortList.getItem(i);
            if (sortStandard == null)
                continue;
            int result = compareObject(existing.getField(sortStandard.getFieldName()), data.getField(sortStandard.getFieldName()));
            if (result == EQUAL)
                continue;
            return result == (sortStandard.getDirection() == 1 ? MORE : LESS);
        }
        return false;
    }

    /**
     * Compare two field values: numbers by value, strings, booleans (false is less), vectors
     * element by element, other comparable values by compareTo, anything else by its text
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareObject(Object o1, Object o2) {
        if (o1 == null || o2 == null)
            return compareNull(o1, o2);
        if (o1 instanceof Number && o2 instanceof Number) {
            if (isInteger(o1) && isInteger(o2)) {
                long l1 = ((Number)o1).longValue(), l2 = ((Number)o2).longValue();
                return sign(l1 < l2 ? -1 : (l1 > l2 ? 1 : 0));
            }
            return sign(Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue()));
        }
        if (o1 instanceof Vector && o2 instanceof Vector) {
            Vector<?> v1 = (Vector<?>)o1, v2 = (Vector<?>)o2;
            for (int i = 0; i < v1.size() && i < v2.size(); i++) {
                int result = compareObject(v1.elementAt(i), v2.elementAt(i));
                if (result != EQUAL)
                    return result;
            }
            return compare(v1.size(), v2.size());
        }
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
            return sign(((Comparable)o1).compareTo(o2));
        return compare(o1.toString(), o2.toString());
    }

    private static boolean isInteger(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }

    private static int compareNull(Object o1, Object o2) {
        return o1 == o2 ? EQUAL : (o1 == null ? LESS : MORE);
    }

    private static int sign(int value) {
        return value == 0 ? EQUAL : (value < 0 ? LESS : MORE);
    }
}
