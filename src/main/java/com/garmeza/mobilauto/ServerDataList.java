package com.garmeza.mobilauto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import android.content.Context;

/**
 * The dispatch servers of one taxi service, with the service's id, name and settlement name. As
 * XML (serialize / parse):
 * <pre>
 * &lt;sl&gt;
 *   &lt;tsi&gt;taxi service id&lt;/tsi&gt; &lt;tsn&gt;name&lt;/tsn&gt; &lt;tssn&gt;settlement name&lt;/tssn&gt;
 *   &lt;i&gt;&lt;h&gt;host&lt;/h&gt;&lt;p&gt;port&lt;/p&gt;&lt;in&gt;1&lt;/in&gt;&lt;/i&gt; ...
 * &lt;/sl&gt;
 * </pre>
 * in is given only for the initial server; unset elements are left out.
 */
public class ServerDataList {
    /**
     * Time allowed to connect to the directory and to read its answer
     */
    private static final int UPDATE_TIMEOUT = 15000;

    protected Vector<ServerData> vector = new Vector<ServerData>();
    protected int taxiServiceId = 0;
    protected String taxiServiceName = null;
    protected String taxiServiceSettlementName = null;

    /**
     * Clear the items
     */
    public void clear() {
        vector.removeAllElements();
    }

    /**
     * Add item
     * @param serverData Server data
     * @return The stored copy, not initial, or null when the host or port is not valid
     */
    public ServerData addItem(ServerData serverData) {
        if (serverData == null || !ServerData.isValid(serverData.getHost(), serverData.getPort()))
            return null;
        ServerData item = new ServerData();
        item.setHost(serverData.getHost());
        item.setPort(serverData.getPort());
        vector.addElement(item);
        return item;
    }

    /**
     * Get count
     * @return Count
     */
    public int getCount() {
        return vector.size();
    }

    /**
     * Get item
     * @param index Index
     * @return Server data or null
     */
    public ServerData getItem(int index) {
        return (index >= 0 && index < vector.size() ? vector.elementAt(index) : null);
    }

    /**
     * Is empty
     * @return True without items
     */
    public boolean isEmpty() {
        return vector.isEmpty();
    }

    /**
     * Set initial item: the item equal to the given server becomes the only initial one
     * @param serverData Server data
     */
    public void setInitialItem(ServerData serverData) {
        if (serverData == null || !vector.contains(serverData))
            return;
        for (ServerData item : vector)
            item.setInitial(item.equals(serverData));
    }

    /**
     * Get taxi service id
     * @return Taxi service id
     */
    public int getTaxiServiceId() {
        return taxiServiceId;
    }

    /**
     * Set taxi service id
     * @param taxiServiceId Taxi service id
     */
    public void setTaxiServiceId(int taxiServiceId) {
        this.taxiServiceId = taxiServiceId;
    }

    /**
     * Get taxi service name
     * @return Taxi service name
     */
    public String getTaxiServiceName() {
        return taxiServiceName;
    }

    /**
     * Set taxi service name
     * @param taxiServiceName Taxi service name
     */
    public void setTaxiServiceName(String taxiServiceName) {
        this.taxiServiceName = taxiServiceName;
    }

    /**
     * Get taxi service settlement name
     * @return Taxi service settlement name
     */
    public String getTaxiServiceSettlementName() {
        return taxiServiceSettlementName;
    }

    /**
     * Set taxi service settlement name
     * @param taxiServiceSettlementName Taxi service settlement name
     */
    public void setTaxiServiceSettlementName(String taxiServiceSettlementName) {
        this.taxiServiceSettlementName = taxiServiceSettlementName;
    }

    /**
     * Serialize
     * @return Node "sl"
     */
    public MessageNode serialize() {
        MessageNode node = new MessageNode();
        node.setName("sl");
        if (taxiServiceId != 0)
            node.addChild("tsi", Integer.toString(taxiServiceId));
        if (!Utilities.isStringEmpty(taxiServiceName, false))
            node.addChild("tsn", taxiServiceName);
        if (!Utilities.isStringEmpty(taxiServiceSettlementName, false))
            node.addChild("tssn", taxiServiceSettlementName);
        for (ServerData item : vector)
            node.addChild(item.serialize());
        return node;
    }

