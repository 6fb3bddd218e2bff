/*
 * Shows sectors from SectorDataList as a sorted, searchable list, optionally with a checkbox on
 * each row. listModel holds one _ListItem per sector id (id, checked flag, update stamp) and is
 * kept in order by sortItem. processChanges brings the model in line with SectorDataList, and
 * refreshComponents then matches the InfiniteContainer rows to the model by position, reusing
 * existing rows and appending or removing at the tail. Typing in the search field focuses the
 * first row whose name starts with the typed text. A row click either toggles its checked state or
 * sends the sector id in a message and leaves the form. The show(...) overloads run a full
 * processChanges before the base show.
 */
package com.garmeza.mobilauto;

import com.codename1.components.InfiniteScrollAdapter;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Graphics;
import com.codename1.ui.InfiniteContainer;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextAreaButton;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Enumeration;
import java.util.Vector;

public class SectorListForm extends FormImplementation implements DataChangedListener, ActionListener, Runnable {
	protected static final long TEXT_FIELD_SHOW_PERIODICALLY_TIME = 3000;
	
	/**
	 * Shared instance returned by getInstance; pull-to-refresh is only installed on the list of
	 * this instance, and only when it is not checkable.
	 */
	protected static SectorListForm instance=null;


	/**
	 * Model entry for one sector id; a non-positive id reads back as 0. hashCode returns the raw
	 * id, but equals is not overridden, so equality stays identity-based.
	 */
	private class _ListItem {
		private int id = 0;
		private boolean isChecked = false;
		/**
		 * Set to the same timestamp for every item touched in one full processChanges pass; items
		 * whose stamp differs from that pass's time are then removed.
		 */
		protected long updatedDateTime = 0;
		public _ListItem() {
			clear();
		}
		public _ListItem(int id) {
			setId(id);
		}
		private void clear() {
			id = 0;
			isChecked = false;
		}
		public int getId() {
			return Utilities.isIntegerPositive(this.id) ? this.id : 0;
		}
		public void setId(int value) {
			this.id = value;
		}
		public long getUpdatedDateTime() {
			return updatedDateTime;
		}
		public void setUpdatedDateTime(long value) {
			this.updatedDateTime = value;
		}
		public boolean isChecked() {
			return isChecked;
		}
		public void setChecked(boolean value) {
			this.isChecked = value;
		}
		@Override public int hashCode() {
			return id;
		}
	}
	protected SortList sortList = null;
	private boolean doShowDriverData = false;
	protected InfiniteContainer list = null;
	/**
	 * Sorted model; the _ListComponent rows in list mirror it index for index, so a row index is
	 * also a model index.
	 */
	protected Vector<_ListItem> listModel = null;

	private _ListComponent createComponent(SectorData data, _ListItem item) {
		_ListComponent result = new _ListComponent();
		result.setData(data, item);
		return result;
	}
	/**
	 * Copies the vector into an array; null or empty input gives a zero-length array, so
	 * addMoreComponents always receives an array.
	 */
	private Component[] prepareListComponentsArray(Vector<Component> newListComponents) {
		Component[] result = null;
		if (newListComponents != null)  {
			int count = newListComponents.size();
			if (count > 0) {
				result = new Component[count];
				for (int i=0; i < count; i++)
					result[i] = newListComponents.get(i);
			}
		}
		return (result != null ? result : new Component[0]);
	}
	/**
	 * Scans from the end and returns one past the last slot holding a _ListComponent or null, so
	 * trailing components of other types are not counted. For example, rows at 0..4 followed by
	 * one other component give 5.
	 */
	private int getListComponentCount() {
		for (int i = list.getComponentCount(); i >= 1; i--) {
			Component component = list.getComponentAt(i - 1);
			if (component == null || component instanceof _ListComponent)
				return i;
		}
		return 0;
	}
	private int getListComponentIndex(Component component) {
		return (component != null && component instanceof _ListComponent ? list.getComponentIndex(component) : -1);
	}
	/**
	 * The cast is only reached for indexes below the row count found by getListComponentCount.
	 */
	private _ListComponent  getListComponentAt(int index) {
		return (index >= 0 && index < getListComponentCount() ? (_ListComponent) list.getComponentAt(index) : null);
	}
	protected Container containerTop = null;
	protected DefaultButton buttonCurrent = null;
	protected TextField textField = null;
	/**
	 * Set while dataChanged moves focus to the matching row.
	 */
	protected boolean textFieldSelectionChanging = false;

