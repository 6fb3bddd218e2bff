/*
 * Lets the user edit a list of order filters, one button per filter, split between
 * containerCurrent (filters in use) and containerAdd (filters that can still be added, in the
 * order given by vectorPositions). show copies a FilterList through an XML round trip, puts a
 * button in containerCurrent for each filter found, then rebuilds containerAdd from the rest.
 * Clicking a button either toggles it or opens a sector list or a value dialog, whose callbacks
 * store the chosen value on the button's filter and move the button into containerCurrent. Save
 * rebuilds a FilterList from containerCurrent in on-screen order and copies it into the list that
 * was shown. The form is kept as a lazily created single instance, and each lazily built button
 * owns one filter object.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Form and action listener in one: every button on the form, including each filter button, reports
 * clicks to actionPerformed below.
 */
public class OrderFilterListForm extends FormImplementation implements ActionListener {
	
	/**
	 * Field names of the near-sectors and radius filters, shared with getButtonFilter,
	 * getFilterText and isRadiusFilterEnabled.
	 */
	public static final String NEAR_SECTORS = "nearsct";
	public static final String RADIUS = "radius";

	/**
	 * Single shared form, created on the first getInstance call and reused afterwards, so its
	 * buttons and filters keep their state between shows.
	 */
	protected static OrderFilterListForm instance = null;

	protected DefaultButton buttonToggle = null;
	protected DefaultButton buttonClear = null;
	protected DefaultButton buttonCancel = null;
	
	protected Label labelCurrent = null;
	protected Container containerCurrent = null;

	protected Label labelAdd = null;
	protected Container containerAdd = null;
	
	protected ButtonOrderFilter buttonOwn = null;
	protected ButtonOrderFilter buttonSector = null;
	protected ButtonOrderFilter buttonNearSectors = null;
	protected ButtonOrderFilter buttonSectorEnd = null;
	protected ButtonOrderFilter buttonRadius = null;
	protected ButtonOrderFilter buttonCost = null;
	protected ButtonOrderFilter buttonRouteLength = null;
	protected ButtonOrderFilter buttonKilometerCost = null;
	
	/**
	 * List that show was last called with; save writes the edited filters back into this object.
	 */
	protected FilterList filterList = null;
	
	/**
	 * Field names of the filters this form handles, in the order their buttons appear in
	 * containerAdd.
	 */
	protected Vector<String> vectorPositions = null;
	
	/**
	 * On/off state of the whole list as shown on buttonToggle; it reaches the list only when
	 * fillFilterList copies it at save.
	 */
	private boolean isEnabled = false;
	
	/**
	 * Builds the fixed layout: header label, current container, toggle, clear and cancel buttons,
	 * add label and add container. Filter buttons are not created here; they appear once show
	 * calls refreshContainerAdd.
	 */
	public OrderFilterListForm() {

		setTitle(Application.getInstance().localization_getValue("ORDER_FILTER_LIST_FORM_TITLE"));
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		
		this.setBackCommandSoftButton(0);
		
		// SAVE is the NEGATIVE soft button and OK the POSITIVE one; OK exists only when a button
		// bar is present, and softButtonClicked handles both indexes.
		updateSoftButtonBegin();
		removeAllSoftButtons();
		if (InterfaceUtilities.hasButtonBar()) {
			addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
		}
		addSoftButton(Application.getInstance().localization_getValue("SAVE"), SoftButton.NEGATIVE, '\ue161');
		updateSoftButtonEnd();
		
		labelCurrent = new Label();
		labelCurrent.setUIID("SpinnerRenderer");
		labelCurrent.setText(Application.getInstance().localization_getValue("ORDER_FILTER_LIST_FORM_CURRENT"));
		labelCurrent.setFocusable(false);
		addComponent(labelCurrent);

		containerCurrent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		addComponent(containerCurrent);
		
		buttonToggle = new DefaultButton("");
		buttonToggle.setFocusable(true);
		buttonToggle.addActionListener(this);
		addComponent(buttonToggle);
		
		buttonClear = new DefaultButton(Application.getInstance().localization_getValue("CLEAR"), '\ue14c');
		buttonClear.setFocusable(true);
		buttonClear.addActionListener(this);
		addComponent(buttonClear);
		
		buttonCancel = new DefaultButton(Application.getInstance().localization_getValue("CANCEL"), '\ue5c9');
		buttonCancel.setFocusable(true);
		buttonCancel.addActionListener(this);
		addComponent(buttonCancel);
		
		labelAdd = new Label();
		labelAdd.setUIID("SpinnerRenderer");
		labelAdd.setText(Application.getInstance().localization_getValue("ADD"));
		labelAdd.setFocusable(false);
		addComponent(labelAdd);

		containerAdd = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		addComponent(containerAdd);
		
		// The order of these field names is the order in which refreshContainerAdd lists the
		// unused filters.
		insureVectorPositions().removeAllElements();
		insureVectorPositions().addElement("os");
		insureVectorPositions().addElement(NEAR_SECTORS);
		insureVectorPositions().addElement("ok");
		insureVectorPositions().addElement(RADIUS);
		insureVectorPositions().addElement("op");
		insureVectorPositions().addElement("oo");
		insureVectorPositions().addElement("kmcost");
		insureVectorPositions().addElement("ol");
		
	}

	/**
	 * Creates the vector on first use, so callers never get null.
	 */
	public Vector<String> insureVectorPositions() {
		if (vectorPositions == null) vectorPositions = new Vector<String>();
		return vectorPositions;
	}

	/**
	 * Trims and lower-cases before the lookup, so " OS " matches "os"; an empty name or an empty
	 * vector gives false.
	 */
	protected boolean vectorPositionsContains(String fieldName) {
		if (!Utilities.isStringEmpty(fieldName, false) && vectorPositions != null && !vectorPositions.isEmpty())
			return vectorPositions.contains(fieldName.trim().toLowerCase());
		else
			return false;
	}
	
