package com.garmeza.mobilauto;

import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Asks how many minutes the driver will be late for an order and reports them to the server for
 * that order.
 */
public class OrderLateForm extends FormImplementation {

    /** Operation of the late report; its text is the minutes */
    public static final int OPERATION_LATE = 105;

    protected static OrderLateForm instance = null;

    protected Label labelMinutes = null;
    protected TextField textFieldMinutes = null;

    /** The order the report is for */
    protected OrderData orderData = null;

    /** Builds the minutes field once */
    public OrderLateForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("ORDER_LATE_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        // OK is the only way to send, so it is added with or without a button bar.
        addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        labelMinutes = new Label();
        labelMinutes.setText(Application.getInstance().localization_getValue("ORDER_FILTER_FORM_VALUE") + ", " +
                Application.getInstance().localization_getValue("MINUTE_SHORT") + ":");
        labelMinutes.setFocusable(false);
        addComponent(labelMinutes);

        textFieldMinutes = new TextField();
        textFieldMinutes.setSingleLineTextArea(true);
        textFieldMinutes.setLabelForComponent(labelMinutes);
        textFieldMinutes.setConstraint(TextArea.NUMERIC);
        textFieldMinutes.setInputMode("123");
        textFieldMinutes.setUseSoftkeys(false);
        addComponent(textFieldMinutes);
    }

    /** Returns the single instance, created on first call */
    public static OrderLateForm getInstance() {
        if (instance == null)
            instance = new OrderLateForm();
        return instance;
    }

    /** Shows the form for the order with an empty minutes field, backForm being the back target */
    public void show(OrderData order, FormImplementation backForm) {
        orderData = order;
        textFieldMinutes.setText("");
        setFocused(textFieldMinutes);
        if (backForm != null)
            setFormBackData(backForm);
        super.show();
    }

    /** NEGATIVE goes back; POSITIVE sends the minutes, when positive, for the order and goes back */
    @Override
    protected void softButtonClicked(int id) {
        super.softButtonClicked(id);
        switch (id) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                int minutes = Utilities.stringToInteger(textFieldMinutes.getText(), 0);
                if (minutes > 0 && orderData != null) {
                    Message message = Message.createMessageOrder(OPERATION_LATE, orderData);
                    message.setText(Integer.toString(minutes));
                    Application.getSocketInterface().write(message);
                }
                softButtonClicked(SoftButton.NEGATIVE);
                break;
        }
    }
}
