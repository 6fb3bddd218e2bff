package com.garmeza.mobilauto;

import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Chooses the sort of the order lists: one order field and its direction. The current key is
 * listed first; picking another field makes it the key, and picking the current one again turns
 * its direction. The lists re-sort at once.
 */
public class OrderSortListForm extends FormImplementation implements ActionListener {

    protected static OrderSortListForm instance = null;

    protected Label labelCurrent = null;
    protected Container containerCurrent = null;
    protected Label labelAdd = null;
    protected Container containerAdd = null;
    protected DefaultButton buttonClear = null;

    /** Order fields that can be sorted on, in display order (getField names) */
    protected Vector<String> vectorPositions = null;

    /** The sort list being edited */
    protected SortList sortList = null;

    /** Builds the headings and the field list once */
    public OrderSortListForm() {
        super();
        setTitle(Application.getInstance().localization_getValue("ORDER_SORT_LIST_FORM_TITLE"));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        updateSoftButtonBegin();
        removeAllSoftButtons();
        if (InterfaceUtilities.hasButtonBar()) {
            addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
            addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
        }
        updateSoftButtonEnd();

        labelCurrent = new Label(Application.getInstance().localization_getValue("ORDER_SORT_LIST_FORM_CURRENT"));
        labelCurrent.setUIID("SpinnerRenderer");
        labelCurrent.setFocusable(false);
        addComponent(labelCurrent);

        containerCurrent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        addComponent(containerCurrent);

        buttonClear = new DefaultButton(Application.getInstance().localization_getValue("CLEAR"), '\ue14c');
        buttonClear.setFocusable(true);
        buttonClear.addActionListener(this);
        addComponent(buttonClear);

        labelAdd = new Label(Application.getInstance().localization_getValue("SELECT"));
        labelAdd.setUIID("SpinnerRenderer");
        labelAdd.setFocusable(false);
        addComponent(labelAdd);

        containerAdd = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        addComponent(containerAdd);

        vectorPositions = new Vector<String>();
        vectorPositions.addElement("ordt");
        vectorPositions.addElement("oo");
        vectorPositions.addElement("ol");
        vectorPositions.addElement("kmcost");
        vectorPositions.addElement("os");
        vectorPositions.addElement("ok");
    }

    /** Returns the single instance, created on first call */
    public static OrderSortListForm getInstance() {
        if (instance == null)
            instance = new OrderSortListForm();
        return instance;
    }

    /** Returns the localized name of an order field, or null for an unknown one */
    private static String getFieldDescription(String fieldName) {
        if (Comparator.compare(fieldName, "ordt") == 1)
            return Application.getInstance().localization_getValue("ORDER_RECEIVED_DATETIME");
        else if (Comparator.compare(fieldName, "oo") == 1)
            return Application.getInstance().localization_getValue("ORDER_COST");
        else if (Comparator.compare(fieldName, "ol") == 1)
            return Application.getInstance().localization_getValue("ORDER_ROUTE_LENGTH");
        else if (Comparator.compare(fieldName, "kmcost") == 1)
            return Application.getInstance().localization_getValue("ORDER_KILOMETER_COST");
        else if (Comparator.compare(fieldName, "os") == 1)
            return Application.getInstance().localization_getValue("ORDER_DEPARTURE_SECTOR");
        else if (Comparator.compare(fieldName, "ok") == 1)
            return Application.getInstance().localization_getValue("ORDER_DESTINATION_SECTOR");
        return null;
    }

    /**
     * Creates the button of a field. The icon of a current key shows its direction, which
     * Comparator.sort reads as 1 ascending and any other descending.
     */
    private DefaultButton createButton(String fieldName, int direction, boolean current) {
        DefaultButton button = new DefaultButton(getFieldDescription(fieldName),
                current ? (direction == 1 ? '\ue5d8' : '\ue5db') : '\ue164');
        button.setValue(fieldName);
        button.setFocusable(true);
        button.addActionListener(this);
        return button;
    }

    /** Lists the current keys first, then the other fields */
    private void refreshContents() {
        containerCurrent.removeAll();
        containerAdd.removeAll();
        setFocused(null);

        Vector<String> current = new Vector<String>();
        for (int i = 0, count = sortList.getCount(); i < count; i++) {
            SortStandard item = sortList.getItem(i);
            if (item == null || getFieldDescription(item.getFieldName()) == null)
                continue;
            current.addElement(item.getFieldName());
            DefaultButton button = createButton(item.getFieldName(), item.getDirection(), true);
            if (getFocused() == null)
                setFocused(button);
            containerCurrent.addComponent(button);
        }
        for (Enumeration<String> e = vectorPositions.elements(); e.hasMoreElements(); ) {
            String fieldName = e.nextElement();
            if (current.contains(fieldName))
                continue;
            DefaultButton button = createButton(fieldName, 0, false);
            if (getFocused() == null)
                setFocused(button);
            containerAdd.addComponent(button);
        }
        revalidate();
    }

    /** Shows the sort list for editing, backForm being the back target when given */
    public void show(SortList sortList, FormImplementation backForm) {
        if (sortList == null)
            return;
        this.sortList = sortList;
        refreshContents();
        if (backForm != null)
            setFormBackData(backForm);
        super.show();
    }

    /** Makes the picked field the sort key, or turns the direction of the current key */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev == null || sortList == null)
            return;
        Object source = ev.getSource();
        if (source == null || !(source instanceof DefaultButton))
            return;

        if (source == buttonClear) {
            sortList.clear();
        } else {
            Object value = ((DefaultButton)source).getValue();
            if (value == null || !(value instanceof String))
                return;
            String fieldName = (String)value;
            // A new key starts descending, as the lists' own keys do.
            int direction = 0;
            SortStandard item = sortList.getItem(0);
            if (item != null && Comparator.compare(item.getFieldName(), fieldName) == 1)
                direction = (item.getDirection() == 1) ? 0 : 1;
            sortList.clear();
            item = new SortStandard();
            item.setFieldName(fieldName);
            item.setDirection(direction);
            sortList.addItem(item);
        }
        refreshContents();

        // Only the hot list sorts by the shared list; the others keep their own keys.
        if (sortList == SortList.getInstance())
            OrderListForm.getInstanceHot().sortChanged();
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
