/*
 * Stand-in for the taxi service's dispatch server and for the directory that ServerDataList.update
 * asks for the service's server list. Neither real server can be had, so this plain-Java
 * stand-in (no android.*, no app classes) lets the app run against it: it speaks the framing of the
 * app's socket/ classes, answers each message from what the app sends and from its state, which it
 * reads from one data file (dispatch-data.xml beside it), and serves the server list over HTTP.
 * It is not part of the app. Run it with
 *   java stubs/dispatch/DispatchServer.java 127.0.0.1 8791 8790 stubs/dispatch/dispatch-data.xml
 * and type commands on its standard input (order <id> [login], message <login|all> <text>, map <order id>,
 * settings, quit). Tests may start it in the same JVM with start(...) and stop().
 */
package dispatch;

import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Dispatch server stand-in: socket server, server-list directory and the state behind them */
public class DispatchServer {
    /** Date-time form of the data file, and the one the app writes and reads (Utilities.dateTimeToString) */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Document data;
    private Element service;
    private ServerSocket serverSocket;
    private HttpServer directory;
    private String host;
    private long startTime;
    private int lastMessageId = 0;
    private int lastQueue = 0;
    private final List<Connection> connections = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private final List<Map<String, String>> locations = new ArrayList<>();
    /** Where each message got and sent is printed; null prints nothing */
    public PrintStream log = System.out;

    // region start / stop

    /** Starts the socket server and the directory on the loopback address host, with the data file's state */
    public synchronized void start(String host, int socketPort, int directoryPort, InputStream dataStream) throws Exception {
        this.host = host;
        startTime = System.currentTimeMillis();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        data = factory.newDocumentBuilder().parse(dataStream);
        strip(data.getDocumentElement());
        service = child(data.getDocumentElement(), "service");
        for (Element driver : children(data.getDocumentElement(), "driver"))
            if (intOf(driver.getAttribute("sector")) > 0)
                driver.setAttribute("queue", Integer.toString(++lastQueue));
        // An order's time (od, ms) may be given as minutes from the start ("in")
        for (Element order : children(data.getDocumentElement(), "order"))
            if (order.hasAttribute("in"))
                set(child(order, "i"), "od", Long.toString(startTime + (long) (doubleOf(order.getAttribute("in")) * 60000)));
        InetAddress address = InetAddress.getByName(host);
        serverSocket = new ServerSocket(socketPort, 50, address);
        directory = HttpServer.create(new InetSocketAddress(address, directoryPort), 0);
        directory.createContext("/servers", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String id = (query != null && query.startsWith("id=")) ? query.substring(3) : "";
            byte[] body = serverList(id).getBytes(StandardCharsets.UTF_8);
            print("directory: GET /servers?" + query + " -> " + body.length + " bytes");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            if (body.length > 0)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        directory.start();
        Thread acceptThread = new Thread(() -> {
            try {
                while (true)
                    new Connection(serverSocket.accept()).start();
            } catch (IOException ignored) {}
        }, "dispatch-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        print("dispatch server on " + host + ":" + getSocketPort() + ", directory on http://" + host + ":" + getDirectoryPort() + "/servers?id=" + service.getAttribute("id"));
    }
    /** Starts with the data file at dataFile */
    public void start(String host, int socketPort, int directoryPort, String dataFile) throws Exception {
        try (InputStream stream = new FileInputStream(dataFile)) {
            start(host, socketPort, directoryPort, stream);
        }
    }
    /** Stops both servers and drops every connection */
    public synchronized void stop() {
        try {if (serverSocket != null) serverSocket.close();} catch (IOException ignored) {}
        if (directory != null)
            directory.stop(0);
        for (Connection connection : new ArrayList<>(connections))
            connection.close();
        serverSocket = null;
        directory = null;
    }
    /** Port of the socket server (the one bound when 0 was given) */
    public int getSocketPort() {
        return serverSocket.getLocalPort();
    }
    /** Port of the directory */
    public int getDirectoryPort() {
        return directory.getAddress().getPort();
    }

    // endregion
    // region what tests read and push

    /** Messages received from the app, as XML, oldest first */
    public List<String> getReceived() {
        synchronized (received) {return new ArrayList<>(received);}
    }
    /** Operation ids of the messages received from the app, oldest first */
    public List<Integer> getReceivedOperations() {
        List<Integer> result = new ArrayList<>();
        for (String xml : getReceived())
            result.add(intOf(text(parse(xml), "o")));
        return result;
    }
    /** Messages sent to the app, as XML, oldest first */
    public List<String> getSent() {
        synchronized (sent) {return new ArrayList<>(sent);}
    }
    /** Locations kept from the location lists (181): one map of field name to text per point */
    public List<Map<String, String>> getLocations() {
        synchronized (locations) {return new ArrayList<>(locations);}
    }
    /** The state (the data file as it is changed by the server) */
    public Document getData() {
        return data;
    }
    /** Logins of the drivers logged in now */
    public synchronized List<String> getLoggedIn() {
        List<String> result = new ArrayList<>();
        for (Connection connection : connections)
            if (connection.driver != null)
                result.add(connection.driver.getAttribute("login"));
        return result;
    }

    // endregion
    // region transport

    /** One app connection: reads the framed messages and writes the answers */
    private class Connection extends Thread {
        final Socket socket;
        OutputStream out;
        Element driver;

        Connection(Socket socket) {
            super("dispatch-connection");
            this.socket = socket;
            setDaemon(true);
        }
        public void run() {
            synchronized (DispatchServer.this) {connections.add(this);}
            print("connected " + socket.getRemoteSocketAddress());
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                out = socket.getOutputStream();
                while (true) {
                    int first = in.read();
                    if (first < 0)
                        break;
                    // The keep-alive "#" comes with no length; it is answered with "#".
                    if (first == '#') {
                        print("<- #");
                        write(null);
                        continue;
                    }
                    // From the app: a 10-digit zero-padded length, then the UTF-8 body.
                    byte[] header = new byte[10];
                    header[0] = (byte) first;
                    if (in.readNBytes(header, 1, 9) < 9)
                        break;
                    int length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim());
                    byte[] body = in.readNBytes(length);
                    if (body.length < length)
                        break;
                    String xml = new String(body, StandardCharsets.UTF_8);
                    synchronized (received) {received.add(xml);}
                    print("<- " + xml);
                    try {
                        Element m = parse(xml);
                        if (m != null)
                            handle(this, m);
                    } catch (Exception e) {
                        print("error handling message: " + e);
                    }
                }
            } catch (IOException ignored) {}
            close();
        }
        /** Writes a message (null: the keep-alive "#"): the length ended by a zero byte, then the body */
        boolean write(String xml) {
            try {
                synchronized (this) {
                    if (xml == null)
                        out.write('#');
                    else {
                        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                        out.write((body.length + "\0").getBytes(StandardCharsets.US_ASCII));
                        out.write(body);
                    }
                    out.flush();
                }
                print("-> " + (xml == null ? "#" : xml));
                return true;
            } catch (Exception e) {
                close();
                return false;
            }
        }
        void close() {
            try {socket.close();} catch (IOException ignored) {}
            synchronized (DispatchServer.this) {
                if (connections.remove(this))
                    print("disconnected " + (driver == null ? "" : driver.getAttribute("login")));
            }
        }
    }

