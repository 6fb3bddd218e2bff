package com.garmeza.mobilauto;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Singleton list of the orders the driver sees, in arrival order. The server adds and updates
 * orders with operation 50 and withdraws them with 51; the driver answers with 52 (take, text =
 * minutes when given), 53 (refuse) and 54 (close). Changed ids go to the four order lists.
 */
public class OrderDataList {
    public static final int OPERATION_ORDER = 50;
    public static final int OPERATION_ORDER_WITHDRAW = 51;
    public static final int OPERATION_TAKE = 52;
    public static final int OPERATION_REFUSE = 53;
    public static final int OPERATION_CLOSE = 54;

    protected static OrderDataList instance = null;

    protected Vector<OrderData> vector = new Vector<OrderData>();
    protected OrderData runningItem = null;

    /**
     * Get instance
     * @return The instance
     */
    public static OrderDataList getInstance() {
        if (instance == null)
            instance = new OrderDataList();
        return instance;
    }

    /**
     * Get item
     * @param id Id
     * @return Order data or null
     */
    public OrderData getItem(int id) {
        for (Enumeration<OrderData> e = vector.elements(); e.hasMoreElements();) {
            OrderData item = e.nextElement();
            if (item != null && item.getId() == id)
                return item;
        }
        return null;
    }

    /**
     * Get count
     * @return Count
     */
    public int getCount() {
        return vector.size();
    }

    /**
     * Enumerate values
     * @return Enumeration in arrival order
     */
    public Enumeration<OrderData> elements() {
        return vector.elements();
    }

    /**
     * Get running item
     * @return The order being run: on the running page and without mobile parameter 1, or null
     */
    public OrderData getRunningItem() {
        return runningItem;
    }

    /**
     * Handle message
     * @param message Message
     */
    public void handleMessage(Message message) {
        if (message == null)
            return;
        int operationId = message.getOperationId();
        if (operationId != OPERATION_ORDER && operationId != OPERATION_ORDER_WITHDRAW)
            return;
        MessageNode itemListNode = message.getItemListNode();
        if (itemListNode == null)
            return;

        Vector<Object> ids = new Vector<Object>();
        OrderData mandatoryItem = null;
        int count = itemListNode.getChildCount();
        for (int i = 0; i < count; i++) {
            OrderData item = new OrderData();
            if (!item.parse(itemListNode.getChild(i)) || !Utilities.isIntegerPositive(item.getId()))
                continue;
            OrderData existingItem = getItem(item.getId());
            // An order on no page that is not the driver's own is shown nowhere, so it is dropped
            // like a withdrawn one.
            boolean isOnPage = (item.getPageIndex() >= 0 && item.getPageIndex() <= 2);
            if (operationId == OPERATION_ORDER_WITHDRAW || (!isOnPage && !item.isOwn())) {
                if (existingItem == null)
                    continue;
                vector.removeElement(existingItem);
            } else if (existingItem == null) {
                vector.addElement(item);
                if (item.isMandatory)
                    mandatoryItem = item;
            } else {
                // Updated in place, so forms holding the order see the new data. The message
                // counts and pressed buttons stay.
                boolean wasMandatory = existingItem.isMandatory;
                item.setLocalData(existingItem);
                existingItem.set(item);
                if (item.isMandatory && !wasMandatory)
                    mandatoryItem = existingItem;
            }
            ids.addElement(new Integer(item.getId()));
        }
        if (ids.isEmpty())
            return;

        changed(ids);

        if (!Preferences.getInstance().getLoginSuccess())
            return;
        // The order form showing a changed order is refreshed. It leaves for the status form when
        // its order is gone, or when its mandatory order no longer asks for an answer.
        OrderForm orderForm = OrderForm.getInstance();
        if (orderForm.isShown() && ids.contains(new Integer(orderForm.getId()))) {
            OrderData item = getItem(orderForm.getId());
            if (item == null || (orderForm.isMandatory() && !item.isMandatory))
                StatusForm.getInstance().show();
            else
                orderForm.updateComponents();
        }
        // A new mandatory order is opened at once, unless a modal form is up; that form reopens
        // it when it closes.
        if (mandatoryItem != null && !FormImplementation.isModalFormShowing())
            OrderForm.getInstance().show(mandatoryItem.getId(), true, StatusForm.getInstance(), true);
    }

    /**
     * Take or refuse an order
     * @param id Order id
     * @param value 0 - take, -1 - refuse, more than 0 - take in this many minutes
     * @return Result (true - sent, false - error)
     */
    public boolean take(int id, int value) {
        return take(getItem(id), value);
    }

    /**
     * Take or refuse an order
     * @param orderData Order data
     * @param range 0 - take, -1 - refuse, more than 0 - take in this many minutes
     * @return Result (true - sent, false - error)
     */
    public boolean take(OrderData orderData, int range) {
        if (orderData == null)
            return false;
        Message message = Message.createMessageOrder(range < 0 ? OPERATION_REFUSE : OPERATION_TAKE, orderData);
        if (range > 0)
            message.setText(Integer.toString(range));
        if (!Application.getSocketInterface().write(message))
            return false;
        // The answer is given, so the order no longer holds its form open. Its new page comes
        // with the server's update.
        orderData.isMandatory = false;
        return true;
    }

    /**
     * Close an order
     * @param orderData Order data
     */
    public void close(OrderData orderData) {
        if (orderData == null || !Utilities.isIntegerPositive(orderData.getId()))
            return;
        if (!Application.getSocketInterface().write(Message.createMessageOrder(OPERATION_CLOSE, orderData)))
            return;
        // The taximeter's stopped trip for this order is closed with it.
        TaximeterForm taximeterForm = TaximeterForm.getInstance();
        if (taximeterForm != null && taximeterForm.isStopped() && taximeterForm.getOrderId() == orderData.getId())
            taximeterForm.setClosed(true);
    }

    /**
     * Remove item
     * @param id Order id
     */
    public void removeItem(int id) {
        OrderData item = getItem(id);
        if (item == null)
            return;
        vector.removeElement(item);
        Vector<Object> ids = new Vector<Object>();
        ids.addElement(new Integer(id));
        changed(ids);
    }

    /**
     * Remove the own orders that are on no page, as the own list shows them
     */
    public void removeOwnItems() {
        Vector<Object> ids = new Vector<Object>();
        for (int i = vector.size() - 1; i >= 0; i--) {
            OrderData item = vector.elementAt(i);
            if (item == null || !item.isOwn() || (item.getPageIndex() >= 0 && item.getPageIndex() <= 2))
                continue;
            vector.removeElementAt(i);
            ids.addElement(new Integer(item.getId()));
        }
        if (!ids.isEmpty())
            changed(ids);
    }

    /**
     * Changed event
     * @param ids Ids of the added, updated and removed orders
     */
    protected void changed(Vector<Object> ids) {
        runningItem = null;
        for (Enumeration<OrderData> e = vector.elements(); e.hasMoreElements();) {
            OrderData item = e.nextElement();
            if (item != null && item.isRun() && (item.getMobileParameters() & 1) <= 0) {
                runningItem = item;
                break;
            }
        }
        OrderListForm.getInstanceHot().processChanges(ids);
        OrderListForm.getInstancePreliminary().processChanges(ids);
        OrderListForm.getInstanceRunning().processChanges(ids);
        OrderListForm.getInstanceOwn().processChanges(ids);
    }
}
