package com.garmeza.mobilauto;

import com.codename1.notifications.LocalNotification;
import com.codename1.ui.Display;
import com.codename1.ui.plaf.Style;
import com.garmeza.mobilauto.InterfaceUtilities.DataListMode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton store of messages keyed by id. It also keeps a running unread count and per-order
 * message counts held in OrderData. Changes are reported to the message and order forms through
 * changed(); updateBegin and updateEnd mute those reports during batch work.
 */
public class MessageDataList {
    public static final String LOCAL_NOTIFICATION_PREFIX = "MESSAGE/";
    
    protected static MessageDataList instance = null;
    
    protected Hashtable<String, MessageData> hashtable = null;
    protected int notReadItemCount = 0;
    protected boolean updating = false;
    
    /**
     * Fill label value
     * @param labelValue Label Value
     * @param count Count
     * @param notReadItemCount Not read item count
     */
    public static void fillLabelValue(
            LabelValue labelValue, int count,  int notReadItemCount) {
        if (labelValue == null)
            return;
        
        // Slot 0 gets the total and slot 1 the unread count, or null when nothing is unread.
        labelValue.valueListBeginUpdate();
        labelValue.setValue(0, count);
        labelValue.setValue(1, (notReadItemCount > 0 ? Integer.valueOf(notReadItemCount) : null));
        Style style = null;
        // With nothing unread, the color reverts to the style of the label's UIID. If no style is
        // found, the color is left as it was.
        if (notReadItemCount <= 0)
            style = InterfaceUtilities.getComponentStyle(labelValue.getUIID(), false, null);
        if (notReadItemCount > 0 || style != null)
            InterfaceUtilities.componentSetStyle(labelValue, "fgColor", new Integer((
                    notReadItemCount > 0 ? MessageListForm.COLOR_UNREAD : style.getFgColor())));
        labelValue.valueListEndUpdate();
    }
    
    /**
     * Fill label value
     * @param labelValue Label Value
     */
    public void fillLabelValue(LabelValue labelValue) {
        // getNotReadItemCount reports -1 for none, which the <= 0 checks treat the same as zero.
        fillLabelValue(labelValue, getCount(), getNotReadItemCount());
    }
    
    /**
     * Constructor
     */
    public MessageDataList() {
        super();
        hashtable = new Hashtable<String, MessageData>();
    }
    
    /**
     * Get item
     * @param id Id
     * @return Message data
     */
    public MessageData getItem(String id) {
        return hashtable.get(id);
    }
    
    /**
     * Remove item
     * @param id Id
     * @return Removed message data
     */
    public MessageData removeItem(String id) {
        MessageData item = hashtable.remove(id);
        if (item == null)
            return null;
        
        // Only unread items lower the unread total and have a pending notification to cancel.
        if (!item.isRead()) {
            notReadItemCount --;
            cancelNotification(item);
        }
        // Adjusts the linked order's counts in step; refreshOrderMessageCount rebuilds the same
        // counts from scratch.
        OrderData orderData = OrderDataList.getInstance().getItem(item.getOrderId());
        if (orderData != null) {
            orderData.setMessageCount(orderData.getMessageCount() - 1);
            if (!item.isRead())
                orderData.setMessageNotReadCount(orderData.getMessageNotReadCount() - 1);
        }
        
        changed(DataListMode.DELETED, item);

        return item;
    }

    /**
     * Add item
     * @param item Message data
     * @return Added message data or null
     */
    public MessageData addItem(MessageData item) {
        return addItem(null, item);
    }
    
    /**
     * Add item
     * @param id Id
     * @param item item Message data
     * @return Added message data or null
     */
    public MessageData addItem(String id, MessageData item) {
        if (item == null)
            return null;
        
        int suffix = -1;
        String baseId;
        
        // Generate a unique id from the date time when none is given or it is taken
        if (Utilities.isStringEmpty(id, false) || getItem(id) != null) {
            // E.g. dateTime 5000 tries "5000", then "5000.1", "5000.2" and so on until a free id
            // is found. A given id that is already taken is replaced the same way.
            baseId = Long.toString(item.getDateTime());
            
            suffix = 0;
            while (true) {
                id = baseId + (suffix == 0 ? "" : "." + Integer.toString(suffix));
                if (!Utilities.isStringEmpty(id, false) && getItem(id) == null)
                    break;
                suffix ++;
            }
        }

        // ADDED is reported, or ADDED | UPDATED once the item has also been shown.
        int type = DataListMode.ADDED;
        try {
            item.setId(id);
            hashtable.put(id, item);
            if (!item.isRead())
                notReadItemCount ++;

            // The item is shown with sound, and notified if unread, only after a successful login
            // and while no modal form is up.
            if (Preferences.getInstance().getLoginSuccess() && !FormImplementation.isModalFormShowing()) {
                show(item, null, null, true);
                type = DataListMode.ADDED | DataListMode.UPDATED;
                if (!item.isRead())
                    showNotification(item);
            }
            OrderData orderData = OrderDataList.getInstance().getItem(item.getOrderId());
            if (orderData != null) {
                orderData.setMessageCount(orderData.getMessageCount() + 1);
                if (!item.isRead())
                    orderData.setMessageNotReadCount(orderData.getMessageNotReadCount() + 1);
            }

            changed(type, id);
        } catch (Exception e) {
            Utilities.log("MessageDataList.addItem:" + e.toString() + "|" + e.getMessage());
            // On any exception the caller gets null instead of the item.
            item = null;
        }
        
        return item;
    }
    
