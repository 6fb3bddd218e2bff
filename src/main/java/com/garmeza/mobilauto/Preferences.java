package com.garmeza.mobilauto;

import com.codename1.io.Storage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * Single store of what the app keeps between runs (login, locale, theme, servers, server settings,
 * messages, font, navigator, order filters and sort, notification switches) and of the settings the
 * server sends. save() and restore() keep it as one XML document in CN1 Storage.
 */
public class Preferences {
    /**
     * Name of the stored document in CN1 Storage.
     */
    protected static final String STORAGE_NAME = "preferences";
    protected static final int TRANSACTION_LIST_LIMIT_DEFAULT = 20;

    protected static Preferences instance = null;

    protected boolean saved = false;
    protected boolean restored = false;
    protected boolean paused = false;
    protected boolean loginSuccess = false;
    /**
     * Local time minus server time, in ms.
     */
    protected long serverTimeDelta = 0;

    protected String login = null;
    protected String password = null;
    protected String locale = null;
    protected String themeName = null;
    protected ServerDataList serverDataList = new ServerDataList();

    /**
     * The last settings document the server sent, kept as parsed so save() can store it.
     */
    protected MessageNode serverDataNode = null;

    protected int orderMode = 0;
    protected Vector<Integer> takeVector = new Vector<Integer>();
    protected int trackingLocationUpdateInterval = 0;
    protected int trackingLocationLogUpdateInterval = 0;
    protected boolean trackingLocationMandatory = false;
    protected String currencySymbol = "";
    protected boolean fuelEnabled = false;
    protected String fuelURL = "";
    protected String dispatcherPhoneNumber = "";
    protected byte roundingDigit = 2;
    protected int roundingMode = 0;
    protected int roundingDenominator = 1;
    protected int transactionListLimit = TRANSACTION_LIST_LIMIT_DEFAULT;
    protected int orderListLineCutCount = 0;
    protected int sectorListLineCutCount = 0;
    protected Taximeter taximeter = null;

    /**
     * Get instance
     * @return The instance, created on the first call
     */
    public static Preferences getInstance() {
        if (instance == null)
            instance = new Preferences();
        return instance;
    }

