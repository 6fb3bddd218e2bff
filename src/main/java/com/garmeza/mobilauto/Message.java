package com.garmeza.mobilauto;

/**
 * One socket message (the socket/ classes frame it). As XML:
 * <pre>
 * &lt;m&gt;
 *   &lt;o&gt;operation id&lt;/o&gt; &lt;id&gt;message id&lt;/id&gt; &lt;aid&gt;id of the message answered&lt;/aid&gt; &lt;r&gt;result&lt;/r&gt;
 *   &lt;t&gt;text&lt;/t&gt; &lt;dt&gt;date-time, ms since epoch&lt;/dt&gt;
 *   &lt;d&gt; ...named data children: a, p, g, u, s, h, c, l, z, j ... &lt;/d&gt;
 *   &lt;il&gt; &lt;i&gt;...&lt;/i&gt; &lt;i&gt;...&lt;/i&gt; &lt;/il&gt;
 * &lt;/m&gt;
 * </pre>
 * Elements that are not set are left out: ids and date-time of 0, an empty text, and a data or
 * item-list node without children. The result is written only once read or set.
 */
public class Message {
    private int operationId = 0;
    private int messageId = 0;
    private int answerMessageId = 0;
    private Integer result = null;
    private String text = null;
    private long dateTime = 0;
    private MessageNode dataNode = null;
    private MessageNode itemListNode = null;

    /**
     * Create message
     * @param operationId Operation id
     * @return Message with an empty data node; the login message 22 carries the stored login and
     * password as data children a and p
     */
    public static Message createMessage(int operationId) {
        if (operationId == 22)
            return createMessage(operationId, Preferences.getInstance().getLogin(), Preferences.getInstance().getPassword());
        Message message = new Message();
        message.operationId = operationId;
        message.setDataNode(new MessageNode());
        return message;
    }

    /**
     * Create message
     * @param operationId Operation id
     * @param login Login, data child a
     * @param password Password, data child p
     * @return Message
     */
    public static Message createMessage(int operationId, String login, String password) {
        Message message = new Message();
        message.operationId = operationId;
        message.setDataNode(new MessageNode());
        message.dataNode.addChild("a", login);
        message.dataNode.addChild("p", password);
        return message;
    }

    /**
     * Create order message
     * @param operationId Operation id
     * @param orderData Order, or null
     * @return Message whose item list holds one order node "i" with the order id in oe (no oe
     * without an order); the taximeter messages 60, 62 and 115 add the trip of TaximeterForm
     */
    public static Message createMessageOrder(int operationId, OrderData orderData) {
        Message message = createMessage(operationId);
        message.setItemListNode(new MessageNode());
        MessageNode orderNode = message.itemListNode.addChild("i");
        if (orderData != null)
            orderNode.addChild("oe", Integer.toString(orderData.getId()));
        if (operationId == 60 || operationId == 62 || operationId == 115)
            addTaximeterData(orderNode);
        return message;
    }

    /**
     * Adds the trip of the taximeter to an order node: txmtrdt / txmtrfdt start and stop
     * date-time (Utilities.dateTimeToString), txmtrslat / txmtrslng and txmtrflat / txmtrflng
     * start and finish points, txmtrc cost, txmtrac added cost, txmtrwc wait cost, txmtrd /
     * txmtrdc distance and country distance (m), txmtrt / txmtrwt time and wait time (whole
     * minutes), txmtrda / txmtrdaa / txmtrdca discount, accumulative discount and driver
     * compensation amounts, txmtrp / txmtrap parameters and additional parameters, txmtrct car
     * type id, and txmtrdbg the per-sector run details of getOrderDebugNode.
     */
    private static void addTaximeterData(MessageNode orderNode) {
        TaximeterForm taximeterForm = TaximeterForm.getInstance();
        if (taximeterForm == null)
            return;
        if (taximeterForm.getOrderStartDatetime() > 0)
            orderNode.addChild("txmtrdt", Utilities.dateTimeToString(taximeterForm.getOrderStartDatetime()));
        if (taximeterForm.getOrderFinishDatetime() > 0)
            orderNode.addChild("txmtrfdt", Utilities.dateTimeToString(taximeterForm.getOrderFinishDatetime()));
        Location location = taximeterForm.getOrderStartPoint();
        if (location != null) {
            orderNode.addChild("txmtrslat", Utilities.doubleToString(location.getLatitude()));
            orderNode.addChild("txmtrslng", Utilities.doubleToString(location.getLongitude()));
        }
        location = taximeterForm.getOrderFinishPoint();
        if (location != null) {
            orderNode.addChild("txmtrflat", Utilities.doubleToString(location.getLatitude()));
            orderNode.addChild("txmtrflng", Utilities.doubleToString(location.getLongitude()));
        }
        orderNode.addChild("txmtrc", Utilities.doubleToString(taximeterForm.getOrderCost()));
        orderNode.addChild("txmtrac", Utilities.doubleToString(taximeterForm.getOrderAddCost()));
        orderNode.addChild("txmtrwc", Utilities.doubleToString(taximeterForm.getOrderWaitCost()));
        orderNode.addChild("txmtrd", Utilities.doubleToString(taximeterForm.getOrderDistance()));
        orderNode.addChild("txmtrdc", Utilities.doubleToString(taximeterForm.getOrderDistanceCountry()));
        orderNode.addChild("txmtrt", Long.toString(taximeterForm.getOrderTime()));
        orderNode.addChild("txmtrwt", Long.toString(taximeterForm.getOrderWaitTime()));
        orderNode.addChild("txmtrda", Utilities.doubleToString(taximeterForm.getOrderDiscountAmount()));
        orderNode.addChild("txmtrdaa", Utilities.doubleToString(taximeterForm.getOrderDiscountAccumulativeAmount()));
        orderNode.addChild("txmtrdca", Utilities.doubleToString(taximeterForm.getOrderDiscountDriverCompensationAmount()));
        orderNode.addChild("txmtrp", Integer.toString(taximeterForm.getOrderParmeters()));
        orderNode.addChild("txmtrap", Integer.toString(taximeterForm.getOrderAdditionalParmeters()));
        orderNode.addChild("txmtrct", Integer.toString(taximeterForm.getOrderCarTypeId()));
        MessageNode debugNode = taximeterForm.getOrderDebugNode();
        if (debugNode != null) {
            debugNode.setName("txmtrdbg");
            orderNode.addChild(debugNode);
        }
    }

