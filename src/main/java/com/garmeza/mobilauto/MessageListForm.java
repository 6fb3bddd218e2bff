package com.garmeza.mobilauto;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The driver's messages, newest first, with the unread ones in COLOR_UNREAD. One instance lists
 * all messages, the other those of one order. Picking a row opens it in MessageForm.
 */
public class MessageListForm extends FormImplementation implements ActionListener {

    /** Text colour of unread messages, also used for the unread counter */
    public static int COLOR_UNREAD = 0x0080FF;

    protected static MessageListForm instance = null;
    protected static MessageListForm instanceOrder = null;

    /** The order whose messages are listed; null lists all of them */
    protected OrderData orderData = null;

    /** Builds the empty list form */
    public MessageListForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("MESSAGE_LIST_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("SHOW"), SoftButton.POSITIVE, '\ue154');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();
    }

    /** Returns the instance that lists all messages */
    public static MessageListForm getInstance() {
        if (instance == null)
            instance = new MessageListForm();
        return instance;
    }

    /** Returns the instance that lists the messages of one order */
    public static MessageListForm getInstanceOrder() {
        if (instanceOrder == null)
            instanceOrder = new MessageListForm();
        return instanceOrder;
    }

    /** Returns the listed order, or null when all messages are listed */
    public OrderData getOrderData() {
        return orderData;
    }

    /**
     * Shows the messages of the order, or all of them for null, with backForm as the back target
     * when given.
     */
    public void show(OrderData order, FormImplementation backForm) {
        orderData = order;
        refreshContents();
        if (backForm != null)
            setFormBackData(backForm);
        super.show();
    }

    /**
     * Called by MessageDataList with the changed items (MessageData or ids), or null for a change
     * of the whole list. The rows are rebuilt, so a later Back to this form shows the new state.
     */
    public void processChanges(Vector<Object> items) {
        refreshContents();
        if (isShown())
            revalidate();
    }

    /** Rebuilds the rows from MessageDataList, newest first */
    private void refreshContents() {
        removeAll();
        setFocused(null);

        Vector<MessageData> list = new Vector<MessageData>();
        Enumeration<MessageData> e = MessageDataList.getInstance().elements();
        while (e != null && e.hasMoreElements()) {
            MessageData item = e.nextElement();
            if (item == null)
                continue;
            // The order list keeps only the messages of its order.
            if (orderData != null && Comparator.compare(item.getOrderId(), orderData.getId()) != 1)
                continue;
            // Insert before the first older item, so the newest comes first.
            int i = 0;
            while (i < list.size() && list.elementAt(i).getDateTime() >= item.getDateTime())
                i++;
            list.insertElementAt(item, i);
        }

        for (Enumeration<MessageData> it = list.elements(); it.hasMoreElements(); ) {
            MessageData item = it.nextElement();
            // Map messages carry an image, so their row shows the localized caption instead.
            String text = (item.getType() == MessageData.Type.MAP ?
                    Application.getInstance().localization_getValue("MESSAGE_ORDER_MAP") : item.getText());
            DefaultButton button = new DefaultButton(item.getDateTimeString() + "\r\n" + text, '\ue0c9');
            button.setTextSingleLine(false);
            button.setValue(item.getId());
            button.setFocusable(true);
            if (!item.isRead())
                InterfaceUtilities.componentSetStyle(button.getTextArea(), Style.FG_COLOR, new Integer(COLOR_UNREAD));
            button.addActionListener(this);
            if (getFocused() == null)
                setFocused(button);
            addComponent(button);
        }
    }

    /** Opens the picked message in MessageForm */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == null || !(source instanceof DefaultButton))
            return;
        Object id = ((DefaultButton)source).getValue();
        if (id == null || !(id instanceof String))
            return;
        // A manual open reports the read state back, which rebuilds this list.
        MessageForm.getInstance().show((String)id, MessageDataList.getInstance(), orderData, true, this);
    }

    /** NEGATIVE goes back, POSITIVE opens the focused message */
    @Override
    protected void softButtonClicked(int index) {
        super.softButtonClicked(index);
        switch (index) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }
}
