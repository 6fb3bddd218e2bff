/*
 * Lets the user write a text message and sends it over the application socket. Two shared
 * instances exist: one built with type 112 for the dispatcher, and one built with type 113 for
 * another driver, which also has a numeric login field. Pressing OK checks the input, builds a
 * Message whose command type depends on which shared instance is in use, writes it, and returns to
 * the back form.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BoxLayout;

public class MessageSendForm extends FormImplementation {
  protected static MessageSendForm instanceDispatcher = null;
  protected static MessageSendForm instanceDriver = null;

  protected Label labelDriverAirNumber = null;
  protected TextField textFieldDriverAirNumber = null;

  protected Label labelText = null;
  protected TextArea textAreaText = null;

  /**
   * The type argument only picks the title and decides whether the login field is built. Only 113
   * creates it, so that field is null for any other type.
   */
  public MessageSendForm(int type) {
    super();

    switch (type) {
      // message for the dispatcher
      case 112:
        setTitle(Application.getInstance().localization_getValue("COMMUNICATION_MESSAGE_FOR_DISPATCHER"));
        break;

      // message for another driver
      case 113:
        setTitle(Application.getInstance().localization_getValue("COMMUNICATION_MESSAGE_FOR_DRIVER"));
        break;

      default:
        setTitle(Application.getInstance().localization_getValue("MESSAGE_FORM_TITLE"));
    }

    setLayout(new BoxLayout(BoxLayout.Y_AXIS));

    updateSoftButtonBegin();
    removeAllSoftButtons();
    // OK is always present, while BACK is added only when a button bar exists.
    addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\uE876');
    if (InterfaceUtilities.hasButtonBar()) {
      addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\uE5C4');
    }
    updateSoftButtonEnd();

    if (type == 113) {
      labelDriverAirNumber = new Label();
      labelDriverAirNumber.setText(Application.getInstance().localization_getValue("LOGIN_FORM_LOGIN"));
      labelDriverAirNumber.setFocusable(false);
      addComponent(labelDriverAirNumber);

      textFieldDriverAirNumber = new TextField();
      textFieldDriverAirNumber.setSingleLineTextArea(true);
      textFieldDriverAirNumber.setLabelForComponent(labelDriverAirNumber);
      textFieldDriverAirNumber.setConstraint(TextArea.NUMERIC);
      textFieldDriverAirNumber.setInputMode("123");
      textFieldDriverAirNumber.setUseSoftkeys(false);
      addComponent(textFieldDriverAirNumber);
    }

    labelText = new Label();
    labelText.setText(Application.getInstance().localization_getValue("MESSAGE_SEND_FORM_TEXT"));
    labelText.setFocusable(false);
    addComponent(labelText);

    textAreaText = new TextField();
    textAreaText.setSingleLineTextArea(false);
    textAreaText.setGrowByContent(true);
    textAreaText.setLabelForComponent(labelText);
    textAreaText.setConstraint(TextArea.ANY);
    addComponent(textAreaText);
  }

  public MessageSendForm() {
    this(-1);
  }

  /**
   * Each display clears the message text. The driver instance also clears the login and focuses
   * it, while the dispatcher instance keeps its current focus.
   */
  public void show() {
    scrollToBegin();
    if ((this == instanceDriver) && (textFieldDriverAirNumber != null)) {
      textFieldDriverAirNumber.setText("");
      setFocused(textFieldDriverAirNumber);
    } else if (this == instanceDriver) {
      setFocused(textAreaText);
    }
    textAreaText.setText("");

    super.show();
  }

  public static MessageSendForm getInstanceDispatcher() {
    if (instanceDispatcher == null) {
      instanceDispatcher = new MessageSendForm(112);
    }
    return instanceDispatcher;
  }

  public static MessageSendForm getInstanceDriver() {
    if (instanceDriver == null) {
      instanceDriver = new MessageSendForm(113);
    }
    return instanceDriver;
  }

  @Override
  protected void softButtonClicked(int id) {
    super.softButtonClicked(id);

    switch (id) {
      case SoftButton.NEGATIVE:
        showFormBack();
        break;
      case SoftButton.POSITIVE:
        // Stays 100 only for a form that is neither of the two shared instances, for example one
        // built through the public no-argument constructor.
        int commandType = 100;

        String text = textAreaText.getText();
        if (Utilities.isStringEmpty(text, false)) {
          Application.getInstance().errorDialog_show(
                  Application.getInstance().localization_getValue("ERROR"),
                  Application.getInstance().localization_getValue("MESSAGE_SEND_FORM_ERROR_EMPTY_TEXT"),
                  null);

          return;
        }

        if (this == instanceDispatcher) {
          commandType = 112;
        } else if (this == instanceDriver) {
          commandType = 113;

          // Text that is not a number converts to 0, which fails the positive check and shows the
          // incorrect-login error.
          int airNumber = Utilities.stringToInteger(textFieldDriverAirNumber.getText(), 0);
          if (!Utilities.isIntegerPositive(airNumber)) {
            Application.getInstance().errorDialog_show(
                    Application.getInstance().localization_getValue("ERROR"),
                    Application.getInstance().localization_getValue("MESSAGE_SEND_FORM_ERROR_INCORRECT_LOGIN"),
                    null);

            return;
          }

          // Refuse to send a message to the driver's own login
          if (Comparator.compare(Integer.toString(airNumber), Preferences.getInstance().getLogin()) == 1) {
            Application.getInstance().errorDialog_show(
                    Application.getInstance().localization_getValue("ERROR"),
                    Application.getInstance().localization_getValue("MESSAGE_SEND_FORM_ERROR_SELF_SEND"),
                    null);

            return;
          }

          // The recipient login is put in front of the text with a semicolon, so login 42 and text
          // hello are sent as 42;hello.
          text = Integer.toString(airNumber) + ";" + text;
        }

        Message message = Message.createMessage(commandType);
        message.setText(text);

        Application.getSocketInterface().write(message);

        // The form closes only after a successful write call, and every validation error above
        // returns and keeps it open with the entered text.
        softButtonClicked(SoftButton.NEGATIVE);
        break;
      default:
        break;
    }
  }
}
