/*
 * A singleton form that shows the user's transactions as an endlessly scrolling list, loaded a
 * page at a time from the server, with the current balance in the title area. Because isAsync
 * returns true, each page is fetched off the main thread: sendMessage writes a request tagged with
 * a fresh UUID plus the offset and limit, and checkNotified is polled until processMessage
 * delivers a reply with that UUID. parseMessage then turns each "i" node into a _ListItem and a
 * _ListComponent row. All request state is shared with the thread that delivers replies and is
 * read and written under the form's monitor. show(backForm) rebuilds the list when the page-limit
 * preference changes; otherwise it cancels any pending fetch and reloads the list from the top.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.InfiniteContainer;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextAreaButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.Vector;

/**
 * Form that shows the list of transactions loaded from the server
 */
public class TransactionListForm extends FormImplementation {

    /**
     * Created on first use by getInstance and reused after that.
     */
    protected static TransactionListForm instance;

    /**
     * Replaced by a new container each time limitChanged runs; it stays null until the first
     * show(backForm) builds it.
     */
    protected InfiniteContainer list = null;

    /*
     * True, if list has been initialized
     */
    private boolean isListInitialized = false;

    /*
     * UUID for message request
     * type	client request
     * value	UUID to be used in response from server side
     */
    private String requestUUID = null;
    /*
     * Message for response from server side
     * type	server response
     * value	response data is filled by processMessage
     */
    private Message requestMessage = null;
    /*
     * Flag of notified.
     * When server response is ready, it is set to true.
     * When it is used at fetchComponents method, it is set to false.
     */
    private boolean isRequestNotified = false;
    /*
     * Flag of processing request list items
     */
    private boolean isRequestProcessing = false;

    /*
     * Property limit
     */
    private int _limit = -1;

    public TransactionListForm() {
        super();

        setTitle(Application.getInstance().localization_getValue("TRANSACTION_LIST_FORM_TITLE"));

        /*
         * Set main layout
         */
        setLayout(new BorderLayout());
        // The form itself does not scroll, so scrolling is left to the list in the centre.
        setScrollable(false);

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();
    }

    private Font getBoldFont() {
        return getBoldFont(InterfaceUtilities.getDefaultFont());
    }

    /**
     * Face and size are copied only from a native font; otherwise 0 is passed for both, which
     * selects the system face at medium size.
     */
    private Font getBoldFont(Font baseFont) {
        int fontFace = 0;
        int fontSize = 0;
        if (InterfaceUtilities.isNativeFont(baseFont)) {
            fontFace = baseFont.getFace();
            fontSize = baseFont.getSize();
        }
        return Font.createSystemFont(fontFace, Font.STYLE_BOLD, fontSize);
    }

    private Font getSmallFont() {
        return getSmallFont(InterfaceUtilities.getDefaultFont());
    }

    /**
     * Keeps the base font's face and style when it is native, otherwise system face and plain
     * style, and always uses the small size.
     */
    private Font getSmallFont(Font baseFont) {
        int fontFace = 0;
        int fontStyle = 0;
        if (InterfaceUtilities.isNativeFont(baseFont)) {
            fontFace = baseFont.getFace();
            fontStyle = baseFont.getStyle();
        }
        return Font.createSystemFont(fontFace, fontStyle, Font.SIZE_SMALL);
    }

    /**
     * Negative amounts are red. Zero uses the foreground colour of the "Button" style, the same
     * UIID the rows use, so a zero amount matches the row text. Positive amounts, and zero when
     * that style is not found, are green; for example -5 gives 0xff0000.
     */
    public static int getAmountColor(double amount) {
        if (amount < 0)
            return 0xff0000;
        if (amount == 0) {
            Style baseStyle = InterfaceUtilities.getComponentStyle("Button", false, null);
            if (baseStyle != null)
                return baseStyle.getFgColor();
        }

        return 0x00ff00;
    }