    /** A message to the app: o, id, aid, r, t, dt, then d (status fields added when sent) and il */
    private class Out {
        final Document doc = newDocument();
        final Element m = doc.createElement("m");
        final Element d;
        Element il;

        Out(int op, int answerId, int result, String text) {
            doc.appendChild(m);
            add(m, "o", Integer.toString(op));
            add(m, "id", Integer.toString(++lastMessageId));
            if (answerId > 0)
                add(m, "aid", Integer.toString(answerId));
            add(m, "r", Integer.toString(result));
            if (text != null)
                add(m, "t", text);
            add(m, "dt", Long.toString(System.currentTimeMillis()));
            d = add(m, "d", null);
        }
        /** A new item of the item list */
        Element item() {
            if (il == null)
                il = add(m, "il", null);
            return add(il, "i", null);
        }
        /** Copies a node of the state into the item list */
        Element item(Element node) {
            if (il == null)
                il = add(m, "il", null);
            return (Element) il.appendChild(doc.importNode(node, true));
        }
    }

    /** Sends to a connection, adding the status fields of its driver */
    private boolean send(Connection connection, Out out) {
        if (connection == null)
            return false;
        Element driver = connection.driver;
        if (driver != null && child(out.d, "u") == null) {
            add(out.d, "u", driver.getAttribute("status"));
            Element sector = sector(intOf(driver.getAttribute("sector")));
            if (sector != null) {
                List<String> queue = queue(sector.getAttribute("id"));
                add(out.d, "s", sector.getAttribute("id"));
                add(out.d, "h", sector.getAttribute("name"));
                add(out.d, "c", Integer.toString(queue.size()));
                add(out.d, "l", String.join(",", queue));
                add(out.d, "z", Integer.toString(queue.indexOf(driver.getAttribute("login")) + 1));
            }
            add(out.d, "j", driver.getAttribute("balance"));
        }
        String xml = serialize(out.m);
        synchronized (sent) {sent.add(xml);}
        return connection.write(xml);
    }
    private Connection connection(String login) {
        for (Connection connection : connections)
            if (connection.driver != null && connection.driver.getAttribute("login").equals(login))
                return connection;
        return null;
    }

