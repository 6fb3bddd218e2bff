package com.garmeza.mobilauto;

import com.codename1.ui.CheckBox;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Interface options that the forms read: the full-screen mode bits of
 * ImplementationFactoryFullScreen and the line-cut counts of the order and sector lists.
 * Preferences keeps them.
 * <ul>
 * <li>INTERFACE_FORM_FULL_SCREEN, bit 1, and INTERFACE_FORM_TITLE_CANVAS, bit 2: both together
 * hide the title clock and status (FormImplementation.run); bit 1 also takes part in the soft
 * button rebuild (FormImplementation.softButtonChanged).</li>
 * <li>INTERFACE_FORM_TITLE_TIME, bit 4: the clock in the title (FormImplementation.run).</li>
 * <li>INTERFACE_FORM_ORDER_LIST_TAKE_BUTTON, bit 8: the take-button panel of the hot and
 * preliminary lists (OrderListForm constructor, set up again at login by StatusForm).</li>
 * <li>INTERFACE_FORM_BUTTON_LAYOUT_2_COLUMNS, bit 0x80: the order buttons in two columns
 * (OrderForm.updateComponents).</li>
 * <li>INTERFACE_FORM_ORDER_TAKE_MAP, bit 0x100: the map beside the take commands
 * (OrderForm.updateComponents).</li>
 * <li>INTERFACE_FORM_ORDER_LIST_LINE_CUT: Preferences.getOrderListLineCutCount, read by the
 * OrderListForm constructor; the lists made already get it through setRowCount.</li>
 * <li>INTERFACE_FORM_SECTOR_LIST_LINE_CUT: Preferences.getSectorListLineCutCount, read by the
 * SectorListForm constructor; the shared sector list gets it through setRowCount.</li>
 * </ul>
 */
public class InterfaceForm extends FormImplementation implements ActionListener {

    /** Mode bits of the switches, in display order */
    protected static final int[] MODE_BITS = new int[] {1, 2, 4, 8, 0x80, 0x100};
    protected static final String[] MODE_KEYS = new String[] {
        "INTERFACE_FORM_FULL_SCREEN",
        "INTERFACE_FORM_TITLE_CANVAS",
        "INTERFACE_FORM_TITLE_TIME",
        "INTERFACE_FORM_ORDER_LIST_TAKE_BUTTON",
        "INTERFACE_FORM_BUTTON_LAYOUT_2_COLUMNS",
        "INTERFACE_FORM_ORDER_TAKE_MAP"
    };

    protected static InterfaceForm instance = null;

    protected CheckBox[] checkBoxMode = null;
    protected DefaultButton buttonOrderListLineCut = null;
    protected DefaultButton buttonSectorListLineCut = null;

    /** Builds the switches and the line-cut buttons once */
    public InterfaceForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("INTERFACE_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        checkBoxMode = new CheckBox[MODE_BITS.length];
        for (int i = 0; i < MODE_BITS.length; i++) {
            checkBoxMode[i] = new CheckBox(Application.getInstance().localization_getValue(MODE_KEYS[i]));
            checkBoxMode[i].addActionListener(this);
            addComponent(checkBoxMode[i]);
        }

        buttonOrderListLineCut = new DefaultButton("", '\ue8ee');
        buttonOrderListLineCut.setFocusable(true);
        buttonOrderListLineCut.addActionListener(this);
        addComponent(buttonOrderListLineCut);

        buttonSectorListLineCut = new DefaultButton("", '\ue8ee');
        buttonSectorListLineCut.setFocusable(true);
        buttonSectorListLineCut.addActionListener(this);
        addComponent(buttonSectorListLineCut);
    }

    /** Returns the single instance, created on first call */
    public static InterfaceForm getInstance() {
        if (instance == null)
            instance = new InterfaceForm();
        return instance;
    }

