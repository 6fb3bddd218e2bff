package com.garmeza.mobilauto;

/**
 * One message: read flag, type, time as a number and as text, id, text and linked order id.
 * Serialized under short child names that getField also uses.
 */
public class MessageData implements IComparable {
    protected boolean isRead = false;
    protected int type = Type.SIMPLE;
    protected long dateTime = 0L;
    protected String id = null;
    protected String text = null;
    protected String dateTimeString = null;
    protected int orderId = -1;
    
    /**
     * Type
     */
    public class Type {
        /**
         * setType accepts any int. A string that fails to parse gives 0, which matches no constant
         * here; toString shows such a message like SIMPLE.
         */
        public static final int SIMPLE = 1;
        public static final int ORDER = 2;
        public static final int MAP = 3;
    }
    
    /**
     * Clear fields
     */
    public void clear() {
        // dateTime, dateTimeString and orderId keep their values, so a reused object keeps them
        // unless the next parse sets them again.
        isRead = false;
        type = Type.SIMPLE;
        id = null;
        text = null;
    }
    
    /**
     * Get is read
     * @return Is read
     */
    public boolean isRead() {
        return isRead;
    }

    /**
     * Set is read
     * @param isRead Is read
     */
    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Set is read as string
     * @param read Is read as string
     */
    public void setRead(String read) {
        setRead(Utilities.stringToBoolean(read, false));
    }
    
    /**
     * Get type
     * @return Type
     */
    public int getType() {
        return type;
    }

    /**
     * Set type
     * @param type Type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Set type as string
     * @param type Type as string
     */
    public void setType(String type) {
        setType(Utilities.stringToInteger(type, 0));
    }
    
    /**
     * Get text
     * @return Text
     */
    public String getText() {
        // Null and empty text both come back as "", never null.
        if (Utilities.isStringEmpty(text, false))
            return "";
        return text;
    }

    /**
     * Set text
     * @param text Text
     */
    public void setText(String text) {
        this.text = Utilities.stringClear(text);
    }
    
    /**
     * Get id
     * @return Id
     */
    public String getId() {
        if (Utilities.isStringEmpty(id, false))
            return "";
        return id;
    }

    /**
     * Set id
     * @param id Id
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Get date time
     * @return DateTime
     */
    public long getDateTime() {
        return dateTime;
    }