    /**
     * Parse; the list is replaced by the node's content, items that are not valid are skipped
     * @param node Node "sl"
     * @return Result (true - ok, false - not a server list)
     */
    public boolean parse(MessageNode node) {
        if (node == null || Comparator.compare(node.getName().trim().toLowerCase(), "sl") != 1)
            return false;
        clear();
        taxiServiceId = 0;
        taxiServiceName = null;
        taxiServiceSettlementName = null;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child == null)
                continue;
            String name = child.getName().trim().toLowerCase();
            if (Comparator.compare(name, "tsi") == 1)
                taxiServiceId = Utilities.stringToInteger(child.getText(), 0);
            else if (Comparator.compare(name, "tsn") == 1)
                taxiServiceName = child.getText().trim();
            else if (Comparator.compare(name, "tssn") == 1)
                taxiServiceSettlementName = child.getText().trim();
            else if (Comparator.compare(name, "i") == 1) {
                ServerData serverData = new ServerData();
                if (serverData.parse(child)) {
                    ServerData item = addItem(serverData);
                    if (item != null)
                        item.setInitial(serverData.isInitial());
                }
            }
        }
        return true;
    }

    /**
     * Parse
     * @param s XML text as PlatformUtilities.serializeXML writes serialize()
     * @return Result (true - ok, false - error)
     */
    public boolean parse(String s) {
        if (Utilities.isStringEmpty(s, true))
            return false;
        try {
            return parse(PlatformUtilities.parseXML(s.getBytes("UTF-8"), "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Equals
     * @param o Other list
     * @return True for the same taxi service id, names and servers in the same order; initial
     * marks are not compared
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerDataList))
            return false;
        ServerDataList list = (ServerDataList)o;
        return taxiServiceId == list.taxiServiceId
                && Comparator.compare(taxiServiceName, list.taxiServiceName) == 1
                && Comparator.compare(taxiServiceSettlementName, list.taxiServiceSettlementName) == 1
                && vector.equals(list.vector);
    }

    /**
     * Update: fetches this taxi service's server list from the directory whose address the string
     * resource server_list_url holds (the taxi service id is appended). Blocks; the listener, when
     * given, is called on this thread: with onServerDataListUpdateError on failure, then always
     * with onServerDataListUpdateResult. Servers that came replace the items; the id and names are
     * taken from the answer.
     * @param listener Listener or null
     * @return True when a server list came
     */
    public boolean update(IServerDataListUpdateListener listener) {
        // The list's own id, or the app's when the list has none yet
        int id = Utilities.isIntegerPositive(taxiServiceId) ? taxiServiceId : PlatformUtilities.getTaxiServiceId();
        String error = null;
        ServerDataList list = new ServerDataList();
        HttpURLConnection connection = null;
        try {
            Context context = PlatformUtilities.getContext();
            int resId = context.getResources().getIdentifier("server_list_url", "string", context.getPackageName());
            if (resId == 0)
                throw new Exception("no server_list_url resource");
            connection = (HttpURLConnection)new URL(context.getString(resId) + id).openConnection();
            connection.setConnectTimeout(UPDATE_TIMEOUT);
            connection.setReadTimeout(UPDATE_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + connection.getResponseCode());
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, read);
            inputStream.close();
            if (!list.parse(PlatformUtilities.parseXML(outputStream.toByteArray(), "UTF-8")))
                throw new Exception("not a server list");
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        Utilities.log("ServerDataList.update(id=" + id + "):" + (error == null ? PlatformUtilities.serializeXML(list.serialize()) : error));

        if (error == null) {
            if (!list.isEmpty()) {
                clear();
                for (ServerData item : list.vector)
                    addItem(item).setInitial(item.isInitial());
            }
            setTaxiServiceId(Utilities.isIntegerPositive(list.getTaxiServiceId()) ? list.getTaxiServiceId() : id);
            setTaxiServiceName(list.getTaxiServiceName());
            setTaxiServiceSettlementName(list.getTaxiServiceSettlementName());
        } else if (listener != null) {
            listener.onServerDataListUpdateError(error);
        }
        if (listener != null)
            listener.onServerDataListUpdateResult(error == null);
        return error == null;
    }
}
