package com.garmeza.mobilauto;

import java.util.Vector;

/**
 * One order as the server sends it in an "i" node, plus what the app keeps with it: the message
 * counts, the buttons pressed on it and the taximeter trip status. getField serves the server's
 * child names for sorting and filtering.
 */
public class OrderData implements IComparable {
    /**
     * Set while the server asks for an answer to this order; cleared once the answer is sent.
     */
    public boolean isMandatory = false;

    protected int id = 0;
    protected String data = null;
    protected int pageIndex = -1;
    protected boolean isOwn = false;
    protected int mobileParameters = 0;
    protected int parameters = 0;
    protected int additionalParameters = 0;
    protected int carTypeId = 0;
    protected int closeStatus = 0;
    protected long dateTime = 0L;
    protected long receivedDateTime = 0L;
    protected int sectorId = 0;
    protected int sectorEndId = 0;
    protected double cost = -1.0;
    protected double routeLength = -1.0;
    protected double clientDiscountAccumulativeMaximumAmount = -1.0;
    protected Vector<OrderPoint> orderPointVector = new Vector<OrderPoint>();
    protected Vector<String> phoneNumberVector = new Vector<String>();
    protected Preferences.Taximeter taximeter = null;
    protected int status = 0;
    protected int messageCount = 0;
    protected int messageNotReadCount = 0;
    protected Vector<String> buttonPressedVector = new Vector<String>();

    /**
     * Clear fields
     */
    public void clear() {
        isMandatory = false;
        id = 0;
        data = null;
        pageIndex = -1;
        isOwn = false;
        mobileParameters = 0;
        parameters = 0;
        additionalParameters = 0;
        carTypeId = 0;
        closeStatus = 0;
        dateTime = 0L;
        receivedDateTime = 0L;
        sectorId = 0;
        sectorEndId = 0;
        cost = -1.0;
        routeLength = -1.0;
        clientDiscountAccumulativeMaximumAmount = -1.0;
        orderPointVector.removeAllElements();
        phoneNumberVector.removeAllElements();
        taximeter = null;
        status = 0;
        messageCount = 0;
        messageNotReadCount = 0;
        buttonPressedVector.removeAllElements();
    }

    /**
     * Copy all fields
     * @param orderData Source order data (null - clear)
     */
    public void set(OrderData orderData) {
        if (orderData == this)
            return;
        clear();
        if (orderData == null)
            return;
        isMandatory = orderData.isMandatory;
        id = orderData.id;
        data = orderData.data;
        pageIndex = orderData.pageIndex;
        isOwn = orderData.isOwn;
        mobileParameters = orderData.mobileParameters;
        parameters = orderData.parameters;
        additionalParameters = orderData.additionalParameters;
        carTypeId = orderData.carTypeId;
        closeStatus = orderData.closeStatus;
        dateTime = orderData.dateTime;
        receivedDateTime = orderData.receivedDateTime;
        sectorId = orderData.sectorId;
        sectorEndId = orderData.sectorEndId;
        cost = orderData.cost;
        routeLength = orderData.routeLength;
        clientDiscountAccumulativeMaximumAmount = orderData.clientDiscountAccumulativeMaximumAmount;
        orderPointVector.addAll(orderData.orderPointVector);
        phoneNumberVector.addAll(orderData.phoneNumberVector);
        taximeter = orderData.taximeter;
        status = orderData.status;
        messageCount = orderData.messageCount;
        messageNotReadCount = orderData.messageNotReadCount;
        buttonPressedVector.addAll(orderData.buttonPressedVector);
    }

    /**
     * Get id
     * @return Id
     */
    public int getId() {
        return id;
    }

    /**
     * Set id
     * @param id Id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get data
     * @return Order text as shown in the lists and on the order form, never null
     */
    public String getData() {
        return (data == null ? "" : data);
    }

    /**
     * Get page index
     * @return 0 - hot, 1 - preliminary, 2 - running, other - on no page (own list)
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Is own
     * @return True for the driver's own order, kept in the own list off the pages
     */
    public boolean isOwn() {
        return isOwn;
    }

    /**
     * Is run
     * @return True while the order is on the running page
     */
    public boolean isRun() {
        return pageIndex == 2;
    }

    /**
     * Get mobile parameters
     * @return Mobile parameters: 1 - not running yet, 2 - preliminary, 8 - non-cash
     */
    public int getMobileParameters() {
        return mobileParameters;
    }

    /**
     * Get parameters
     * @return Parameters
     */
    public int getParameters() {
        return parameters;
    }