    /**
    * Set date time
     * @param dateTime DateTime
     */
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
        // The two time fields are kept in step: setting either one recomputes the other.
        dateTimeString = Utilities.dateTimeToString(dateTime);
    }

    /**
     * Set date time as string
     * @param dateTime DateTime as string
     */
    public void setDateTime(String dateTime) {
        setDateTime(Utilities.stringToLong(dateTime, 0L));
    }
    
    /**
     * Get date time string
     * @return DateTime string
     */
    public String getDateTimeString() {
        if (Utilities.isStringEmpty(dateTimeString, false))
            return "";
        return dateTimeString;
    }
    
    /**
     * Set date time string
     * @param dateTimeString DateTime string
     */
    public void setDateTimeString(String dateTimeString) {
        this.dateTimeString = dateTimeString;
        // Text that cannot be parsed leaves dateTime at 0, while the string itself is kept as
        // given.
        dateTime = Utilities.stringToDateTime(dateTimeString, 0L);
    }
    
    /**
     * Parse
     * @param message Message
     * @return Parse result (true - ok, false - error)
     */
    public boolean parse(Message message) {
        clear();
        
        if (message == null)
            return false;

        int messageType = Type.SIMPLE;
        // Only the listed operation ids produce a message; any other id makes parse return false.
        switch (message.getOperationId()) {
            case 58:
            case 59:
            case 116:
            case 118:
            case 119:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 110:
                messageType = Type.ORDER;
                break;
            case 100:
            case 101:
            case 102:
            case 107:
            case 109:
            case 112:
            case 113:
                messageType = Type.SIMPLE;
                break;
            case 111:
                messageType = Type.MAP;
                break;
            default:
                return false;
        }
        
        MessageNode mnodeRoot = message.getDataNode();
        if (mnodeRoot == null)
            return false;
        
        int count = mnodeRoot.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = mnodeRoot.getChild(i);
            // If several "g" children exist, the text of the last one wins.
            if (mnode != null && Comparator.compare(mnode.getName().trim(), "g") == 1)
                setText(mnode.getText());
        }
        
        // A message without text is rejected, even though its operation id was accepted.
        if (Utilities.isStringEmpty(getText(), false))
            return false;

        setDateTimeString(message.getDateTimeString());

        // Messages parsed from the network always start unread.
        setRead(false);
        setType(messageType);
        
        return true;
    }

    /**
     * Get description text
     * @return Description text
     */
    @Override
    public String toString() {
        String result = this.getDateTimeString() + "\r\n";
        switch (getType()) {
            case Type.MAP:
                result += Application.getInstance().localization_getValue("MESSAGE_ORDER_MAP");
                break;
            case Type.ORDER:
            case Type.SIMPLE:
            default:
                result += this.getText();
                break;
        }
        return result;
    }

    /**
     * Serialize
     * @return Serialized data
     */
    public MessageNode serialize() {
        MessageNode result = new MessageNode();
        result.setName("i");
        result.addChild("mdr", Integer.toString((isRead() ? 1 : 0)));
        result.addChild("mdt", Integer.toString(getType()));
        result.addChild("mddt", Long.toString(getDateTime()));
        result.addChild("mdid", getId());
        result.addChild("mdtxt", text);
        result.addChild("mddts", getDateTimeString());
        result.addChild("oe", Integer.toString(getOrderId()));
        return result;
    }

    /**
     * Parse
     * @param node Node
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node) {
        return parse(node, null);
    }
    
    /**
     * Parse
     * @param node Node
     * @param version Data version
     * @return Result (true - ok, false - error)
     */
    public boolean parse(MessageNode node, String version) {
        String s;
        
        clear();

        // Child names are trimmed and lower-cased before matching. The older names read, type,
        // text and date count only when version matches "0.1.0".
        if (node == null || Comparator.compare(node.getName().trim(), "i") != 1)
            return false;
        
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode mnode = node.getChild(i);
            if (mnode == null)
                continue;
            
            s = mnode.getName().trim().toLowerCase();
            if (Comparator.compare(s, "mdid") == 1) {
                setId(mnode.getText());
            } else if (Comparator.compare(s, "mdr") == 1
                    || (Comparator.compare(version, "0.1.0") == 1 && Comparator.compare(s, "read") == 1)) {
                setRead(mnode.getText());
            } else if (Comparator.compare(s, "mdt") == 1
                    || (Comparator.compare(version, "0.1.0") == 1 && Comparator.compare(s, "type") == 1)) {
                setType(mnode.getText());
            } else if (Comparator.compare(s, "mddt") == 1) {
                // mddt and mddts each set both time fields, so whichever comes later in the node
                // decides them.
                setDateTime(mnode.getText());
            } else if (Comparator.compare(s, "mdtxt") == 1
                    || (Comparator.compare(version, "0.1.0") == 1 && Comparator.compare(s, "text") == 1)) {
                setText(mnode.getText());
            } else if (Comparator.compare(s, "mddts") == 1
                    || (Comparator.compare(version, "0.1.0") == 1 && Comparator.compare(s, "date") == 1)) {
                setDateTimeString(mnode.getText());
            } else if (Comparator.compare(s, "oe") == 1) {
                setOrderId(mnode.getText());
            }
        }
        
        // Returns true even when no child matched, leaving the cleared defaults.
        return true;
    }

    /* (non-Javadoc)
     * @see com.garmeza.mobilauto.IComparable#getField(java.lang.String)
     */
    @Override
    public Object getField(String name) {
        // The order id ("oe") is not served here and gives null, like any unknown name.
        if (Comparator.compare(name, "mdid") == 1)
            return getId();
        if (Comparator.compare(name, "mdr") == 1)
            return new Boolean(isRead());
        if (Comparator.compare(name, "mdt") == 1)
            return new Integer(getType());
        if (Comparator.compare(name, "mddt") == 1)
            return new Long(getDateTime());
        if (Comparator.compare(name, "mddts") == 1)
            return getDateTimeString();
        if (Comparator.compare(name, "mdtxt") == 1)
            return getText();

        return null;
    }

    /**
     * Get order id
     * @return Order id
     */
    public int getOrderId() {
        return orderId;
    }

    /**
     * Set order id
     * @param orderId Order id
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Set order id as string
     * @param s Order id as string
     */
    public void setOrderId(String s) {
        // A string that cannot be parsed gives 0, not the -1 that marks no order.
        setOrderId(Utilities.stringToInteger(s, 0));
    }
}