    // endregion
    // region messages from the app

    private synchronized void handle(Connection c, Element m) {
        int op = intOf(text(m, "o"));
        int id = intOf(text(m, "id"));
        String text = text(m, "t");
        Element d = child(m, "d");
        Element il = child(m, "il");
        Element item = il == null ? null : child(il, "i");
        if (op != 22 && c.driver == null) {
            send(c, new Out(op, id, 1, "Not logged in"));
            return;
        }
        Element driver = c.driver;
        switch (op) {
        case 22:
            login(c, id, d, text);
            break;
        case 4:
            driver.setAttribute("status", Integer.toString(intOf(text(d, "u"))));
            send(c, new Out(4, id, 0, null));
            if (intOf(driver.getAttribute("status")) == 1)
                offerOrders(c);
            break;
        case 25: {
            // Enter: the sector list to choose from
            Out out = new Out(25, id, 0, null);
            for (Element sector : children(data.getDocumentElement(), "sector"))
                out.item(sectorItem(sector, driver));
            send(c, out);
        } break;
        case 23:
            if (sector(intOf(text(d, "s"))) == null) {
                send(c, new Out(23, id, 1, "No such sector"));
                break;
            }
            driver.setAttribute("sector", Integer.toString(intOf(text(d, "s"))));
            driver.setAttribute("queue", Integer.toString(++lastQueue));
            sectorChanged(c, 23, id);
            break;
        case 24:
            driver.setAttribute("sector", "0");
            driver.removeAttribute("queue");
            sectorChanged(c, 24, id);
            break;
        case 27:
            driver.setAttribute("queue", Integer.toString(++lastQueue));
            sectorChanged(c, 27, id);
            break;
        case 26: {
            // The asked sector first, then the sectors near it
            Element sector = sector(intOf(text(item, "si")));
            Out out = new Out(26, id, sector == null ? 1 : 0, null);
            if (sector != null) {
                out.item(sectorItem(sector, driver));
                for (String near : sector.getAttribute("near").split(","))
                    if (sector(intOf(near)) != null)
                        out.item(sectorItem(sector(intOf(near)), driver));
            }
            send(c, out);
        } break;
        case 100:
        case 112:
        case 28:
            // A message to the dispatcher, or the danger alarm (DialogForm): kept for the dispatcher
            add(data.getDocumentElement(), "message", op == 28 ? "DANGER" : text).setAttribute("from", driver.getAttribute("login"));
            send(c, new Out(op, id, 0, null));
            break;
        case 113: {
            // "<login>;<text>": passed on at once when that driver is logged in, else kept for its login
            String[] parts = text == null ? new String[] {""} : text.split(";", 2);
            Element to = driver(parts[0].trim());
            if (to == null || parts.length < 2) {
                send(c, new Out(113, id, 1, "No such driver"));
                break;
            }
            Element message = add(data.getDocumentElement(), "message", driver.getAttribute("login") + ": " + parts[1]);
            message.setAttribute("op", "113");
            message.setAttribute("to", to.getAttribute("login"));
            send(c, new Out(113, id, 0, null));
            deliverMessages(connection(to.getAttribute("login")));
        } break;
        case 120:
            finances(c, id, item);
            break;
        case 117:
            transactions(c, text, item);
            break;
        case 181:
            for (Element point : il == null ? List.<Element>of() : children(il, "i")) {
                Map<String, String> location = new LinkedHashMap<>();
                location.put("login", driver.getAttribute("login"));
                for (Element field : children(point, null))
                    location.put(field.getTagName(), field.getTextContent().trim());
                synchronized (locations) {locations.add(location);}
            }
            break;
        default:
            order(c, op, id, text, item);
            break;
        }
    }