	private boolean isListInitialized = false;
	private boolean isCheckable = false;

	/**
	 * Text lines per row: 0 lets a row grow with its content, 1 is a single line, n > 1 is a fixed
	 * n rows; negative preference values are clamped to 0.
	 */
	private int _listRowCount = 1;
	private int process(int id) {
		return process(id, 0);
	}
	private int process(int id, boolean isChecked) {
		return process(id, 0, isChecked);
	}
	private int process(int id, long updatedDateTime) {
		return process(id, updatedDateTime, false);
	}
	/**
	 * When the sector no longer exists in SectorDataList, its model item is dropped, giving 4 if
	 * one was removed and 0 if none was present.
	 */
	private int process(int id, long updatedDateTime, boolean isChecked) {
		int result = 0;
		SectorData data = SectorDataList.getInstance().getItem(id);
		if (data == null)
			result = (removeItemById(id) != null ? 4 : 0);
		else
			result = process(data, updatedDateTime, isChecked);
		return result;
	}
	private int process(SectorData data) {
		return process(data, 0);
	}
	private int process(SectorData data, boolean isChecked) {
		return process(data, 0, isChecked);
	}
	private int process(SectorData data, long updatedDateTime) {
		return process(data, updatedDateTime, false);
	}
	// Returns a change mask: 1 - existing item updated, 2 - item added, 4 - item removed.
	private int process(SectorData data, long updatedDateTime, boolean isChecked) {
		// An item already in the model gets its stamp and checked flag overwritten, then is moved
		// from its current index by sortItem. An unknown sector goes through addItem, whose mask
		// is 2 or 3.
		int result = 0;
		if (data != null) {
			_ListItem listItem = null;
			int listIndex = getItemIndexByData(data);
			listItem = getItem(listIndex);
			if (listItem != null) {
				listItem.setUpdatedDateTime(updatedDateTime);
				listItem.setChecked(isChecked);
				sortItem(listItem, data, listIndex);
				result = 1;
			}
			else
				result = addItem(data, updatedDateTime, isChecked);
		}
		return result;
	}
	private int getListModelCount() {
		return listModel.size();
	}
	private _ListItem getListModelItemAt(int index) {
		return listModel.get(index);
	}
	/**
	 * A focused component counts only when its direct parent is the list; its container index is
	 * returned, otherwise -1.
	 */
	private int getSelectedIndex() {
		int result = -1;
		Component component = list != null && getFocused() != null && getFocused().getParent() == list ? getFocused() : null;
		if (component != null)
			result = getListComponentIndex(component);
		return result;
	}
	private void setSelectedIndex(int value) {
		if (value >= 0 && value < getListComponentCount())
			setFocused(getListComponentAt(value));
	}

	/**
	 * Returns null, not an empty vector, when the form is not checkable or no item is checked.
	 */
	public Vector<Integer> getCheckedList() {
	
		Vector<Integer> result = null;
		if (isCheckable) {
	
			int count = listModel.size();
			for (int i=0; i < count; i++) {
				_ListItem item = getItem(i);
				if (item != null && item.isChecked()) {
					if (result == null) result = new Vector<Integer>();
					result.add(new Integer(item.getId()));
				}
			}
		}
		return result;
	}

	private boolean isDataChecked(Vector<Integer> vector, SectorData data) {
		return (data == null ? false : isDataChecked(vector, data.getId()));
	}
	
	/**
	 * False when the form is not checkable, the vector is null or the id is not positive.
	 */
	private boolean isDataChecked(Vector<Integer> vector, int id) {
		return (isCheckable && vector != null && Utilities.isIntegerPositive(id) && vector.contains(new Integer(id)));
	}

