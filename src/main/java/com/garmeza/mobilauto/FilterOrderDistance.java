package com.garmeza.mobilauto;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Radius filter: the value is a radius in kilometres around the driver's radius-filter location
 * (OrderListForm hot list), and an order is kept when its first valid route point lies within it.
 * OrderData.getField("radius") gives that distance.
 */
public class FilterOrderDistance extends FilterStandard {

    /**
     * Get result
     * @return Always 3 (less or equal): the radius dialog has no comparison controls
     */
    @Override
    public int getResult() {
        return 3;
    }

    /**
     * Get class tag
     * @return Class tag written to the "c" child
     */
    @Override
    protected String getClassTag() {
        return "d";
    }

    /**
     * Get order distance
     * @param orderData Order data
     * @return Distance in kilometres from the radius-filter location to the order's first valid
     * point, or -1 when either is unknown or the location is out of date
     */
    public static double getOrderDistance(OrderData orderData) {
        if (orderData == null)
            return -1;
        OrderListForm form = OrderListForm.getInstanceHot();
        if (!form.isFilterRadiusLocationValid())
            return -1;
        Location location = form.getFilterRadiusLocation();
        Vector<OrderPoint> vector = orderData.getOrderPointVector();
        for (Enumeration<OrderPoint> e = vector.elements(); e.hasMoreElements();) {
            OrderPoint orderPoint = e.nextElement();
            if (orderPoint == null || !orderPoint.isValid())
                continue;
            float distance = location.distanceTo(orderPoint);
            return (Float.isNaN(distance) ? -1 : distance / 1000.0);
        }
        return -1;
    }
}