    /** Marks the switches from the mode and writes the counts on their buttons */
    private void refreshContents() {
        int mode = ImplementationFactoryFullScreen.getInstanceFullScreen().getMode();
        for (int i = 0; i < MODE_BITS.length; i++)
            checkBoxMode[i].setSelected((mode & MODE_BITS[i]) != 0);
        buttonOrderListLineCut.setText(Application.getInstance().localization_getValue("INTERFACE_FORM_ORDER_LIST_LINE_CUT") +
                ": " + Preferences.getInstance().getOrderListLineCutCount());
        buttonSectorListLineCut.setText(Application.getInstance().localization_getValue("INTERFACE_FORM_SECTOR_LIST_LINE_CUT") +
                ": " + Preferences.getInstance().getSectorListLineCutCount());
    }

    /** Asks for a line-cut count (0 - none) and stores it */
    private void showLineCutDialog(final boolean isOrderList) {
        int value = isOrderList ? Preferences.getInstance().getOrderListLineCutCount() :
                Preferences.getInstance().getSectorListLineCutCount();
        new UserInputDialogForm(Application.getInstance().localization_getValue(
                isOrderList ? "INTERFACE_FORM_ORDER_LIST_LINE_CUT" : "INTERFACE_FORM_SECTOR_LIST_LINE_CUT"),
                null, null, Integer.toString(value), TextArea.NUMERIC, "123",
                Application.getInstance().localization_getValue("OK"), '\ue876',
                InterfaceUtilities.hasButtonBar() ? Application.getInstance().localization_getValue("CANCEL") : null,
                InterfaceUtilities.hasButtonBar() ? '\ue5c9' : '\0', null, false) {
            @Override
            public void userInputValue(String value) {
                int count = Utilities.stringToInteger(value == null ? null : value.trim(), 0);
                if (count < 0)
                    count = 0;
                if (isOrderList)
                    setOrderListLineCutCount(count);
                else
                    setSectorListLineCutCount(count);
                softButtonClicked(SoftButton.NEGATIVE);
            }
        }.show();
    }

    /** Stores the order list count and passes it to the lists made already (not the running one) */
    private void setOrderListLineCutCount(int count) {
        Preferences.getInstance().setOrderListLineCutCount(count);
        if (OrderListForm.instanceHot != null)
            OrderListForm.instanceHot.setRowCount(count);
        if (OrderListForm.instancePreliminary != null)
            OrderListForm.instancePreliminary.setRowCount(count);
        if (OrderListForm.instanceOwn != null)
            OrderListForm.instanceOwn.setRowCount(count);
    }

    /** Stores the sector list count and passes it to the shared sector list when made */
    private void setSectorListLineCutCount(int count) {
        Preferences.getInstance().setSectorListLineCutCount(count);
        if (SectorListForm.instance != null)
            SectorListForm.instance.setRowCount(count);
    }

    /** Sets or clears the bit of a switch, or asks for a line-cut count */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null)
            return;
        Object source = ev.getSource();
        if (source == null)
            return;

        if (source == buttonOrderListLineCut) {
            showLineCutDialog(true);
        } else if (source == buttonSectorListLineCut) {
            showLineCutDialog(false);
        } else {
            ImplementationFactoryFullScreen factory = ImplementationFactoryFullScreen.getInstanceFullScreen();
            for (int i = 0; i < MODE_BITS.length; i++) {
                if (source != checkBoxMode[i])
                    continue;
                int mode = factory.getMode();
                factory.setMode(checkBoxMode[i].isSelected() ? (mode | MODE_BITS[i]) : (mode & ~MODE_BITS[i]));
                // The title of this form follows the clock and full-screen bits at once.
                refreshTitle();
                break;
            }
        }
    }

    /** NEGATIVE goes back, POSITIVE acts on the focused component */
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

    /**
     * Refreshes the switches and counts before showing, also when coming back from the count
     * dialog.
     */
    @Override
    public void showOverride(boolean standard) {
        refreshContents();
        super.showOverride(standard);
    }
}