	/**
	 * Handles the toggle, clear and cancel buttons directly; any other source is resolved to its
	 * enclosing filter button, and the kind of filter chooses between toggling, a sector list and
	 * a value dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		
		if (evt == null) return;
		Object source = evt.getSource();
		if (source == null) return;
		
		if (source == buttonToggle)
		{
			// Only the on-screen flag changes; the list itself is updated only when the user
			// saves.
			isEnabled = !isEnabled;
			updateButtonToggleText();
		}
		else if (source == buttonClear)
		{
			// Clearing removes every current filter and rebuilds containerAdd, which also resets
			// each returned FilterStandard to inactive and unfilled; nothing is written to the
			// list until save.
			isEnabled = false;
			updateButtonToggleText();
			
			containerCurrent.removeAll();
			refreshContainerAdd();
			revalidate();
		}
		else if (source == buttonCancel)
		{
			// Leaves without saving; backButtonClicked routes here too.
			showFormBack();
		}
		else
		{
			// The source may be a child component of a filter button, so the parent chain is
			// searched.
			ButtonOrderFilter filter = findButtonFilter(source);
			if (filter != null)
			{
				// The own filter has no value to edit: each click adds it if absent and removes it
				// if present.
				if (filter == buttonOwn)
					processFilter(filter, !containerCurrent.contains(filter));
				else if (filter == buttonSector || filter == buttonSectorEnd || filter == buttonNearSectors)
				{
					// Near sectors already in use is removed by a click rather than edited.
					if (filter == buttonNearSectors && containerCurrent.contains(buttonNearSectors))
					{
						processFilter(buttonNearSectors, false);
						return;
					}
					
					// Final copies so the anonymous SectorListForm below can use them in its
					// callbacks.
					final ButtonOrderFilter buttonFilter = filter;
					final boolean isNearSectors = (filter == buttonNearSectors);
					
					final OrderFilterListForm thisForm = this;
					
					// For near sectors, a single item click picks one sector and calls back
					// immediately. For the other sector filters, soft button POSITIVE returns the checked
					// list, and every other soft button keeps the base behaviour.
					SectorListForm sectorListForm = new SectorListForm(!isNearSectors)
					{
						@Override
						protected void itemClicked(int id) {
							if (isNearSectors)
							{
								Vector<Integer> values = new Vector<Integer>();
								values.add(new Integer(id));
	
								thisForm.sectorListFormCallback(values, buttonFilter);
							}
						}

						@Override
						protected void softButtonClicked(int index) {
							if (index != SoftButton.POSITIVE || isNearSectors)
								super.softButtonClicked(index);
							else
								thisForm.sectorListFormCallback(getCheckedList(), buttonFilter);
						}
					};
					
					// Near sectors opens with no preselection; the other sector filters preselect
					// their current value.
					if (isNearSectors)
						sectorListForm.show(null, false);
					else
					{
						// The preselection is taken only from an active FilterStandard, so a
						// filter that was reset in containerAdd opens with nothing checked.
						IFilter pFilter = buttonFilter.getFilter();
						Object filterValue = null;
						if (pFilter != null && pFilter instanceof FilterStandard)
						{
							FilterStandard fStandard = (FilterStandard)pFilter;
							if (fStandard.isActive())
								filterValue = fStandard.getValue();
						}
						
						// processSectorFilterValue turns the stored value (an Integer, a String or
						// a Vector) into a Vector of sector ids, or null when none is usable.
						sectorListForm.show(null, false, processSectorFilterValue(null, filterValue));
					}
				}
				else if (filter == buttonCost || filter == buttonRouteLength || filter == buttonKilometerCost || filter == buttonRadius)
					showFilterDialog(filter);
			}
		}
	}

	/**
	 * Maps a field name to its lazily created button; a Comparator.compare result of 1 is taken as
	 * a match, and an unknown or empty name gives null.
	 */
	private ButtonOrderFilter getButtonFilter(String fieldName) {
		if (Utilities.isStringEmpty(fieldName, false)) return null;
		
		if (Comparator.compare(fieldName, "oo") == 1)
			return getButtonCost();
		else if (Comparator.compare(fieldName, "ol") == 1)
			return getButtonRouteLength();
		else if (Comparator.compare(fieldName, "kmcost") == 1)
			return getButtonKilometerCost();
		else if (Comparator.compare(fieldName, "os") == 1)
			return getButtonSector();
		else if (Comparator.compare(fieldName, NEAR_SECTORS) == 1)
			return getButtonNearSectors();
		else if (Comparator.compare(fieldName, "ok") == 1)
			return getButtonSectorEnd();
		else if (Comparator.compare(fieldName, RADIUS) == 1)
			return getButtonRadius();
		else if (Comparator.compare(fieldName, "op") == 1)
			return getButtonOwn();
		else
			return null;
	}

	/**
	 * Rebuilds containerAdd in vectorPositions order, skipping buttons already in containerCurrent
	 * and guarding against duplicate names in the vector.
	 */
	private void refreshContainerAdd() {
		containerAdd.removeAll();
		
        if (vectorPositions != null)
        	for (String fieldName : vectorPositions)
        	{
            	ButtonOrderFilter filter = getButtonFilter(fieldName);
        		if (filter != null && !containerCurrent.contains(filter) && !containerAdd.contains(filter))
        		{
        			// Resetting to inactive and unfilled before the text refresh makes a button
        			// that was just removed from use show as a blank choice again. The own filter
        			// is not a FilterStandard, so it is not reset.
        			IFilter pFilter = filter.getFilter();
        			if (pFilter instanceof FilterStandard)
        			{
        				((FilterStandard)pFilter).setFilled(false);
        				((FilterStandard)pFilter).setActive(false);

        				filter.updateFilterText();
        			}
        			
        			// Buttons in containerAdd are shown on one line; processFilter switches them
        			// to multi-line when they move into containerCurrent.
        			filter.setTextSingleLine(true);
    				checkComponent(true, containerAdd, filter, -1);
        		}
        	}
	}
	
