package com.garmeza.mobilauto;

/**
 * One dispatch server address, with the mark of the server to try first (the initial one).
 */
public class ServerData {
    protected String host = null;
    protected int port = 0;
    protected boolean isInitial = false;

    /**
     * Is valid
     * @param host Host name or address
     * @param port Port
     * @return True for a non-blank host and a port from 1 to 65535
     */
    public static boolean isValid(String host, int port) {
        return !Utilities.isStringEmpty(host, true) && port > 0 && port <= 65535;
    }

    /**
     * Clear
     */
    public void clear() {
        host = null;
        port = 0;
        isInitial = false;
    }

    /**
     * Get host
     * @return Host
     */
    public String getHost() {
        return host;
    }

    /**
     * Set host
     * @param host Host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Get port
     * @return Port
     */
    public int getPort() {
        return port;
    }

    /**
     * Set port
     * @param port Port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Is initial
     * @return True for the server to try first
     */
    public boolean isInitial() {
        return isInitial;
    }

    /**
     * Set initial
     * @param isInitial True for the server to try first
     */
    public void setInitial(boolean isInitial) {
        this.isInitial = isInitial;
    }

    /**
     * Parse the toString form
     * @param s "host:port"
     * @return True when a valid host and port were read
     */
    public boolean parse(String s) {
        clear();
        if (Utilities.isStringEmpty(s, true))
            return false;
        s = s.trim();
        int index = s.lastIndexOf(':');
        if (index < 0)
            return false;
        host = s.substring(0, index).trim();
        port = Utilities.stringToInteger(s.substring(index + 1), 0);
        return isValid(host, port);
    }

    /**
     * Parse an item of the server list
     * @param node Node "i" with children h (host), p (port) and in (1 for the initial server)
     * @return True when a valid host and port were read
     */
    public boolean parse(MessageNode node) {
        clear();
        if (node == null)
            return false;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child == null)
                continue;
            String name = child.getName().trim().toLowerCase();
            if (Comparator.compare(name, "h") == 1)
                host = child.getText().trim();
            else if (Comparator.compare(name, "p") == 1)
                port = Utilities.stringToInteger(child.getText(), 0);
            else if (Comparator.compare(name, "in") == 1)
                isInitial = Utilities.stringToBoolean(child.getText(), false);
        }
        return isValid(host, port);
    }

    /**
     * Serialize as an item of the server list
     * @return Node "i" with children h, p and, for the initial server, in
     */
    public MessageNode serialize() {
        MessageNode node = new MessageNode();
        node.setName("i");
        node.addChild("h", host);
        node.addChild("p", Integer.toString(port));
        if (isInitial)
            node.addChild("in", "1");
        return node;
    }

    /**
     * Equals
     * @param o Other server data
     * @return True for the same host and port; the initial mark is not compared
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerData))
            return false;
        ServerData serverData = (ServerData)o;
        return Comparator.compare(host, serverData.host) == 1 && port == serverData.port;
    }

    /**
     * To string
     * @return "host:port", read back by parse(String)
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