    /**
     * Create component to be used in the transaction list
     * @param data data
     * @return component for list usage
     */
    private _ListComponent createComponent(_ListItem data) {
        _ListComponent component = new _ListComponent();
        component.setData(data);

        return component;
    }

    /**
     * A null or empty vector becomes an empty array, so a failed or cancelled fetch gives the list
     * zero components rather than null.
     */
    private Component[] prepareListComponentsArray(Vector<Component> componentsVector) {
        if (componentsVector != null) {
            int size = componentsVector.size();
            if (size > 0) {
                Component[] components = new Component[size];
                for (int i=0; i<size; i++)
                    components[i] = componentsVector.get(i);
                return components;
            }
        }
        return new Component[]{};
    }

    /*
     * Fill message and send it
     */
    private synchronized void sendMessage(String uuid, int offset, int limit) {
        // The UUID is recorded before the write, so a response arriving immediately is already
        // matched by processMessage. A notification left by a cancelled fetch is dropped, so it
        // cannot end this fetch's wait.
        requestUUID = uuid;
        isRequestNotified = false;
        Message message = Message.createMessage(117);
        message.setText(uuid);
        // The item list node is created if the new message has none, so the "i" child below always
        // has a parent.
        MessageNode nodeItemList = message.getItemListNode();
        if (nodeItemList == null) {
            nodeItemList = new MessageNode();
            message.setItemListNode(nodeItemList);
        }
        // One "i" node carries the requested offset and limit; each item in the reply comes back
        // under a node with the same name.
        MessageNode nodeItem = nodeItemList.addChild("i");

        nodeItem.addChild("offset", Integer.toString(offset));
        nodeItem.addChild("limit", Integer.toString(limit));

        Application.getSocketInterface().write(message);
    }

    /**
     * Receives incoming messages; a message is stored only when its text equals requestUUID, so
     * late replies for a cancelled or earlier page are dropped.
     */
    public synchronized void processMessage(Message message) {
        if (message == null)
            return;

        String uuid = message.getText();
        if (Utilities.isStringEmpty(uuid, false))
            return;
        if (!uuid.equals(requestUUID))
            return;

        /*
         * Fill requestMessage, set notified flag and call notify method
         */
        requestMessage = message;
        isRequestNotified = true;
        // Wakes a checkNotified call blocked in wait, which then sees the flag set here.
        notify();
    }

    private synchronized Vector<Component> parseMessage(String uuid) {
        MessageNode nodeItemList = null;
        MessageNode nodeItem = null;
        MessageNode nodeData = null;
        int itemListChildCount = 0;
        int itemChildCount = 0;

        _ListItem item = null;
        Vector<Component> components = null;
        _ListComponent component = null;
        String nodeName;

        // Parsing happens only when the request is still current and the stored reply carries the
        // same UUID; after a cancellation it returns null.
        if (uuid.equals(requestUUID) && requestMessage != null && uuid.equals(requestMessage.getText())) {
            nodeItemList = requestMessage.getItemListNode();
            if (nodeItemList != null) {
                itemListChildCount = nodeItemList.getChildCount();
                for (int i=0; i<itemListChildCount; i++) {
                    nodeItem = nodeItemList.getChild(i);
                    if (nodeItem == null)
                        continue;
                    nodeName = nodeItem.getName().trim();
                    // Item nodes must be named exactly "i" after trimming, while the field names
                    // inside are matched after lower-casing.
                    if (Comparator.compare(nodeName, "i") != 1)
                        continue;

                    item = new _ListItem();
                    itemChildCount = nodeItem.getChildCount();
                    for (int j=0; j<itemChildCount; j++) {
                        nodeData = nodeItem.getChild(j);
                        if (nodeData == null)
                            continue;
                        nodeName = nodeData.getName().trim().toLowerCase();
                        // A value that cannot be parsed falls back to 0, 0L or 0.0; unknown field
                        // names are skipped, and if a name repeats, the later value wins.
                        if (Comparator.compare(nodeName, "id") == 1)
                            item.setId(Utilities.stringToInteger(nodeData.getText(), 0));
                        else if (Comparator.compare(nodeName, "datetime") == 1)
                            item.setDatetime(Utilities.stringToDateTime(nodeData.getText(), 0L));
                        else if (Comparator.compare(nodeName, "amount") == 1)
                            item.setAmount(Utilities.stringToDouble(nodeData.getText(), 0.0));
                        else if (Comparator.compare(nodeName, "balance_before") == 1)
                            item.setBalanceBefore(Utilities.stringToDouble(nodeData.getText(), 0.0));
                        else if (Comparator.compare(nodeName, "balance_after") == 1)
                            item.setBalanceAfter(Utilities.stringToDouble(nodeData.getText(), 0.0));
                        else if (Comparator.compare(nodeName, "primary_text") == 1)
                            item.setPrimaryText(nodeData.getText());
                        else if (Comparator.compare(nodeName, "secondary_text") == 1)
                            item.setSecondaryText(nodeData.getText());
                    }

                    component = createComponent(item);
                    // The vector is created on the first item only, so a reply with no "i" nodes
                    // gives null, which becomes an empty array.
                    if (components == null)
                        components = new Vector<Component>();
                    components.add(component);
                }
            }
        }

        return components;
    }