    /**
     * Clear list
     */
    public void clear() {
        clear(null);
    }

    /**
     * Get notification id
     * @param id Id
     * @return Notification id
     */
    private static String getNotificationId(String id) {
        // Notification ids are "MESSAGE/" plus the message id, so cancelNotification with the same
        // id matches the one scheduled in showNotification.
        return LOCAL_NOTIFICATION_PREFIX + id;
    }
    
    /**
     * Show notification
     * @param item Item
     */
    public void showNotification(MessageData item) {
        if (!Display.getInstance().isNotificationSupported())
            return;
        
        LocalNotification n = new LocalNotification();
        n.setId(getNotificationId(item.getId()));
        // Map messages show a fixed localized line instead of their text.
        n.setAlertBody(item.getType() == MessageData.Type.MAP ?
                Application.getInstance().localization_getValue("MESSAGE_ORDER_MAP") : item.getText());
        n.setAlertTitle(Application.getInstance().localization_getValue("MESSAGE_FORM_TITLE"));
        // Fires once, 250 ms after scheduling.
        Display.getInstance().scheduleLocalNotification(n, System.currentTimeMillis() + 250L, LocalNotification.REPEAT_NONE);
    }
    
    /**
     * Cancel notification
     * @param item Item
     */
    public void cancelNotification(MessageData item) {
        if (item != null)
            cancelNotification(item.getId());
    }

    /**
     * Cancel notification
     * @param id Id
     */
    public void cancelNotification(String id) {
        if (!Display.getInstance().isNotificationSupported())
            return;
        Display.getInstance().cancelLocalNotification(getNotificationId(id));
    }
    
