/*
 * Presents a menu of action buttons that is rebuilt from the ordered key list in vectorPositions
 * each time show runs. Each key maps to a lazily created button, and keys whose condition fails at
 * that moment are skipped. Every button registers this form as its listener, so actionPerformed
 * finds which cached button fired and then either writes a Message through
 * Application.getSocketInterface() or opens another form. The OK soft button replays the focused
 * component through actionPerformed, and Back returns to the previous form. One shared instance
 * comes from getInstance, so buttons and the key list persist between shows.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.BrowserComponent;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Enumeration;
import java.util.Vector;

public class OptionsForm extends FormImplementation implements ActionListener {
    
    /**
     * The keys are all lowercase because vectorPositionsContains lowercases its argument before
     * looking it up, so a mixed-case key in the list would never match there.
     */
    public static String SECTOR_ON = "sector_on";
    public static String SECTOR_OFF = "sector_off";
    public static String SECTOR_MOVE_DOWN = "sector_move_down";
    public static String ORDER = "order";
    public static String FILTER = "filter";
    public static String SORT = "sort";
    public static String DANGER = "danger";
    public static String COMMUNICATION = "communication";
    public static String FINANCES = "finances";
    public static String EXIT = "exit";
    public static String SETTINGS = "settings";
    public static String TAXIMETER = "taximeter";
    public static String NAVIGATOR = "navigator";
    public static String BUSY = "busy";
    public static String FUEL = "fuel";
            
    /**
     * Each button field stays null until its getter first runs. actionPerformed compares the event
     * source against these fields by reference, so only buttons built by the getters are
     * dispatched.
     */
    protected DefaultButton buttonSectorOn = null;
    protected DefaultButton buttonSectorOff = null;
    protected DefaultButton buttonSectorMoveDown = null;

    protected DefaultButton buttonOrder = null;
    protected DefaultButton buttonFilter = null;
    protected DefaultButton buttonSort = null;

    protected DefaultButton buttonDanger = null;
    protected DefaultButton buttonCommunication = null;
    protected DefaultButton buttonExit = null;

    protected DefaultButton buttonSettings = null;
    protected DefaultButton buttonTaximeter = null;
    protected DefaultButton buttonNavigator = null;

    protected DefaultButton buttonBusy = null;
    protected DefaultButton buttonFuel = null;
    protected DefaultButton buttonFinances = null;

    /**
     * Ordered keys read by show, whose order is the order the buttons appear. A key listed twice
     * still yields one button, because show skips buttons already in the content pane.
     */
    protected Vector<String> vectorPositions = null;
    
    /**
     * Shared form returned by getInstance. It is created on the first call and then reused, so the
     * cached buttons and the key list survive between shows.
     */
    protected static OptionsForm instance = null;
    
    public OptionsForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("OPTIONS_FORM_TITLE"));
        // Buttons stack vertically in the order show adds them.
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        // Soft buttons are added only when a button bar exists. POSITIVE is OK and NEGATIVE is back,
        // matching softButtonClicked.
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(
                    Application.getInstance().localization_getValue("OK"),
                    SoftButton.POSITIVE,
                    '\ue876');
            addSoftButton(
                    Application.getInstance().localization_getValue("BACK"),
                    SoftButton.NEGATIVE,
                    '\ue5c4');
        }
        updateSoftButtonEnd();

        // Sets the default layout order of twelve keys. SECTOR_MOVE_DOWN, FUEL and FINANCES are
        // not among them, so their buttons appear only after a caller adds those keys through
        // insureVectorPositions. removeAllElements runs first so the list starts empty.
        insureVectorPositions().removeAllElements();
        insureVectorPositions().addElement(SECTOR_ON);
        insureVectorPositions().addElement(SECTOR_OFF);
        insureVectorPositions().addElement(ORDER);
        insureVectorPositions().addElement(COMMUNICATION);
        insureVectorPositions().addElement(FILTER);
        insureVectorPositions().addElement(EXIT);
        insureVectorPositions().addElement(SORT);
        insureVectorPositions().addElement(DANGER);
        insureVectorPositions().addElement(SETTINGS);
        insureVectorPositions().addElement(TAXIMETER);
        insureVectorPositions().addElement(NAVIGATOR);
        insureVectorPositions().addElement(BUSY);
    }
    
    /**
     * Creates the vector on first use, so callers can add keys without a null check. The returned
     * vector is the live list that show iterates.
     */
    public Vector<String> insureVectorPositions() {
        if (vectorPositions == null) {
            vectorPositions = new Vector<String>();
        }
        return vectorPositions;
    }
    
    /**
     * Matches case-insensitively and ignores surrounding spaces: " Order " becomes "order" and
     * matches ORDER. It never creates the list, so a null or empty list, or a position that
     * Utilities.isStringEmpty treats as empty, gives false.
     */
    protected boolean vectorPositionsContains(String position) {
        if (!Utilities.isStringEmpty(position, false) && (vectorPositions != null) && (!vectorPositions.isEmpty())) {
            return vectorPositions.contains(position.trim().toLowerCase());
        }
        return false;
    }

    /**
     * Dispatches on the reference identity of the source, and a null event or a source that is
     * none of the cached buttons does nothing. The sector buttons write a Message with a fixed
     * code before switching forms, so the message always goes out before the next form is shown.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent == null) {
            return;
        }
        Object source = actionEvent.getSource();
        if (source == null) {
            return;
        }
        
        if (source == buttonSectorOn) {

            Application.getSocketInterface().write(Message.createMessage(25));
            SectorListForm.getInstance().show(null, true);

        } else if (source == buttonSectorOff) { 

            Application.getSocketInterface().write(Message.createMessage(24));
            StatusForm.getInstance().show();
            
        } else if (source == buttonSectorMoveDown) { 

            Application.getSocketInterface().write(Message.createMessage(27));
            StatusForm.getInstance().show();

        } else if (source == buttonOrder) { 

            // The running order is looked up again on click because show only checked it when the
            // menu was built. If it has gone since, checkComponent is called on the order button
            // instead of opening OrderForm.
            OrderData orderData = OrderDataList.getInstance().getRunningItem();
            if (orderData == null) {
                checkComponent(false, buttonOrder, 0);
            } else {
                OrderForm.getInstance().show(orderData, false, this);
            }
            
        } else if (source == buttonFilter) { 

            OrderFilterListForm.getInstance().show(FilterList.getInstance(), this);

        } else if (source == buttonSort) { 

            OrderSortListForm.getInstance().show(SortList.getInstance(), this);

        } else if (source == buttonDanger) { 

            DialogForm.showDangerDialog(null, false);

        } else if (source == buttonCommunication) { 

            CommunicationForm.getInstance().show();

        } else if (source == buttonSettings) { 

            SettingsForm.getInstance().show();

        } else if (source == buttonExit) { 
 
            DialogForm.showQuitDialog(null, false);

        } else if (source == buttonTaximeter) { 

            // The taximeter form opens only when this check passes. It passes different flags from
            // the checks in show and getButtonTaximeter, so a visible button may still open
            // nothing.
            if (OrderData.isTaximeterEnabled(null, true, true)) {
                TaximeterForm.insureInstance().show(null, false, null, false);
            }
            
        } else if (source == buttonNavigator) {

            PlatformUtilities.launchNavigation(null, null);

        } else if (source == buttonBusy) {

            // The result of toggleBusyStatus is ignored, and StatusForm is shown even when the
            // status could not be toggled.
            toggleBusyStatus();
            StatusForm.getInstance().show();

        } else if (source == buttonFuel) {

            // A new BrowserForm is built on every press, loading whatever URL Preferences holds at
            // that moment.
            new BrowserForm(Preferences.getInstance().getFuelURL()).show();

        } else if (source == buttonFinances) {

            FinancesForm.getInstance().show();

        }
    }
    
    /**
     * Returns TRUE if the change in status was successfully submitted, or FALSE otherwise.
     */
    private boolean toggleBusyStatus() {
        int statusCode = StatusForm.getInstance().getStatusCode();
        // Closed for balance and closed from the office cannot be toggled. Nothing is sent and
        // false is returned.
        if ((statusCode == StatusForm.STATUS_CODE_CLOSE_BALANCE) || (statusCode == StatusForm.STATUS_CODE_CLOSE_FROM_OFFICE)) {
            return false;
        }
        // Busy becomes open, and any other status becomes busy. For example, open becomes busy,
        // busy becomes open, and closed for rest hours becomes busy.
        int newStatusCode = (statusCode == StatusForm.STATUS_CODE_BUSY)? StatusForm.STATUS_CODE_OPEN : StatusForm.STATUS_CODE_BUSY;
        // sendMessageEditStatus always returns true, so false comes only from the two closed
        // statuses above.
        return sendMessageEditStatus(newStatusCode);
    }
    
    /**
     * Builds message type 4 and stores the new status code as a decimal string in a child named
     * "u"; for example, a code of 2 gives "u" = "2". When the message has no data node, one is
     * created and attached so addChild has a target. The write result is not checked, so true is
     * returned in every case.
     */
    public boolean sendMessageEditStatus(int newStatusCode) {
        Message message = Message.createMessage(4);
        MessageNode messageNode = message.getDataNode();
        if (messageNode == null) {
            messageNode = new MessageNode();
            message.setDataNode(messageNode);
        }
        messageNode.addChild("u", Integer.toString(newStatusCode));
        Application.getSocketInterface().write(message);
        return true;
    }

    /**
     * The constructor runs only on the first call, so the default key list is set once, and later
     * changes to the list persist.
     */
    public static OptionsForm getInstance() {
        if (instance == null) {
            instance = new OptionsForm();
        }
        return instance;
    }
    
    /**
     * The base handler runs first for either button. OK wraps the focused component in a new
     * ActionEvent so the same dispatch as a tap runs. If focus rests on something other than a
     * cached button, actionPerformed matches nothing, and with nothing focused the null source
     * makes it return early.
     */
    @Override
    protected void softButtonClicked(int index) {
        super.softButtonClicked(index);
        switch(index) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }

    /**
     * Every button getter follows one pattern. It builds the button once with a localized label
     * and an icon character, makes it focusable so the OK soft button can reach it through focus,
     * and registers this form as the listener that actionPerformed relies on.
     */
    public DefaultButton getButtonFinances() {
        if (buttonFinances == null) {
            buttonFinances = new DefaultButton(Application.getInstance().localization_getValue("FINANCES_FORM_TITLE"), '\ue850');
            buttonFinances.setFocusable(true);
            buttonFinances.addActionListener(this);
        }
        return buttonFinances;
    }
    
    public DefaultButton getButtonSectorOn() {
        if (buttonSectorOn == null) {
            buttonSectorOn = new DefaultButton(Application.getInstance().localization_getValue("OPTIONS_FORM_SECTOR_ON"), '\ue23e');
            buttonSectorOn.setFocusable(true);
            buttonSectorOn.addActionListener(this);
        }
        return buttonSectorOn;
    }
    
    public DefaultButton getButtonSectorOff() {
        if (buttonSectorOff == null) {
            buttonSectorOff = new DefaultButton(Application.getInstance().localization_getValue("OPTIONS_FORM_SECTOR_OFF"), '\ue23d');
            buttonSectorOff.setFocusable(true);
            buttonSectorOff.addActionListener(this);
        }
        return buttonSectorOff;
    }
    
    public DefaultButton getButtonSectorMoveDown() {
        if (buttonSectorMoveDown == null) {
            buttonSectorMoveDown = new DefaultButton(Application.getInstance().localization_getValue("OPTIONS_FORM_SECTOR_MOVE_DOWN"), '\ue25b');
            buttonSectorMoveDown.setFocusable(true);
            buttonSectorMoveDown.addActionListener(this);
        }
        return buttonSectorMoveDown;
    }
    
    public DefaultButton getButtonOrder() {
        if (buttonOrder == null) {
            buttonOrder = new DefaultButton(Application.getInstance().localization_getValue("ORDER_FORM_TITLE"), '\ue8cc');
            buttonOrder.setFocusable(true);
            buttonOrder.addActionListener(this);
        }
        return buttonOrder;
    }

    public DefaultButton getButtonFilter() {
        if (buttonFilter == null) {
            buttonFilter = new DefaultButton(Application.getInstance().localization_getValue("ORDER_FILTER_LIST_FORM_TITLE"), '\ue152');
            buttonFilter.setFocusable(true);
            buttonFilter.addActionListener(this);
        }
        return buttonFilter;
    }
    
    public DefaultButton getButtonSort() {
        if (buttonSort == null) {
            buttonSort = new DefaultButton(Application.getInstance().localization_getValue("ORDER_SORT_LIST_FORM_TITLE"), '\ue164');
            buttonSort.setFocusable(true);
            buttonSort.addActionListener(this);
        }
        return buttonSort;
    }
    
    public DefaultButton getButtonDanger() {
        if (buttonDanger == null) {
            buttonDanger = new DefaultButton(Application.getInstance().localization_getValue("DANGER_FORM_TITLE"), '\ue000');
            buttonDanger.setFocusable(true);
            buttonDanger.addActionListener(this);
        }
        return buttonDanger;
    }
    
    public DefaultButton getButtonCommunication() {
        if (buttonCommunication == null) {
            buttonCommunication = new DefaultButton(Application.getInstance().localization_getValue("COMMUNICATION_FORM_TITLE"), '\ue0b7');
            buttonCommunication.setFocusable(true);
            buttonCommunication.addActionListener(this);
        }
        return buttonCommunication;
    }
    
    public DefaultButton getButtonExit() {
        if (buttonExit == null) {
            buttonExit = new DefaultButton(Application.getInstance().localization_getValue("EXIT_FORM_TITLE"), '\ue879');
            buttonExit.setFocusable(true);
            buttonExit.addActionListener(this);
        }
        return buttonExit;
    }

    public DefaultButton getButtonBusy() {
        if (buttonBusy == null) {
            // The first label always uses the busy text. show overwrites the label and icon on
            // each display to match the current status.
            buttonBusy = new DefaultButton(String.format("%s: %s",
                    Application.getInstance().localization_getValue("STATUS_FORM_TITLE"),
                    Application.getInstance().localization_getValue("STATUS_FORM_BUSY")),
                    '\ue034');
            buttonBusy.setFocusable(true);
            buttonBusy.addActionListener(this);
        }
        return buttonBusy;
    }

    public DefaultButton getButtonFuel() {
        if (buttonFuel == null) {
            buttonFuel = new DefaultButton(Application.getInstance().localization_getValue("FUEL_FORM_TITLE"), '\ue546');
            buttonFuel.setFocusable(true);
            buttonFuel.addActionListener(this);
        }
        return buttonFuel;
    }

    public DefaultButton getButtonSettings() {
        if (buttonSettings == null) {
            buttonSettings = new DefaultButton(Application.getInstance().localization_getValue("SETTINGS_FORM_TITLE"), '\ue869');
            buttonSettings.setFocusable(true);
            buttonSettings.addActionListener(this);
        }
        return buttonSettings;
    }
    
    public DefaultButton getButtonTaximeter() {
        // Returns null while no button exists and the taximeter is not enabled. Once built, the
        // button is returned even if the taximeter is later disabled, so show checks the flag
        // itself before using it.
        if ((buttonTaximeter == null) && (OrderData.isTaximeterEnabled(null, false, false))) {
            buttonTaximeter = new DefaultButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_TITLE"), '\ue55c');
            buttonTaximeter.setFocusable(true);
            buttonTaximeter.addActionListener(this);
        }
        return buttonTaximeter;
    }

    public DefaultButton getButtonNavigator() {
        // Same rule as the taximeter getter: null until the navigator is enabled, then cached
        // regardless of later changes.
        if ((buttonNavigator == null) && (OrderData.isNavigatorEnabled(null, false, false))) {
            buttonNavigator = new DefaultButton(Application.getInstance().localization_getValue("NAVIGATOR_FORM_TITLE"), '\ue55d');
            buttonNavigator.setFocusable(true);
            buttonNavigator.addActionListener(this);
        }
        return buttonNavigator;
    }
    
    public void show(FormImplementation backForm) {
        // Shows the full, unreduced menu.
        show(backForm, false);
    }

    public void show(FormImplementation backForm, boolean reduced) {
        // Rebuilds the content on every call: removeAll empties the pane, then each key picks at
        // most one button. In reduced mode only the three sector keys, FUEL when Preferences
        // enables it and FINANCES produce buttons, and exit and settings are not appended. A null
        // key list skips the loop, leaving only exit and settings unless reduced.
        removeAll();
        
        DefaultButton button = null;
        if (vectorPositions != null) {
            for (Enumeration<String> it = vectorPositions.elements(); it.hasMoreElements();) {
                String position = it.nextElement();
                button = null;
                // A key matches a constant when Comparator.compare returns 1. A key matching none
                // of the constants adds nothing.
                if (Comparator.compare(position, SECTOR_OFF) == 1) {
                    button = getButtonSectorOff();
                } else if (Comparator.compare(position, SECTOR_ON) == 1) {
                    button = getButtonSectorOn();
                } else if (Comparator.compare(position, SECTOR_MOVE_DOWN) == 1) {
                    button = getButtonSectorMoveDown();
                } else if (Comparator.compare(position, ORDER) == 1) {
                    // The order button appears only while a running order exists, so a menu built
                    // without one has no order entry.
                    if (!reduced) {
                        OrderData orderData = OrderDataList.getInstance().getRunningItem();
                        if (orderData != null) {
                            button = getButtonOrder();
                        }
                    }
                } else if (Comparator.compare(position, FILTER) == 1) {
                    if (!reduced && FilterList.getInstance().isVisible()) {
                        button = getButtonFilter();
                    }
                } else if (Comparator.compare(position, SORT) == 1) {
                    if (!reduced && SortList.getInstance().isVisible()) {
                        button = getButtonSort();
                    }
                } else if (Comparator.compare(position, DANGER) == 1) {
                    if (!reduced) {
                        button = getButtonDanger();
                    }
                } else if (Comparator.compare(position, COMMUNICATION) == 1) {
                    if (!reduced) {
                        button = getButtonCommunication();
                    }
                } else if (Comparator.compare(position, EXIT) == 1) {
                    if (!reduced) {
                        button = getButtonExit();
                    }
                } else if (Comparator.compare(position, SETTINGS) == 1) {
                    if (!reduced) {
                        button = getButtonSettings();
                    }
                } else if (Comparator.compare(position, TAXIMETER) == 1) {
                    if (!reduced && OrderData.isTaximeterEnabled(null, false, false)) {
                        button = getButtonTaximeter();
                    }
                } else if (Comparator.compare(position, NAVIGATOR) == 1) {
                    if (!reduced && OrderData.isNavigatorEnabled(null, false, false)) {
                        button = getButtonNavigator();
                    }
                } else if (Comparator.compare(position, BUSY) == 1) {
                    if (!reduced) {
                        int statusCode = StatusForm.getInstance().getStatusCode();
                        // This is the same test that toggleBusyStatus uses, so the button is
                        // hidden exactly when pressing it would send nothing.
                        if ((statusCode != StatusForm.STATUS_CODE_CLOSE_BALANCE) && (statusCode != StatusForm.STATUS_CODE_CLOSE_FROM_OFFICE)) {
                            button = getButtonBusy();
                            // The cached button keeps its first text, so the label and icon are
                            // reset here on each show. The busy status gives the "OPEN" text and
                            // icon, and any other allowed status gives the "BUSY" pair.
                            button.setText(String.format("%s: %s",
                                    Application.getInstance().localization_getValue("STATUS_FORM_TITLE"),
                                    Application.getInstance().localization_getValue((statusCode == StatusForm.STATUS_CODE_BUSY)? "STATUS_FORM_OPEN" : "STATUS_FORM_BUSY")));
                            button.setIcon((statusCode == StatusForm.STATUS_CODE_BUSY)? '\ue8f9' : '\ue034');
                        }
                    }
                } else if (Comparator.compare(position, FUEL) == 1) {
                    if (Preferences.getInstance().isFuelEnabled()) {
                        button = getButtonFuel();
                    }
                } else if (Comparator.compare(position, FINANCES) == 1) {
                    button = getButtonFinances();
                }
                // The containment check keeps a repeated key from adding the same button twice.
                if (button != null) {
                    if (!getContentPane().contains(button)) {
                        addComponent(button);
                    }
                }
            }
        }
        
        // Exit and settings are appended whenever the menu is not reduced, even if their keys are
        // absent from the list. When the list already placed them, the containment check leaves
        // them where the list put them.
        if (!reduced) {
            if (!getContentPane().contains(getButtonExit())) {
                addComponent(getButtonExit());
            }
            if (!getContentPane().contains(getButtonSettings())) {
                addComponent(getButtonSettings());
            }
        }
        
        // If nothing was added, the form is not shown and the current form stays on screen. For
        // example, a reduced show whose list holds only ORDER and FILTER adds no buttons.
        if (getContentPane().getComponentCount() <= 0) {
            return;
        }
        super.show();
    }

    /**
     * Full-screen web view for the fuel button, titled with the fuel label. It loads the URL
     * passed to its constructor into a BrowserComponent that fills the center of a BorderLayout.
     */
    private class BrowserForm extends FormImplementation {
        private BrowserComponent browser;
        private BrowserForm(String url) {
            Display.getInstance().setProperty("WebLoadingHidden", "true");
            browser = new BrowserComponent();
            setTitle(Application.getInstance().localization_getValue("FUEL_FORM_TITLE"));
            setLayout(new BorderLayout());
            browser.setURL(url);
            add(BorderLayout.CENTER, browser);
        }
        @Override
        protected void softButtonClicked(int index) {
            super.softButtonClicked(index);
            switch(index) {
                case SoftButton.NEGATIVE:
                    showFormBack();
                    break;
                case SoftButton.POSITIVE:
                    // OK behaves as back here. The base handler therefore runs twice, once for POSITIVE
                    // and once for NEGATIVE.
                    softButtonClicked(SoftButton.NEGATIVE);
                    break;
            }
        }
    }
}