    /**
     * Login 22: data a / p, text the app's ability mask (PlatformUtilities.getAbilityAvailableMask).
     * The mask tells the app's version: one without an ability the service requires
     * (requiredAbilities) is refused with result 2.
     */
    private void login(Connection c, int id, Element d, String text) {
        Element driver = driver(text(d, "a"));
        int required = intOf(service.getAttribute("requiredAbilities"));
        if ((intOf(text) & required) != required)
            send(c, new Out(22, id, 2, "Update needed"));
        else if (driver == null || !driver.getAttribute("password").equals(text(d, "p")))
            send(c, new Out(22, id, 1, service.getAttribute("loginError")));
        else {
            Connection old = connection(driver.getAttribute("login"));
            if (old != null && old != c)
                old.driver = null;
            c.driver = driver;
            send(c, new Out(22, id, 0, settings()));
            // Its running and own orders, the free ones when it is open, then the messages kept for it
            for (Element order : children(data.getDocumentElement(), "order"))
                if (driver.getAttribute("login").equals(order.getAttribute("driver")))
                    sendOrder(c, 50, order, false);
            if (intOf(driver.getAttribute("status")) == 1)
                offerOrders(c);
            deliverMessages(c);
        }
    }

    /** Answers a sector change, and every other logged-in driver gets its new queue (as a status message 4) */
    private void sectorChanged(Connection c, int op, int id) {
        send(c, new Out(op, id, 0, null));
        for (Connection connection : new ArrayList<>(connections))
            if (connection != c && connection.driver != null)
                send(connection, new Out(4, 0, 0, null));
    }

    /** Sends the messages kept for the driver of a connection */
    private void deliverMessages(Connection c) {
        if (c == null || c.driver == null)
            return;
        for (Element message : children(data.getDocumentElement(), "message"))
            if (c.driver.getAttribute("login").equals(message.getAttribute("to")) && !"true".equals(message.getAttribute("delivered"))) {
                Out out = new Out(intOf(message.getAttribute("op")) > 0 ? intOf(message.getAttribute("op")) : 100, 0, 0, null);
                add(out.d, "g", message.getTextContent().trim());
                if (send(c, out))
                    message.setAttribute("delivered", "true");
            }
    }

    private void finances(Connection c, int id, Element item) {
        long begin = appDate(text(item, "begin"));
        long end = appDate(text(item, "end"));
        double income = 0;
        StringBuilder details = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<Element> list = children(data.getDocumentElement(), "income");
        list.sort(Comparator.comparingLong(this::dataDate));
        for (Element entry : list) {
            long time = dataDate(entry);
            if (!c.driver.getAttribute("login").equals(entry.getAttribute("driver")) || time < begin || time > end)
                continue;
            income += doubleOf(entry.getAttribute("amount"));
            details.append(format.format(new Date(time))).append("  ").append(entry.getAttribute("text"))
                    .append("  ").append(String.format(Locale.ROOT, "%.2f", doubleOf(entry.getAttribute("amount")))).append("\n");
        }
        Out out = new Out(120, id, 0, details.toString().trim());
        add(out.item(), "inc", String.format(Locale.ROOT, "%.2f", income));
        send(c, out);
    }

    /** The asked page of the driver's transactions, newest first, with the balance before and after each */
    private void transactions(Connection c, String uuid, Element item) {
        List<Element> list = new ArrayList<>();
        for (Element entry : children(data.getDocumentElement(), "transaction"))
            if (c.driver.getAttribute("login").equals(entry.getAttribute("driver")))
                list.add(entry);
        list.sort((a, b) -> Long.compare(dataDate(b), dataDate(a)));
        int offset = Math.max(0, intOf(text(item, "offset")));
        int limit = intOf(text(item, "limit")) > 0 ? intOf(text(item, "limit")) : list.size();
        double balance = doubleOf(c.driver.getAttribute("balance"));
        Out out = new Out(117, 0, 0, uuid);
        for (int i = 0; i < list.size() && i < offset + limit; i++) {
            Element entry = list.get(i);
            double amount = doubleOf(entry.getAttribute("amount"));
            if (i >= offset) {
                Element node = out.item();
                add(node, "id", entry.getAttribute("id"));
                add(node, "datetime", new SimpleDateFormat(DATE_FORMAT).format(new Date(dataDate(entry))));
                add(node, "amount", String.format(Locale.ROOT, "%.2f", amount));
                add(node, "balance_before", String.format(Locale.ROOT, "%.2f", balance - amount));
                add(node, "balance_after", String.format(Locale.ROOT, "%.2f", balance));
                add(node, "primary_text", entry.getAttribute("primary"));
                add(node, "secondary_text", entry.getAttribute("secondary"));
            }
            balance -= amount;
        }
        send(c, out);
    }