    /**
     * Set parameters
     * @param parameters Parameters
     */
    public void setParameters(int parameters) {
        this.parameters = parameters;
    }

    /**
     * Get additional parameters
     * @return Additional parameters
     */
    public int getAdditionalParameters() {
        return additionalParameters;
    }

    /**
     * Set additional parameters
     * @param additionalParameters Additional parameters
     */
    public void setAdditionalParameters(int additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    /**
     * Get car type id
     * @return Car type id
     */
    public int getCarTypeId() {
        return carTypeId;
    }

    /**
     * Set car type id
     * @param carTypeId Car type id
     */
    public void setCarTypeId(int carTypeId) {
        this.carTypeId = carTypeId;
    }

    /**
     * Get status
     * @return Taximeter trip status: 1 - open, 2 - closed
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set status
     * @param status Taximeter trip status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get close status
     * @return Close status: 0 - not closed, 1 - closed not done, 2 - closed done
     */
    public int getCloseStatus() {
        return closeStatus;
    }

    /**
     * Is closed done
     * @return True when the order was closed as done
     */
    public boolean isClosedDone() {
        return closeStatus == 2;
    }

    /**
     * Get order point vector
     * @return Route points, never null
     */
    public Vector<OrderPoint> getOrderPointVector() {
        return orderPointVector;
    }

    /**
     * Get phone number count
     * @return Phone number count
     */
    public int getPhoneNumberCount() {
        return phoneNumberVector.size();
    }

    /**
     * Get phone number
     * @param index Index
     * @return Phone number or null
     */
    public String getPhoneNumber(int index) {
        return (index >= 0 && index < phoneNumberVector.size() ? phoneNumberVector.elementAt(index) : null);
    }

    /**
     * Get taximeter
     * @return The order's own taximeter settings laid over the global ones, or null
     */
    public Preferences.Taximeter getTaximeter() {
        return taximeter;
    }

    /**
     * Get client discount accumulative maximum amount
     * @return Maximum amount, or less than 0 for none
     */
    public double getClientDiscountAccumulativeMaximumAmount() {
        return clientDiscountAccumulativeMaximumAmount;
    }

    /**
     * Get message count
     * @return Message count
     */
    public int getMessageCount() {
        return messageCount;
    }

    /**
     * Set message count
     * @param messageCount Message count
     */
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Get message not read count
     * @return Message not read count
     */
    public int getMessageNotReadCount() {
        return messageNotReadCount;
    }

    /**
     * Set message not read count
     * @param messageNotReadCount Message not read count
     */
    public void setMessageNotReadCount(int messageNotReadCount) {
        this.messageNotReadCount = messageNotReadCount;
    }

    /**
     * Add button pressed
     * @param key Button key
     */
    public void addButtonPressed(String key) {
        if (!Utilities.isStringEmpty(key, false) && !buttonPressedVector.contains(key))
            buttonPressedVector.addElement(key);
    }

    /**
     * Is button pressed
     * @param key Button key
     * @return Is button pressed
     */
    public boolean isButtonPressed(String key) {
        return buttonPressedVector.contains(key);
    }

    /**
     * Keep the app's own data of an order being replaced by a newer copy
     * @param orderData Older copy of the same order
     */
    public void setLocalData(OrderData orderData) {
        if (orderData == null)
            return;
        status = orderData.status;
        messageCount = orderData.messageCount;
        messageNotReadCount = orderData.messageNotReadCount;
        buttonPressedVector.removeAllElements();
        buttonPressedVector.addAll(orderData.buttonPressedVector);
    }

    /**
     * Parse
     * @param node Order node "i"
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        clear();

        // Child names are trimmed and lower-cased. Missing children keep the cleared defaults,
        // so a node holding only "oe" gives just the order id.
        if (node == null || Comparator.compare(node.getName().trim(), "i") != 1)
            return false;

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            String s = mnode.getName().trim().toLowerCase();
            String text = mnode.getText().trim();
            if (Comparator.compare(s, "oe") == 1)
                id = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "ot") == 1)
                data = mnode.getText();
            else if (Comparator.compare(s, "pg") == 1)
                pageIndex = Utilities.stringToInteger(text, -1);
            else if (Comparator.compare(s, "ow") == 1)
                isOwn = (Utilities.stringToInteger(text, 0) != 0);
            else if (Comparator.compare(s, "md") == 1)
                isMandatory = (Utilities.stringToInteger(text, 0) != 0);
            else if (Comparator.compare(s, "mp") == 1)
                mobileParameters = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "op") == 1)
                parameters = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "oap") == 1)
                additionalParameters = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "ct") == 1)
                carTypeId = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "cs") == 1)
                closeStatus = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "od") == 1)
                dateTime = stringToLong(text);
            else if (Comparator.compare(s, "ordt") == 1)
                receivedDateTime = stringToLong(text);
            else if (Comparator.compare(s, "os") == 1)
                sectorId = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "ok") == 1)
                sectorEndId = Utilities.stringToInteger(text, 0);
            else if (Comparator.compare(s, "oo") == 1)
                cost = Utilities.stringToDouble(text, -1.0);
            else if (Comparator.compare(s, "ol") == 1)
                routeLength = Utilities.stringToDouble(text, -1.0);
            else if (Comparator.compare(s, "cdam") == 1)
                clientDiscountAccumulativeMaximumAmount = Utilities.stringToDouble(text, -1.0);
            else if (Comparator.compare(s, "ph") == 1) {
                if (!Utilities.isStringEmpty(text, false))
                    phoneNumberVector.addElement(text);
            } else if (Comparator.compare(s, "pl") == 1) {
                for (int j = 0, pointCount = mnode.getChildCount(); j < pointCount; j++) {
                    MessageNode pointNode = mnode.getChild(j);
                    if (pointNode == null || Comparator.compare(pointNode.getName().trim(), "p") != 1)
                        continue;
                    OrderPoint orderPoint = new OrderPoint();
                    if (orderPoint.parse(pointNode))
                        orderPointVector.addElement(orderPoint);
                }
            } else if (Comparator.compare(s, "tx") == 1) {
                Preferences.Taximeter orderTaximeter = new Preferences.Taximeter();
                if (orderTaximeter.parse(mnode))
                    taximeter = orderTaximeter;
            }
        }

        return true;
    }

    /**
     * String to long
     * @param s String
     * @return Value, or 0 when it cannot be parsed
     */
    private static long stringToLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /* (non-Javadoc)
     * @see com.garmeza.mobilauto.IComparable#getField(java.lang.String)
     */
    @Override
    public Object getField(String name) {
        // A cost or length that was not sent gives null, and so does a kilometre cost without
        // both of them.
        if (Comparator.compare(name, "oe") == 1)
            return new Integer(getId());
        if (Comparator.compare(name, "od") == 1)
            return new Long(dateTime);
        if (Comparator.compare(name, "ordt") == 1)
            return new Long(receivedDateTime);
        // The near-sector filter compares the departure sector with its sector list.
        if (Comparator.compare(name, "os") == 1 || Comparator.compare(name, OrderFilterListForm.NEAR_SECTORS) == 1)
            return new Integer(sectorId);
        if (Comparator.compare(name, "ok") == 1)
            return new Integer(sectorEndId);
        if (Comparator.compare(name, "op") == 1)
            return new Integer(parameters);
        if (Comparator.compare(name, "oo") == 1)
            return (cost < 0 ? null : new Double(cost));
        if (Comparator.compare(name, "ol") == 1)
            return (routeLength < 0 ? null : new Double(routeLength));
        if (Comparator.compare(name, "kmcost") == 1)
            return (cost < 0 || routeLength <= 0 ? null : new Double(cost / routeLength));
        if (Comparator.compare(name, OrderFilterListForm.RADIUS) == 1) {
            double distance = FilterOrderDistance.getOrderDistance(this);
            return (distance < 0 ? null : new Double(distance));
        }
        return null;
    }

    /**
     * Is taximeter enabled
     * @param orderData Order data, or null for the taximeter without an order
     * @param isEnabledChecked Also require the taximeter settings to be switched on
     * @param isOrderChecked Also require a given order to be running
     * @return Is taximeter enabled
     */
    public static boolean isTaximeterEnabled(OrderData orderData, boolean isEnabledChecked, boolean isOrderChecked) {
        // Without taximeter settings from the server there is no taximeter at all.
        Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
        if (taximeter == null)
            return false;
        if (isEnabledChecked && !taximeter.isEnabled())
            return false;
        if (isOrderChecked && orderData != null && !orderData.isRun())
            return false;
        return true;
    }

    /**
     * Is navigator enabled
     * @param orderData Order data, or null for the navigator without an order
     * @param isEnabledChecked Also require location on the device
     * @param isOrderChecked Also require a given order to be running
     * @return Is navigator enabled
     */
    public static boolean isNavigatorEnabled(OrderData orderData, boolean isEnabledChecked, boolean isOrderChecked) {
        if (isEnabledChecked && !PlatformUtilities.isAbilityAvailable(Application.ABILITY_LOCATION))
            return false;
        if (isOrderChecked && orderData != null && !orderData.isRun())
            return false;
        return true;
    }
}