    /*
     * Returns true when notified, false when the request is no longer current,
     * null when still waiting
     */
    private synchronized Boolean checkNotified(String uuid) {
        try {
            // A cleared or different requestUUID means this fetch was cancelled or replaced, so it
            // reports false at once.
            if (Utilities.isStringEmpty(requestUUID, false) || !uuid.equals(requestUUID))
                return new Boolean(false);

            // wait releases the monitor for up to 10 ms, letting processMessage or resetList run
            // and notify. Because the flag is checked afterwards, an early wakeup only leads to
            // another poll.
            wait(10L);

            if (isRequestNotified) {
                // The flag is cleared as it is used, so one notification ends exactly one wait. A
                // cancellation from resetList also lands here, and parseMessage then finds no
                // current request.
                isRequestNotified = false;
                return new Boolean(true);
            }
        } catch (InterruptedException ie) {
            // An interrupt is treated as no reply, so the fetch returns an empty page.
            ie.printStackTrace();
            return new Boolean(false);
        }

        return null;
    }

    public void limitChanged() {

        /*
         * Check if list already exists, if yes, then do remove it
         */
        checkComponent(false, list, null);

        isRequestNotified = false;
        requestUUID = null;
        requestMessage = null;
        isRequestProcessing = false;

        list = new InfiniteContainer(_limit) {
            public Component[] fetchComponents(int startPosition, int amountToFetch) {
                synchronized (TransactionListForm.this) {
                    // Set under the monitor so that resetList sees it before any request is sent.
                    isRequestProcessing = true;
                }
                Component[] components = fetchComponentsInternal(startPosition, amountToFetch);
                synchronized (TransactionListForm.this) {
                    isRequestProcessing = false;
                    return components;
                }
            }

            private Component[] fetchComponentsInternal(int startPosition, int amountToFetch) {

                // Each page gets its own UUID, so a reply for one page cannot be taken for
                // another.
                String uuid = UUID.randomUUID().toString();
                Vector<Component> componentsVector = null;
                boolean isNotified = false;
                Boolean received = null;

                /*
                 * Fill message and send it
                 */
                sendMessage(uuid, startPosition, amountToFetch);

                /*
                 * Wait for response notification
                 */
                while ((received = checkNotified(uuid)) == null) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        received = new Boolean(false);
                        break;
                    }
                }
                // received is never null here; the loop exits only with a non-null value.
                isNotified = received.booleanValue();

                /*
                 * Parse component list
                 */
                componentsVector = isNotified ? parseMessage(uuid) : null;

                return prepareListComponentsArray(componentsVector);
            }