    /**
     * Parse
     * @param message XML text
     * @return Result (true - an "m" document was read, false - error)
     */
    public boolean parse(String message) {
        if (Utilities.isStringEmpty(message, true))
            return false;
        MessageNode node;
        try {
            node = PlatformUtilities.parseXML(message.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            return false;
        }
        if (node == null || Comparator.compare(node.getName().trim().toLowerCase(), "m") != 1)
            return false;

        operationId = 0;
        messageId = 0;
        answerMessageId = 0;
        result = null;
        text = null;
        dateTime = 0;
        dataNode = null;
        itemListNode = null;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child == null)
                continue;
            String name = child.getName().trim().toLowerCase();
            if (Comparator.compare(name, "o") == 1)
                operationId = Utilities.stringToInteger(child.getText(), 0);
            else if (Comparator.compare(name, "id") == 1)
                messageId = Utilities.stringToInteger(child.getText(), 0);
            else if (Comparator.compare(name, "aid") == 1)
                answerMessageId = Utilities.stringToInteger(child.getText(), 0);
            else if (Comparator.compare(name, "r") == 1)
                result = new Integer(Utilities.stringToInteger(child.getText(), 0));
            else if (Comparator.compare(name, "t") == 1)
                text = child.getText();
            else if (Comparator.compare(name, "dt") == 1)
                dateTime = Utilities.stringToLong(child.getText(), 0L);
            else if (Comparator.compare(name, "d") == 1)
                dataNode = child;
            else if (Comparator.compare(name, "il") == 1)
                itemListNode = child;
        }
        return true;
    }

    /**
     * Serialize
     * @return XML text
     */
    public String serialize() {
        MessageNode node = new MessageNode();
        node.setName("m");
        node.addChild("o", Integer.toString(operationId));
        if (messageId != 0)
            node.addChild("id", Integer.toString(messageId));
        if (answerMessageId != 0)
            node.addChild("aid", Integer.toString(answerMessageId));
        if (result != null)
            node.addChild("r", result.toString());
        if (!Utilities.isStringEmpty(text, false))
            node.addChild("t", text);
        if (dateTime != 0)
            node.addChild("dt", Long.toString(dateTime));
        if (dataNode != null && dataNode.getChildCount() > 0)
            node.addChild(dataNode);
        if (itemListNode != null && itemListNode.getChildCount() > 0)
            node.addChild(itemListNode);
        return PlatformUtilities.serializeXML(node);
    }

    /**
     * Get operation id
     * @return Operation id
     */
    public int getOperationId() {
        return operationId;
    }

    /**
     * Set message id
     * @param messageId Message id, chosen by the sender; the answer carries it as its answer
     * message id
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * Get answer message id
     * @return Id of the message this one answers, 0 for none
     */
    public int getAnswerMessageId() {
        return answerMessageId;
    }

    /**
     * Get result
     * @return Result, 0 - ok (also when the message has none)
     */
    public int getResult() {
        return result == null ? 0 : result.intValue();
    }

    /**
     * Get text
     * @return Text, "" for none
     */
    public String getText() {
        return Utilities.isStringEmpty(text, false) ? "" : text;
    }

    /**
     * Set text
     * @param text Text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Get date time
     * @return Date-time of the sender in ms since the epoch, 0 for none
     */
    public long getDateTime() {
        return dateTime;
    }

    /**
     * Get date time string
     * @return Date-time as Utilities.dateTimeToString writes it, "" for none
     */
    public String getDateTimeString() {
        return Utilities.dateTimeToString(dateTime);
    }

    /**
     * Get data node
     * @return Data node "d" or null
     */
    public MessageNode getDataNode() {
        return dataNode;
    }

    /**
     * Set data node
     * @param node Node, named "d" here
     */
    public void setDataNode(MessageNode node) {
        if (node != null)
            node.setName("d");
        dataNode = node;
    }

    /**
     * Get item list node
     * @return Item list node "il" or null
     */
    public MessageNode getItemListNode() {
        return itemListNode;
    }

    /**
     * Set item list node
     * @param node Node, named "il" here
     */
    public void setItemListNode(MessageNode node) {
        if (node != null)
            node.setName("il");
        itemListNode = node;
    }
}
