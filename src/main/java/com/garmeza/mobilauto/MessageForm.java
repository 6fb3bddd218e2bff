/*
 * Shows one received message, with its date and time, its text or a map image decoded from it, and
 * buttons to open its order, go to the main menu or delete messages. One shared instance is
 * reused. Each call to show(MessageData, ...) rebuilds the component list, stores the message,
 * order and list, and only then calls super.show(). onShow and onShowResumed then mark the message
 * read and lower the unread counters. The OK soft key replays the focused component as an action
 * source, so it triggers whichever button has focus.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Component;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

public class MessageForm extends FormImplementation implements ActionListener {
  /**
   * Created on the first getInstance call and reused after that, so every show call overwrites the
   * state held in the fields below.
   */
  private static MessageForm instance = null;

  private Label labelDateTime = null;
  private TextArea textArea = null;
  private Label labelImage = null;
  private OrderData orderData = null;
  private DefaultButton buttonGotoOrder = null;
  private DefaultButton buttonGotoMainMenu = null;
  private DefaultButton buttonDelete = null;
  private DefaultButton buttonDeleteAll = null;
  /**
   * Set near the end of show() and read by getId, _onShow and actionPerformed, so it always refers
   * to the most recently shown message.
   */
  private MessageData messageData = null;
  private MessageDataList messageDataList = null;
  /**
   * When true, _onShow also reports the read change to the list through changed(1, id).
   */
  private boolean isManual = false;

  public MessageForm() {
    super();
    setTitle(Application.getInstance().localization_getValue("MESSAGE_FORM_TITLE"));
    setLayout(new BoxLayout(BoxLayout.Y_AXIS));

    updateSoftButtonBegin();
    removeAllSoftButtons();
    if (InterfaceUtilities.hasButtonBar()) {
      // The show method removes this key for unread messages and adds it again for read ones, so
      // this is only the initial set.
      addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\uE876');
      addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\uE5C4');
    }
    updateSoftButtonEnd();

    labelDateTime = new Label();
    labelDateTime.setFocusable(false);
    addComponent(labelDateTime);

    textArea = new TextArea();
    textArea.setSingleLineTextArea(false);
    textArea.setGrowByContent(true);
    textArea.setEditable(false);
    textArea.setActAsLabel(true);
    textArea.setFocusable(true);
    textArea.setUIID("Button");
    InterfaceUtilities.componentSetStyle(textArea, "align", new Integer(Component.LEFT));
    addComponent(textArea);

    labelImage = new Label();
    addComponent(labelImage);

    // Added to the form in show() only when the order can be opened
    buttonGotoOrder = new DefaultButton(Application.getInstance().localization_getValue("MESSAGE_FORM_ORDER"), '\uE8CC');
    buttonGotoOrder.addActionListener(this);

    buttonGotoMainMenu = new DefaultButton(Application.getInstance().localization_getValue("MESSAGE_FORM_MAIN"), '\uE5D9');
    buttonGotoMainMenu.addActionListener(this);
    // These adds only set the initial layout, because show() calls removeAll and adds the
    // components again in its own order.
    addComponent(buttonGotoMainMenu);

    buttonDelete = new DefaultButton(Application.getInstance().localization_getValue("DELETE"), '\uE872');
    buttonDelete.addActionListener(this);
    addComponent(buttonDelete);

    buttonDeleteAll = new DefaultButton(Application.getInstance().localization_getValue("DELETE_ALL"), '\uE16C');
    buttonDeleteAll.addActionListener(this);
    addComponent(buttonDeleteAll);

  }

  public static MessageForm getInstance() {
    if (instance == null) {
      instance = new MessageForm();
    }
    return instance;
  }

  public String getId() {
    return (messageData == null) ? null : messageData.getId();
  }

  /**
   * A null message returns before any field or component is touched, so the form keeps whatever it
   * showed before.
   */
  public void show(MessageData data, MessageDataList dataList, OrderData _orderData, boolean manual, FormImplementation formBack) {
    if (data == null) {
      return;
    }

    isManual = manual;

    // removeAll makes the add order below the on-screen order, and lets the optional buttons be
    // left out for each message.
    removeAll();
    scrollToBegin();

    labelDateTime.setText(data.getDateTimeString());

    // Map messages carry a base64-encoded image in their text
    if (data.getType() != MessageData.Type.MAP) {
      textArea.setText(data.getText());
      labelImage.setIcon(null);
      labelImage.setVisible(false);
      labelImage.setFocusable(false);
    } else {
      textArea.setText(Application.getInstance().localization_getValue("MESSAGE_ORDER_MAP"));

      Image image = null;

      try {
        // Any failure, such as undecodable base64 or bytes that are not an image, ends in the
        // catch and hides the image label.
        byte[] decodeText = Utilities.base64Decode(data.getText());
        image = Image.createImage(decodeText, 0, decodeText.length);
      } catch (Exception e) {
        image = null;
      }
      if (image == null) {
        labelImage.setIcon(null);
        labelImage.setVisible(false);
        labelImage.setFocusable(false);
      } else {
        labelImage.setIcon(image);
        labelImage.setVisible(true);
        labelImage.setFocusable(true);
      }
    }

    addComponent(labelDateTime);
    addComponent(textArea);
    addComponent(labelImage);

    // The chain of doGotoOrder overloads requires a positive order id, an order found in
    // OrderDataList and isRun() returning true.
    if (doGotoOrder(data)) {
      addComponent(buttonGotoOrder);
    }
    addComponent(buttonGotoMainMenu);

    // The delete buttons and the OK soft key are offered only if the message was already read when
    // the form opened. For an unread message, soft button POSITIVE is removed.
    if (data.isRead()) {
      addComponent(buttonDelete);
      addComponent(buttonDeleteAll);
      if (InterfaceUtilities.hasButtonBar()) {
        addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\uE876');
      }
    } else {
      removeSoftButton(SoftButton.POSITIVE);
    }

    setFocused(textArea);

    // Stored after the UI is built but before super.show(), so _onShow acts on this message and
    // not on the previous one.
    messageData = data;
    orderData = _orderData;
    messageDataList = dataList;

    super.show();
  }

  @Override
  protected void onShow() {
    super.onShow();
    _onShow();
  }

  @Override
  public void onShowResumed() {
    super.onShowResumed();
    _onShow();
  }

  /**
   * Runs on both first display and resume, but setRead(true) makes the guard fail afterwards, so
   * the counters drop only once per message. For example, an order with 3 unread messages shows 2
   * after one is opened, and stays at 2 after a resume. While preferences report paused, nothing
   * is marked.
   */
  private void _onShow() {
    if (messageData != null) {
      if (!(messageData.isRead()) && !(Preferences.getInstance().isPaused())) {
        messageData.setRead(true);
        if (orderData != null) {
          orderData.setMessageNotReadCount(orderData.getMessageNotReadCount() - 1);
        }

        if (messageDataList != null) {
          messageDataList.setNotReadItemCount(messageDataList.getNotReadItemCount() - 1);

          if (isManual) {
            messageDataList.changed(1, messageData.getId());
          }
          messageDataList.cancelNotification(messageData);
        }
      }
    }
  }

  /**
   * An id that the list cannot resolve reaches the other show as null and is ignored there.
   */
  public void show(String id, MessageDataList dataList, OrderData orderData, boolean manual, FormImplementation formBack) {
    if (dataList == null) {
      dataList = MessageDataList.getInstance();
    }

    show(dataList.getItem(id), dataList, orderData, manual, formBack);
  }

  @Override
  protected void softButtonClicked(int id) {
    super.softButtonClicked(id);

    switch (id) {
      case SoftButton.NEGATIVE:
        showFormBack();
        break;
      case SoftButton.POSITIVE:
        // If the focused component is the text area or the image, no branch in actionPerformed
        // matches and OK does nothing.
        actionPerformed(new ActionEvent(getFocused()));
        break;
      default:
        break;
    }
  }


  private static boolean doGotoOrder(OrderData data) {
    if (data == null) {
      return false;
    }

    return data.isRun();
  }

  private static boolean doGotoOrder(int orderId) {
    if (!Utilities.isIntegerPositive(orderId)) {
      return false;
    }

    return doGotoOrder(OrderDataList.getInstance().getItem(orderId));
  }

  private boolean doGotoOrder(MessageData data) {
    if (data == null) {
      return false;
    }

    return doGotoOrder(data.getOrderId());
  }

  private boolean doGotoOrder() {
    return doGotoOrder(messageData);
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    if (ev == null) {
      return;
    }

    Object source = ev.getSource();
    if (source == null) {
      return;
    }

    if (source == buttonGotoOrder) {
      if (messageData == null) {
        return;
      }

      // The order is looked up again by the message's order id, not taken from the orderData
      // field, so its running state is current.
      OrderData data = OrderDataList.getInstance().getItem(messageData.getOrderId());
      if (doGotoOrder(data)) {
        TaximeterForm tf = TaximeterForm.getInstance();
        // If the taximeter form is already on this order, started and not closed, it is reused.
        // The form goes back to it when it is the back form and shows it directly otherwise. In
        // every other case the order form opens with this form as its back target.
        if ((tf != null)
                && (tf.getOrderId() == messageData.getOrderId())
                && tf.isStarted()
                && !tf.isClosed()) {
          FormImplementation formBack = checkFormBack();
          if (tf == formBack) {
            showFormBack(formBack);
          } else {
            tf.show();
          }
        } else {
          OrderForm.getInstance().show(data, true, this);
        }
      }
    } else if (source == buttonGotoMainMenu) {
      StatusForm.getInstance().show();
    } else if (source == buttonDelete) {
      if (messageData == null) {
        return;
      }

      if (messageDataList == null) {
        messageDataList = MessageDataList.getInstance();
      }
      messageDataList.removeItem(messageData.getId());
      // The back navigation goes through the NEGATIVE soft key handler, so it leaves the same way
      // as the BACK key.
      softButtonClicked(SoftButton.NEGATIVE);
    } else if (source == buttonDeleteAll) {
      if (messageDataList == null) {
        messageDataList = MessageDataList.getInstance();
      }
      // The message's order is passed only when the form was opened with an order; otherwise null
      // is passed to clear.
      messageDataList.clear((orderData == null) ? null : OrderDataList.getInstance().getItem(messageData.getOrderId()));
      softButtonClicked(SoftButton.NEGATIVE);
    }
  }
}
