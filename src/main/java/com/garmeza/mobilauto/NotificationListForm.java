/*
 * Lists the notification events of NotificationPlayer as buttons and opens a settings form for the
 * one picked, either by tap or by the POSITIVE soft button on the focused button. Each button
 * carries its event code as an Integer value, which actionPerformed reads back and passes to the
 * settings form. One inner settings form is reused for every event: its show stores the code in a
 * field and reloads the three checkboxes from NotificationPlayer, and its actionPerformed writes
 * each change back under that stored code. So show must run before any checkbox or test action, or
 * they act on code 0.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.CheckBox;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Lists the events that NotificationPlayer plays. Picking one opens its settings: on/off,
 * vibration, sound, and a test that plays the event as set.
 */
public class NotificationListForm extends FormImplementation implements ActionListener {

    /**
     * Created by getInstance on first call and kept for the life of the app.
     */
    protected static NotificationListForm instance = null;

    /** Event codes of NotificationPlayer, in display order */
    protected static final int[] EVENTS = new int[] {
        NotificationPlayer.EVENT_ORDER_NEW,
        NotificationPlayer.EVENT_ORDER_MANDATORY,
        NotificationPlayer.EVENT_STATUS,
        NotificationPlayer.EVENT_CLOSE,
        NotificationPlayer.EVENT_MESSAGE_NEW,
        NotificationPlayer.EVENT_CONNECTION
    };

    /**
     * Created on the first pick and then shared by all events, which is why show reloads every
     * checkbox rather than relying on earlier state.
     */
    protected NotificationSettingsForm settingsForm = null;

    /** Builds one button per event */
    public NotificationListForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("NOTIFICATION_LIST_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        // The first button gets the initial focus, so POSITIVE has a target as soon as the form
        // opens.
        for (int i = 0; i < EVENTS.length; i++) {
            DefaultButton button = new DefaultButton(getEventName(EVENTS[i]), '\ue7f4');
            // The Integer value is what actionPerformed checks for; a button without it is
            // ignored.
            button.setValue(new Integer(EVENTS[i]));
            button.setFocusable(true);
            button.addActionListener(this);
            if (getFocused() == null)
                setFocused(button);
            addComponent(button);
        }
    }

    /** Returns the single instance, created on first call */
    public static NotificationListForm getInstance() {
        if (instance == null)
            instance = new NotificationListForm();
        return instance;
    }

    /** Returns the localized name of an event */
    protected static String getEventName(int code) {
        String key;
        switch (code) {
            case NotificationPlayer.EVENT_ORDER_NEW:
                key = "ORDER_LIST_FORM_TITLE";
                break;
            case NotificationPlayer.EVENT_ORDER_MANDATORY:
                key = "ORDER_FORM_MANDATORY";
                break;
            case NotificationPlayer.EVENT_STATUS:
                key = "NOTIFICATION_LIST_FORM_STATUS";
                break;
            case NotificationPlayer.EVENT_CLOSE:
                key = "NOTIFICATION_LIST_FORM_CLOSE";
                break;
            case NotificationPlayer.EVENT_MESSAGE_NEW:
                key = "MESSAGE_FORM_TITLE";
                break;
            // EVENT_CONNECTION falls here, and so does any unknown code, which then shows the
            // connection-problem name.
            default:
                key = "NOTIFICATION_LIST_FORM_CONNECTION_PROBLEM";
                break;
        }
        return Application.getInstance().localization_getValue(key);
    }