	/**
	 * Public entry that keeps the current driver-data flag and carries the current checked state
	 * into the update.
	 */
	public boolean processChanges(Vector<Object> vector) {
		return processChanges(vector, doShowDriverData, getCheckedList());
	}
	/**
	 * A non-null vector updates only the ids it lists; null runs a full sync against every sector.
	 * The OR-ed change mask only decides whether rows are refreshed; the method always returns
	 * true.
	 */
	private boolean processChanges(Vector<Object> vector, boolean doShowDriverData, Vector<Integer> vectorCheckedList) {
		Utilities.log("SectorListForm["+(instance==this?"1":"0")+"].processChanges(vector="+vector+",doShowDriverData="+doShowDriverData+"):BEGIN");
		
		this.doShowDriverData = doShowDriverData;
		// The selected item's id is captured before the model is reordered, so the selection can
		// be found again by id afterwards.
		_ListItem selectedListItem = getItem(getSelectedIndex());
		int selectedItemId = selectedListItem != null ? selectedListItem.getId() : 0;
		int result = 0;
		if (vector != null) {
			for (Enumeration<Object> e = vector.elements(); e.hasMoreElements();) {
				Integer value = (Integer) e.nextElement();
				if (value != null)
					result |= process(value.intValue(), isDataChecked(vectorCheckedList, value.intValue()));
			}
		}
		else {
			// An empty SectorDataList empties the model at once, reporting 4 only when something
			// was there.
			if (SectorDataList.getInstance().getCount() <= 0) {
				if (getListModelCount() > 0) {
					listModel.clear();
					result = 4;
				}
				else
					result = 0;
			}
			else {
				// One shared stamp marks every sector seen in this pass, so the loop below can
				// tell stale items apart by comparing stamps.
				long now = Utilities.getNowDateLong();
				for (Enumeration<SectorData> e = SectorDataList.getInstance().elements(); e.hasMoreElements();) {
					SectorData data = e.nextElement();
					result |= process(data, now, isDataChecked(vectorCheckedList, data));
				}
				for (int i=0, count = getListModelCount(); i < count; i++) {
					_ListItem listItem = getItem(i);
					if (listItem != null && listItem.getUpdatedDateTime() != now)
						if (removeItem(i) != null) {
							// After a removal the next item shifts into slot i, so i and count are
							// stepped back. With count 3 and a removal at 1, i goes back to 0 and
							// then to 1 again, now with count 2.
							i--;
							count--;
							result |= 4;
						}
				}
			}
		}
		// If the previously selected id is gone, selection falls back to the first row, but only
		// if that row already exists.
		int selectedIndex = getItemIndexById(selectedItemId);
		if (!isItemIndexValid(selectedIndex)) selectedIndex = 0;
		if (selectedIndex < getListComponentCount()) setSelectedIndex(selectedIndex);
		// Rows are rebuilt here only when something changed and the form is visible; otherwise
		// showOverride rebuilds them when the form is shown.
		if (result != 0 && isShown())
			refreshComponents();
		Utilities.log("SectorListForm.processChanges:END:mode="+Integer.toString(result));
		return true;
	}

	protected int getItemIndexByData(SectorData data) {
		return (data == null) ? -1 : getItemIndexById(data.getId());
	}