	/**
	 * Moves a filter button into containerCurrent (show true) or out of it (show false).
	 */
	private void processFilter(ButtonOrderFilter filter, boolean show) {
		// Does nothing when the button is already where it should be, so callbacks may call this
		// repeatedly.
		if (filter == null || containerCurrent.contains(filter) == show) return;
		
		if (show)
		{
			checkComponent(false, containerAdd, filter, -1);
			checkComponent(true, containerCurrent, filter, -1);

			filter.setTextSingleLine(false);
		}
		else
		{
			// On removal, containerAdd is rebuilt rather than appended to, so the button goes back
			// to its vectorPositions slot and its filter is reset.
			checkComponent(false, containerCurrent, filter, -1);
			refreshContainerAdd();
		}
		
		revalidate();
	}

	/**
	 * Anything that is not a Component resolves to null.
	 */
	private ButtonOrderFilter findButtonFilter(Object source) {
		return findButtonFilter((source instanceof Component) ? (Component)source : null);
	}
	
	/**
	 * Walks up getParent until a ButtonOrderFilter or the top of the tree is reached.
	 */
	private ButtonOrderFilter findButtonFilter(Component source) {
		if (source == null) return null;
		
		if (source instanceof ButtonOrderFilter)
			return (ButtonOrderFilter)source;
		else
			return findButtonFilter(source.getParent());
	}
	
	/**
	 * Adds to result every sector id found in filterValue and returns the vector, creating it only
	 * when the first id is added, so no usable id returns the result passed in (null from the
	 * caller). Example: a Vector holding "5" and Integer 7 gives [5, 7].
	 */
	private Vector<Integer> processSectorFilterValue(Vector<Integer> result, Object filterValue) {
		if (filterValue == null) return result;
		
		// An Integer is added only if Utilities.isIntegerPositive accepts it.
		if (filterValue instanceof Integer)
		{
			int value = ((Integer)filterValue).intValue();
			if (Utilities.isIntegerPositive(value))
			{
				if (result == null) result = new Vector<Integer>();
	    		result.addElement(new Integer(value));
			}
		}
		else if (filterValue instanceof String)
			return processSectorFilterValue(result, new Integer(Utilities.stringToInteger((String)filterValue, 0)));
		else if (filterValue instanceof Vector<?>)
		{
			// Vector elements are handled one by one, so nested vectors and mixed Strings and
			// Integers are flattened; other value types are ignored.
			for (Enumeration<?> enumeration = ((Vector<?>)filterValue).elements(); enumeration.hasMoreElements();)
				result = processSectorFilterValue(result, enumeration.nextElement());
		}
		
		return result;
	}
	
	/**
	 * Lazy singleton accessor; the constructor runs on the first call only.
	 */
	public static OrderFilterListForm getInstance() {
		if (instance == null)
			instance = new OrderFilterListForm();
		return instance;
	}
	
	/**
	 * Receives the text and comparison bits from FilterDialog for the cost, route length,
	 * kilometer cost and radius buttons; other buttons are ignored, but the form is shown again in
	 * every case.
	 */
	public void filterDialogCallback(String strValue, int result, ButtonOrderFilter buttonFilter) {
		if (buttonFilter != null && (buttonFilter == buttonCost || buttonFilter == buttonRouteLength || buttonFilter == buttonKilometerCost || buttonFilter == buttonRadius))
		{
			// An empty value removes the filter from use.
			if (Utilities.isStringEmpty(strValue, false))
			{
				processFilter(buttonFilter, false);
			}
			else
			{
				// Text that does not parse gets the -1.0 default, so like any negative number it
				// removes the filter.
				double value = Utilities.stringToDouble(strValue, -1.0);
				if (value < 0.0)
					processFilter(buttonFilter, false);
				else
				{
					FilterStandard filter = (FilterStandard)buttonFilter.getFilter();
					filter.setActive(true);
					// A whole number is stored as an Integer and a fractional one as a Double:
					// "12" becomes Integer 12, "12.5" becomes Double 12.5. getFilterText formats a
					// Double cost with currencyToString.
					int intValue = (int)value;
					filter.setValue((value == (double)intValue) ? (Object)new Integer(intValue) : (Object)new Double(value));
					filter.setResult(result);
					buttonFilter.updateFilterText();
					processFilter(buttonFilter, true);
				}
			}
		}
		
		// Brings this form back after the dialog, whatever the outcome.
		showOverride(false);
	}

	/**
	 * Receives the sector ids chosen in SectorListForm for the two sector buttons and near
	 * sectors; an empty or null selection removes the filter.
	 */
	public void sectorListFormCallback(Vector<Integer> values, ButtonOrderFilter buttonFilter) {
		if (buttonFilter != null && (buttonFilter == buttonSector || buttonFilter == buttonSectorEnd || buttonFilter == buttonNearSectors))
		{
			if (values == null || values.isEmpty())
				processFilter(buttonFilter, false);
			else
			{
	    		// Near sectors stores only the first id, as an Integer, while the other two store
	    		// the whole Vector.
	    		boolean isNearSectors = (buttonFilter == buttonNearSectors);
	    		
				int firstValue = values.firstElement().intValue();
				// For near sectors, a first id rejected by isIntegerPositive leaves the filter
				// unchanged; the form is still shown again.
				if (!isNearSectors || Utilities.isIntegerPositive(firstValue))
				{
					FilterStandard filter = (FilterStandard)buttonFilter.getFilter();
					filter.setActive(true);
					filter.setValue(isNearSectors ? new Integer(firstValue) : values);
					buttonFilter.updateFilterText();
					processFilter(buttonFilter, true);
				}
			}
		}

		// Brings this form back after the sector list, whatever the outcome.
		showOverride(false);
	}