    /** Opens the settings of the picked event */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == null || !(source instanceof DefaultButton))
            return;
        Object value = ((DefaultButton)source).getValue();
        if (value == null || !(value instanceof Integer))
            return;
        if (settingsForm == null)
            settingsForm = new NotificationSettingsForm();
        // For example, picking the third button passes EVENT_STATUS (3), and the settings form
        // title becomes the settings title, a colon and the status event name.
        settingsForm.show(((Integer)value).intValue());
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
                // With no focused component the event source is null, and actionPerformed returns
                // without doing anything.
                actionPerformed(new ActionEvent(getFocused()));
                break;
        }
    }

    /**
     * The settings of one event. Each switch is stored in NotificationPlayer when it changes.
     */
    protected class NotificationSettingsForm extends FormImplementation implements ActionListener {
        /**
         * Stays 0, which matches none of EVENTS, until show sets it.
         */
        private int code = 0;
        private CheckBox checkBoxEnabled = null;
        private CheckBox checkBoxVibration = null;
        private CheckBox checkBoxSound = null;
        private DefaultButton buttonTest = null;

        private NotificationSettingsForm() {
            super();
            setLayout(new BoxLayout(BoxLayout.Y_AXIS));

            updateSoftButtonBegin();
            removeAllSoftButtons();
            if (InterfaceUtilities.hasButtonBar()) {
                addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
                addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
            }
            updateSoftButtonEnd();

            // The checkboxes are added in this order, so they appear top to bottom in it, with the
            // test button added below them.
            checkBoxEnabled = addCheckBox("NOTIFICATION_SETTINGS_FORM_ENABLE");
            checkBoxVibration = addCheckBox("NOTIFICATION_SETTINGS_FORM_ENABLE_VIBRATION");
            checkBoxSound = addCheckBox("NOTIFICATION_SETTINGS_FORM_ENABLE_SOUND");

            buttonTest = new DefaultButton(Application.getInstance().localization_getValue("NOTIFICATION_FORM_TEST"), '\ue037');
            buttonTest.setFocusable(true);
            buttonTest.addActionListener(this);
            addComponent(buttonTest);
        }

        private CheckBox addCheckBox(String key) {
            CheckBox checkBox = new CheckBox(Application.getInstance().localization_getValue(key));
            // The form listens to its own checkboxes, so every toggle reaches actionPerformed with
            // the checkbox as the source.
            checkBox.addActionListener(this);
            addComponent(checkBox);
            return checkBox;
        }

        /** Shows the settings of the event code */
        private void show(int code) {
            this.code = code;
            setTitle(Application.getInstance().localization_getValue("NOTIFICATION_SETTINGS_FORM_TITLE") + ": " + getEventName(code));
            NotificationPlayer player = NotificationPlayer.getInstance();
            // These reflect the stored bits, or the all-on default for an event that has never
            // been changed.
            checkBoxEnabled.setSelected(player.isEnabled(code));
            checkBoxVibration.setSelected(player.isVibrationEnabled(code));
            checkBoxSound.setSelected(player.isSoundEnabled(code));
            // Focus goes back to the first checkbox on each show, whatever was focused for the
            // previous event.
            setFocused(checkBoxEnabled);
            super.show();
        }

        /** Stores a changed switch, or plays the event for the test */
        @Override
        public void actionPerformed(ActionEvent ev) {
            if (ev == null)
                return;
            Object source = ev.getSource();
            NotificationPlayer player = NotificationPlayer.getInstance();
            // Sources are matched by identity against the four fields; any other source does
            // nothing.
            if (source == checkBoxEnabled)
                player.setEnabled(code, checkBoxEnabled.isSelected());
            else if (source == checkBoxVibration)
                player.setVibrationEnabled(code, checkBoxVibration.isSelected());
            else if (source == checkBoxSound)
                player.setSoundEnabled(code, checkBoxSound.isSelected());
            else if (source == buttonTest)
                player.play(code);
        }

        @Override
        protected void softButtonClicked(int index) {
            super.softButtonClicked(index);
            switch (index) {
                case SoftButton.NEGATIVE:
                    showFormBack();
                    break;
                case SoftButton.POSITIVE:
                    // On a focused checkbox this stores its current state again without toggling
                    // it; on the test button it plays the event.
                    actionPerformed(new ActionEvent(getFocused()));
                    break;
            }
        }
    }
}