            protected void initComponent() {
                super.initComponent();

                // Marks that a list has been shown, so later shows with an unchanged limit reset
                // it instead of leaving stale rows.
                isListInitialized = true;
            }

            protected boolean isAsync() {
                // Fetches run off the main thread, which is why the blocking wait in
                // fetchComponentsInternal does not stall the UI.
                return true;
            }
        };

        addComponent(BorderLayout.CENTER, list);
    }


    /**
     * Refresh contents of given LabelValue
     * @param labelValue
     */
    private void fillLabelValue(LabelValue labelValue) {
        if (labelValue == null)
            return;

        labelValue.valueListBeginUpdate();

        // The balance comes from StatusForm and is shown with two decimals in value slot 0,
        // between the begin and end update calls.
        labelValue.setValue(0, Utilities.doubleToString(StatusForm.getInstance().getBalance(), 2));

        labelValue.valueListEndUpdate();
    }

    public void refreshTitleValue() {
        // Makes sure the title value label exists, fills it, and places it in the title container
        // at position 0.
        LabelValue labelValue = insureLabelTitleValue();
        fillLabelValue(labelValue);
        checkComponent(true, insureContainerTitleAdd(), labelValue, 0);
        checkContainerTitleAdd(true);
    }

    static public TransactionListForm getInstance() {
        if (TransactionListForm.instance == null)
            TransactionListForm.instance = new TransactionListForm();

        return TransactionListForm.instance;
    }

    protected void softButtonClicked(int commandIndex) {
        super.softButtonClicked(commandIndex);

        switch (commandIndex) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
        }
    }

    public void show() {
        super.show();
    }

    public void show(FormImplementation backForm) {
        // The form is shown first; the list is rebuilt or reset afterwards. For example, _limit -1
        // and a preference of 20 build a list of 20-item pages, and a later show with 20 resets
        // that list.
        show();

        int newLimit = Preferences.getInstance().getTransactionListLimit();
        boolean isListRebuilt = _limit != newLimit;
        if (isListRebuilt) {
            _limit = newLimit;
            limitChanged();
        }

        /*
         * Fill title label value
         */
        refreshTitleValue();

        /*
         * Reset list
         */
        if (isListInitialized && !isListRebuilt)
            resetList();
    }

    private void resetList() {
        /*
         * Wait till InfiniteContainer fetchComponents exits.
         * Then reset list
         */
        boolean isFinished;
        synchronized (this) {
            // A quick check; if no fetch is running, the list can be refreshed straight away.
            isFinished = !isRequestProcessing;
        }

        if (!isFinished) {
            /*
             * To prevent the pending request from waiting forever,
             * value in requestMessage will be nullified and
             * the waiting checkNotified method will be notified
             */
            synchronized (this) {
                // Checked again under the same lock as the cancellation, because the fetch may
                // have finished between the two blocks.
                if (isRequestProcessing) {
                    // Clearing the UUID and reply makes processMessage ignore the late reply and
                    // parseMessage return nothing; the flag and notify end the wait in
                    // checkNotified.
                    requestMessage = null;
                    requestUUID = null;
                    isRequestNotified = true;
                    notify();
                } else
                    isFinished = true;
            }

            // Polls every 10 ms until fetchComponents has returned and cleared
            // isRequestProcessing; an interrupt stops the wait early.
            while (!isFinished) {
                synchronized (this) {
                    isFinished = !isRequestProcessing;
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    break;
                }
            }
        }

        // Scrolls to the top before refresh so the reloaded first page is in view. Both come after
        // the list has taken a cancelled fetch's result on the main thread; until then it would
        // drop the refresh as a fetch still in progress.
        InterfaceUtilities.runOnMainThread(new Runnable() {
            public void run() {
                list.scrollRectToVisible(0, 0, 1, 1, list);
                list.refresh();
            }
        });
    }

    /**
     * List item data
     */
    private class _ListItem {

        private int id = 0;
        private long datetime = 0;
        private double amount = 0;
        private double balanceBefore = 0;
        private double balanceAfter = 0;
        private String primaryText = null;
        private String secondaryText = null;

        public _ListItem() {
            // Sets every field to its empty value: zero numbers, zero timestamp and null texts.
            clear();
        }

        public _ListItem(int itemId) {
            setId(itemId);
        }

        private void clear() {
            id = 0;
            datetime = 0;
            amount = 0;
            balanceBefore = 0;
            balanceAfter = 0;
            primaryText = null;
            secondaryText = null;
        }

        public int getId() {
            // Returns 0 unless Utilities.isIntegerPositive accepts the stored id.
            return Utilities.isIntegerPositive(id) ? id : 0;
        }

        public void setId(int id) {
            this.id = id;
        }

        public long getDatetime() {
            return datetime;
        }

        public void setDatetime(long datetime) {
            this.datetime = datetime;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public double getBalanceBefore() {
            return balanceBefore;
        }

        public void setBalanceBefore(double balanceBefore) {
            this.balanceBefore = balanceBefore;
        }

        public double getBalanceAfter() {
            return balanceAfter;
        }

        public void setBalanceAfter(double balanceAfter) {
            this.balanceAfter = balanceAfter;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public void setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        public void setSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
        }

        /**
         * Generate a hash code based on the id of the item.
         *
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Uses the raw stored id, not the value getId returns.
            return id;
        }
    }

    private class _ListComponent extends Container {

        private Label labelDatetime = null;
        private TextArea textAreaPrimary = null;
        private TextArea textAreaSecondary = null;
        private Label labelAmount = null;
        private Label labelBalanceBefore = null;
        private Label labelBalanceAfter = null;

        private int id = 0;

        public _ListComponent() {
            super();

            // The row stacks the date, then the texts with the amount on the right, then a
            // two-cell line with the balance before and after.
            setLayout(BoxLayout.y());

            Font boldFont = getBoldFont();

            /*
             * Create date/time
             */
            labelDatetime = new Label();
            addComponent(labelDatetime);

            /*
             * Create text and amount row
             */
            Container baseRow = new Container(new BorderLayout());
            Container baseRowTextArea = new Container(BoxLayout.y());
            // TextAreaButton styled as "LabelButton" grows with its content, so long texts wrap
            // onto more lines instead of being cut.
            textAreaPrimary = new TextAreaButton();
            textAreaPrimary.setUIID("LabelButton");
            textAreaPrimary.setGrowByContent(true);
            InterfaceUtilities.componentSetStyle(textAreaPrimary, "align", Component.LEFT);
            InterfaceUtilities.componentSetStyle(textAreaPrimary, "font", boldFont);
            baseRowTextArea.addComponent(textAreaPrimary);
            textAreaSecondary = new TextAreaButton();
            textAreaSecondary.setUIID("LabelButton");
            textAreaSecondary.setGrowByContent(true);
            InterfaceUtilities.componentSetStyle(textAreaSecondary, "align", Component.LEFT);
            baseRowTextArea.addComponent(textAreaSecondary);
            baseRow.addComponent(BorderLayout.CENTER, baseRowTextArea);
            labelAmount = new Label();
            InterfaceUtilities.componentSetStyle(labelAmount, "align", Component.CENTER);
            InterfaceUtilities.componentSetStyle(labelAmount, "font", boldFont);
            baseRow.addComponent(BorderLayout.EAST, labelAmount);
            addComponent(baseRow);

            /*
             * Create balance row
             */
            Container balanceRow = null;
            Container balanceRowCellBefore = null;
            Label labelTitleBalanceBefore = null;
            Container balanceRowCellAfter = null;
            Label labelTitleBalanceAfter = null;

            Font smallFont = getSmallFont();

            /*
             * Create row with balance before and balance after
             */
            balanceRow = new Container(new GridLayout(1, 2));

            /*
             * Create cell with balance before
             */
            balanceRowCellBefore = new Container(BoxLayout.x());
            /*
             * Create label with balance before title
             */
            labelTitleBalanceBefore = new Label();
            labelTitleBalanceBefore.setText(Application.getInstance().localization_getValue("TRANSACTION_LIST_FORM_BALANCE_BEFORE") + ": ");
            InterfaceUtilities.componentSetStyle(labelTitleBalanceBefore, "font", smallFont);
            balanceRowCellBefore.add(labelTitleBalanceBefore);
            /*
             * Create label with balance before
             */
            labelBalanceBefore = new Label();
            balanceRowCellBefore.add(labelBalanceBefore);
            balanceRow.addComponent(balanceRowCellBefore);


            /*
             * Create cell with balance after
             */
            balanceRowCellAfter = new Container(new BorderLayout());
            // baseRow is reused for the inner row of the balance-after cell; the earlier row has
            // already been added.
            baseRow = new Container(BoxLayout.x());
            /*
             * Create label with balance after title
             */
            labelTitleBalanceAfter = new Label();
            labelTitleBalanceAfter.setText(Application.getInstance().localization_getValue("TRANSACTION_LIST_FORM_BALANCE_AFTER") + ": ");
            InterfaceUtilities.componentSetStyle(labelTitleBalanceAfter, "font", smallFont);
            baseRow.add(labelTitleBalanceAfter);
            /*
             * Create label with balance after
             */
            labelBalanceAfter = new Label();
            baseRow.add(labelBalanceAfter);
            // Placed at EAST of a BorderLayout so the balance-after pair sits against the right
            // edge of its grid cell.
            balanceRowCellAfter.addComponent(BorderLayout.EAST, baseRow);
            balanceRow.addComponent(balanceRowCellAfter);
            addComponent(balanceRow);

            // Gives the whole row the "Button" style, whose text colour getAmountColor reuses for
            // a zero amount.
            setUIID("Button");
        }

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        public void setData(_ListItem data) {
            // With null data the row shows an id of 0, no date, empty primary text, no secondary
            // text and zero amounts.
            setId(data == null ? 0 : data.getId());

            String nodeValue = null;
            long timestamp = 0;
            double dNodeValue = 0;

            /*
             * Populate datetime
             */
            if (data != null && (timestamp = data.getDatetime()) != 0) {
                labelDatetime.setHidden(false);
                // The milliseconds are formatted as day.month.year followed by 24-hour time with
                // seconds.
                labelDatetime.setText(new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss").format(Long.valueOf(timestamp)));
            } else
                labelDatetime.setHidden(true);

            /*
             * Populate primary text
             */
            nodeValue = data == null ? null : data.getPrimaryText();
            // The primary text is always set, even when it is null.
            textAreaPrimary.setText(nodeValue);

            /*
             * Populate secondary text
             */
            if (data != null && !Utilities.isStringEmpty(nodeValue = data.getSecondaryText(), false)) {
                textAreaSecondary.setHidden(false);
                textAreaSecondary.setText(nodeValue);
            } else
                textAreaSecondary.setHidden(true);

            /*
             * Populate amount
             */
            dNodeValue = data == null ? 0 : data.getAmount();
            labelAmount.setText(Utilities.doubleToString(dNodeValue, 2));
            // The amount colour follows its sign, as worked out by getAmountColor.
            InterfaceUtilities.componentSetStyle(labelAmount, "fgColor", new Integer(getAmountColor(dNodeValue)));

            /*
             * Populate balance before
             */
            dNodeValue = data == null ? 0 : data.getBalanceBefore();
            labelBalanceBefore.setText(Utilities.doubleToString(dNodeValue, 2));

            /*
             * Populate balance after
             */
            dNodeValue = data == null ? 0 : data.getBalanceAfter();
            labelBalanceAfter.setText(Utilities.doubleToString(dNodeValue, 2));
        }
    }
}
