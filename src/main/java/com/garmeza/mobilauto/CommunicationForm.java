package com.garmeza.mobilauto;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Communication menu, reached from OptionsForm and OrderForm: a message to the dispatcher or to
 * another driver, and a call to the dispatcher when the server's settings give the number.
 */
public class CommunicationForm extends FormImplementation implements ActionListener {

    protected static CommunicationForm instance = null;

    protected DefaultButton buttonMessageDispatcher = null;
    protected DefaultButton buttonMessageDriver = null;
    protected DefaultButton buttonCallDispatcher = null;

    /** Builds the menu buttons once */
    public CommunicationForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("COMMUNICATION_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        buttonMessageDispatcher = new DefaultButton(Application.getInstance().localization_getValue("COMMUNICATION_MESSAGE_FOR_DISPATCHER"), '\ue0c9');
        buttonMessageDispatcher.setFocusable(true);
        buttonMessageDispatcher.addActionListener(this);
        addComponent(buttonMessageDispatcher);

        buttonMessageDriver = new DefaultButton(Application.getInstance().localization_getValue("COMMUNICATION_MESSAGE_FOR_DRIVER"), '\ue0c9');
        buttonMessageDriver.setFocusable(true);
        buttonMessageDriver.addActionListener(this);
        addComponent(buttonMessageDriver);

        buttonCallDispatcher = new DefaultButton(Application.getInstance().localization_getValue("COMMUNICATION_FORM_CALL_DISPATCHER"), '\ue0b0');
        buttonCallDispatcher.setFocusable(true);
        buttonCallDispatcher.addActionListener(this);

        setFocused(buttonMessageDispatcher);
    }

    /** Returns the single instance, created on first call */
    public static CommunicationForm getInstance() {
        if (instance == null)
            instance = new CommunicationForm();
        return instance;
    }

    /** Opens the message form of the pressed button */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == buttonMessageDispatcher) {
            MessageSendForm.getInstanceDispatcher().show();
        } else if (source == buttonMessageDriver) {
            MessageSendForm.getInstanceDriver().show();
        } else if (source == buttonCallDispatcher) {
            PlatformUtilities.callPhoneNumber(Preferences.getInstance().getDispatcherPhoneNumber());
        }
    }

    /** The call row is there only while the server's settings give the dispatcher's number */
    @Override
    public void showOverride(boolean standard) {
        checkComponent(!Utilities.isStringEmpty(Preferences.getInstance().getDispatcherPhoneNumber(), true), buttonCallDispatcher, getContentPane().getComponentCount());
        super.showOverride(standard);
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
