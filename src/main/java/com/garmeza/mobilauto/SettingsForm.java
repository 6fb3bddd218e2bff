package com.garmeza.mobilauto;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Settings menu, reached from MainForm and from OptionsForm: theme, language, font, interface,
 * notifications and the navigator choice.
 */
public class SettingsForm extends FormImplementation implements ActionListener {

    protected static SettingsForm instance = null;

    protected DefaultButton buttonTheme = null;
    protected DefaultButton buttonLocale = null;
    protected DefaultButton buttonFont = null;
    protected DefaultButton buttonInterface = null;
    protected DefaultButton buttonNotification = null;
    protected DefaultButton buttonNavigator = null;

    /** Builds the menu buttons once */
    public SettingsForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("SETTINGS_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        buttonTheme = addButton("THEME_FORM_TITLE", '\ue40a');
        buttonLocale = addButton("LOCALE_FORM_TITLE", '\ue894');
        buttonFont = addButton("FONT_FORM_TITLE", '\ue165');
        buttonInterface = addButton("INTERFACE_FORM_TITLE", '\ue871');
        buttonNotification = addButton("NOTIFICATION_LIST_FORM_TITLE", '\ue7f4');
        buttonNavigator = addButton("NAVIGATOR_FORM_SELECT", '\ue55d');

        setFocused(buttonTheme);
    }

    /** Creates a menu button with the localized text of the key and adds it to the form */
    private DefaultButton addButton(String key, char icon) {
        DefaultButton button = new DefaultButton(Application.getInstance().localization_getValue(key), icon);
        button.setFocusable(true);
        button.addActionListener(this);
        addComponent(button);
        return button;
    }

    /** Returns the single instance, created on first call */
    public static SettingsForm getInstance() {
        if (instance == null)
            instance = new SettingsForm();
        return instance;
    }

    /** Opens the form of the pressed button */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == null)
            return;

        Application application = Application.getInstance();
        if (source == buttonTheme) {
            ThemeForm.getInstance().show();
        } else if (source == buttonLocale) {
            application.formShow(application.getLocaleForm(true));
        } else if (source == buttonFont) {
            application.formShow(application.getFontForm(true));
        } else if (source == buttonInterface) {
            application.interfaceForm_show();
        } else if (source == buttonNotification) {
            application.formShow(application.getNotificationListForm(true));
        } else if (source == buttonNavigator) {
            // The chooser remembers the picked navigator; it shows over this form.
            PlatformUtilities.selectNavigatorApplication();
        }
    }

    /** NEGATIVE goes back, POSITIVE acts on the focused button */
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