	/**
	 * The base handler runs first, then SAVE and OK get their own handling here.
	 */
	@Override
	protected void softButtonClicked(int index) {
		super.softButtonClicked(index);
		
		switch (index)
		{
			case SoftButton.NEGATIVE: // Save
			{
				// The candidate list is built from containerCurrent before deciding whether to
				// save, so it can be compared with the list being edited.
				FilterList preferredFilterList = new FilterList();
		    	fillFilterList(preferredFilterList);
		    	
		    	// A radius filter that is newly turned on, while location is not reported enabled,
		    	// does not save. It only asks StatusForm to update tracking, and the form
		    	// stays open. The check compares against the list as it was before this save.
		    	if (!isRadiusFilterEnabled(filterList) && isRadiusFilterEnabled(preferredFilterList) && PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, false) != Application.ABILITY_ENABLED_STATUS_ENABLED)
					StatusForm.getInstance().updateTrackingLocation(true, true, true, true);
		    	else
		    	{
					// Copies into the edited list, then restarts location tracking without a
					// prompt if the saved list has an enabled radius filter.
					save(preferredFilterList);
					if (isRadiusFilterEnabled(preferredFilterList))
						StatusForm.getInstance().updateTrackingLocation(false);
		    	
					// Returns to the calling form only after a successful save; the radius case
					// above stays on this form.
					setFormBackData();
					showFormBack();
		    	}
				
				break;
			}
			// OK acts like clicking whichever component has focus, by sending it to
			// actionPerformed as the event source.
			case SoftButton.POSITIVE: // OK 
			{
				actionPerformed(new ActionEvent(this.getFocused()));
			}
		}
	}
	
	/**
	 * Edits the application-wide FilterList.
	 */
	public void show(FormImplementation callingForm) {
		show(FilterList.getInstance(), callingForm);
	}
	
	/**
	 * Copies source into target by serializing source to XML and parsing it back. Target is
	 * cleared first, so on a null source, empty XML, a parse failure or any exception it is left
	 * empty and false is returned.
	 */
	private boolean fillFilterList(FilterList source, FilterList target) {
		if (target == null) return false;
		target.clear();
		if (source == null) return false;
		
		try
		{
			// The round trip gives target its own filter objects, so editing the copy does not
			// change source.
			String strFilterList = PlatformUtilities.serializeXML(source.serialize());
	    	if (Utilities.isStringEmpty(strFilterList, false)) return false;

	    	MessageNode nodeFilterList = PlatformUtilities.parseXML(strFilterList.getBytes("UTF-8"), "UTF-8");
	    	if (nodeFilterList == null) return false;
	    	
	    	if (!target.parse(nodeFilterList)) return false;
		}
		catch (Exception e)
		{
			return false;
		}
    	
    	return true;
	}
	
	/**
	 * Puts a button into containerCurrent for each usable filter in a copy of source and gives
	 * that button the copied filter.
	 */
	private void processFilterList(FilterList source) {
		// A local copy, separate from the filterList field, so button edits do not touch the shown
		// list until save.
		FilterList filterList = new FilterList();
		if (!fillFilterList(source, filterList)) return;
		if (filterList.isEmpty()) return;
		
		int itemCount = filterList.getCount();
		for (int i = 0; i < itemCount; i++)
		{
			IFilter filter = filterList.getItem(i);
			if (filter == null) continue;
			
			String fieldName = filter.getFieldName();
			// Filters with field names outside vectorPositions are skipped, as are "op" filters
			// that are not a FilterBitMask.
			if (!vectorPositionsContains(fieldName)) continue;
			
	    	ButtonOrderFilter buttonFilter = getButtonFilter(fieldName);
	    	if (buttonFilter != null)
	    	{
	        	if (Comparator.compare(fieldName, "op") == 1 && !(filter instanceof FilterBitMask)) continue;
	        	
	    		// The button moves first and then takes the copied filter; setFilter refreshes its
	    		// text from the new filter.
	    		processFilter(buttonFilter, true);
	    		if (filter instanceof FilterStandard)
	    		{
	    			((FilterStandard)filter).setActive(true);
	    			((FilterStandard)filter).setFilled(false);

	    			// From here the button's filter is the copied object, not the one getButton*
	    			// created, until the next show replaces it again.
	    			buttonFilter.setFilter(filter);
	    		}
	    	}
		}
	}
	
	/**
	 * Rebuilds both containers from filterList and shows the form; a null list returns without
	 * showing anything.
	 */
	public void show(FilterList filterList, FormImplementation callingForm) {
		if (filterList == null) return;
		containerCurrent.removeAll();
		
		// Reads the list under its own lock, the same lock save takes when writing back.
		synchronized (filterList)
		{
			processFilterList(filterList);
		}
		
    	// containerAdd is rebuilt after containerCurrent is filled, so filters already in use are
    	// left out of it.
    	refreshContainerAdd();

    	isEnabled = (filterList != null && filterList.isEnabled());
    	updateButtonToggleText();
    	
    	revalidate();
		
		// Remembered so save writes back into the same list object.
		this.filterList = filterList;
		super.show();
	}

	/**
	 * Opens the value dialog for a FilterStandard button, with a unit chosen per button and the
	 * comparison checkboxes for every button except radius.
	 */
	private void showFilterDialog(ButtonOrderFilter buttonFilter) {
		if (buttonFilter == null) return;
		IFilter filter = buttonFilter.getFilter();
		if (filter == null || !(filter instanceof FilterStandard)) return;

		FilterStandard filterStandard = (FilterStandard)filter;
		
		boolean hasResultControls = false;
		String unit = null;
		
		// Radius has no comparison checkboxes. An inactive radius with location not reported
		// enabled requests tracking instead of opening the dialog.
		if (buttonFilter == buttonRadius)
		{
			// Radius sends result 0 back through the callback, since the dialog shows no
			// checkboxes.
			hasResultControls = false;

			// Only an inactive radius is blocked; an active one can still be edited while location
			// is off.
			if (!filterStandard.isActive() && PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, false) != Application.ABILITY_ENABLED_STATUS_ENABLED)
			{
				StatusForm.getInstance().updateTrackingLocation(true, true, true, true);
				return;
			}
			
			unit = Application.getInstance().localization_getValue("KILOMETER_SHORT");
		}
		else
		{
			// Cost, route length and kilometer cost show checkboxes, and their unit is built from
			// the currency symbol and the kilometer label.
			hasResultControls = true;
			
			if (buttonFilter == buttonCost)
				unit = Preferences.getInstance().getCurrencySymbol();
			else if (buttonFilter == buttonRouteLength)
				unit = Application.getInstance().localization_getValue("KILOMETER_SHORT");
			else if (buttonFilter == buttonKilometerCost)
				unit = Preferences.getInstance().getCurrencySymbol() + "/" + Application.getInstance().localization_getValue("KILOMETER_SHORT");
		}
		
		final OrderFilterListForm thisForm = this;
		// Final copy so the anonymous dialog can read it in softButtonClicked.
		final boolean doShowResultControls = hasResultControls;
		
		// The text field starts with the current value only when the filter is active; otherwise
		// it is empty.
		FilterDialog dialogForm = new FilterDialog(
			getFilterDescription(filterStandard),
			Application.getInstance().localization_getValue("OK"),
			'\ue876',
			Application.getInstance().localization_getValue("CANCEL"),
			'\ue5c9',
			null,
			(filterStandard.isActive() && filterStandard.getValue() != null) ? filterStandard.getValue().toString() : "",
			unit,
			TextArea.DECIMAL,
			"123",
			doShowResultControls,
			filterStandard.getResult()
		) {
			@Override
			protected void softButtonClicked(int index) {
				super.softButtonClicked(index);
				
				switch (index)
				{
					// POSITIVE sends the text and bits to filterDialogCallback, which shows this
					// form again; NEGATIVE returns without changing the filter.
					case SoftButton.POSITIVE: // Ok
					{
						thisForm.filterDialogCallback(getValue(), doShowResultControls ? getResult() : 0, buttonFilter);
						break;
					}
					case SoftButton.NEGATIVE: // Cancel
					{
						showFormBack();
						break;
					}
				}
			}
		};
		dialogForm.show();
	}
	
	/**
	 * Maps a field name to its localized label; an unknown or empty name gives null, which makes
	 * the text builders below return an empty string.
	 */
	private static String getFilterDescription(String fieldName) {
		if (Utilities.isStringEmpty(fieldName, false)) return null;
		
		if (fieldName.equals("op"))
			return Application.getInstance().localization_getValue("ORDER_OWN");
		else if (fieldName.equals("os"))
			return Application.getInstance().localization_getValue("ORDER_DEPARTURE_SECTOR");
		else if (fieldName.equals(NEAR_SECTORS))
			return Application.getInstance().localization_getValue("ORDER_DEPARTURE_NEAR_SECTORS");
		else if (fieldName.equals("ok"))
			return Application.getInstance().localization_getValue("ORDER_DESTINATION_SECTOR");
		else if (fieldName.equals(RADIUS))
			return Application.getInstance().localization_getValue("ORDER_RADIUS");
		else if (fieldName.equals("oo"))
			return Application.getInstance().localization_getValue("ORDER_COST");
		else if (fieldName.equals("ol"))
			return Application.getInstance().localization_getValue("ORDER_ROUTE_LENGTH");
		else if (fieldName.equals("kmcost"))
			return Application.getInstance().localization_getValue("ORDER_KILOMETER_COST");
		else
			return null;
	}
	
	private static String getFilterDescription(IFilter filter) {
		if (filter == null) return null;
		return getFilterDescription(filter.getFieldName());
	}
	
	/**
	 * Only FilterStandard values are described; any other filter gives null.
	 */
	private static String getFilterStandardSectorValueDescription(IFilter filter, boolean isFirstOnly) {
		if (filter == null || !(filter instanceof FilterStandard)) return null;
		return getFilterStandardSectorValueDescription(((FilterStandard)filter).getValue(), isFirstOnly);
	}
	
	/**
	 * Builds the sector label for a value: an Integer id gives the sector name, a Vector gives the
	 * names joined by commas, and any other type is converted to an Integer first.
	 */
	private static String getFilterStandardSectorValueDescription(Object filterValue, boolean isFirstOnly) {
		if (filterValue == null) return null;
		
		String result = null;
		
		// An id rejected by isIntegerPositive gives null.
		if (filterValue instanceof Integer)
		{
			int sectorId = ((Integer)filterValue).intValue();
			if (!Utilities.isIntegerPositive(sectorId)) return null;
			
			SectorDataList sectorDataList = SectorDataList.getInstance();
			if (sectorDataList != null)
			{
				SectorData sectorToShow = sectorDataList.getItem(sectorId);
				if (sectorToShow != null) return sectorToShow.getName();
			}
			
			// An id not found in SectorDataList is shown as its number in angle brackets, such as
			// "<42>".
			result = "<" + sectorId + ">";
		}
		else if (filterValue instanceof Vector<?>)
			for (Object o : (Vector<?>)filterValue)
			{
				// With isFirstOnly the loop stops after the first element even if that element
				// gave no text.
				String str = getFilterStandardSectorValueDescription(o, true);
				if (!Utilities.isStringEmpty(str, false))
					result = (Utilities.isStringEmpty(result, false) ? "" : result + ",") + str;
				if (isFirstOnly) break;
			}
		else
			return getFilterStandardSectorValueDescription(new Integer(Utilities.objectToInteger(filterValue, 0)), true);
			
		return result;
	}
	
	/**
	 * Text for the own filter: FilterBitMask formats itself around the label; any other type shows
	 * the label alone.
	 */
	private static String getFilterBitMaskText (IFilter filter) {
		if (filter == null) return "";
		String description = getFilterDescription(filter);
		if (Utilities.isStringEmpty(description, false)) return "";

		// Empty string, not null, when there is no label, so setText always receives a value.
		return (filter instanceof FilterBitMask) ? ((FilterBitMask)filter).toString(description) : description;
	}
	
	/**
	 * Overloads that pass null for the value description and unit, letting FilterStandard.toString
	 * choose its defaults.
	 */
	private static String getFilterStandardText (IFilter filter) {
		return getFilterStandardText(filter, true, null);
	}
	
	private static String getFilterStandardText (IFilter filter, boolean showResult, String valueDescription) {
		return getFilterStandardText(filter, showResult, valueDescription, null);
	}
	
	/**
	 * Returns the label alone for anything that is not a FilterStandard.
	 */
	private static String getFilterStandardText (IFilter filter, boolean showResult, String valueDescription, String unit) {
		if (filter == null) return "";
		String description = getFilterDescription(filter);
		if (Utilities.isStringEmpty(description, false)) return "";

		if (filter instanceof FilterStandard)
			return ((FilterStandard)filter).toString(description, showResult, valueDescription, unit);
		else
			return description;
	}

	/**
	 * Builds a button's text from its filter's field name: sectors and near sectors show sector
	 * names without the comparison result, radius shows kilometers without it, and cost, route
	 * length and kilometer cost show the result with a unit.
	 */
	public static String getFilterText(IFilter filter) {
		if (filter == null) return "";
		String fieldName = filter.getFieldName();
		if (Utilities.isStringEmpty(fieldName, false)) return "";

		if (fieldName.equals("op"))
			return getFilterBitMaskText(filter);
		else if (fieldName.equals("os"))
			return getFilterStandardText(filter, false, getFilterStandardSectorValueDescription(filter, false));
		else if (fieldName.equals("ok"))
			return getFilterStandardText(filter, false, getFilterStandardSectorValueDescription(filter, false));
		else if (fieldName.equals(NEAR_SECTORS))
			return getFilterStandardText(filter, false, getFilterStandardSectorValueDescription(filter, true));
		else if (fieldName.equals(RADIUS))
			return getFilterStandardText(filter, false, null, Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		else if (fieldName.equals("oo"))
		{
			// A Double cost is formatted with currencyToString and no separate unit; any other
			// cost value gets the currency symbol as its unit.
			if (filter instanceof FilterStandard)
			{
				Object value = ((FilterStandard)filter).getValue();
				if (value instanceof Double)
					return getFilterStandardText (filter, true, Utilities.currencyToString(((Double)value).doubleValue(), (byte)-1), null);
			}
			return getFilterStandardText (filter, true, null, Preferences.getInstance().getCurrencySymbol());
		}
		else if (fieldName.equals("ol"))
			return getFilterStandardText(filter, true, null, Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		else if (fieldName.equals("kmcost"))
			return getFilterStandardText(filter, true, null, Preferences.getInstance().getCurrencySymbol() + "/" + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		else
			return "";
	}
	
	/**
	 * The label names the action a click will take, so an enabled list shows TURN_OFF.
	 */
	private void updateButtonToggleText() {
    	if (isEnabled)
    	{
			buttonToggle.setText(Application.getInstance().localization_getValue("TURN_OFF"));
			buttonToggle.setIcon('\ue834');
    	}
    	else
    	{
			buttonToggle.setText(Application.getInstance().localization_getValue("TURN_ON"));
			buttonToggle.setIcon('\ue835');
    	}
	}
	
	/**
	 * Copies the edited filters into filterList under its lock, then notifies OrderListForm and
	 * StatusForm only when that list is the application-wide instance.
	 */
	private void save(FilterList preferredFilterList) {
		synchronized (filterList)
		{
			fillFilterList(preferredFilterList, filterList);
		}

		if (filterList == FilterList.getInstance())
		{
			OrderListForm.getInstanceHot().filterChanged();
			StatusForm.getInstance().filterChanged();
		}
	}
	
	
	/**
	 * Replaces the contents of filterList with the filters of the buttons in containerCurrent, in
	 * on-screen order, and copies the on/off toggle into it.
	 */
	private void fillFilterList(FilterList filterList) {
		if (filterList == null) return;
		
		filterList.clear();
		
		for (int j=0, containerCount = containerCurrent.getComponentCount(); j<containerCount; j++)
    	{
    		Component c = containerCurrent.getComponentAt(j);
    		if (c == null || !(c instanceof ButtonOrderFilter)) continue;
    		
			ButtonOrderFilter buttonFilter = (ButtonOrderFilter)c;
			
			IFilter filter = buttonFilter.getFilter();
			if (filter == null) continue;
			
			// The own filter is added as it is.
			if (buttonFilter == buttonOwn)
			{
				filterList.addItem(filter);
			}
			else if (buttonFilter == buttonNearSectors)
			{
				// Near sectors with no value is saved inactive. A Vector value is saved as filled;
				// a single id is saved unfilled and also causes a server request.
				FilterStandard fStandard = (FilterStandard)filter;
				if (fStandard.getValue() == null)
				{
					fStandard.setActive(false);
				}
				else
				{
					fStandard.setActive(true);
					if (fStandard.getValue() instanceof Vector)
						fStandard.setFilled(true);
					else
					{
						fStandard.setFilled(false);
						// Request the near sectors of the chosen sector from the server
						Message message = Message.createMessage(26);
						// Creates the item list node when message 26 has none, so the "i" child
						// can always be added.
						MessageNode nodeItemList = message.getItemListNode();
						if (nodeItemList == null)
						{
							nodeItemList = new MessageNode();
							message.setItemListNode(nodeItemList);
						}
						MessageNode nodeItem = nodeItemList.addChild("i");
						// If the value cannot be converted to an integer, -1 is sent.
						nodeItem.addChild("si", Integer.toString(Comparator.objectToInteger(fStandard.getValue(), -1)));
						
						Application.getSocketInterface().write(message);
					}
				}

				filterList.addItem(filter);
			}
			else if (buttonFilter == buttonCost || buttonFilter == buttonRouteLength || buttonFilter == buttonKilometerCost || buttonFilter == buttonSector || buttonFilter == buttonSectorEnd || buttonFilter == buttonRadius)
			{
				((FilterStandard)filter).setActive(true);
				((FilterStandard)filter).setFilled(true);
				
				filterList.addItem(filter);
			}
    	}
		
		// Copies buttonToggle's state, so a saved list is enabled or disabled as shown on screen.
		filterList.setEnabled(isEnabled);
	}

	/**
	 * The hardware or system back action behaves like the cancel button: no save.
	 */
	@Override
	protected void backButtonClicked() {
		actionPerformed(new ActionEvent(buttonCancel));
	}

	/**
	 * Lazily builds the own button with a FilterBitMask; each getButton* method creates its button
	 * once and registers this form as its listener.
	 */
	public ButtonOrderFilter getButtonOwn() {
		if (buttonOwn == null)
		{
			FilterBitMask filter = new FilterBitMask();
			filter.setFieldName("op");
			filter.setBitMask(4);
			filter.setValue(0);
			filter.setResult(3);
			
			buttonOwn = new ButtonOrderFilter(filter);
			buttonOwn.setFocusable(true);
			buttonOwn.addActionListener(this);
		}
		
		return buttonOwn;
	}

	/**
	 * Sector filters start with no value, inactive and unfilled, so a new button shows only its
	 * label.
	 */
	public ButtonOrderFilter getButtonSector() {
		if (buttonSector == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName("os");
			filter.setResult(1);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonSector = new ButtonOrderFilter(filter);
			buttonSector.setFocusable(true);
			buttonSector.addActionListener(this);
		}
		
		return buttonSector;
	}

	public ButtonOrderFilter getButtonNearSectors() {
		if (buttonNearSectors == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName(NEAR_SECTORS);
			filter.setResult(1);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonNearSectors = new ButtonOrderFilter(filter);
			buttonNearSectors.setFocusable(true);
			buttonNearSectors.addActionListener(this);
		}
		
		return buttonNearSectors;
	}

	public ButtonOrderFilter getButtonSectorEnd() {
		if (buttonSectorEnd == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName("ok");
			filter.setResult(1);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonSectorEnd = new ButtonOrderFilter(filter);
			buttonSectorEnd.setFocusable(true);
			buttonSectorEnd.addActionListener(this);
		}
		
		return buttonSectorEnd;
	}

	/**
	 * Radius uses FilterOrderDistance and sets no comparison result, unlike the other value
	 * filters.
	 */
	public ButtonOrderFilter getButtonRadius() {
		if (buttonRadius == null)
		{
			FilterOrderDistance filter = new FilterOrderDistance();
			filter.setFieldName(RADIUS);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonRadius = new ButtonOrderFilter(filter);
			buttonRadius.setFocusable(true);
			buttonRadius.addActionListener(this);
		}
		
		return buttonRadius;
	}
	
	/**
	 * Cost, route length and kilometer cost start with result 5, which the dialog shows as its
	 * "more" and "equal" checkboxes.
	 */
	public ButtonOrderFilter getButtonCost() {
		if (buttonCost == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName("oo");
			filter.setResult(5);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonCost = new ButtonOrderFilter(filter);
			buttonCost.setFocusable(true);
			buttonCost.addActionListener(this);
		}
		
		return buttonCost;
	}

	public ButtonOrderFilter getButtonRouteLength() {
		if (buttonRouteLength == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName("ol");
			filter.setResult(5);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonRouteLength = new ButtonOrderFilter(filter);
			buttonRouteLength.setFocusable(true);
			buttonRouteLength.addActionListener(this);
		}
		
		return buttonRouteLength;
	}

	public ButtonOrderFilter getButtonKilometerCost() {
		if (buttonKilometerCost == null)
		{
			FilterStandard filter = new FilterStandard();
			filter.setFieldName("kmcost");
			filter.setResult(5);
			filter.setValue(null);
			filter.setFilled(false);
			filter.setActive(false);

			buttonKilometerCost = new ButtonOrderFilter(filter);
			buttonKilometerCost.setFocusable(true);
			buttonKilometerCost.addActionListener(this);
		}
		
		return buttonKilometerCost;
	}

	/**
	 * A button that stores its filter as the DefaultButton value and shows text built from that
	 * filter.
	 */
	private class ButtonOrderFilter extends DefaultButton {

		private ButtonOrderFilter(IFilter filter) {
			super("");
			setFilter(filter);
		}

		/**
		 * Reads back the object stored by setFilter; the cast assumes nothing else sets the
		 * button's value.
		 */
		private IFilter getFilter() {
			return (IFilter)super.getValue();
		}
		
		/**
		 * Setting the filter refreshes the text at once, but code that changes the filter object
		 * directly must call updateFilterText itself, as the callbacks do.
		 */
		private void setFilter(IFilter filter) {
			super.setValue(filter);
			updateFilterText();
		}

		public void updateFilterText() {
			setText(OrderFilterListForm.getFilterText(getFilter()));
		}
	}

	/**
	 * Dialog that asks for one decimal value with an optional unit and optional comparison
	 * checkboxes.
	 */
	protected class FilterDialog extends DialogForm {

		protected Label labelCaption = null;
		protected TextField textFieldValue = null;

		protected Label labelValue = null;
		
		protected Label labelCheckBoxes = null;
		protected CheckBox checkBoxMore = null;
		protected CheckBox checkBoxEqual = null;
		protected CheckBox checkBoxLess = null;

		/**
		 * result is decoded into the three checkboxes only when needsResults is true; otherwise
		 * getResult always returns 0.
		 */
		public FilterDialog(String title, String ok, char okIcon, String cansel, char canselIcon, String caption, String value, String unit, int constraint, String inputMode, boolean needsResults, int result) {
			super();

			setLayout(new BoxLayout(BoxLayout.Y_AXIS));

			setTitle(title);
			
			updateSoftButtonBegin();
			removeAllSoftButtons();
			addSoftButton(ok, SoftButton.POSITIVE, okIcon);
        	// Cancel is added only with a button bar, while OK is always present.
        	if (InterfaceUtilities.hasButtonBar()) addSoftButton(cansel, SoftButton.NEGATIVE, canselIcon);
			updateSoftButtonEnd();

			// A missing caption falls back to the localized "value" label with a colon.
			if (Utilities.isStringEmpty(caption, false))
				caption = Application.getInstance().localization_getValue("ORDER_FILTER_FORM_VALUE") + ":";

			labelCaption = new Label();
			labelCaption.setText(caption);
			labelCaption.setFocusable(false);
			addComponent(labelCaption);
			
			// With a unit, the field sits in a BorderLayout row with the unit label on the east;
			// without one, the field is added alone and labelled by the caption.
			Container container = null;
			if (!Utilities.isStringEmpty(unit, false))
			{
				container = new Container(new BorderLayout());
				labelValue = new Label();
				labelValue.setText(unit);
				labelValue.setFocusable(false);
				container.add(BorderLayout.EAST, labelValue);
			}
						
			textFieldValue = new TextField();
			textFieldValue.setText(value);
			textFieldValue.setSingleLineTextArea(true);
			
			textFieldValue.setConstraint(constraint);
			textFieldValue.setEditable(true);
			textFieldValue.setFocusable(true);
			if (!Utilities.isStringEmpty(inputMode, false)) textFieldValue.setInputMode(inputMode);
			textFieldValue.setUseSoftkeys(false);
			
			if (container == null)
			{
				if (labelCaption != null) textFieldValue.setLabelForComponent(labelCaption);
				addComponent(textFieldValue);
			}
			else
			{
				container.add(BorderLayout.CENTER, textFieldValue);
				addComponent(container);
			}

			if (needsResults)
			{
				labelCheckBoxes = new Label();
				labelCheckBoxes.setText(Application.getInstance().localization_getValue("ORDER_FILTER_FORM_COMPARISON_RESULT") + ":");
				labelCheckBoxes.setFocusable(false);
				addComponent(labelCheckBoxes);

				// Comparison result bits: 4 - more, 1 - equal, 2 - less
				checkBoxMore = new CheckBox();
				checkBoxMore.setText(Application.getInstance().localization_getValue("ORDER_FILTER_FORM_COMPARISON_RESULT_MORE"));
				checkBoxMore.setFocusable(true);
				// Each checkbox is set from its own bit, so result 5 checks "more" and "equal" and
				// leaves "less" unchecked.
				checkBoxMore.setSelected((result & 4) > 0);
				addComponent(checkBoxMore);

				checkBoxEqual = new CheckBox();
				checkBoxEqual.setText(Application.getInstance().localization_getValue("ORDER_FILTER_FORM_COMPARISON_RESULT_EQUAL"));
				checkBoxEqual.setFocusable(true);
				checkBoxEqual.setSelected((result & 1) > 0);
				addComponent(checkBoxEqual);

				checkBoxLess = new CheckBox();
				checkBoxLess.setText(Application.getInstance().localization_getValue("ORDER_FILTER_FORM_COMPARISON_RESULT_LESS"));
				checkBoxLess.setFocusable(true);
				checkBoxLess.setSelected((result & 2) > 0);
				addComponent(checkBoxLess);
			}
		}
		
		public String getValue() {
			return textFieldValue.getText();
		}
		
		/**
		 * Combines the checked boxes into bits, the reverse of the constructor: "more" and "less"
		 * give 6. Boxes never created count as unchecked.
		 */
		public int getResult() {
			int result = 0;
			
			if (checkBoxMore != null && checkBoxMore.isSelected())
				result = result | 4;
			if (checkBoxEqual != null && checkBoxEqual.isSelected())
				result = result | 1;
			if (checkBoxLess != null && checkBoxLess.isSelected())
				result = result | 2;
			
			return result;
		}
	}

	/**
	 * True only for a non-null, non-empty, enabled list that holds a filter whose field name
	 * matches RADIUS; its value and active flag are not checked.
	 */
	public static boolean isRadiusFilterEnabled(FilterList list) {
		if (list == null || list.isEmpty() || !list.isEnabled()) return false;
		
		for (int i=0, itemCount=list.getCount(); i<itemCount; i++)
		{
			IFilter filter = list.getItem(i);
			if (filter == null) continue;
			
			if (Comparator.compare(filter.getFieldName(), OrderFilterListForm.RADIUS) == 1) return true;
		}
		
		return false;
	}
}