    // endregion
    // region orders

    /**
     * Order messages of OrderDataList (52 take, 53 refuse, 54 close), OrderForm (58, 59, 61, 103-106,
     * 111, 116, 118, 119) and TaximeterForm (60, 62, 115), each moving the order as a dispatcher would
     */
    private void order(Connection c, int op, int id, String text, Element item) {
        String login = c.driver.getAttribute("login");
        Element order = order(intOf(text(item, "oe")));
        Element node = order == null ? null : orderItem(order);
        boolean isOwn = order != null && login.equals(order.getAttribute("driver"));
        switch (op) {
        case 52:
            // Take (text: minutes): a hot order runs at once, a preliminary one waits (mobile parameter 1)
            if (order == null || !order.getAttribute("driver").isEmpty() || intOf(text(node, "pg")) < 0 || intOf(text(node, "pg")) > 1) {
                send(c, new Out(52, id, 1, "The order is taken already"));
                if (order != null && !isOwn)
                    sendOrder(c, 51, order, false);
                return;
            }
            boolean isPreliminary = intOf(text(node, "pg")) == 1;
            order.setAttribute("driver", login);
            order.removeAttribute("mandatory");
            if (text != null)
                order.setAttribute("minutes", text);
            set(node, "pg", "2");
            set(node, "mp", Integer.toString(isPreliminary ? intOf(text(node, "mp")) | 1 : intOf(text(node, "mp")) & ~1));
            if (!isPreliminary)
                c.driver.setAttribute("status", "2");
            send(c, new Out(52, id, 0, null));
            sendOrder(c, 50, order, false);
            for (Connection other : new ArrayList<>(connections))
                if (other != c && other.driver != null)
                    sendOrder(other, 51, order, false);
            return;
        case 53: {
            // Refuse: the driver no longer sees it; its own or one it had to answer goes to the other open drivers
            if (order == null)
                break;
            boolean isOffered = isOwn || login.equals(order.getAttribute("mandatory"));
            freeOrder(c, order);
            send(c, new Out(53, id, 0, null));
            sendOrder(c, 51, order, false);
            for (Connection other : new ArrayList<>(connections))
                if (isOffered && other != c && other.driver != null && intOf(other.driver.getAttribute("status")) == 1)
                    sendOrder(other, 50, order, false);
            return;
        }
        case 59:
            // Taken by accident: back to the hot orders, the driver open again
            if (!isOwn)
                break;
            freeOrder(c, order);
            send(c, new Out(59, id, 0, null));
            for (Connection other : new ArrayList<>(connections))
                if (other.driver != null && intOf(other.driver.getAttribute("status")) == 1)
                    sendOrder(other, 50, order, false);
            return;
        case 54:
        case 119:
            // Close (done), or the client did not come (closed, not done): off the pages, in the driver's own list
            if (!isOwn)
                break;
            set(node, "pg", "-1");
            set(node, "cs", op == 54 ? "2" : "1");
            if (op == 54) {
                double cost = doubleOf(order.getAttribute("cost").isEmpty() ? text(node, "oo") : order.getAttribute("cost"));
                Element income = add(data.getDocumentElement(), "income", null);
                income.setAttribute("driver", login);
                income.setAttribute("datetime", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
                income.setAttribute("amount", String.format(Locale.ROOT, "%.2f", cost));
                income.setAttribute("text", "Order " + orderId(order));
            }
            if (intOf(c.driver.getAttribute("status")) == 2)
                c.driver.setAttribute("status", "1");
            send(c, new Out(op, id, 0, null));
            sendOrder(c, 50, order, false);
            if (intOf(c.driver.getAttribute("status")) == 1)
                offerOrders(c);
            return;
        case 118: {
            // A point at the driver's place: last (ind -1) or before the last (-2)
            if (!isOwn)
                break;
            Element list = child(node, "pl") == null ? add(node, "pl", null) : child(node, "pl");
            Element point = data.createElement("p");
            add(point, "lat", text(item, "lat"));
            add(point, "lng", text(item, "lng"));
            List<Element> points = children(list, "p");
            list.insertBefore(point, intOf(text(item, "ind")) == -2 && !points.isEmpty() ? points.get(points.size() - 1) : null);
            send(c, new Out(118, id, 0, null));
            sendOrder(c, 50, order, false);
            return;
        }
        case 111: {
            // Map asked with "width;height"
            if (order == null)
                break;
            String[] size = (text == null ? "" : text).split(";");
            sendMap(c, id, order, intOf(size[0]), size.length > 1 ? intOf(size[1]) : 0);
            return;
        }
        case 115: {
            // Registration of the taximeter's order: its id, or a new order for a street trip
            if (order == null) {
                int newId = 0;
                for (Element other : children(data.getDocumentElement(), "order"))
                    newId = Math.max(newId, orderId(other));
                order = add(data.getDocumentElement(), "order", null);
                order.setAttribute("driver", login);
                node = add(order, "i", null);
                add(node, "oe", Integer.toString(++newId));
                add(node, "ot", "Street order");
                add(node, "pg", "2");
                add(node, "mp", "0");
            }
            if (text(item, "txmtrc") != null)
                order.setAttribute("cost", text(item, "txmtrc"));
            Out out = new Out(115, id, 0, null);
            add(out.item(), "oe", Integer.toString(orderId(order)));
            send(c, out);
            return;
        }
        case 58: case 60: case 61: case 62: case 103: case 104: case 105: case 106: case 116:
            // Arrived, taximeter start, call transfer, taximeter stop, passengers out, with passengers,
            // late (text: minutes), route extend, idle (text: minutes): kept with the order; a street
            // trip's taximeter has no order before its registration
            if (order == null && op != 60 && op != 62)
                break;
            if (order != null) {
                order.setAttribute("state", Integer.toString(op));
                if (op == 105 || op == 116)
                    order.setAttribute(op == 105 ? "late" : "idle", text == null ? "" : text);
                if (op == 62 && text(item, "txmtrc") != null)
                    order.setAttribute("cost", text(item, "txmtrc"));
            }
            send(c, new Out(op, id, 0, null));
            return;
        default:
            // The app leaves this answer out of its messages (MessageDataList.handleMessage)
            send(c, new Out(100, id, 1, "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438!"));
            return;
        }
        send(c, new Out(op, id, 1, "No such order"));
    }

    /** Puts an order back among the hot orders, its driver open again */
    private void freeOrder(Connection c, Element order) {
        Element node = orderItem(order);
        if (c.driver.getAttribute("login").equals(order.getAttribute("driver"))) {
            order.setAttribute("driver", "");
            set(node, "pg", "0");
            set(node, "mp", Integer.toString(intOf(text(node, "mp")) & ~1));
            if (intOf(c.driver.getAttribute("status")) == 2)
                c.driver.setAttribute("status", "1");
        }
        order.removeAttribute("mandatory");
    }

    /** Offers the free hot and preliminary orders to an open driver */
    private void offerOrders(Connection c) {
        for (Element order : children(data.getDocumentElement(), "order")) {
            int page = intOf(text(orderItem(order), "pg"));
            boolean isMandatory = c.driver.getAttribute("login").equals(order.getAttribute("mandatory"));
            if (order.getAttribute("driver").isEmpty() && !order.hasAttribute("held") && (page == 0 || page == 1)
                    && (isMandatory || !order.hasAttribute("mandatory")))
                sendOrder(c, 50, order, isMandatory);
        }
    }

    /** Sends an order (50) or its withdrawal (51) to a connection, as the driver sees it */
    private boolean sendOrder(Connection c, int op, Element order, boolean isMandatory) {
        // The time the order first went out stays its received time (ordt)
        if (text(orderItem(order), "ordt") == null)
            set(orderItem(order), "ordt", Long.toString(System.currentTimeMillis()));
        Out out = new Out(op, 0, 0, null);
        Element node = out.item(orderItem(order));
        set(node, "ow", c.driver.getAttribute("login").equals(order.getAttribute("driver")) ? "1" : "0");
        set(node, "md", isMandatory ? "1" : "0");
        return send(c, out);
    }

    // endregion
    // region pushes (standard input or tests)

    /**
     * Offers a free order of the state (also one held back in the data file) to every open driver, or,
     * when login is given, to that driver as an order it must answer; returns the number of drivers
     */
    public synchronized int pushOrder(int orderId, String login) {
        Element order = order(orderId);
        if (order == null || !order.getAttribute("driver").isEmpty())
            return 0;
        order.removeAttribute("held");
        if (login != null)
            order.setAttribute("mandatory", login);
        int count = 0;
        for (Connection connection : new ArrayList<>(connections))
            if (connection.driver != null && (login == null ? intOf(connection.driver.getAttribute("status")) == 1 : login.equals(connection.driver.getAttribute("login")))
                    && sendOrder(connection, 50, order, login != null))
                count++;
        return count;
    }
    /**
     * A dispatcher's message to one driver, or to every driver when login is null or "all"; it is kept
     * for a driver not logged in. Returns the number of drivers it went to now
     */
    public synchronized int pushMessage(String login, String text) {
        int count = 0;
        for (Element driver : children(data.getDocumentElement(), "driver"))
            if (login == null || "all".equals(login) || login.equals(driver.getAttribute("login"))) {
                Element message = add(data.getDocumentElement(), "message", text);
                message.setAttribute("to", driver.getAttribute("login"));
                Connection connection = connection(driver.getAttribute("login"));
                deliverMessages(connection);
                if (connection != null)
                    count++;
            }
        return count;
    }
    /** A map message (111) of an order to the driver running it; returns whether it was sent */
    public synchronized boolean pushMap(int orderId) {
        Element order = order(orderId);
        Connection connection = order == null ? null : connection(order.getAttribute("driver"));
        return connection != null && sendMap(connection, 0, order, 320, 240);
    }
    /** Pushes the settings (201) to every logged-in driver; returns the number of drivers */
    public synchronized int pushSettings() {
        int count = 0;
        for (Connection connection : connections)
            if (connection.driver != null && send(connection, new Out(201, 0, 0, settings())))
                count++;
        return count;
    }

    /** Map message: a drawing of the order's points, base64 PNG in g, with the order node */
    private boolean sendMap(Connection c, int id, Element order, int width, int height) {
        width = Math.max(32, Math.min(width, 1024));
        height = Math.max(32, Math.min(height, 1024));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        List<double[]> points = new ArrayList<>();
        for (Element point : points(order))
            points.add(new double[] {doubleOf(text(point, "lng")), doubleOf(text(point, "lat"))});
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        double scale = Math.min((width - 20) / Math.max(maxX - minX, 1e-6), (height - 20) / Math.max(maxY - minY, 1e-6));
        g.setStroke(new BasicStroke(3));
        int[] last = null;
        for (double[] p : points) {
            int[] xy = {10 + (int) ((p[0] - minX) * scale), height - 10 - (int) ((p[1] - minY) * scale)};
            g.setColor(Color.BLUE);
            if (last != null)
                g.drawLine(last[0], last[1], xy[0], xy[1]);
            g.setColor(Color.RED);
            g.fillOval(xy[0] - 5, xy[1] - 5, 10, 10);
            last = xy;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {ImageIO.write(image, "png", png);} catch (IOException e) {return false;}
        Out out = new Out(111, id, 0, null);
        add(out.d, "g", Base64.getEncoder().encodeToString(png.toByteArray()));
        out.item(orderItem(order));
        return send(c, out);
    }

    // endregion
    // region state

    private Element driver(String login) {
        for (Element driver : children(data.getDocumentElement(), "driver"))
            if (driver.getAttribute("login").equals(login == null ? null : login.trim()))
                return driver;
        return null;
    }
    private Element sector(int id) {
        for (Element sector : children(data.getDocumentElement(), "sector"))
            if (id > 0 && intOf(sector.getAttribute("id")) == id)
                return sector;
        return null;
    }
    private Element order(int id) {
        for (Element order : children(data.getDocumentElement(), "order"))
            if (id > 0 && orderId(order) == id)
                return order;
        return null;
    }
    private static int orderId(Element order) {
        return intOf(text(child(order, "i"), "oe"));
    }
    /** Logins of the drivers in a sector, in queue order */
    private List<String> queue(String sectorId) {
        List<Element> list = new ArrayList<>();
        for (Element driver : children(data.getDocumentElement(), "driver"))
            if (driver.getAttribute("sector").equals(sectorId))
                list.add(driver);
        list.sort(Comparator.comparingInt(driver -> intOf(driver.getAttribute("queue"))));
        List<String> result = new ArrayList<>();
        for (Element driver : list)
            result.add(driver.getAttribute("login"));
        return result;
    }
    /** A sector as the item SectorData.parse reads, with the driver's place in its queue */
    private Element sectorItem(Element sector, Element driver) {
        Element item = data.createElement("i");
        List<String> queue = queue(sector.getAttribute("id"));
        add(item, "si", sector.getAttribute("id"));
        add(item, "sn", sector.getAttribute("name"));
        add(item, "sc", Integer.toString(queue.size()));
        add(item, "sl", String.join(",", queue));
        if (queue.contains(driver.getAttribute("login")))
            add(item, "sz", Integer.toString(queue.indexOf(driver.getAttribute("login")) + 1));
        if (!sector.getAttribute("border").isEmpty())
            add(item, "sb", sector.getAttribute("border"));
        return item;
    }
    /** An order as the item OrderData.parse reads */
    private Element orderItem(Element order) {
        return child(order, "i");
    }
    private List<Element> points(Element order) {
        return children(child(orderItem(order), "pl"), "p");
    }
    /** The settings document, as the text Preferences.parseServerData reads */
    private String settings() {
        Element settings = child(data.getDocumentElement(), "settings");
        return settings == null ? "" : serialize(settings);
    }
    /** The server list for a taxi service id, as ServerDataList.serialize writes it; "" for another id */
    private String serverList(String id) {
        if (!id.trim().isEmpty() && intOf(id) > 0 && intOf(id) != intOf(service.getAttribute("id")))
            return "";
        Document doc = newDocument();
        Element list = (Element) doc.appendChild(doc.createElement("sl"));
        add(list, "tsi", service.getAttribute("id"));
        add(list, "tsn", service.getAttribute("name"));
        add(list, "tssn", service.getAttribute("settlement"));
        Element item = add(list, "i", null);
        add(item, "h", host);
        add(item, "p", Integer.toString(getSocketPort()));
        return serialize(list);
    }
    /** Time of an entry of the state: attribute datetime, or ago (minutes before the server started) */
    private long dataDate(Element entry) {
        if (!entry.getAttribute("ago").isEmpty())
            return startTime - (long) (doubleOf(entry.getAttribute("ago")) * 60000);
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(entry.getAttribute("datetime")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
    private static long appDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion
    // region XML and values

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /** The root element of a message, or null when it is not XML */
    private static Element parse(String xml) {
        try {
            javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }
    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /** Adds a child element, with text unless value is null */
    private static Element add(Element parent, String name, String value) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (value != null)
            element.setTextContent(value);
        return (Element) parent.appendChild(element);
    }
    /** Drops the layout blanks between elements */
    private static void strip(Element element) {
        for (Node node = element.getFirstChild(), next; node != null; node = next) {
            next = node.getNextSibling();
            if (node instanceof Element)
                strip((Element) node);
            else if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().isEmpty() && element.getElementsByTagName("*").getLength() > 0)
                element.removeChild(node);
        }
    }
    /** Sets the text of the first child named name, adding it when missing */
    private static void set(Element parent, String name, String value) {
        Element element = child(parent, name);
        (element == null ? add(parent, name, null) : element).setTextContent(value);
    }
    /** Child elements named name (any case), or all child elements when name is null */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null)
            return result;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && (name == null || ((Element) node).getTagName().equalsIgnoreCase(name)))
                result.add((Element) node);
        return result;
    }
    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }
    /** Trimmed text of the first child named name, or null */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }
    private static int intOf(String text) {
        try {return Integer.parseInt(text.trim());} catch (Exception e) {return 0;}
    }
    private static double doubleOf(String text) {
        try {return Double.parseDouble(text.trim());} catch (Exception e) {return 0;}
    }
    private void print(String line) {
        if (log != null)
            log.println(line);
    }

    // endregion

    /** Starts on the loopback address, socket port and directory port given, with the data file, and reads commands from standard input */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: DispatchServer <loopback address> <socket port> <directory port> <data file>");
            System.exit(1);
        }
        DispatchServer server = new DispatchServer();
        server.start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            switch (words[0]) {
            case "order":
                System.out.println("offered to " + server.pushOrder(intOf(words.length > 1 ? words[1] : ""), words.length > 2 ? words[2].trim() : null) + " driver(s)");
                break;
            case "message":
                System.out.println("sent to " + server.pushMessage(words.length > 1 ? words[1] : "all", words.length > 2 ? words[2] : "") + " driver(s)");
                break;
            case "map":
                System.out.println(server.pushMap(intOf(words.length > 1 ? words[1] : "")) ? "map sent" : "no logged-in driver runs that order");
                break;
            case "settings":
                System.out.println("settings sent to " + server.pushSettings() + " driver(s)");
                break;
            case "quit":
                server.stop();
                return;
            case "":
                break;
            default:
                System.out.println("commands: order <id> [login] | message <login|all> <text> | map <order id> | settings | quit");
            }
        }
        // Standard input closed (e.g. started in the background): keep serving.
        Thread.currentThread().join();
    }
}
