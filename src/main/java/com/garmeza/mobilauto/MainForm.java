package com.garmeza.mobilauto;

import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * The form shown before login, and the back target while nobody is logged in: log in, settings,
 * the taxi service (only in a build without a fixed service id) and quit.
 */
public class MainForm extends FormImplementation implements ActionListener {

    protected static MainForm instance = null;

    protected DefaultButton buttonLogin = null;
    protected DefaultButton buttonTaxiService = null;
    protected DefaultButton buttonSettings = null;
    protected DefaultButton buttonExit = null;

    /** Builds the menu buttons once */
    public MainForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("MAIN_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("EXIT_FORM_TITLE"), SoftButton.NEGATIVE, '\ue879');
        }
        updateSoftButtonEnd();

        buttonLogin = new DefaultButton(Application.getInstance().localization_getValue("MAIN_FORM_LOG_IN"), '\ue890');
        buttonLogin.setTextSingleLine(false);
        buttonLogin.setFocusable(true);
        buttonLogin.addActionListener(this);
        addComponent(buttonLogin);

        buttonTaxiService = new DefaultButton(Application.getInstance().localization_getValue("TAXI_SERVICE_FORM_TITLE"), '\ue559');
        buttonTaxiService.setTextSingleLine(false);
        buttonTaxiService.setFocusable(true);
        buttonTaxiService.addActionListener(this);

        buttonSettings = new DefaultButton(Application.getInstance().localization_getValue("SETTINGS_FORM_TITLE"), '\ue869');
        buttonSettings.setFocusable(true);
        buttonSettings.addActionListener(this);
        addComponent(buttonSettings);

        buttonExit = new DefaultButton(Application.getInstance().localization_getValue("EXIT_FORM_TITLE"), '\ue879');
        buttonExit.setFocusable(true);
        buttonExit.addActionListener(this);
        addComponent(buttonExit);

        setFocused(buttonLogin);
    }

    /** Returns the single instance, created on first call */
    public static MainForm getInstance() {
        if (instance == null)
            instance = new MainForm();
        return instance;
    }

    /**
     * Refreshes the taxi service row from the stored server list. The row is there only when the
     * build gives no taxi service id, so that the driver enters one.
     */
    public void refreshTaxiServiceData() {
        boolean visible = !Utilities.isIntegerPositive(PlatformUtilities.getTaxiServiceId());
        if (visible) {
            ServerDataList list = Preferences.getInstance().getServerDataList();
            String text = Application.getInstance().localization_getValue("TAXI_SERVICE_FORM_TITLE");
            // The name and settlement are known once the list was fetched for the entered id.
            if (Utilities.isIntegerPositive(list.getTaxiServiceId())) {
                String name = list.getTaxiServiceName();
                if (Utilities.isStringEmpty(name, true))
                    name = Application.getInstance().localization_getValue("TAXI_SERVICE_FORM_ID") + ": " + list.getTaxiServiceId();
                if (!Utilities.isStringEmpty(list.getTaxiServiceSettlementName(), true))
                    name += ", " + list.getTaxiServiceSettlementName();
                text += "\r\n" + name;
            }
            buttonTaxiService.setText(text);
        }
        // The row goes right after the login button.
        checkComponent(visible, buttonTaxiService, getContentPane().getComponentIndex(buttonLogin) + 1);
    }

    /** Shows the stored driver login on the login button */
    private void refreshLogin() {
        String text = Application.getInstance().localization_getValue("MAIN_FORM_LOG_IN");
        String login = Preferences.getInstance().getLogin();
        if (!Utilities.isStringEmpty(login, true))
            text += "\r\n" + Application.getInstance().localization_getValue("MAIN_FORM_DRIVER") + ": " + login;
        buttonLogin.setText(text);
    }

    /** Asks for the taxi service id, then fetches the server list of that service */
    private void showTaxiServiceDialog() {
        ServerDataList list = Preferences.getInstance().getServerDataList();
        String value = Utilities.isIntegerPositive(list.getTaxiServiceId()) ? Integer.toString(list.getTaxiServiceId()) : "";
        new UserInputDialogForm(Application.getInstance().localization_getValue("TAXI_SERVICE_FORM_TITLE"),
                Application.getInstance().localization_getValue("TAXI_SERVICE_FORM_ID") + ":",
                null, value, TextArea.NUMERIC, "123",
                Application.getInstance().localization_getValue("OK"), '\ue876',
                InterfaceUtilities.hasButtonBar() ? Application.getInstance().localization_getValue("CANCEL") : null,
                InterfaceUtilities.hasButtonBar() ? '\ue5c9' : '\0', null, false) {
            @Override
            public void userInputValue(String value) {
                int id = (value == null) ? 0 : Utilities.stringToInteger(value.trim(), 0);
                softButtonClicked(SoftButton.NEGATIVE);
                if (id > 0) {
                    // The update shows the wait dialog, and its result shows the main form
                    // again after refreshTaxiServiceData.
                    Preferences.getInstance().getServerDataList().setTaxiServiceId(id);
                    Application.getInstance().updateServerDataList();
                }
            }
        }.show();
    }

    /** Opens the form of the pressed button */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == null)
            return;

        if (source == buttonLogin) {
            Application.getInstance().formShow(Application.getInstance().getLoginForm(true));
        } else if (source == buttonTaxiService) {
            showTaxiServiceDialog();
        } else if (source == buttonSettings) {
            Application.getInstance().formShow(Application.getInstance().getSettingsForm(true));
        } else if (source == buttonExit) {
            DialogForm.showQuitDialog(null, false);
        }
    }

    /**
     * NEGATIVE, which is also the hardware Back, asks to quit, as nothing is behind this form. POSITIVE acts
     * on the focused button.
     */
    @Override
    protected void softButtonClicked(int index) {
        super.softButtonClicked(index);
        switch (index) {
            case SoftButton.NEGATIVE:
                DialogForm.showQuitDialog(null, false);
                break;
            case SoftButton.POSITIVE:
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }

    /** Refreshes the login and taxi service rows before showing */
    @Override
    public void showOverride(boolean standard) {
        refreshLogin();
        refreshTaxiServiceData();
        super.showOverride(standard);
    }
}