	/**
	 * Linear search over the model; a non-positive id gives -1 without scanning.
	 */
	protected int getItemIndexById(int id) {
		int result = -1;
		if (Utilities.isIntegerPositive(id)) {
			
			int count = getListModelCount();
			for (int i=0;i < count; i++) {
				_ListItem listItem = getItem(i);
				if (listItem != null && listItem.getId() == id) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	protected boolean isItemIndexValid(int index) {
		return index >= 0 && index < getListModelCount();
	}
	protected _ListItem getItem(int index) {
		return isItemIndexValid(index) ? getListModelItemAt(index) : null;
	}
	protected _ListItem getItemByData(SectorData data) {
		return getItem(getItemIndexByData(data));
	}
	protected _ListItem getItemById(int id) {
		return getItem(getItemIndexById(id));
	}
	protected _ListItem removeItem(int index) {
		_ListItem result = getItem(index);
		if (result != null)
			listModel.remove(index);
		return result;
	}
	protected _ListItem removeItemByData(SectorData data) {
		return removeItem(getItemIndexByData(data));
	}
	protected _ListItem removeItemById(int id) {
		return removeItem(getItemIndexById(id));
	}
	/**
	 * Non-positive ids are ignored and give 0. The result ORs 2 with sortItem's result, which is 1
	 * for an insert inside the list or 2 for an append, so the mask is 3 or 2.
	 */
	protected int addItem(SectorData data, long updatedDateTime, boolean isChecked) {
		int result = 0;
		if (data != null) {
			int id = data.getId();
			if (Utilities.isIntegerPositive(id)) {
				_ListItem listItem = new _ListItem(id);
				listItem.setUpdatedDateTime(updatedDateTime);
				listItem.setChecked(isChecked);
				result = 2 | sortItem(listItem, data,-1);
			}
		}
		return result;
	}
	public static SectorListForm getInstance() {
		if (instance==null) instance=new SectorListForm();
		return instance;
	}
	public SectorListForm() {
		this(false);
	}
	/**
	 * OK is offered when checkable or when a button bar exists; Back only with a button bar. The
	 * sort list starts with a single standard entry on field "sn", direction 1.
	 */
	public SectorListForm(final boolean isCheckable) {
		this.isCheckable = isCheckable;
		setTitle(Application.getInstance().localization_getValue("SECTOR_LIST_FORM_TITLE"));
		setLayout(new BorderLayout());
		setScrollable(false);
		updateSoftButtonBegin();
		removeAllSoftButtons();
		if (isCheckable || InterfaceUtilities.hasButtonBar()) addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
		if (InterfaceUtilities.hasButtonBar()) addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
		updateSoftButtonEnd();
		_listRowCount = Preferences.getInstance().getSectorListLineCutCount();
		_listRowCount = (_listRowCount <= 0) ? 0 : _listRowCount;
		listModel = new Vector<_ListItem>();
		addComponent(BorderLayout.CENTER, list = new InfiniteContainer(){
			// Returns no components from this callback; rows are added by refreshComponents
			// through InfiniteScrollAdapter.addMoreComponents.
			@Override public com.codename1.ui.Component[] fetchComponents(int index,	int amount) {
				return null;
			}
			// Sets isListInitialized, which refreshComponents checks before adding rows.
			// Pull-to-refresh writes message 25 to the socket interface.
			@Override protected void initComponent() {
				super.initComponent();
				addPullToRefresh(isCheckable || instance != SectorListForm.this? null : new Runnable() {
					@Override public void run() {
						Application.getSocketInterface().write(Message.createMessage(25));
					}});
				isListInitialized = true;
			}
		});
		containerTop = new Container(BoxLayout.y());
		textField = new TextField(5) {
			// While the field is empty, paints a grey search hint at the padded text origin.
			@Override protected void paintBackground(Graphics g) {
				super.paintBackground(g);
				if (Utilities.isStringEmpty(super.getText(), false)) {
					g.setColor(0xcccccc);
					g.drawString(Application.getInstance().localization_getValue("SEARCH")+"...", getStyle().getPadding(isRTL(), Component.LEFT), getStyle().getPadding(false, Component.TOP), getStyle().getTextDecoration());
				}
			}};
		textField.setConstraint(TextArea.ANY);
		textField.setSingleLineTextArea(true);
		textField.addDataChangeListener(this);
		textField.setReplaceMenu(false);
		textField.setFocus(true);
		textField.setUseSoftkeys(false);
		containerTop.addComponent(textField);
		if (!isCheckable) {
			buttonCurrent = new DefaultButton("Current sector", '\ue1b3');
			buttonCurrent.setTextSingleLine(false);
			buttonCurrent.addActionListener(this);
		}
		addComponent(BorderLayout.NORTH, containerTop);
		SortStandard sortStandard = new SortStandard();
		sortStandard.setFieldName("sn");
		sortStandard.setDirection(1);
		insureSortList().addItem(sortStandard);
	}
	/**
	 * Blank input is ignored. The trimmed, upper-cased text is matched as a prefix of each sector
	 * name in model order, and only the first match is acted on. If that row is already selected,
	 * nothing moves. Otherwise the list scrolls to it, the previous row loses focus and the match
	 * gains focus.
	 */
	public void dataChanged(String value) {
		if (Utilities.isStringEmpty(value, true)) return;
		value = Utilities.stringToUpperCase(value.trim());
		int count=getListModelCount();
		for (int i=0; i<count; i++) {
			_ListItem item=getItem(i);
			if (item != null) {
				SectorData data = SectorDataList.getInstance().getItem(item.getId());
				if (data != null && data.getName().startsWith(value)) {
					textFieldSelectionChanging = true;
					int selectedIndex = getSelectedIndex();
					if (selectedIndex == i)
						return;
					list.scrollComponentToVisible(getListComponentAt(i));
					if(selectedIndex >= 0 && selectedIndex < count) {
						Component component = getListComponentAt(selectedIndex);
						component.setFocus(false);
						component.repaint();
					}
					Component component=getListComponentAt(i);
					component.setFocus(true);
					component.repaint();
					setSelectedIndex(i);
					textFieldSelectionChanging = false;
					break;
				}
			}
		}
	}
	/**
	 * In checkable mode a checkbox click takes the box's new state. A click on the text flips the
	 * model flag and then copies it back onto the box. Otherwise the click navigates with the row
	 * id.
	 */
	private void itemClicked(_ListComponent listComponent, boolean isCheckBox) {
		if (listComponent == null) return;
		if (isCheckable) {
			_ListItem listItem = getItemById(listComponent.getId());
			if (listItem == null) return;
			itemClicked(listItem, true, isCheckBox ? listComponent.isChecked() : !listItem.isChecked());
			if (!isCheckBox) listComponent.setChecked(listItem.isChecked());
			return;
		}
		itemClicked(listComponent.getId());
	}
	
	private void itemClicked(_ListItem listItem) {
		itemClicked(listItem, false, false);
	}
	
	private void itemClicked(_ListItem listItem, boolean apply, boolean isChecked) {
		if (listItem == null) return;
		if (this.isCheckable) {
			if (apply) listItem.setChecked(isChecked);
		}
		else
			itemClicked(listItem.getId());
	}
	/**
	 * Sends message 23 with an "s" child holding the id. It then goes back through the NEGATIVE
	 * soft button when the previous form is an OrderFilterListForm, and shows StatusForm
	 * otherwise.
	 */
	protected void itemClicked(int id) {
		if (!Utilities.isIntegerPositive(id))
			return;
		Message message = Message.createMessage(23);
		message.getDataNode().addChild("s", Integer.toString(id));
		Application.getSocketInterface().write(message);
		FormImplementation formBack = checkFormBack();
		if (formBack != null && formBack instanceof OrderFilterListForm) {
			softButtonClicked(SoftButton.NEGATIVE);
		}
		else
			StatusForm.getInstance().show();
	}
	/**
	 * There are three sources: the current-sector button (by its stored id), the list itself (as
	 * sent by the OK soft button, acting on the focused row), or any component inside a row, found
	 * by walking up its parents.
	 */
	public void actionPerformed(ActionEvent event) {
		if (buttonCurrent != null && (event.getSource() == buttonCurrent)) {
			Integer id = (Integer) buttonCurrent.getValue();
			if (id != null)
				itemClicked(id.intValue());
		}
		else
		if (list != null && event.getSource() == list) {
			int index = getSelectedIndex();
			_ListComponent listComponent = getListComponentAt(index);
			if (listComponent != null)
				itemClicked(listComponent, false);
			else
				itemClicked(getItem(index));
		}
		else {
			_ListComponent listComponent = findListComponent(event.getSource());
			if (listComponent != null)
				itemClicked(listComponent, event.getSource() instanceof CheckBox);
		}
	}
	private _ListComponent findListComponent(Object object) {
		return findListComponent(object instanceof Component ? (Component) object : null);
	}
	/**
	 * Walks up the parent chain until a _ListComponent is found, or returns null at the top.
	 */
	private _ListComponent findListComponent(Component component) {
		return (component == null ? null : (component instanceof _ListComponent ? (_ListComponent) component : findListComponent(component.getParent())));
	}
	protected int sortItem(_ListItem newItem) {
		return sortItem(newItem, null);
	}
	protected int sortItem(_ListItem newItem, SectorData newData) {
		return sortItem(newItem, newData, -1);
	}
	protected int sortItem(_ListItem newItem, SectorData newData, int oldIndex) {
		return sortItem(newItem, newData, oldIndex, true);
	}
	/**
	 * Finds the first model position i whose item, compared with newData, makes Comparator.sort
	 * return true, skipping the item's own entry. A negative oldIndex inserts a new item there (1)
	 * or appends it when no position matches (2). A non-negative oldIndex moves the item: nothing
	 * happens when it already sits at i - 1; otherwise it is removed and reinserted one slot lower
	 * when it came before i. For example, oldIndex 1 and i 4 remove at 1 and insert at 3. An
	 * existing item with no match stays where it is, giving 0.
	 */
	protected int sortItem(_ListItem newItem, SectorData newData, int oldIndex, boolean applyLimitToOldIndex) {
		int result = 0;
		if (newItem == null) return result;
		if (newData == null) {
			newData = SectorDataList.getInstance().getItem(newItem.getId());
		}
		if (newData == null) return result;
		// With applyLimitToOldIndex false, only the items before oldIndex are scanned.
		int modelCount = (!applyLimitToOldIndex && oldIndex >= 0) ? oldIndex : getListModelCount();
		for (int i=0; i < modelCount; i++) {
			_ListItem findItem = getItem(i);
			if (findItem != null) {
				SectorData findData = SectorDataList.getInstance().getItem(findItem.getId());
				if (findData != null && findData != newData && Comparator.sort(findData, newData, sortList)) {
					if (oldIndex >= 0) {
						if (oldIndex == i - 1)
							return result;
						listModel.remove(oldIndex);
					}
					listModel.insertElementAt(newItem, i - (oldIndex >= 0 && oldIndex <= i ? 1 : 0));
					result = 1;
					return result;
				}
			}
		}
		if (oldIndex < 0) {
			listModel.add(newItem);
			result = 2;
		}
		return result;
	}
	/**
	 * Re-places each item in turn, scanning only the items ahead of it.
	 */
	public void sortChanged() {
		int count = getListModelCount();
		for (int i=0; i < count; i++) {
			sortItem(getItem(i), null, i, false);
		}
	}
	/**
	 * Creates the sort list on first use.
	 */
	public SortList insureSortList() {
		if (sortList == null)
			sortList = new SortList();
		return sortList;
	}
	/**
	 * NEGATIVE is Back. POSITIVE is OK, which acts as a click on the focused row.
	 */
	@Override protected void softButtonClicked(int index) {
		super.softButtonClicked(index);
		if (index == SoftButton.NEGATIVE)
			showFormBack();
		else
		if (index ==  SoftButton.POSITIVE)
			actionPerformed(new ActionEvent(list));
	}
	/**
	 * Use this method instead of show() method to show this form.
	 * 
	 * @param doShowDriverData - flag indicating whether driver data must be included to items' names.
	 */
	public void show(FormImplementation newFormBack, boolean doShowDriverData) {
		show(newFormBack, doShowDriverData, null);
	}

	/**
	 * When the current-sector button exists, the button stores the id of the sector found at the
	 * last known location, and checkComponent is given whether a sector was found. A full sync
	 * with the given checked ids then runs before the search is cleared and the form is shown.
	 */
	public void show(FormImplementation newFormBack, boolean doShowDriverData, Vector<Integer> vectorCheckedList) {
		if (buttonCurrent != null) {
			Location location = Application.getLocationManager().getLastLocation();
			SectorData sectorData = SectorDataList.getInstance().getDataByLocation(location);
			if (sectorData != null)
				buttonCurrent.setValue(new Integer(sectorData.getId()));
			
			checkComponent(sectorData != null, containerTop, buttonCurrent, 0);
		}
		processChanges(null, doShowDriverData, vectorCheckedList);
		textField.clear();
		super.show();
		this.doShowDriverData = doShowDriverData;
	}
	@Override public void showOverride(boolean isShown) {
		super.showOverride(isShown);
		refreshComponents();
	}
	/**
	 * First appends rows for model items beyond the current row count, but only once the list is
	 * initialized. Then it walks the rows that existed before the append and brings each in line
	 * with the model item at the same index. componentCount is read before the append, so new rows
	 * are not revisited.
	 */
	private void refreshComponents() {
		int modelCount = listModel.size();
		int componentCount = getListComponentCount();
		{
			Vector<Component> newComponents = null;
			int addCount = modelCount - componentCount;
			if (addCount > 0) {
				for (int i=componentCount; i < modelCount; i++) {
					_ListItem listItem = getItem(i);
					SectorData data = SectorDataList.getInstance().getItem(listItem != null ? listItem.getId() : 0);
					_ListComponent newComponent = createComponent(data, listItem);
					if (newComponents == null) newComponents = new Vector<Component>();
					newComponents.add(newComponent);
				}
			}
			if (isListInitialized)
				InfiniteScrollAdapter.addMoreComponents(list, prepareListComponentsArray(newComponents), false);
		}
		for (int i=0; i < componentCount; i++) {
			_ListComponent component = getListComponentAt(i);
			if (component != null) {
				// Rows past the model size are removed; i and componentCount are stepped back
				// because later rows shift down.
				if (i >= modelCount) {
					list.removeComponent(component);
					i--;
					componentCount--;
					continue;
				}
				_ListItem listItem = getItem(i);
				SectorData data = SectorDataList.getInstance().getItem(listItem != null ? listItem.getId() : 0);
				if (data == null)
					component.setData(data, listItem);
				else {
					// A row is only re-set when Comparator.compare reports a result other than 1
					// for the id or the displayed text, or, in checkable mode, when the box state
					// differs from the model.
					if (Comparator.compare(component.getId(), data.getId()) != 1 || Comparator.compare(component.getText(), data.toString(!isCheckable && doShowDriverData)) != 1 || (isCheckable && component.isChecked() != (listItem != null ? listItem.isChecked() : false)))
						component.setData(data, listItem);
				}
			}
		}
		// Refreshes the current-sector button text from its stored id, or empties it when that
		// sector is gone.
		if (buttonCurrent != null && containerTop.contains(buttonCurrent)) {
			Integer id = (Integer) buttonCurrent.getValue();
			SectorData data = null;
			if (id != null)
				data = SectorDataList.getInstance().getItem(id);
			buttonCurrent.setText(data == null ? "" : data.toString(doShowDriverData));
		}
	}
	/**
	 * Reruns the search with the whole field text.
	 */
	public void dataChanged(int type, int index) {
		dataChanged(textField.getText());
	}
	private int getRowCount() {
		return _listRowCount;
	}
	/**
	 * Does nothing when the value is unchanged; negatives clamp to 0, and the new count is applied
	 * to every existing row.
	 */
	public void setRowCount(int value) {
		if (getRowCount() == value) return;
		_listRowCount = (value <= 0) ? 0 : value;
		int count = getListComponentCount();
		for (int i=0; i < count; i++)
			getListComponentAt(i).setRows(_listRowCount);
	}

	/**
	 * Visual row for one model item. Its text area is the lead component, so the whole row acts as
	 * one button that reports to the form's actionPerformed; checkable forms add a checkbox on the
	 * west side.
	 */
	private class _ListComponent extends Container {

		private TextArea textArea = null;
		private CheckBox checkBox = null;
		private int id = 0;
		public _ListComponent() {
			setLayout(new BorderLayout());
			textArea = new TextAreaButton();
			textArea.setUIID("LabelButton");
			textArea.setEndsWith3Points(true);
			setRows(_listRowCount);
			addComponent(BorderLayout.CENTER, textArea);
			textArea.addActionListener(SectorListForm.this);
			setLeadComponent(textArea);
			setUIID("Button");
			InterfaceUtilities.componentSetStyle(this, "align", new Integer(Component.LEFT));
			if (isCheckable) {
				checkBox = new CheckBox();
				checkBox.setEnabled(true);
				addComponent(BorderLayout.WEST, checkBox);
			}
		}
		/**
		 * 1 is single-line; 0 grows with content with no limit (-1); n > 1 shows n rows with a
		 * grow limit of n.
		 */
		public void setRows(int value) {
			textArea.setSingleLineTextArea(value == 1);
			textArea.setGrowByContent(value <= 0);
			textArea.setGrowLimit(value <= 0 ? -1 : value);
			textArea.setRows(value < 1 ? 1 : value);
		}

		public int getId() {
			return id;
		}
		private void setId(int value) {
			id = value;
		}
		public String getText() {
			return textArea.getText();
		}
		private void setText(String value) {
			textArea.setText(value);
		}
		public boolean isChecked() {
			return isCheckable && checkBox != null ? checkBox.isSelected() : false;
		}
		private void setChecked(boolean value) {
			if (isCheckable && checkBox != null)
				checkBox.setSelected(value);
		}
		/**
		 * Null data resets the id to 0 and the text to empty. Driver data is included in the text
		 * only when the form is not checkable and the flag is set.
		 */
		public void setData(SectorData data, _ListItem listItem) {
			setId(data == null ? 0 : data.getId());
			setText(data == null ? "" : data.toString(!isCheckable && doShowDriverData));
			if (isCheckable)
				setChecked(listItem != null ? listItem.isChecked() : false);
		}
	}
}