    /**
     * Clear list
     * @param orderData Order data (null - all list)
     */
    public void clear(OrderData orderData) {
        if (hashtable == null || hashtable.isEmpty())
            return;

        int type = 0;
        Vector<Object> vector = null;
        
        if (orderData == null) {
            // Notifications are only scheduled for unread items, so only those are cancelled.
            if (Display.getInstance().isNotificationSupported()) {
                Enumeration<String> e = hashtable.keys();
                while (e.hasMoreElements()) {
                    String id = e.nextElement();
                    if (id == null)
                        continue;
                    MessageData item = getItem(id);
                    if (item == null || item.isRead())
                        continue;
                    cancelNotification(item);
                }
            }
            
            notReadItemCount = 0;
            hashtable.clear();
            
            // A whole-list clear reports with null data, which changed() handles as a full refresh
            // that also rebuilds order message counts.
            type |= DataListMode.DELETED;
            changed(type, vector);
        } else {
            // Batched so that each removeItem call does not report on its own; updateEnd sends one
            // report with all removed items.
            updateBegin();

            vector = new Vector<Object>();
            
            Enumeration<String> e = hashtable.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement();
                if (k == null)
                    continue;
                MessageData item = getItem(k);
                if (item == null ||
                        Comparator.compare(item.getOrderId(), orderData.getId()) != 1)
                    continue;
                MessageData removedItem = removeItem(k);
                if (removedItem != null) {
                    type |= DataListMode.DELETED;
                    vector.addElement(removedItem);
                }
            }

            // type stays 0 when nothing matched, and changed() drops a type of 0.
            updateEnd(type, vector);
        }
    }

    /**
     * Is empty
     * @return Is empty
     */
    public boolean isEmpty() {
        return hashtable.isEmpty();
    }
    
    /**
     * Get count
     * @return Count
     */
    public int getCount() {
        return hashtable.size();
    }
    
    /**
     * Handle message
     * @param message Messege
     * @return Result (true - ok, false - error)
     */
    public boolean handleMessage(Message message) {
        // Check parameter
        if (message == null)
            return false;

        // Check if operation type is invalid
        if (message.getOperationId() == 100 &&
                message.getResult() != 0 && Comparator.compare(message.getText(),
                "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438!") == 1)
            return false;
        
        MessageData item = new MessageData();
        if (!item.parse(message))
            return false;

        int type = item.getType();
        
        // Get order data
        int orderId  = -1;
        // Only order and map messages carry an order. The id comes from the first "i" child of the
        // item list, and the search stops there even if that child fails to parse, leaving -1.
        if (type == MessageData.Type.ORDER || type == MessageData.Type.MAP) {
            MessageNode mnodeItemList = message.getItemListNode();
            if (mnodeItemList != null) {
                int count = mnodeItemList.getChildCount();
                for (int i = 0; i < count; i++) {
                    MessageNode mnodeItem = mnodeItemList.getChild(i);
                    if (mnodeItem == null || Comparator.compare(mnodeItem.getName(), "i") != 1)
                        continue;
                    OrderData orderData = new OrderData();
                    if (orderData.parse(mnodeItem))
                        orderId = orderData.getId();
                    break;
                }
            }
        }
        item.setOrderId(orderId);
        
        // Add message data to list
        addItem(item);
        
        // All ok
        return true;
    }
    
    /**
     * Get instance
     * @return The instance
     */
    public static MessageDataList getInstance() {
        // Created lazily on the first call.
        if (instance == null)
            instance = new MessageDataList();
        return instance;
    }

    /**
     * Enumerate values
     * @return Enumeration
     */
    public Enumeration<MessageData> elements() {
        return hashtable == null ? null : hashtable.elements();
    }
    
    /**
     * Serialize
     * @return Serialized data
     */
    public MessageNode serialize() {
        MessageNode result = new MessageNode();
        result.setName("e");
        Enumeration<MessageData> e = elements();
        while (e.hasMoreElements()) {
            MessageData md = e.nextElement();
            if (md == null)
                continue;
            result.addChild(md.serialize());
        }
        return result;
    }
    
    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        if (node == null || Comparator.compare(node.getName().trim(), "e") != 1)
            return false;
        
        // Muted so that clear() and each addItem do not report one by one. The final report uses
        // DELETED, or DELETED | ADDED if anything was added.
        updateBegin();
        clear();
        
        int type = DataListMode.DELETED;
        
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageData item = new MessageData();
            // addItem without an id builds a fresh id from the date time, so the stored mdid is
            // not kept.
            if (item.parse(node.getChild(i)) && addItem(item) != null)
                type |= DataListMode.ADDED;
        }
        
        updateEnd(type, null);
        
        return true;
    }
    
    /**
     * Get not read item count
     * @return Not read item count
     */
    public int getNotReadItemCount() {
        // Zero or a negative count is reported as -1.
        return notReadItemCount <= 0 ? -1 : notReadItemCount;
    }

    /**
     * Set not read item count
     * @param notReadItemCount Not read item count
     */
    public void setNotReadItemCount(int notReadItemCount) {
        this.notReadItemCount = notReadItemCount;
    }

    /**
     * Show item
     * @param item Item
     * @param parentForm Parent form
     * @return Result (true - ok, false - error)
     */
    public boolean show(MessageData item, FormImplementation parentForm) {
        return show(item, parentForm, null);
    }
    
    /**
     * Show item
     * @param itemId Item Id
     * @param parentForm Parent form
     * @return Result (true - ok, false - error)
     */
    public boolean show(String itemId, FormImplementation parentForm) {
        return show(getItem(itemId), parentForm);
    }
    
    /**
     * Show item
     * @param item Item
     * @param parentForm Parent form
     * @param orderData Order data
     * @return Result (true - ok, false - error)
     */
    public boolean show(MessageData item, FormImplementation parentForm, OrderData orderData) {
        return show(item, parentForm, orderData, false);
    }
    
    /**
     * Show item
     * @param itemId Item Id
     * @param parentForm Parent form
     * @param orderData Order data
     * @return Result (true - ok, false - error)
     */
    public boolean show(String itemId, FormImplementation parentForm, OrderData orderData) {
        return show(getItem(itemId), parentForm, orderData);
    }
    
    /**
     * Show item
     * @param itemId Item Id
     * @param parentForm Parent form
     * @param orderData Order data
     * @param playNotificationSound Play notification sound
     * @return Result (true - ok, false - error)
     */
    protected boolean show(String itemId, FormImplementation parentForm, OrderData orderData, boolean playNotificationSound) {
        return show(getItem(itemId), parentForm, orderData, playNotificationSound);
    }
    
    /**
     * Show item
     * @param item Item
     * @param parentForm Parent form
     * @param orderData Order data
     * @param playNotificationSound Play notification sound
     * @return Result (true - ok, false - error)
     */
    protected boolean show(MessageData item, FormImplementation parentForm, OrderData orderData, boolean playNotificationSound) {
        if (item == null)
            return false;
        if (!Preferences.getInstance().getLoginSuccess())
            return false;
        // Nothing is shown before login or while a mandatory order form is on screen.
        if (OrderForm.getInstance().isShown() && OrderForm.getInstance().isMandatory())
            return false;
        if (playNotificationSound)
            NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_MESSAGE_NEW);
        // The form receives the inverse of playNotificationSound.
        MessageForm.getInstance().show(item, this, orderData, !playNotificationSound, parentForm);
        return true;
    }
    
    /**
     * Begin update
     */
    protected void updateBegin() {
        updating = true;
    }
    
    /**
     * End update
     * @param type Changed event type
     * @param items Items
     */
    protected void updateEnd(int type, Vector<Object> items){
        updating = false;
        changed(type, items);
    }
    
    /**
     * Changed event
     * @param changeEventType Changed event type
     * @param item Item
     */
    protected void changed(int changeEventType, MessageData item) {
        // While a batch runs, single-item reports are dropped; updateEnd sends one report for the
        // whole batch.
        if (updating || item == null)
            return;

        Vector<Object> vector = new Vector<Object>();
        vector.addElement(item);
        
        changed(changeEventType, vector);
    }

    /**
     * Changed event
     * @param changeEventType Changed event type
     * @param id Id
     */
    protected void changed(int changeEventType, String id) {
        if (updating || Utilities.isStringEmpty(id, false))
            return;

        Vector<Object> vector = new Vector<Object>();
        vector.addElement(id);
        
        changed(changeEventType, vector);
    }
    
    /**
     * Changed event
     * @param changeEventType Changed event type
     * @param data Data
     */
    protected void changed(int changeEventType, Vector<Object> data) {
        if (updating)
            return;

        // Check event type
        if (changeEventType <= 0 || (changeEventType & (DataListMode.UPDATED | DataListMode.ADDED | DataListMode.DELETED)) <= 0)
            return;
        
        // Types with none of the UPDATED, ADDED or DELETED bits set were dropped above. Forms are
        // only updated after a successful login.
        if (Preferences.getInstance().getLoginSuccess()) {
            MessageListForm.getInstance().processChanges(data);
            StatusForm.getInstance().valueChanged(this);
            // Null data means the list changed wholesale: order counts are rebuilt and the
            // order-scoped views refresh fully.
            if (data == null) {
                refreshOrderMessageCount();
                MessageListForm.getInstanceOrder().processChanges(null);
                OrderForm.getInstance().messagesValueChanged(null, this);
            } else if (!data.isEmpty()) {
                // Each order view is notified at most once per report, for the first item whose
                // order id matches it. The loop ends once both have been notified.
                boolean orderListNotified = false, orderFormNotified = false;
                Enumeration<Object> e = data.elements();
                while (e.hasMoreElements()) {
                    Object obj = e.nextElement();
                    if (obj == null)
                        continue;
                    
                    MessageData item = null;
                    if (obj instanceof MessageData)
                        item = (MessageData)obj;
                    else if (obj instanceof String)
                        item = getItem((String)obj);
                    if (item == null)
                        continue;
                    int orderId = item.getOrderId();

                    if (!orderListNotified) {
                        MessageListForm form = MessageListForm.getInstanceOrder();
                        if (form != null) {
                            OrderData orderData = form.getOrderData();
                            if (orderData != null && Comparator.compare(orderData.getId(), orderId) == 1) {
                                form.processChanges(data);
                                orderListNotified = true;
                                if (orderFormNotified)
                                    break;
                            }
                        }
                    }
                    
                    if (!orderFormNotified && Comparator.compare(OrderForm.getInstance().getId(), orderId) == 1) {
                        OrderForm.getInstance().messagesValueChanged(null, this);
                        orderFormNotified = true;
                        if (orderListNotified)
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Refresh order message count
     */
    public void refreshOrderMessageCount() {
        if (hashtable == null)
            return;
        
        Enumeration<OrderData> e = OrderDataList.getInstance().elements();
        while (e.hasMoreElements()) {
            OrderData od = e.nextElement();
            if (od == null)
                continue;
            // Every order is zeroed first so that an order with no remaining messages ends at 0;
            // the counts are then rebuilt from the messages.
            od.setMessageCount(0);
            od.setMessageNotReadCount(0);
        }
        
        Enumeration<MessageData> ee = hashtable.elements();
        while (ee.hasMoreElements()) {
            MessageData d = ee.nextElement();
            if (d == null)
                continue;
            OrderData od = OrderDataList.getInstance().getItem(d.getOrderId());
            if (od == null)
                continue;
            od.setMessageCount(od.getMessageCount() + 1);
            if (!d.isRead())
                od.setMessageNotReadCount(od.getMessageNotReadCount() + 1); 
        }
    }
}