    /**
     * Save everything kept between runs to storage
     */
    public void save() {
        MessageNode node = new MessageNode();
        node.setName("preferences");
        // The version the document is written with; restore hands it to the readers that need it.
        node.addChild("v", PlatformUtilities.getSoftwareVersion());
        node.addChild("login", login);
        node.addChild("password", password);
        node.addChild("locale", locale);
        node.addChild("theme", themeName);
        MessageNode serverDataListNode = serverDataList.serialize();
        if (serverDataListNode != null)
            node.addChild("servers").addChild(serverDataListNode);
        node.addChild("tsid", Integer.toString(serverDataList.getTaxiServiceId()));
        if (serverDataNode != null) {
            serverDataNode.setName("settings");
            node.addChild(serverDataNode);
        }
        // Written after the settings, so on restore the driver's own line-cut counts win.
        node.addChild("order_line_cut", Integer.toString(orderListLineCutCount));
        node.addChild("sector_line_cut", Integer.toString(sectorListLineCutCount));
        // The interface options of InterfaceForm: the full-screen mode bits.
        node.addChild("screen_mode", Integer.toString(ImplementationFactoryFullScreen.getInstanceFullScreen().getMode()));
        node.addChild(MessageDataList.getInstance().serialize());
        MessageNode fontNode = InterfaceUtilities.serializeDefaultFont();
        if (fontNode != null)
            node.addChild("font").addChild(fontNode);
        PlatformUtilities.serializePreferencesNavigatorNode(node);
        FilterList filterList = FilterList.getInstance();
        MessageNode filterListNode = filterList == null ? null : filterList.serialize();
        if (filterListNode != null)
            node.addChild("filters").addChild(filterListNode);
        node.addChild("sort").addChild(SortList.getInstance().serialize());
        node.addChild(NotificationPlayer.getInstance().serialize());

        String text = PlatformUtilities.serializeXML(node);
        if (Utilities.isStringEmpty(text, false))
            return;
        try {
            OutputStream outputStream = Storage.getInstance().createOutputStream(STORAGE_NAME);
            try {
                outputStream.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Utilities.log("Preferences.save:" + e.toString());
        }
    }

    /**
     * Restore what save() stored
     * @return Result (true - a stored document was read, false - none or unreadable)
     */
    public boolean restore() {
        MessageNode node = null;
        try {
            if (!Storage.getInstance().exists(STORAGE_NAME))
                return false;
            InputStream inputStream = Storage.getInstance().createInputStream(STORAGE_NAME);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, length);
                node = PlatformUtilities.parseXML(outputStream.toByteArray(), "UTF-8");
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Utilities.log("Preferences.restore:" + e.toString());
        }
        if (node == null)
            return false;

        String version = null;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child != null && Comparator.compare(child.getName().trim().toLowerCase(), "v") == 1)
                version = child.getText().trim();
        }

        int taxiServiceId = 0;
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child == null)
                continue;
            String name = child.getName().trim().toLowerCase();
            if (Comparator.compare(name, "login") == 1)
                login = child.getText();
            else if (Comparator.compare(name, "password") == 1)
                password = child.getText();
            else if (Comparator.compare(name, "locale") == 1)
                locale = child.getText().trim();
            else if (Comparator.compare(name, "theme") == 1)
                themeName = child.getText().trim();
            else if (Comparator.compare(name, "servers") == 1 && child.getChild(0) != null)
                serverDataList.parse(child.getChild(0));
            else if (Comparator.compare(name, "tsid") == 1)
                taxiServiceId = Utilities.stringToInteger(child.getText().trim(), 0);
            else if (Comparator.compare(name, "settings") == 1)
                parseServerData(child, false);
            else if (Comparator.compare(name, "order_line_cut") == 1)
                orderListLineCutCount = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "sector_line_cut") == 1)
                sectorListLineCutCount = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "screen_mode") == 1)
                ImplementationFactoryFullScreen.getInstanceFullScreen().setMode(Taximeter.intValue(child, 0));
            else if (Comparator.compare(name, "e") == 1)
                MessageDataList.getInstance().parse(child);
            else if (Comparator.compare(name, "font") == 1 && child.getChild(0) != null)
                InterfaceUtilities.parseDefaultFont(child.getChild(0));
            else if (Comparator.compare(name, "nav") == 1)
                PlatformUtilities.parsePreferencesNavigatorNode(child, version);
            else if (Comparator.compare(name, "filters") == 1 && child.getChild(0) != null && FilterList.getInstance() != null)
                FilterList.getInstance().parse(child.getChild(0));
            else if (Comparator.compare(name, "sort") == 1 && child.getChild(0) != null)
                SortList.getInstance().parse(child.getChild(0));
            else if (Comparator.compare(name, "notifications") == 1)
                NotificationPlayer.getInstance().parse(child);
        }
        // Set after the list, so a list that does not carry the id keeps the stored one.
        if (Utilities.isIntegerPositive(taxiServiceId))
            serverDataList.setTaxiServiceId(taxiServiceId);
        return true;
    }

    /**
     * Set saved
     * @param saved Saved
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Set restored
     * @param restored Restored
     */
    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    /**
     * Is paused
     * @return Is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Set paused
     * @param paused Paused
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Get login success
     * @return Login success
     */
    public boolean getLoginSuccess() {
        return loginSuccess;
    }

    /**
     * Set login success
     * @param loginSuccess Login success
     */
    public void setLoginSuccess(boolean loginSuccess) {
        this.loginSuccess = loginSuccess;
    }

    /**
     * Get server time delta
     * @return Local time minus server time, ms
     */
    public long getServerTimeDelta() {
        return serverTimeDelta;
    }

    /**
     * Set server time delta
     * @param serverTimeDelta Local time minus server time, ms
     */
    public void setServerTimeDelta(long serverTimeDelta) {
        this.serverTimeDelta = serverTimeDelta;
    }

    /**
     * Parse server data and save
     * @param data Settings document
     */
    public void parseServerData(String data) {
        parseServerData(data, true);
    }

    /**
     * Parse the settings the server sends as the text of the login answer (message 22, result 0)
     * and of message 201.
     *
     * The text is one XML document. Every document is complete: an element left out takes its
     * neutral default, except the line-cut counts (the driver may change them) and the menus, which
     * keep their present values. Element names are matched
     * trimmed and lower-cased; numbers are plain decimals (dot); flags are 1 or 0; times are ms;
     * "i" is one list entry.
     * <pre>
     * &lt;settings&gt;
     *   &lt;order_mode&gt;            int, bit 1 mixed mode, bit 2 preliminary list (0)
     *   &lt;take&gt;&lt;i&gt;minutes&lt;/i&gt;...  take-time vector, 0 or less = own value (empty)
     *   &lt;tracking_interval&gt;     location tracking interval, ms, 0 = off (0)
     *   &lt;tracking_log_interval&gt; location log interval, ms (0)
     *   &lt;tracking_mandatory&gt;    flag (0)
     *   &lt;currency&gt;              currency symbol ("")
     *   &lt;fuel&gt;                  flag, fuel page on (0)
     *   &lt;fuel_url&gt;              fuel page URL ("")
     *   &lt;dispatcher_phone&gt;      the dispatcher's phone number ("")
     *   &lt;rounding_digit&gt;        digits after the point (2)
     *   &lt;rounding_mode&gt;         int (0)
     *   &lt;rounding_denominator&gt;  int (1)
     *   &lt;transaction_limit&gt;     transaction page size, above 0 (20)
     *   &lt;order_line_cut&gt;        order list line cut count, 0 = none (kept)
     *   &lt;sector_line_cut&gt;       sector list line cut count, 0 = none (kept)
     *   &lt;menu&gt;&lt;i&gt;key&lt;/i&gt;...      options-menu positions, OptionsForm keys (kept)
     *   &lt;order_menu&gt;&lt;i&gt;key&lt;/i&gt;... order-card button positions, OrderForm keys (kept)
     *   &lt;taximeter&gt;...         tariffs, read by Taximeter.parse (none: no taximeter)
     * &lt;/settings&gt;
     * </pre>
     * @param data Settings document
     * @param isSaveNeeded Save the preferences afterwards (the login answer's caller saves itself)
     */
    public void parseServerData(String data, boolean isSaveNeeded) {
        if (Utilities.isStringEmpty(data, true))
            return;
        MessageNode node = PlatformUtilities.parseXML(data.trim().getBytes(StandardCharsets.UTF_8), "UTF-8");
        if (node == null) {
            Utilities.log("Preferences.parseServerData: not a settings document");
            return;
        }
        parseServerData(node, true);
        if (isSaveNeeded)
            save();
    }

    /**
     * Parse a settings document node
     * @param node Node
     * @param isMenuApplied Apply the menus' positions (not on restore, before the forms exist)
     */
    protected void parseServerData(MessageNode node, boolean isMenuApplied) {
        serverDataNode = node;
        orderMode = 0;
        takeVector = new Vector<Integer>();
        trackingLocationUpdateInterval = 0;
        trackingLocationLogUpdateInterval = 0;
        trackingLocationMandatory = false;
        currencySymbol = "";
        fuelEnabled = false;
        fuelURL = "";
        dispatcherPhoneNumber = "";
        roundingDigit = 2;
        roundingMode = 0;
        roundingDenominator = 1;
        transactionListLimit = TRANSACTION_LIST_LIMIT_DEFAULT;
        taximeter = null;

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            MessageNode child = node.getChild(i);
            if (child == null)
                continue;
            String name = child.getName().trim().toLowerCase();
            if (Comparator.compare(name, "order_mode") == 1)
                orderMode = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "take") == 1) {
                int itemCount = child.getChildCount();
                for (int j = 0; j < itemCount; j++) {
                    if (child.getChild(j) != null)
                        takeVector.addElement(Integer.valueOf(Taximeter.intValue(child.getChild(j), 0)));
                }
            }
            else if (Comparator.compare(name, "tracking_interval") == 1)
                trackingLocationUpdateInterval = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "tracking_log_interval") == 1)
                trackingLocationLogUpdateInterval = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "tracking_mandatory") == 1)
                trackingLocationMandatory = Taximeter.booleanValue(child);
            else if (Comparator.compare(name, "currency") == 1)
                currencySymbol = child.getText().trim();
            else if (Comparator.compare(name, "fuel") == 1)
                fuelEnabled = Taximeter.booleanValue(child);
            else if (Comparator.compare(name, "fuel_url") == 1)
                fuelURL = child.getText().trim();
            else if (Comparator.compare(name, "dispatcher_phone") == 1)
                dispatcherPhoneNumber = child.getText().trim();
            else if (Comparator.compare(name, "rounding_digit") == 1)
                roundingDigit = (byte)Taximeter.intValue(child, 2);
            else if (Comparator.compare(name, "rounding_mode") == 1)
                roundingMode = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "rounding_denominator") == 1)
                roundingDenominator = Taximeter.intValue(child, 1);
            else if (Comparator.compare(name, "transaction_limit") == 1) {
                // The transaction list cannot page with a limit of 0 or less.
                int limit = Taximeter.intValue(child, 0);
                if (limit > 0)
                    transactionListLimit = limit;
            }
            else if (Comparator.compare(name, "order_line_cut") == 1)
                orderListLineCutCount = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "sector_line_cut") == 1)
                sectorListLineCutCount = Taximeter.intValue(child, 0);
            else if (Comparator.compare(name, "menu") == 1 && isMenuApplied)
                parsePositions(child, OptionsForm.getInstance().insureVectorPositions());
            else if (Comparator.compare(name, "order_menu") == 1 && isMenuApplied)
                parsePositions(child, OrderForm.getInstance().insureVectorPositions());
            else if (Comparator.compare(name, "taximeter") == 1) {
                taximeter = new Taximeter();
                taximeter.parse(child);
            }
        }
    }

    /**
     * Replace a form's button positions with the items of a settings list
     * @param node List node, one "i" a position
     * @param positions The form's live position list
     */
    protected static void parsePositions(MessageNode node, Vector<String> positions) {
        positions.removeAllElements();
        int itemCount = node.getChildCount();
        for (int j = 0; j < itemCount; j++) {
            MessageNode item = node.getChild(j);
            String position = item == null ? null : item.getText().trim().toLowerCase();
            if (!Utilities.isStringEmpty(position, false))
                positions.addElement(position);
        }
    }

    /**
     * Get theme name
     * @return Theme name
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * Set theme name and apply the theme
     * @param themeName Theme name
     */
    public void setThemeName(String themeName) {
        setThemeName(themeName, true);
    }

    /**
     * Set theme name
     * @param themeName Theme name
     * @param isApplied Apply the theme through InterfaceUtilities.setTheme (false only stores it)
     */
    public void setThemeName(String themeName, boolean isApplied) {
        this.themeName = themeName;
        if (isApplied)
            InterfaceUtilities.setTheme(themeName);
    }

    /**
     * Get locale
     * @return Locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Set locale
     * @param locale Locale
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Get login
     * @return Login
     */
    public String getLogin() {
        return login;
    }

    /**
     * Set login
     * @param login Login
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Get password
     * @return Password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set password
     * @param password Password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get server data list
     * @return Server data list, never null
     */
    public ServerDataList getServerDataList() {
        return serverDataList;
    }

    /**
     * Get order mode
     * @return Order mode (bit 1 - mixed mode, bit 2 - preliminary list)
     */
    public int getOrderMode() {
        return orderMode;
    }

    /**
     * Get take vector count
     * @return Take vector count
     */
    public int getTakeVectorCount() {
        return takeVector.size();
    }

    /**
     * Get take vector item
     * @param index Index
     * @return Minutes, 0 for an index out of range
     */
    public int getTakeVectorItem(int index) {
        if (index < 0 || index >= takeVector.size())
            return 0;
        return takeVector.elementAt(index).intValue();
    }

    /**
     * Get tracking location update interval
     * @return Interval, ms (0 - tracking off)
     */
    public int getTrackingLocationUpdateInterval() {
        return trackingLocationUpdateInterval;
    }

    /**
     * Get tracking location log update interval
     * @return Interval, ms
     */
    public int getTrackingLocationLogUpdateInterval() {
        return trackingLocationLogUpdateInterval;
    }

    /**
     * Is tracking location mandatory
     * @return Is tracking location mandatory
     */
    public boolean isTrackingLocationMandatory() {
        return trackingLocationMandatory;
    }

    /**
     * Get currency symbol
     * @return Currency symbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Is fuel enabled
     * @return Is fuel enabled
     */
    public boolean isFuelEnabled() {
        return fuelEnabled;
    }

    /**
     * Get fuel URL
     * @return Fuel URL
     */
    public String getFuelURL() {
        return fuelURL;
    }

    /**
     * Get the dispatcher's phone number
     * @return Phone number, "" when the server gives none
     */
    public String getDispatcherPhoneNumber() {
        return dispatcherPhoneNumber;
    }

    /**
     * Get rounding digit
     * @return Digits after the point
     */
    public byte getRoundingDigit() {
        return roundingDigit;
    }

    /**
     * Get rounding mode
     * @return Rounding mode
     */
    public int getRoundingMode() {
        return roundingMode;
    }

    /**
     * Get rounding denominator
     * @return Rounding denominator
     */
    public int getRoundingDenominator() {
        return roundingDenominator;
    }

    /**
     * Get transaction list limit
     * @return Transaction page size, above 0
     */
    public int getTransactionListLimit() {
        return transactionListLimit;
    }

    /**
     * Get order list line cut count
     * @return Line cut count (0 - none)
     */
    public int getOrderListLineCutCount() {
        return orderListLineCutCount;
    }

    /**
     * Set order list line cut count
     * @param orderListLineCutCount Line cut count (0 - none)
     */
    public void setOrderListLineCutCount(int orderListLineCutCount) {
        this.orderListLineCutCount = orderListLineCutCount;
    }

    /**
     * Get sector list line cut count
     * @return Line cut count (0 - none)
     */
    public int getSectorListLineCutCount() {
        return sectorListLineCutCount;
    }

    /**
     * Set sector list line cut count
     * @param sectorListLineCutCount Line cut count (0 - none)
     */
    public void setSectorListLineCutCount(int sectorListLineCutCount) {
        this.sectorListLineCutCount = sectorListLineCutCount;
    }

    /**
     * Get taximeter
     * @return Taximeter settings, null when the server sent none
     */
    public Taximeter getTaximeter() {
        return taximeter;
    }

    /**
     * Taximeter tariffs. The plain values come from the server (or an order's own tariff data); the
     * default* values are the ones car types, markups and sector groups change on a working copy.
     * Neutral values: tariffs, amounts and distances -1 (not given), adds 0, coefficients 1.
     *
     * The taximeter element (in the settings document or an order's tariff data) holds, all
     * optional, with the neutral value in brackets:
     * <pre>
     * enabled, automatic_sectors, wait_enabled, minimal_net_active, car_type_list_full  flags (0)
     * parameters (0; bit 8 - minimal net by trip distance only), street_parameters (0; bit 1 -
     *   street orders need registration)
     * location_interval ms (1000), start_radius m (0)
     * wait_free, idle_free, idle_over_speed ms (0); wait_speed, idle_speed km/h (0)
     * tariff per km (-1), tariff_add (0), tariff_coefficient (1), cost_add (0), cost_coefficient (1)
     * minimal_type (0; 1 - whole cost, 2 - up to the minimal distance), minimal_distance m (-1),
     *   minimal_amount (-1), minimal_amount_add (0), minimal_amount_coefficient (1),
     *   minimal_seating (0)
     * wait_amount per min (-1), wait_amount_add (0), wait_amount_coefficient (1),
     *   idle_amount per min (-1)
     * country_tariff (-1), country_tariff_add (0), country_tariff_coefficient (1),
     *   country_cost_add (0), country_cost_coefficient (1)
     * round_trip_mode (0), round_trip_value (-1); round_trip_tariff (-1), round_trip_tariff_add
     *   (0), round_trip_tariff_coefficient (1), round_trip_cost_add (0),
     *   round_trip_cost_coefficient (1)
     * markups: i {name, mask, mode, amount}
     * car_types: i {id, name, default, parameters, tariff, tariff_add, tariff_coefficient,
     *   cost_add, cost_coefficient, wait_amount, wait_amount_add, wait_amount_coefficient,
     *   minimal_type, minimal_distance, minimal_amount, minimal_amount_add,
     *   minimal_amount_coefficient, country_mode, country_value, round_trip_mode,
     *   round_trip_value}
     * sector_groups: i {id, parameters, mode, amount, minimal_distance km, minimal_order_cost,
     *   sectors: i sector id (0 - country)}
     * minimal_net: i {distance m, parameters, tariff, minimal}
     * discount_custom: i {parameters, value_parameters, value, maximum, compensation,
     *   compensation_maximum}
     * discount_base {plan_id, mode, and the discount_custom fields}
     * discount_accumulative {plan_id, balance, and the discount_custom fields}
     * discount_bonus_trip {plan_id, trip_count, and the discount_custom fields}
     * </pre>
     * Modes of updateTariff, markups and sector groups: 0 tariff, 1 tariff add, 2 tariff
     * coefficient, 3 cost add, 4 cost coefficient. An order's own tariff data has the same form;
     * set(order taximeter, true) lays the values it gives over the global ones.
     */
    public static class Taximeter {
        /**
         * Neutral values, against which set(..., true) tells what a source gives.
         */
        protected static final Taximeter NEUTRAL = new Taximeter();

        protected boolean enabled = false;
        protected boolean automaticSectorGroupEnabled = false;
        protected boolean waitEnabled = false;
        protected boolean minimalNetActive = false;
        protected boolean carTypeListFull = false;
        protected int parameters = 0;
        protected int onStreetOrderParameters = 0;
        protected int locationUpdateInterval = 1000;
        protected int startMaximumRadius = 0;
        protected long waitFreeInterval = 0;
        protected long idleFreeInterval = 0;
        protected long idleOverSpeedInterval = 0;
        protected float waitSpeed = 0.0f;
        protected float idleSpeed = 0.0f;

        protected double tariff = -1.0;
        protected int minimalType = 0;
        protected double minimalDistance = -1.0;
        protected double minimalAmount = -1.0;
        protected double minimalSeating = 0.0;
        protected double waitAmount = -1.0;
        protected double idleAmount = -1.0;
        protected int countryRoundTripMode = 0;
        protected double countryRoundTripValue = -1.0;

        protected double defaultTariff = -1.0;
        protected double defaultTariffAdd = 0.0;
        protected double defaultTariffCoefficient = 1.0;
        protected double defaultCostAdd = 0.0;
        protected double defaultCostCoefficient = 1.0;
        protected double defaultCountryTariff = -1.0;
        protected double defaultCountryTariffAdd = 0.0;
        protected double defaultCountryTariffCoefficient = 1.0;
        protected double defaultCountryCostAdd = 0.0;
        protected double defaultCountryCostCoefficient = 1.0;
        protected double defaultCountryRoundTripTariff = -1.0;
        protected double defaultCountryRoundTripTariffAdd = 0.0;
        protected double defaultCountryRoundTripTariffCoefficient = 1.0;
        protected double defaultCountryRoundTripCostAdd = 0.0;
        protected double defaultCountryRoundTripCostCoefficient = 1.0;
        protected int defaultMinimalType = -1;
        protected double defaultMinimalDistance = -1.0;
        protected double defaultMinimalAmount = -1.0;
        protected double defaultMinimalAmountAdd = 0.0;
        protected double defaultMinimalAmountCoefficient = 1.0;
        protected double defaultWaitAmount = -1.0;
        protected double defaultWaitAmountAdd = 0.0;
        protected double defaultWaitAmountCoefficient = 1.0;

        protected Vector<MarkupItem> markupList = new Vector<MarkupItem>();
        protected Vector<CarTypeItem> carTypeList = new Vector<CarTypeItem>();
        protected Vector<SectorGroupItem> sectorGroupVector = new Vector<SectorGroupItem>();
        protected Vector<MinimalNetItem> minimalNet = new Vector<MinimalNetItem>();
        protected Vector<ClientDiscountCustom> defaultClientDiscountCustomVector = new Vector<ClientDiscountCustom>();
        protected ClientDiscountPlanBase defaultClientDiscountPlanBase = null;
        protected ClientDiscountPlanAccumulative defaultClientDiscountPlanAccumulative = null;
        protected ClientDiscountPlanBonusTrip defaultClientDiscountPlanBonusTrip = null;

        /**
         * Constructor with neutral values
         */
        public Taximeter() {
            super();
        }

        /**
         * Copy constructor
         * @param taximeter Source (null - neutral values)
         */
        public Taximeter(Taximeter taximeter) {
            super();
            set(taximeter, false);
        }

        /**
         * Copy the values of another taximeter
         * @param taximeter Source (null - nothing changes)
         * @param isOverlay Copy only the values the source gives (not neutral, lists not empty), so
         * an order's own tariff data lies over the global settings; onto a new taximeter this is
         * a full copy
         */
        public void set(Taximeter taximeter, boolean isOverlay) {
            if (taximeter == null)
                return;
            enabled = taximeter.enabled || (isOverlay && enabled);
            automaticSectorGroupEnabled = taximeter.automaticSectorGroupEnabled || (isOverlay && automaticSectorGroupEnabled);
            waitEnabled = taximeter.waitEnabled || (isOverlay && waitEnabled);
            minimalNetActive = taximeter.minimalNetActive || (isOverlay && minimalNetActive);
            carTypeListFull = taximeter.carTypeListFull || (isOverlay && carTypeListFull);
            parameters = isOverlay && taximeter.parameters == NEUTRAL.parameters ? parameters : taximeter.parameters;
            onStreetOrderParameters = isOverlay && taximeter.onStreetOrderParameters == NEUTRAL.onStreetOrderParameters ? onStreetOrderParameters : taximeter.onStreetOrderParameters;
            locationUpdateInterval = isOverlay && taximeter.locationUpdateInterval == NEUTRAL.locationUpdateInterval ? locationUpdateInterval : taximeter.locationUpdateInterval;
            startMaximumRadius = isOverlay && taximeter.startMaximumRadius == NEUTRAL.startMaximumRadius ? startMaximumRadius : taximeter.startMaximumRadius;
            waitFreeInterval = isOverlay && taximeter.waitFreeInterval == NEUTRAL.waitFreeInterval ? waitFreeInterval : taximeter.waitFreeInterval;
            idleFreeInterval = isOverlay && taximeter.idleFreeInterval == NEUTRAL.idleFreeInterval ? idleFreeInterval : taximeter.idleFreeInterval;
            idleOverSpeedInterval = isOverlay && taximeter.idleOverSpeedInterval == NEUTRAL.idleOverSpeedInterval ? idleOverSpeedInterval : taximeter.idleOverSpeedInterval;
            waitSpeed = isOverlay && taximeter.waitSpeed == NEUTRAL.waitSpeed ? waitSpeed : taximeter.waitSpeed;
            idleSpeed = isOverlay && taximeter.idleSpeed == NEUTRAL.idleSpeed ? idleSpeed : taximeter.idleSpeed;
            tariff = isOverlay && taximeter.tariff == NEUTRAL.tariff ? tariff : taximeter.tariff;
            minimalType = isOverlay && taximeter.minimalType == NEUTRAL.minimalType ? minimalType : taximeter.minimalType;
            minimalDistance = isOverlay && taximeter.minimalDistance == NEUTRAL.minimalDistance ? minimalDistance : taximeter.minimalDistance;
            minimalAmount = isOverlay && taximeter.minimalAmount == NEUTRAL.minimalAmount ? minimalAmount : taximeter.minimalAmount;
            minimalSeating = isOverlay && taximeter.minimalSeating == NEUTRAL.minimalSeating ? minimalSeating : taximeter.minimalSeating;
            waitAmount = isOverlay && taximeter.waitAmount == NEUTRAL.waitAmount ? waitAmount : taximeter.waitAmount;
            idleAmount = isOverlay && taximeter.idleAmount == NEUTRAL.idleAmount ? idleAmount : taximeter.idleAmount;
            countryRoundTripMode = isOverlay && taximeter.countryRoundTripMode == NEUTRAL.countryRoundTripMode ? countryRoundTripMode : taximeter.countryRoundTripMode;
            countryRoundTripValue = isOverlay && taximeter.countryRoundTripValue == NEUTRAL.countryRoundTripValue ? countryRoundTripValue : taximeter.countryRoundTripValue;
            defaultTariff = isOverlay && taximeter.defaultTariff == NEUTRAL.defaultTariff ? defaultTariff : taximeter.defaultTariff;
            defaultTariffAdd = isOverlay && taximeter.defaultTariffAdd == NEUTRAL.defaultTariffAdd ? defaultTariffAdd : taximeter.defaultTariffAdd;
            defaultTariffCoefficient = isOverlay && taximeter.defaultTariffCoefficient == NEUTRAL.defaultTariffCoefficient ? defaultTariffCoefficient : taximeter.defaultTariffCoefficient;
            defaultCostAdd = isOverlay && taximeter.defaultCostAdd == NEUTRAL.defaultCostAdd ? defaultCostAdd : taximeter.defaultCostAdd;
            defaultCostCoefficient = isOverlay && taximeter.defaultCostCoefficient == NEUTRAL.defaultCostCoefficient ? defaultCostCoefficient : taximeter.defaultCostCoefficient;
            defaultCountryTariff = isOverlay && taximeter.defaultCountryTariff == NEUTRAL.defaultCountryTariff ? defaultCountryTariff : taximeter.defaultCountryTariff;
            defaultCountryTariffAdd = isOverlay && taximeter.defaultCountryTariffAdd == NEUTRAL.defaultCountryTariffAdd ? defaultCountryTariffAdd : taximeter.defaultCountryTariffAdd;
            defaultCountryTariffCoefficient = isOverlay && taximeter.defaultCountryTariffCoefficient == NEUTRAL.defaultCountryTariffCoefficient ? defaultCountryTariffCoefficient : taximeter.defaultCountryTariffCoefficient;
            defaultCountryCostAdd = isOverlay && taximeter.defaultCountryCostAdd == NEUTRAL.defaultCountryCostAdd ? defaultCountryCostAdd : taximeter.defaultCountryCostAdd;
            defaultCountryCostCoefficient = isOverlay && taximeter.defaultCountryCostCoefficient == NEUTRAL.defaultCountryCostCoefficient ? defaultCountryCostCoefficient : taximeter.defaultCountryCostCoefficient;
            defaultCountryRoundTripTariff = isOverlay && taximeter.defaultCountryRoundTripTariff == NEUTRAL.defaultCountryRoundTripTariff ? defaultCountryRoundTripTariff : taximeter.defaultCountryRoundTripTariff;
            defaultCountryRoundTripTariffAdd = isOverlay && taximeter.defaultCountryRoundTripTariffAdd == NEUTRAL.defaultCountryRoundTripTariffAdd ? defaultCountryRoundTripTariffAdd : taximeter.defaultCountryRoundTripTariffAdd;
            defaultCountryRoundTripTariffCoefficient = isOverlay && taximeter.defaultCountryRoundTripTariffCoefficient == NEUTRAL.defaultCountryRoundTripTariffCoefficient ? defaultCountryRoundTripTariffCoefficient : taximeter.defaultCountryRoundTripTariffCoefficient;
            defaultCountryRoundTripCostAdd = isOverlay && taximeter.defaultCountryRoundTripCostAdd == NEUTRAL.defaultCountryRoundTripCostAdd ? defaultCountryRoundTripCostAdd : taximeter.defaultCountryRoundTripCostAdd;
            defaultCountryRoundTripCostCoefficient = isOverlay && taximeter.defaultCountryRoundTripCostCoefficient == NEUTRAL.defaultCountryRoundTripCostCoefficient ? defaultCountryRoundTripCostCoefficient : taximeter.defaultCountryRoundTripCostCoefficient;
            defaultMinimalType = isOverlay && taximeter.defaultMinimalType == NEUTRAL.defaultMinimalType ? defaultMinimalType : taximeter.defaultMinimalType;
            defaultMinimalDistance = isOverlay && taximeter.defaultMinimalDistance == NEUTRAL.defaultMinimalDistance ? defaultMinimalDistance : taximeter.defaultMinimalDistance;
            defaultMinimalAmount = isOverlay && taximeter.defaultMinimalAmount == NEUTRAL.defaultMinimalAmount ? defaultMinimalAmount : taximeter.defaultMinimalAmount;
            defaultMinimalAmountAdd = isOverlay && taximeter.defaultMinimalAmountAdd == NEUTRAL.defaultMinimalAmountAdd ? defaultMinimalAmountAdd : taximeter.defaultMinimalAmountAdd;
            defaultMinimalAmountCoefficient = isOverlay && taximeter.defaultMinimalAmountCoefficient == NEUTRAL.defaultMinimalAmountCoefficient ? defaultMinimalAmountCoefficient : taximeter.defaultMinimalAmountCoefficient;
            defaultWaitAmount = isOverlay && taximeter.defaultWaitAmount == NEUTRAL.defaultWaitAmount ? defaultWaitAmount : taximeter.defaultWaitAmount;
            defaultWaitAmountAdd = isOverlay && taximeter.defaultWaitAmountAdd == NEUTRAL.defaultWaitAmountAdd ? defaultWaitAmountAdd : taximeter.defaultWaitAmountAdd;
            defaultWaitAmountCoefficient = isOverlay && taximeter.defaultWaitAmountCoefficient == NEUTRAL.defaultWaitAmountCoefficient ? defaultWaitAmountCoefficient : taximeter.defaultWaitAmountCoefficient;
            // The lists are shared: their items never change, and parse builds new lists.
            if (!isOverlay || !taximeter.markupList.isEmpty())
                markupList = taximeter.markupList;
            if (!isOverlay || !taximeter.carTypeList.isEmpty())
                carTypeList = taximeter.carTypeList;
            if (!isOverlay || !taximeter.sectorGroupVector.isEmpty())
                sectorGroupVector = taximeter.sectorGroupVector;
            if (!isOverlay || !taximeter.minimalNet.isEmpty())
                minimalNet = taximeter.minimalNet;
            if (!isOverlay || !taximeter.defaultClientDiscountCustomVector.isEmpty())
                defaultClientDiscountCustomVector = taximeter.defaultClientDiscountCustomVector;
            if (!isOverlay || taximeter.defaultClientDiscountPlanBase != null)
                defaultClientDiscountPlanBase = taximeter.defaultClientDiscountPlanBase;
            if (!isOverlay || taximeter.defaultClientDiscountPlanAccumulative != null)
                defaultClientDiscountPlanAccumulative = taximeter.defaultClientDiscountPlanAccumulative;
            if (!isOverlay || taximeter.defaultClientDiscountPlanBonusTrip != null)
                defaultClientDiscountPlanBonusTrip = taximeter.defaultClientDiscountPlanBonusTrip;
        }

        /**
         * Parse a taximeter element; only the elements given change, a list given replaces the
         * list (see the class comment for the form)
         * @param node Node
         * @return Result (true - ok, false - no node)
         */
        public boolean parse(MessageNode node) {
            if (node == null)
                return false;
            int count = node.getChildCount();
            for (int i = 0; i < count; i++) {
                MessageNode child = node.getChild(i);
                if (child == null)
                    continue;
                String name = child.getName().trim().toLowerCase();
                if (Comparator.compare(name, "enabled") == 1)
                    enabled = booleanValue(child);
                else if (Comparator.compare(name, "automatic_sectors") == 1)
                    automaticSectorGroupEnabled = booleanValue(child);
                else if (Comparator.compare(name, "wait_enabled") == 1)
                    waitEnabled = booleanValue(child);
                else if (Comparator.compare(name, "minimal_net_active") == 1)
                    minimalNetActive = booleanValue(child);
                else if (Comparator.compare(name, "car_type_list_full") == 1)
                    carTypeListFull = booleanValue(child);
                else if (Comparator.compare(name, "parameters") == 1)
                    parameters = intValue(child, 0);
                else if (Comparator.compare(name, "street_parameters") == 1)
                    onStreetOrderParameters = intValue(child, 0);
                else if (Comparator.compare(name, "location_interval") == 1)
                    locationUpdateInterval = intValue(child, 1000);
                else if (Comparator.compare(name, "start_radius") == 1)
                    startMaximumRadius = intValue(child, 0);
                else if (Comparator.compare(name, "wait_free") == 1)
                    waitFreeInterval = (long)doubleValue(child, 0.0);
                else if (Comparator.compare(name, "idle_free") == 1)
                    idleFreeInterval = (long)doubleValue(child, 0.0);
                else if (Comparator.compare(name, "idle_over_speed") == 1)
                    idleOverSpeedInterval = (long)doubleValue(child, 0.0);
                else if (Comparator.compare(name, "wait_speed") == 1)
                    waitSpeed = (float)doubleValue(child, 0.0);
                else if (Comparator.compare(name, "idle_speed") == 1)
                    idleSpeed = (float)doubleValue(child, 0.0);
                else if (Comparator.compare(name, "tariff") == 1)
                    tariff = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "tariff_add") == 1)
                    defaultTariffAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "tariff_coefficient") == 1)
                    defaultTariffCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "cost_add") == 1)
                    defaultCostAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "cost_coefficient") == 1)
                    defaultCostCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "minimal_type") == 1)
                    minimalType = intValue(child, 0);
                else if (Comparator.compare(name, "minimal_distance") == 1)
                    minimalDistance = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "minimal_amount") == 1)
                    minimalAmount = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "minimal_amount_add") == 1)
                    defaultMinimalAmountAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "minimal_amount_coefficient") == 1)
                    defaultMinimalAmountCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "minimal_seating") == 1)
                    minimalSeating = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "wait_amount") == 1)
                    waitAmount = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "wait_amount_add") == 1)
                    defaultWaitAmountAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "wait_amount_coefficient") == 1)
                    defaultWaitAmountCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "idle_amount") == 1)
                    idleAmount = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "country_tariff") == 1)
                    defaultCountryTariff = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "country_tariff_add") == 1)
                    defaultCountryTariffAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "country_tariff_coefficient") == 1)
                    defaultCountryTariffCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "country_cost_add") == 1)
                    defaultCountryCostAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "country_cost_coefficient") == 1)
                    defaultCountryCostCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "round_trip_mode") == 1)
                    countryRoundTripMode = intValue(child, 0);
                else if (Comparator.compare(name, "round_trip_value") == 1)
                    countryRoundTripValue = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "round_trip_tariff") == 1)
                    defaultCountryRoundTripTariff = doubleValue(child, -1.0);
                else if (Comparator.compare(name, "round_trip_tariff_add") == 1)
                    defaultCountryRoundTripTariffAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "round_trip_tariff_coefficient") == 1)
                    defaultCountryRoundTripTariffCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "round_trip_cost_add") == 1)
                    defaultCountryRoundTripCostAdd = doubleValue(child, 0.0);
                else if (Comparator.compare(name, "round_trip_cost_coefficient") == 1)
                    defaultCountryRoundTripCostCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                else if (Comparator.compare(name, "markups") == 1)
                    markupList = parseList(child, MarkupItem::new);
                else if (Comparator.compare(name, "car_types") == 1)
                    carTypeList = parseList(child, CarTypeItem::new);
                else if (Comparator.compare(name, "sector_groups") == 1)
                    sectorGroupVector = parseList(child, SectorGroupItem::new);
                else if (Comparator.compare(name, "minimal_net") == 1)
                    minimalNet = parseList(child, MinimalNetItem::new);
                else if (Comparator.compare(name, "discount_custom") == 1)
                    defaultClientDiscountCustomVector = parseList(child, ClientDiscountCustom::new);
                else if (Comparator.compare(name, "discount_base") == 1) {
                    defaultClientDiscountPlanBase = new ClientDiscountPlanBase();
                    defaultClientDiscountPlanBase.parse(child);
                }
                else if (Comparator.compare(name, "discount_accumulative") == 1) {
                    defaultClientDiscountPlanAccumulative = new ClientDiscountPlanAccumulative();
                    defaultClientDiscountPlanAccumulative.parse(child);
                }
                else if (Comparator.compare(name, "discount_bonus_trip") == 1) {
                    defaultClientDiscountPlanBonusTrip = new ClientDiscountPlanBonusTrip();
                    defaultClientDiscountPlanBonusTrip.parse(child);
                }
            }
            return true;
        }

        /**
         * Integer text of a node
         * @param node Node
         * @param defaultValue Value for text that is not a number
         * @return Value
         */
        static int intValue(MessageNode node, int defaultValue) {
            return Utilities.stringToInteger(node.getText().trim(), defaultValue);
        }

        /**
         * Decimal text of a node
         * @param node Node
         * @param defaultValue Value for text that is not a number
         * @return Value
         */
        static double doubleValue(MessageNode node, double defaultValue) {
            return Utilities.stringToDouble(node.getText().trim(), defaultValue);
        }

        /**
         * Flag text of a node: any non-zero integer is true
         * @param node Node
         * @return Value
         */
        static boolean booleanValue(MessageNode node) {
            return intValue(node, 0) != 0;
        }

        /**
         * A coefficient that is not above 0 counts as 1, no change
         * @param value Coefficient
         * @return Coefficient to multiply by
         */
        public static double processCoefficientValue(double value) {
            return value > 0.0 ? value : 1.0;
        }

        /**
         * Change the default tariff values
         * @param mode 0 - set tariff, 1 - add to tariff, 2 - multiply tariff, 3 - add to cost,
         * 4 - multiply cost; other modes set the tariff
         * @param value Value
         */
        public void updateTariff(int mode, double value) {
            switch (mode) {
            case 1:
                defaultTariffAdd += value;
                break;
            case 2:
                defaultTariffCoefficient *= processCoefficientValue(value);
                break;
            case 3:
                defaultCostAdd += value;
                break;
            case 4:
                defaultCostCoefficient *= processCoefficientValue(value);
                break;
            default:
                defaultTariff = value;
                break;
            }
        }

        /** Is enabled */
        public boolean isEnabled() {
            return enabled;
        }

        /** Automatic sectors: sector ids come from the location, else city/country by hand */
        public boolean getAutomaticSectorGroupEnabled() {
            return automaticSectorGroupEnabled;
        }

        /** Is paid waiting enabled */
        public boolean isWaitEnabled() {
            return waitEnabled;
        }

        /** Is the minimal net active */
        public boolean isMinimalNetActive() {
            return minimalNetActive;
        }

        /** Does the car type list hold every type (no extra line for type 0) */
        public boolean isCarTypeListFull() {
            return carTypeListFull;
        }

        /** Parameters (bit 8 - minimal net by trip distance only) */
        public int getParameters() {
            return parameters;
        }

        /** Street order parameters (bit 1 - registration needed) */
        public int getOnStreetOrderParameters() {
            return onStreetOrderParameters;
        }

        /** Location update interval, ms */
        public int getLocationUpdateInterval() {
            return locationUpdateInterval;
        }

        /** Start maximum radius from the first order point, m (0 - no check) */
        public int getStartMaximumRadius() {
            return startMaximumRadius;
        }

        /** Wait free interval, ms */
        public long getWaitFreeInterval() {
            return waitFreeInterval;
        }

        /** Idle free interval, ms */
        public long getIdleFreeInterval() {
            return idleFreeInterval;
        }

        /** Interval above the idle speed that ends automatic idle, ms */
        public long getIdleOverSpeedInterval() {
            return idleOverSpeedInterval;
        }

        /** Wait speed, km/h */
        public float getWaitSpeed() {
            return waitSpeed;
        }

        /** Idle speed, km/h */
        public float getIdleSpeed() {
            return idleSpeed;
        }

        /** Tariff per km (-1 - not given) */
        public double getTariff() {
            return tariff;
        }

        /** Minimal type (1 - whole cost, 2 - up to the minimal distance) */
        public int getMinimalType() {
            return minimalType;
        }

        /** Minimal distance, m */
        public double getMinimalDistance() {
            return minimalDistance;
        }

        /** Minimal amount */
        public double getMinimalAmount() {
            return minimalAmount;
        }

        /** Minimal seating (boarding fee) */
        public double getMinimalSeating() {
            return minimalSeating;
        }

        /** Wait amount per minute */
        public double getWaitAmount() {
            return waitAmount;
        }

        /** Idle amount per minute */
        public double getIdleAmount() {
            return idleAmount;
        }

        /** Country round trip mode (as updateTariff) */
        public int getCountryRoundTripMode() {
            return countryRoundTripMode;
        }

        /** Country round trip value */
        public double getCountryRoundTripValue() {
            return countryRoundTripValue;
        }

        /** Get default tariff */
        public double getDefaultTariff() {
            return defaultTariff;
        }

        /** Set default tariff */
        public void setDefaultTariff(double defaultTariff) {
            this.defaultTariff = defaultTariff;
        }

        /** Get default tariff add */
        public double getDefaultTariffAdd() {
            return defaultTariffAdd;
        }

        /** Set default tariff add */
        public void setDefaultTariffAdd(double defaultTariffAdd) {
            this.defaultTariffAdd = defaultTariffAdd;
        }

        /** Get default tariff coefficient */
        public double getDefaultTariffCoefficient() {
            return defaultTariffCoefficient;
        }

        /** Set default tariff coefficient */
        public void setDefaultTariffCoefficient(double defaultTariffCoefficient) {
            this.defaultTariffCoefficient = defaultTariffCoefficient;
        }

        /** Get default cost add */
        public double getDefaultCostAdd() {
            return defaultCostAdd;
        }

        /** Set default cost add */
        public void setDefaultCostAdd(double defaultCostAdd) {
            this.defaultCostAdd = defaultCostAdd;
        }

        /** Get default cost coefficient */
        public double getDefaultCostCoefficient() {
            return defaultCostCoefficient;
        }

        /** Set default cost coefficient */
        public void setDefaultCostCoefficient(double defaultCostCoefficient) {
            this.defaultCostCoefficient = defaultCostCoefficient;
        }

        /** Get default country tariff */
        public double getDefaultCountryTariff() {
            return defaultCountryTariff;
        }

        /** Set default country tariff */
        public void setDefaultCountryTariff(double defaultCountryTariff) {
            this.defaultCountryTariff = defaultCountryTariff;
        }

        /** Get default country tariff add */
        public double getDefaultCountryTariffAdd() {
            return defaultCountryTariffAdd;
        }

        /** Set default country tariff add */
        public void setDefaultCountryTariffAdd(double defaultCountryTariffAdd) {
            this.defaultCountryTariffAdd = defaultCountryTariffAdd;
        }

        /** Get default country tariff coefficient */
        public double getDefaultCountryTariffCoefficient() {
            return defaultCountryTariffCoefficient;
        }

        /** Set default country tariff coefficient */
        public void setDefaultCountryTariffCoefficient(double defaultCountryTariffCoefficient) {
            this.defaultCountryTariffCoefficient = defaultCountryTariffCoefficient;
        }

        /** Get default country cost add */
        public double getDefaultCountryCostAdd() {
            return defaultCountryCostAdd;
        }

        /** Set default country cost add */
        public void setDefaultCountryCostAdd(double defaultCountryCostAdd) {
            this.defaultCountryCostAdd = defaultCountryCostAdd;
        }

        /** Get default country cost coefficient */
        public double getDefaultCountryCostCoefficient() {
            return defaultCountryCostCoefficient;
        }

        /** Set default country cost coefficient */
        public void setDefaultCountryCostCoefficient(double defaultCountryCostCoefficient) {
            this.defaultCountryCostCoefficient = defaultCountryCostCoefficient;
        }

        /** Get default country round trip tariff */
        public double getDefaultCountryRoundTripTariff() {
            return defaultCountryRoundTripTariff;
        }

        /** Set default country round trip tariff */
        public void setDefaultCountryRoundTripTariff(double defaultCountryRoundTripTariff) {
            this.defaultCountryRoundTripTariff = defaultCountryRoundTripTariff;
        }

        /** Get default country round trip tariff add */
        public double getDefaultCountryRoundTripTariffAdd() {
            return defaultCountryRoundTripTariffAdd;
        }

        /** Set default country round trip tariff add */
        public void setDefaultCountryRoundTripTariffAdd(double defaultCountryRoundTripTariffAdd) {
            this.defaultCountryRoundTripTariffAdd = defaultCountryRoundTripTariffAdd;
        }

        /** Get default country round trip tariff coefficient */
        public double getDefaultCountryRoundTripTariffCoefficient() {
            return defaultCountryRoundTripTariffCoefficient;
        }

        /** Set default country round trip tariff coefficient */
        public void setDefaultCountryRoundTripTariffCoefficient(double defaultCountryRoundTripTariffCoefficient) {
            this.defaultCountryRoundTripTariffCoefficient = defaultCountryRoundTripTariffCoefficient;
        }

        /** Get default country round trip cost add */
        public double getDefaultCountryRoundTripCostAdd() {
            return defaultCountryRoundTripCostAdd;
        }

        /** Set default country round trip cost add */
        public void setDefaultCountryRoundTripCostAdd(double defaultCountryRoundTripCostAdd) {
            this.defaultCountryRoundTripCostAdd = defaultCountryRoundTripCostAdd;
        }

        /** Get default country round trip cost coefficient */
        public double getDefaultCountryRoundTripCostCoefficient() {
            return defaultCountryRoundTripCostCoefficient;
        }

        /** Set default country round trip cost coefficient */
        public void setDefaultCountryRoundTripCostCoefficient(double defaultCountryRoundTripCostCoefficient) {
            this.defaultCountryRoundTripCostCoefficient = defaultCountryRoundTripCostCoefficient;
        }

        /** Get default minimal type (-1 - not given) */
        public int getDefaultMinimalType() {
            return defaultMinimalType;
        }

        /** Set default minimal type */
        public void setDefaultMinimalType(int defaultMinimalType) {
            this.defaultMinimalType = defaultMinimalType;
        }

        /** Get default minimal distance, m */
        public double getDefaultMinimalDistance() {
            return defaultMinimalDistance;
        }

        /** Set default minimal distance, m */
        public void setDefaultMinimalDistance(double defaultMinimalDistance) {
            this.defaultMinimalDistance = defaultMinimalDistance;
        }

        /** Get default minimal amount */
        public double getDefaultMinimalAmount() {
            return defaultMinimalAmount;
        }

        /** Set default minimal amount */
        public void setDefaultMinimalAmount(double defaultMinimalAmount) {
            this.defaultMinimalAmount = defaultMinimalAmount;
        }

        /** Get default minimal amount add */
        public double getDefaultMinimalAmountAdd() {
            return defaultMinimalAmountAdd;
        }

        /** Set default minimal amount add */
        public void setDefaultMinimalAmountAdd(double defaultMinimalAmountAdd) {
            this.defaultMinimalAmountAdd = defaultMinimalAmountAdd;
        }

        /** Get default minimal amount coefficient */
        public double getDefaultMinimalAmountCoefficient() {
            return defaultMinimalAmountCoefficient;
        }

        /** Set default minimal amount coefficient */
        public void setDefaultMinimalAmountCoefficient(double defaultMinimalAmountCoefficient) {
            this.defaultMinimalAmountCoefficient = defaultMinimalAmountCoefficient;
        }

        /** Get default wait amount */
        public double getDefaultWaitAmount() {
            return defaultWaitAmount;
        }

        /** Set default wait amount */
        public void setDefaultWaitAmount(double defaultWaitAmount) {
            this.defaultWaitAmount = defaultWaitAmount;
        }

        /** Get default wait amount add */
        public double getDefaultWaitAmountAdd() {
            return defaultWaitAmountAdd;
        }

        /** Set default wait amount add */
        public void setDefaultWaitAmountAdd(double defaultWaitAmountAdd) {
            this.defaultWaitAmountAdd = defaultWaitAmountAdd;
        }

        /** Get default wait amount coefficient */
        public double getDefaultWaitAmountCoefficient() {
            return defaultWaitAmountCoefficient;
        }

        /** Set default wait amount coefficient */
        public void setDefaultWaitAmountCoefficient(double defaultWaitAmountCoefficient) {
            this.defaultWaitAmountCoefficient = defaultWaitAmountCoefficient;
        }

        /** Markups (extras) */
        public Vector<MarkupItem> getMarkupList() {
            return markupList;
        }

        /** Car types */
        public Vector<CarTypeItem> getCarTypeList() {
            return carTypeList;
        }

        /** Sector groups */
        public Vector<SectorGroupItem> getSectorGroupVector() {
            return sectorGroupVector;
        }

        /** Minimal net, distance-tiered lines */
        public Vector<MinimalNetItem> getMinimalNet() {
            return minimalNet;
        }

        /** Custom client discounts */
        public Vector<ClientDiscountCustom> getDefaultClientDiscountCustomVector() {
            return defaultClientDiscountCustomVector;
        }

        /** Base client discount plan (null - none) */
        public ClientDiscountPlanBase getDefaultClientDiscountPlanBase() {
            return defaultClientDiscountPlanBase;
        }

        /** Accumulative client discount plan (null - none) */
        public ClientDiscountPlanAccumulative getDefaultClientDiscountPlanAccumulative() {
            return defaultClientDiscountPlanAccumulative;
        }

        /** Bonus trip client discount plan (null - none) */
        public ClientDiscountPlanBonusTrip getDefaultClientDiscountPlanBonusTrip() {
            return defaultClientDiscountPlanBonusTrip;
        }

        /** A list entry of the settings, parsed from its node */
        public interface Item {
            boolean parse(MessageNode node);
        }

        /** The entries of a list node that parse, in order */
        private static <T extends Item> Vector<T> parseList(MessageNode node, Supplier<T> factory) {
            Vector<T> list = new Vector<T>();
            for (int j = 0; j < node.getChildCount(); j++) {
                T item = factory.get();
                if (item.parse(node.getChild(j)))
                    list.addElement(item);
            }
            return list;
        }

        /**
         * Markup (extra) the driver can switch on: it changes the tariff by mode and amount while
         * its mask is set in the order parameters.
         */
        public static class MarkupItem implements Item {
            protected String name = null;
            protected int mask = 0;
            protected int mode = 0;
            protected double amount = 0.0;

            /**
             * Parse {name, mask, mode, amount}
             * @param node Node
             * @return Result (true - ok, false - no node)
             */
            public boolean parse(MessageNode node) {
                if (node == null)
                    return false;
                for (int i = 0; i < node.getChildCount(); i++) {
                    MessageNode child = node.getChild(i);
                    if (child == null)
                        continue;
                    String s = child.getName().trim().toLowerCase();
                    if (Comparator.compare(s, "name") == 1)
                        name = child.getText().trim();
                    else if (Comparator.compare(s, "mask") == 1)
                        mask = intValue(child, 0);
                    else if (Comparator.compare(s, "mode") == 1)
                        mode = intValue(child, 0);
                    else if (Comparator.compare(s, "amount") == 1)
                        amount = doubleValue(child, 0.0);
                }
                return true;
            }

            /** Name */
            public String getName() {
                return name;
            }

            /** Mask in the order parameters */
            public int getMask() {
                return mask;
            }

            /** Mode (as updateTariff) */
            public int getMode() {
                return mode;
            }

            /** Amount */
            public double getAmount() {
                return amount;
            }
        }

        /**
         * Car type of a street order and the tariff changes it brings.
         */
        public static class CarTypeItem implements Item {
            protected int id = 0;
            protected String name = null;
            protected boolean isDefault = false;
            protected int parameters = 0;
            protected double tariff = -1.0;
            protected double tariffAdd = 0.0;
            protected double tariffCoefficient = 1.0;
            protected double costAdd = 0.0;
            protected double costCoefficient = 1.0;
            protected double waitAmount = -1.0;
            protected double waitAmountAdd = 0.0;
            protected double waitAmountCoefficient = 1.0;
            protected int minimalType = -1;
            protected double minimalDistance = -1.0;
            protected double minimalAmount = -1.0;
            protected double minimalAmountAdd = 0.0;
            protected double minimalAmountCoefficient = 1.0;
            protected int countryMode = 0;
            protected float countryValue = -1.0f;
            protected int countryRoundTripMode = 0;
            protected float countryRoundTripValue = -1.0f;

            /**
             * Parse a car type (see Taximeter for the element names)
             * @param node Node
             * @return Result (true - ok, false - no node)
             */
            public boolean parse(MessageNode node) {
                if (node == null)
                    return false;
                for (int i = 0; i < node.getChildCount(); i++) {
                    MessageNode child = node.getChild(i);
                    if (child == null)
                        continue;
                    String s = child.getName().trim().toLowerCase();
                    if (Comparator.compare(s, "id") == 1)
                        id = intValue(child, 0);
                    else if (Comparator.compare(s, "name") == 1)
                        name = child.getText().trim();
                    else if (Comparator.compare(s, "default") == 1)
                        isDefault = booleanValue(child);
                    else if (Comparator.compare(s, "parameters") == 1)
                        parameters = intValue(child, 0);
                    else if (Comparator.compare(s, "tariff") == 1)
                        tariff = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "tariff_add") == 1)
                        tariffAdd = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "tariff_coefficient") == 1)
                        tariffCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                    else if (Comparator.compare(s, "cost_add") == 1)
                        costAdd = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "cost_coefficient") == 1)
                        costCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                    else if (Comparator.compare(s, "wait_amount") == 1)
                        waitAmount = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "wait_amount_add") == 1)
                        waitAmountAdd = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "wait_amount_coefficient") == 1)
                        waitAmountCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                    else if (Comparator.compare(s, "minimal_type") == 1)
                        minimalType = intValue(child, -1);
                    else if (Comparator.compare(s, "minimal_distance") == 1)
                        minimalDistance = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "minimal_amount") == 1)
                        minimalAmount = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "minimal_amount_add") == 1)
                        minimalAmountAdd = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "minimal_amount_coefficient") == 1)
                        minimalAmountCoefficient = processCoefficientValue(doubleValue(child, 1.0));
                    else if (Comparator.compare(s, "country_mode") == 1)
                        countryMode = intValue(child, 0);
                    else if (Comparator.compare(s, "country_value") == 1)
                        countryValue = (float)doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "round_trip_mode") == 1)
                        countryRoundTripMode = intValue(child, 0);
                    else if (Comparator.compare(s, "round_trip_value") == 1)
                        countryRoundTripValue = (float)doubleValue(child, -1.0);
                }
                return true;
            }

            /** Id */
            public int getId() {
                return id;
            }

            /** Name */
            public String getName() {
                return name;
            }

            /** Is the default type of a street order */
            public boolean isDefault() {
                return isDefault;
            }

            /** Parameters (bit 4 - minimal net off) */
            public int getParameters() {
                return parameters;
            }

            /** Tariff (-1 - keep the base tariff) */
            public double getTariff() {
                return tariff;
            }

            /** Tariff add */
            public double getTariffAdd() {
                return tariffAdd;
            }

            /** Tariff coefficient */
            public double getTariffCoefficient() {
                return tariffCoefficient;
            }

            /** Cost add */
            public double getCostAdd() {
                return costAdd;
            }

            /** Cost coefficient */
            public double getCostCoefficient() {
                return costCoefficient;
            }

            /** Wait amount (not above 0 - keep) */
            public double getWaitAmount() {
                return waitAmount;
            }

            /** Wait amount add */
            public double getWaitAmountAdd() {
                return waitAmountAdd;
            }

            /** Wait amount coefficient */
            public double getWaitAmountCoefficient() {
                return waitAmountCoefficient;
            }

            /** Minimal type (-1 - not given) */
            public int getMinimalType() {
                return minimalType;
            }

            /** Minimal distance, m (-1 - keep) */
            public double getMinimalDistance() {
                return minimalDistance;
            }

            /** Minimal amount (not above 0 - keep) */
            public double getMinimalAmount() {
                return minimalAmount;
            }

            /** Minimal amount add */
            public double getMinimalAmountAdd() {
                return minimalAmountAdd;
            }

            /** Minimal amount coefficient */
            public double getMinimalAmountCoefficient() {
                return minimalAmountCoefficient;
            }

            /** Country mode (1 tariff add, 2 tariff coefficient, 3 cost add, 4 cost coefficient, else tariff) */
            public int getCountryMode() {
                return countryMode;
            }

            /** Country value */
            public float getCountryValue() {
                return countryValue;
            }

            /** Country round trip mode (as the country mode) */
            public int getCountryRoundTripMode() {
                return countryRoundTripMode;
            }

            /** Country round trip value */
            public float getCountryRoundTripValue() {
                return countryRoundTripValue;
            }
        }

        /**
         * Group of sectors with its own tariff change. Sector id 0 stands for the country (no
         * sector); with sectors chosen by hand (city 1, country 0) any listed positive id stands
         * for the city.
         */
        public static class SectorGroupItem implements Item {
            protected int id = 0;
            protected int parameters = 0;
            protected int mode = 0;
            protected double amount = 0.0;
            protected double minimalDistance = 0.0;
            protected double minimalOrderCost = -1.0;
            protected Vector<Integer> sectorIdVector = new Vector<Integer>();

            /**
             * Parse {id, parameters, mode, amount, minimal_distance, minimal_order_cost, sectors}
             * @param node Node
             * @return Result (true - ok, false - no node)
             */
            public boolean parse(MessageNode node) {
                if (node == null)
                    return false;
                for (int i = 0; i < node.getChildCount(); i++) {
                    MessageNode child = node.getChild(i);
                    if (child == null)
                        continue;
                    String s = child.getName().trim().toLowerCase();
                    if (Comparator.compare(s, "id") == 1)
                        id = intValue(child, 0);
                    else if (Comparator.compare(s, "parameters") == 1)
                        parameters = intValue(child, 0);
                    else if (Comparator.compare(s, "mode") == 1)
                        mode = intValue(child, 0);
                    else if (Comparator.compare(s, "amount") == 1)
                        amount = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "minimal_distance") == 1)
                        minimalDistance = doubleValue(child, 0.0);
                    else if (Comparator.compare(s, "minimal_order_cost") == 1)
                        minimalOrderCost = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "sectors") == 1) {
                        for (int j = 0; j < child.getChildCount(); j++) {
                            if (child.getChild(j) != null)
                                sectorIdVector.addElement(Integer.valueOf(intValue(child.getChild(j), 0)));
                        }
                    }
                }
                return true;
            }

            /**
             * Is a sector in this group
             * @param sectorId Sector id (0 or less - country)
             * @param isAutomaticSectorGroupEnabled Sector ids come from the location; else a
             * positive id is the city
             * @param isCountryRequired The group must also hold the country
             * @return Is eligible
             */
            public boolean isSectorEligible(int sectorId, boolean isAutomaticSectorGroupEnabled, boolean isCountryRequired) {
                final boolean isCountry = sectorIdVector.contains(Integer.valueOf(0));
                if (isCountryRequired && !isCountry)
                    return false;
                if (!Utilities.isIntegerPositive(sectorId))
                    return isCountry;
                if (isAutomaticSectorGroupEnabled)
                    return sectorIdVector.contains(Integer.valueOf(sectorId));
                for (Integer id : sectorIdVector) {
                    if (id != null && Utilities.isIntegerPositive(id.intValue()))
                        return true;
                }
                return false;
            }

            /** Id */
            public int getId() {
                return id;
            }

            /** Parameters (1 own tariff, 2/8 any sector at the beginning/end, 0x80 any sector, 0x20 minimal distance, 0x100 minimal order cost) */
            public int getParameters() {
                return parameters;
            }

            /** Mode (as updateTariff) */
            public int getMode() {
                return mode;
            }

            /** Amount */
            public double getAmount() {
                return amount;
            }

            /** Minimal distance, km */
            public double getMinimalDistance() {
                return minimalDistance;
            }

            /** Minimal order cost (-1 - none) */
            public double getMinimalOrderCost() {
                return minimalOrderCost;
            }
        }

        /**
         * Line of the minimal net: from its distance on, its tariff and minimal apply.
         */
        public static class MinimalNetItem implements Item {
            protected double distance = -1.0;
            protected int parameters = 0;
            protected double tariff = -1.0;
            protected double minimal = 0.0;

            /**
             * Parse {distance, parameters, tariff, minimal}
             * @param node Node
             * @return Result (true - ok, false - no node)
             */
            public boolean parse(MessageNode node) {
                if (node == null)
                    return false;
                for (int i = 0; i < node.getChildCount(); i++) {
                    MessageNode child = node.getChild(i);
                    if (child == null)
                        continue;
                    String s = child.getName().trim().toLowerCase();
                    if (Comparator.compare(s, "distance") == 1)
                        distance = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "parameters") == 1)
                        parameters = intValue(child, 0);
                    else if (Comparator.compare(s, "tariff") == 1)
                        tariff = doubleValue(child, -1.0);
                    else if (Comparator.compare(s, "minimal") == 1)
                        minimal = doubleValue(child, 0.0);
                }
                return true;
            }

            /** Distance, m (below 0 - line unused) */
            public double getDistance() {
                return distance;
            }

            /** Parameters (see TaximeterForm.NetItemTariffs.processLine; 0x200 minimal line, 0x400 add, 0x800 coefficient) */
            public int getParameters() {
                return parameters;
            }

            /** Tariff value */
            public double getTariff() {
                return tariff;
            }

            /** Minimal value */
            public double getMinimal() {
                return minimal;
            }
        }

        /**
         * Custom client discount.
         */
        public static class ClientDiscountCustom implements Item {
            protected int parameters = 0;
            protected int valueParameters = 0;
            protected double discountValue = 0.0;
            protected double discountMaximumAmount = -1.0;
            protected double driverCompensationValue = 0.0;
            protected double driverCompensationMaximumAmount = -1.0;

            /**
             * Parse {parameters, value_parameters, value, maximum, compensation,
             * compensation_maximum} and the fields of subclasses
             * @param node Node
             * @return Result (true - ok, false - no node)
             */
            public boolean parse(MessageNode node) {
                if (node == null)
                    return false;
                for (int i = 0; i < node.getChildCount(); i++) {
                    MessageNode child = node.getChild(i);
                    if (child != null)
                        parseValue(child.getName().trim().toLowerCase(), child);
                }
                return true;
            }

            /**
             * Parse one field
             * @param name Lower-case name
             * @param node Node
             */
            protected void parseValue(String name, MessageNode node) {
                if (Comparator.compare(name, "parameters") == 1)
                    parameters = intValue(node, 0);
                else if (Comparator.compare(name, "value_parameters") == 1)
                    valueParameters = intValue(node, 0);
                else if (Comparator.compare(name, "value") == 1)
                    discountValue = doubleValue(node, 0.0);
                else if (Comparator.compare(name, "maximum") == 1)
                    discountMaximumAmount = doubleValue(node, -1.0);
                else if (Comparator.compare(name, "compensation") == 1)
                    driverCompensationValue = doubleValue(node, 0.0);
                else if (Comparator.compare(name, "compensation_maximum") == 1)
                    driverCompensationMaximumAmount = doubleValue(node, -1.0);
            }

            /** Parameters (2 minimal amount ignored, 4 driver compensation, 8 compensation is an amount) */
            public int getParameters() {
                return parameters;
            }

            /** Value parameters (1 - the value is an amount, else a percent) */
            public int getValueParameters() {
                return valueParameters;
            }

            /** Discount value */
            public double getDiscountValue() {
                return discountValue;
            }

            /** Discount maximum amount (-1 - none) */
            public double getDiscountMaximumAmount() {
                return discountMaximumAmount;
            }

            /** Driver compensation value */
            public double getDriverCompensationValue() {
                return driverCompensationValue;
            }

            /** Driver compensation maximum amount */
            public double getDriverCompensationMaximumAmount() {
                return driverCompensationMaximumAmount;
            }
        }

        /**
         * Base client discount plan.
         */
        public static class ClientDiscountPlanBase extends ClientDiscountCustom {
            protected int planId = 0;
            protected int mode = 0;

            @Override
            protected void parseValue(String name, MessageNode node) {
                if (Comparator.compare(name, "plan_id") == 1)
                    planId = intValue(node, 0);
                else if (Comparator.compare(name, "mode") == 1)
                    mode = intValue(node, 0);
                else
                    super.parseValue(name, node);
            }

            /** Plan id */
            public int getPlanId() {
                return planId;
            }

            /** Mode (3 - accumulative, 5 - bonus trip) */
            public int getMode() {
                return mode;
            }
        }

        /**
         * Accumulative client discount plan.
         */
        public static class ClientDiscountPlanAccumulative extends ClientDiscountPlanBase {
            protected double balance = 0.0;

            @Override
            protected void parseValue(String name, MessageNode node) {
                if (Comparator.compare(name, "balance") == 1)
                    balance = doubleValue(node, 0.0);
                else
                    super.parseValue(name, node);
            }

            /** Accumulated balance */
            public double getBalance() {
                return balance;
            }
        }

        /**
         * Bonus trip client discount plan.
         */
        public static class ClientDiscountPlanBonusTrip extends ClientDiscountPlanBase {
            protected int tripCount = 0;

            @Override
            protected void parseValue(String name, MessageNode node) {
                if (Comparator.compare(name, "trip_count") == 1)
                    tripCount = intValue(node, 0);
                else
                    super.parseValue(name, node);
            }

            /** Bonus trip count */
            public int getTripCount() {
                return tripCount;
            }
        }
    }
}
