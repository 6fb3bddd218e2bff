/*
 * Shows the user's work status, sector, busy toggle, order filter, order and message list counters
 * and balance, and routes server socket traffic to the data lists and other forms. Raw socket text
 * is parsed in onSocketMessageReceived and moved to the main thread by handleSocketMessage. There
 * it is fed to the order, sector and message data lists and to handleMessage, which turns the
 * server status code into a setStatus call that retitles the form, plays a sound and shows or
 * hides the sector and busy rows. The form is a lazily created singleton. updateTrackingLocation
 * starts or stops location tracking from preferences, radius filter and taximeter state, and
 * update checks are throttled to one per hour.
 */
package com.garmeza.mobilauto;

import android.content.Context;
import android.content.SharedPreferences;

import com.codename1.ui.CheckBox;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.garmeza.mobilauto.location.ILocationProviderStateListener;
import com.garmeza.mobilauto.socket.ISocketListener;

import java.util.Vector;

/**
 * Acts as its own action listener for every button and container it builds, as the socket listener
 * for server traffic and as a location provider state listener, so all three event streams meet in
 * one instance.
 */
public class StatusForm extends FormImplementation implements ActionListener, ISocketListener, ILocationProviderStateListener {
	/**
	 * Display statuses given to setStatus: they pick the title color through getStatusColor and
	 * the notification sound, and are kept apart from the server codes below.
	 */
	public static final int STATUS_CLOSED = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_OPEN = 2;
	public static final int STATUS_CLOSED_BALANCE = 3;
	public static final int STATUS_BUSY = 4;
	/**
	 * Server status codes read from the "u" node. Every nonzero one is a distinct power of two,
	 * but processStatus matches whole values in a switch, so a combined value such as 3 falls to
	 * the default unknown branch.
	 */
	public static final int STATUS_CODE_NOT_OPEN = 0;
	public static final int STATUS_CODE_OPEN = 1;
	public static final int STATUS_CODE_ORDER = 2;
	public static final int STATUS_CODE_CLOSE_REST = 4;
	public static final int STATUS_CODE_CLOSE_REST_HOURS = 8;
	public static final int STATUS_CODE_CLOSE_FROM_OFFICE = 16;
	public static final int STATUS_CODE_CLOSE_BALANCE = 32;
	public static final int STATUS_CODE_BUSY = 64;
	/**
	 * Name returned by getLocationProviderStateListenerName for the location manager.
	 */
	private static final String LISTENER_NAME = "status_form";
	/**
	 * Minimum gap between two update checks in checkForUpdates: 1000 * 60 * 60 = 3,600,000 ms, one
	 * hour.
	 */
	private static final long UPDATE_CHECK_INTERVAL = 1000L * 60 * 60;
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms: once this long has passed since the stored start
	 * time, checkForUpdates offers an already known version again.
	 */
	private static final long UPDATE_CHECK_START_INTERVAL = 1000L * 60 * 60 * 24 * 7;
	/**
	 * Single shared form, created by getInstance; socket handlers call back into it through
	 * getInstance().
	 */
	protected static StatusForm instance = null;
	/**
	 * -1 matches no display status or server code, so the first real setStatus call counts as a
	 * change and redraws the form.
	 */
	protected int status = -1;
	protected int statusCode = -1;
	protected boolean orderRunning = false;
	protected SectorData sectorData = null;
	/**
	 * Values behind the last sound decision, updated only for non-negative codes; -100 matches no
	 * real value, so the first such status is always judged new.
	 */
	private int latestStatus = -100;
	private int latestStatusCode = -100;
	private boolean latestOrderRunning = false;
	private SectorData latestSectorData = null;
	/**
	 * The sector, busy and filter buttons are not added in the constructor; checkComponent inserts
	 * or removes them as their content appears or disappears.
	 */
	protected DefaultButton buttonSector = null;
	protected DefaultButton buttonBusy = null;
	protected CheckBox checkBoxBusy = null;
	protected DefaultButton buttonOrderFilter = null;
	protected ContainerValue containerOrderListHot = null;
	protected ContainerValue containerOrderListPreliminary = null;
	protected ContainerValue containerOrderListRunning = null;
	protected ContainerValue containerOrderListOwn = null;
	protected ContainerValue containerMessageList = null;
	protected ContainerValue containerBalance = null;
	/**
	 * Last order mode bit set applied by valueChanged; it stays 0 until the preference is read.
	 */
	protected int orderMode = 0;
	private double balance = 0.0;
	/**
	 * Makes the tracking setup and update check in onShow run only on the first show.
	 */
	private boolean isFirstTime = true;
	/**
	 * Guards the location manager registration so this form is added or removed as a provider
	 * listener at most once per state change.
	 */
	private boolean isProviderStateListenerStarted = false;
	/**
	 * Set once location settings have been offered; after that, non-mandatory requests no longer
	 * open settings again.
	 */
	private boolean wasLocationSettingsOpened = false;
	/**
	 * Cached radius-filter validity; checkFilterRadius compares against it so the filter button is
	 * rebuilt only when the value flips.
	 */
	private boolean isFilterRadiusValid = false;
	/**
	 * Time of the last update check in ms; 0 means no check has been made yet.
	 */
	private long updateCheckLatestDatetime = 0;
	/**
	 * Creates the form on first use and at once runs valueChanged(null), so the order mode and
	 * every list counter are filled before anyone shows it.
	 */
	public static StatusForm getInstance() {
		if (instance == null) {
			instance = new StatusForm();
			instance.valueChanged(null);
		}
		return instance;
	}
	/**
	 * Builds the soft buttons, then the sector and busy buttons, then adds the list containers in
	 * a fixed order. The index-based insertions in refreshBusy, filterChanged and valueChanged
	 * rely on that order.
	 */
	public StatusForm() {
		super();
		setTitle(Application.getInstance().localization_getValue("STATUS_FORM_TITLE"));
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		// The soft button changes are bracketed by updateSoftButtonBegin and updateSoftButtonEnd.
		// OK is added only when the platform has a button bar, while Options is added in every
		// case.
		updateSoftButtonBegin();
		removeAllSoftButtons();
		if (InterfaceUtilities.hasButtonBar())
			addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
		addSoftButton(Application.getInstance().localization_getValue("OPTIONS_FORM_TITLE"), SoftButton.NEGATIVE, '\ue429');
		updateSoftButtonEnd();
		buttonSector = new DefaultButton("", '\ue23e');
		buttonSector.setTextSingleLine(false);
		buttonSector.addActionListener(this);
		buttonBusy = new DefaultButton("", '\ue8f9');
		buttonBusy.setTextSingleLine(false);
		buttonBusy.addActionListener(this);
		// Both tap paths of the check box are redirected to actionPerformed with buttonBusy as
		// source. A tap therefore sends the same busy toggle request as the button instead of
		// firing the check box's own action listeners.
		checkBoxBusy = new CheckBox("") {
			@Override
			protected void fireActionEvent(int x, int y) {
				fireClicked();
			}

			@Override
			protected void fireClicked() {
				StatusForm.this.actionPerformed(new ActionEvent(StatusForm.this.buttonBusy));
			}
		};
		// The check box takes the LabelButton style and no focus, so keyboard focus stays on the
		// surrounding busy button.
		checkBoxBusy.setUIID("LabelButton");
		checkBoxBusy.setFocusable(false);
		buttonBusy.addComponent("East", checkBoxBusy);
		// Starts in the warning state with code 0 and the unknown title until the server reports a
		// status. A null sector keeps the sector button hidden.
		setStatus(STATUS_CODE_NOT_OPEN, STATUS_WARNING, Application.getInstance().localization_getValue("STATUS_FORM_UNKNOWN"), null, false);
		buttonOrderFilter = new DefaultButton("", '\ue152');
		buttonOrderFilter.setTextSingleLine(false);
		buttonOrderFilter.addActionListener(this);
		// Decides, from the current filter list, whether the filter button is shown and what it
		// reads.
		filterChanged();
		containerOrderListHot = new ContainerValue(Application.getInstance().localization_getValue("ORDER_LIST_FORM_HOT"), '\ue80e');
		containerOrderListHot.addActionListener(this);
		addComponent(containerOrderListHot);
		containerOrderListPreliminary = new ContainerValue(Application.getInstance().localization_getValue("ORDER_LIST_FORM_PRELIMINARY"), '\ue422');
		containerOrderListPreliminary.addActionListener(this);
		addComponent(containerOrderListPreliminary);
		containerOrderListRunning = new ContainerValue(Application.getInstance().localization_getValue("ORDER_LIST_FORM_RUNNING"), '\ue037');
		containerOrderListRunning.addActionListener(this);
		addComponent(containerOrderListRunning);
		containerOrderListOwn = new ContainerValue(Application.getInstance().localization_getValue("ORDER_LIST_FORM_OWN"), '\ue149');
		containerOrderListOwn.addActionListener(this);
		addComponent(containerOrderListOwn);
		containerMessageList = new ContainerValue(Application.getInstance().localization_getValue("MESSAGE_LIST_FORM_TITLE"), '\ue0c9');
		containerMessageList.addActionListener(this);
		addComponent(containerMessageList);
		containerBalance = new ContainerValue(Application.getInstance().localization_getValue("STATUS_FORM_BALANCE"), '\ue850');
		// The balance label shows its value without brackets, unlike the other counters.
		containerBalance.getLabel().setAddBrackets(false);
		containerBalance.addActionListener(this);
		addComponent(containerBalance);
		// Shows a zero balance until a message carries a "j" node.
		setBalanceValue(0);
		// Initial focus is on the hot list, so the POSITIVE soft button opens it straight away.
		setFocused(containerOrderListHot);
	}
	/**
	 * Dispatches on the identity of the event source. Each container is matched both as itself and
	 * as its inner button, since either one can be the source.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev == null)
			return;
		Object eventSource = ev.getSource();
		if (eventSource == null)
			return;
		if (eventSource == buttonOrderFilter) {
			OrderFilterListForm.getInstance().show(FilterList.getInstance(), this);
		} else if (eventSource == buttonSector) {
			OptionsForm.getInstance().show(this, true);
		} else if (eventSource == buttonBusy || eventSource == checkBoxBusy) {
			// Busy toggling is ignored while the office or the balance has closed the user.
			// Otherwise it requests BUSY (64) from any other code, e.g. 1 or 4 sends 64, and
			// requests OPEN (1) when the code is already 64.
			if (statusCode != STATUS_CODE_CLOSE_FROM_OFFICE && statusCode != STATUS_CODE_CLOSE_BALANCE) {
				int newStatusCode = (statusCode == STATUS_CODE_BUSY ? STATUS_CODE_OPEN : STATUS_CODE_BUSY);
				OptionsForm.getInstance().sendMessageEditStatus(newStatusCode);
			}
		} else if (eventSource == containerOrderListHot || eventSource == containerOrderListHot.getButton()) {
			OrderListForm.getInstanceHot().show();
		} else if (eventSource == containerOrderListPreliminary || eventSource == containerOrderListPreliminary.getButton()) {
			OrderListForm.getInstancePreliminary().show();
		} else if (eventSource == containerOrderListRunning || eventSource == containerOrderListRunning.getButton()) {
			OrderListForm.getInstanceRunning().show();
		} else if (eventSource == containerOrderListOwn || eventSource == containerOrderListOwn.getButton()) {
			OrderListForm.getInstanceOwn().show();
		} else if (eventSource == containerMessageList || eventSource == containerMessageList.getButton()) {
			MessageListForm.getInstance().show(null, this);
		} else if (eventSource == containerBalance || eventSource == containerBalance.getButton()) {
			TransactionListForm.getInstance().show(this);
		}
	}
	/**
	 * The busy row is shown only when the status is not forced closed and the options list
	 * contains BUSY. It is placed right after the sector button, or at the top when the sector
	 * button is absent. The check box is ticked when not busy, so a ticked box means open.
	 */
	public void refreshBusy() {
		if (statusCode != STATUS_CODE_CLOSE_FROM_OFFICE && statusCode != STATUS_CODE_CLOSE_BALANCE) {
			if (OptionsForm.getInstance().vectorPositionsContains(OptionsForm.BUSY)) {
				final boolean isBusy = (statusCode == STATUS_CODE_BUSY);
				checkBoxBusy.setSelected(!isBusy);
				buttonBusy.setText(String.format("%s: %s", Application.getInstance().localization_getValue("STATUS_FORM_TITLE"), Application.getInstance().localization_getValue((isBusy ? "STATUS_FORM_BUSY" : "STATUS_FORM_OPEN"))));
				buttonBusy.setIcon((isBusy ? '\ue034' : '\ue8f9'));
				int color = getStatusColor(isBusy ? STATUS_BUSY : STATUS_OPEN);
				// The label takes the same color that setStatus would use for the BUSY or OPEN
				// display status.
				InterfaceUtilities.componentSetStyle(buttonBusy.getTextArea(), Style.FG_COLOR, new Integer(color));
				int index = getComponentIndex(buttonSector);
				checkComponent(true, buttonBusy, (isComponentIndexValid(index) ? index + 1 : 0));
			} else {
				checkComponent(false, buttonBusy, 0);
			}
		} else {
			checkComponent(false, buttonBusy, 0);
		}
	}
	/**
	 * Hook for OptionsForm when the BUSY entry is switched on or off; it only re-runs refreshBusy.
	 */
	public void busyEnabledChanged() {
		refreshBusy();
	}
	/**
	 * Reads the data node's children by trimmed, lower-cased name. "u" gives the status code; "s",
	 * "h", "c", "l" and "z" fill one SectorData; "j" gives the balance. Status is reapplied only
	 * when "u" is present, keeping the current order-running flag. Sector fields without "u" are
	 * dropped. Any message with a data node returns true.
	 */
	public boolean handleMessage(Message message) {
		if (message == null)
			return false;
		MessageNode node = message.getDataNode();
		if (node == null)
			return false;
		int childCount = node.getChildCount();
		boolean hasStatus = false;
		int code = 0;
		SectorData sectorData = null;
		Double balance = null;
		for (int i = 0; i < childCount; ++i) {
			MessageNode child = node.getChild(i);
			if (child == null)
				continue;
			String childName = child.getName();
			if (Utilities.isStringEmpty(childName, true))
				continue;
			childName = childName.trim().toLowerCase();
			if (Comparator.compare(childName, "u") == 1) {
				// Non-numeric text falls back to 0, which processStatus maps to NOT_OPEN and shows
				// as open.
				code = Utilities.stringToInteger(child.getText(), 0);
				hasStatus = true;
			} else if (Comparator.compare(childName, "s") == 1) {
				if (sectorData == null)
					sectorData = new SectorData();
				sectorData.setId(child.getText());
			} else if (Comparator.compare(childName, "h") == 1) {
				if (sectorData == null)
					sectorData = new SectorData();
				sectorData.setName(child.getText());
			} else if (Comparator.compare(childName, "c") == 1) {
				if (sectorData == null)
					sectorData = new SectorData();
				sectorData.setDriverCount(child.getText());
			} else if (Comparator.compare(childName, "l") == 1) {
				if (sectorData == null)
					sectorData = new SectorData();
				sectorData.setDriverList(child.getText());
			} else if (Comparator.compare(childName, "z") == 1) {
				if (sectorData == null)
					sectorData = new SectorData();
				sectorData.setPosition(child.getText());
			} else if (Comparator.compare(childName, "j") == 1) {
				// Non-numeric text gives a balance of 0 rather than skipping the update.
				balance = new Double(Utilities.stringToDouble(child.getText(), 0));
			}
		}
		if (hasStatus)
			processStatus(code, sectorData, orderRunning);
		// A null balance, meaning no "j" node, leaves the current value untouched.
		setBalanceValue(balance);
		return true;
	}
	/**
	 * Boxes the primitive so both callers share the null check of the overload below.
	 */
	private void setBalanceValue(double balance) {
		setBalanceValue(new Double(balance));
	}
	/**
	 * Colors the balance through TransactionListForm.getAmountColor and formats it with two
	 * decimals. It also refreshes the transaction list title while that list is shown, so both
	 * screens carry the same figure.
	 */
	private void setBalanceValue(Double balance) {
		if (balance == null)
			return;
		this.balance = balance;
		containerBalance.setForegroundColor(TransactionListForm.getAmountColor(this.balance));
		containerBalance.getLabel().setValue(0, Utilities.doubleToString(balance.doubleValue(), 2));
		TransactionListForm transactionListForm = TransactionListForm.getInstance();
		if (transactionListForm != null && transactionListForm.isShown())
			transactionListForm.refreshTitleValue();
	}
	public double getBalance() {
		return balance;
	}
	/**
	 * Maps a server code to a display status and a localized title. Codes 0, 1 and 2 show as OPEN.
	 * Codes 4, 8 and 16 show as CLOSED with their own titles. 32 shows as CLOSED_BALANCE and 64 as
	 * BUSY. Anything else, such as -1 or 3, shows as WARNING with the unknown title.
	 */
	private void processStatus(int code, SectorData sectorData, boolean isOrderRunning) {
		switch (code) {
		case STATUS_CODE_NOT_OPEN:
		case STATUS_CODE_OPEN:
		case STATUS_CODE_ORDER:
			setStatus(code, STATUS_OPEN, (Application.getInstance().localization_getValue("STATUS_FORM_OPEN")), sectorData, isOrderRunning);
			break;
		case STATUS_CODE_CLOSE_REST:
			setStatus(code, STATUS_CLOSED, (Application.getInstance().localization_getValue("STATUS_FORM_CLOSE_REST")), sectorData, isOrderRunning);
			break;
		case STATUS_CODE_CLOSE_REST_HOURS:
			setStatus(code, STATUS_CLOSED, (Application.getInstance().localization_getValue("STATUS_FORM_CLOSE_REST_HOURS")), sectorData, isOrderRunning);
			break;
		case STATUS_CODE_CLOSE_FROM_OFFICE:
			setStatus(code, STATUS_CLOSED, (Application.getInstance().localization_getValue("STATUS_FORM_CLOSE_FROM_OFFICE")), sectorData, isOrderRunning);
			break;
		case STATUS_CODE_CLOSE_BALANCE:
			setStatus(code, STATUS_CLOSED_BALANCE, (Application.getInstance().localization_getValue("STATUS_FORM_CLOSE_BALANCE")), sectorData, isOrderRunning);
			break;
		case STATUS_CODE_BUSY:
			setStatus(code, STATUS_BUSY, (Application.getInstance().localization_getValue("STATUS_FORM_BUSY")), sectorData, isOrderRunning);
			break;
		default:
			setStatus(code, STATUS_WARNING, (Application.getInstance().localization_getValue("STATUS_FORM_UNKNOWN")), sectorData, isOrderRunning);
		}
	}
	/**
	 * Keeps the current order-running flag, for callers that only change the status.
	 */
	public void setStatus(int code, int status, String title, SectorData sectorData) {
		setStatus(code, status, title, sectorData, this.orderRunning);
	}
	public void setStatus(final int code, final int status, String title, final SectorData sectorData, final boolean orderRunning) {
		setStatus(code, status, title, sectorData, orderRunning, true);
	}
	/**
	 * Called off the main thread, it reposts itself with runOnMainThreadIfNeeded false, so all UI
	 * work below runs on the main thread and the reposted call cannot repost again.
	 */
	public void setStatus(final int code, final int status, String title, final SectorData sectorData, final boolean orderRunning, boolean runOnMainThreadIfNeeded) {
		if (runOnMainThreadIfNeeded && !InterfaceUtilities.isMainThread()) {
			final String sTitle = title;
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					setStatus(code, status, sTitle, sectorData, orderRunning, false);
				}
			});
			return;
		}
		// Order code 2 or a running order appends the order label: "Open" becomes "Open - <order
		// label>", and an empty title becomes the order label alone.
		if (code == STATUS_CODE_ORDER || orderRunning)
			title = (Utilities.isStringEmpty(title, false) ? "" : title + " - ") + Application.getInstance().localization_getValue("STATUS_FORM_ORDER");
		// The foreground service receives the title before the fallback to the form title below,
		// so it can get an empty string.
		if (PlatformUtilities.isServiceNeeded() && PlatformUtilities.isServiceForegroundNeeded()) {
			Service.foregroundStatusChanged(code, status, title);
		}
		// A sector counts only when it has a positive id; otherwise the sector button is hidden
		// and the stored sector cleared.
		boolean isSectorValid = (sectorData != null && Utilities.isIntegerPositive(sectorData.getId()));
		boolean isPreviousSectorValid = (this.sectorData != null && Utilities.isIntegerPositive(this.sectorData.getId()));
		if (Utilities.isStringEmpty(title, false))
			title = Application.getInstance().localization_getValue("STATUS_FORM_TITLE");
		// The form is redrawn only when something visible differs: status, code, order flag,
		// sector presence, sector text compared with the button text, or title. An identical
		// repeated message does nothing.
		if (this.status != status || this.statusCode != code || this.orderRunning != orderRunning || (isSectorValid ? (!isPreviousSectorValid || Comparator.compare(buttonSector.getText(), sectorData.toString()) != 1) : isPreviousSectorValid) || Comparator.compare(title, getTitle()) != 1) {
			// Negative codes, such as the -1 set on disconnect, update the display but not the
			// sound record. Reconnecting with the code heard before therefore plays no new sound.
			if (code >= 0) {
				boolean isLatestSectorValid = (latestSectorData != null && Utilities.isIntegerPositive(latestSectorData.getId()));
				// Sound is chosen against the last recorded non-negative status, not against what
				// the form shows now.
				if (latestStatus != status || latestStatusCode != code || latestOrderRunning != orderRunning || isLatestSectorValid != isSectorValid || (isSectorValid ? (!isLatestSectorValid || Comparator.compare(latestSectorData.toString(), sectorData.toString()) != 1) : isLatestSectorValid)) {
					// BUSY and OPEN play the status sound, CLOSED and CLOSED_BALANCE play the
					// close sound, and WARNING stays silent.
					switch (status) {
					case STATUS_BUSY:
						NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_STATUS);
						break;
					case STATUS_CLOSED_BALANCE:
						NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_CLOSE);
						break;
					case STATUS_OPEN:
						NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_STATUS);
						break;
					case STATUS_WARNING:
						break;
					case STATUS_CLOSED:
						NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_CLOSE);
						break;
					default:
						break;
					}
				}
				latestStatus = status;
				latestStatusCode = code;
				latestOrderRunning = orderRunning;
				// The sector is copied with assign into a reused object, so later changes to the
				// caller's SectorData do not alter the record.
				if (isSectorValid) {
					if (latestSectorData == null)
						latestSectorData = new SectorData();
					latestSectorData.assign(sectorData);
				} else {
					if (latestSectorData != null)
						latestSectorData.clear();
				}
			}
			setTitle(title);
			this.status = status;
			int color = getStatusColor(this.status);
			InterfaceUtilities.componentSetStyle(getTitleComponent(), Style.FG_COLOR, new Integer(color));
			// text starts as null, so the join adds no separator and the button text is just the
			// sector string.
			String text = null;
			if (isSectorValid) {
				text = (Utilities.isStringEmpty(text, false) ? "" : text + "\r\n") + sectorData.toString();
				if (this.sectorData == null)
					this.sectorData = new SectorData();
				this.sectorData.assign(sectorData);
			} else {
				if (this.sectorData != null)
					this.sectorData.clear();
			}
			// An empty text removes the sector button; a sector shows it at the top, index 0.
			checkComponent(!Utilities.isStringEmpty(text, false), buttonSector, 0);
			buttonSector.setText(text);
			// statusCode and orderRunning are stored before refreshBusy, which reads statusCode to
			// decide whether the busy row may be shown.
			this.statusCode = code;
			this.orderRunning = orderRunning;
			refreshBusy();
			// Also passes the display status to FormImplementation's static setStatus.
			FormImplementation.setStatus(status);
		}
	}
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * Command POSITIVE acts as a tap on the focused component, and NEGATIVE opens options.
	 */
	protected void softButtonClicked(int commandID) {
		// The base handling runs first, then this form's mapping.
		super.softButtonClicked(commandID);
		switch (commandID) {
		case SoftButton.POSITIVE:
			// Wraps the focused component as an event source; actionPerformed ignores a source
			// that matches none of its controls.
			actionPerformed(new ActionEvent(getFocused()));
			break;
		case SoftButton.NEGATIVE:
			OptionsForm.getInstance().show(this);
			break;
		default:
			break;
		}
	}
	/**
	 * A null owner refreshes the order mode and every counter; a list as owner refreshes only its
	 * own counter.
	 */
	public void valueChanged(Object owner) {
		if (owner == null) {
			int mode = Preferences.getInstance().getOrderMode();
			if (orderMode != mode) {
				// The preliminary list is shown only when mode bit 2 is set and bit 1 is clear,
				// placed right after the hot list. For example, mode 2 shows it, while 1 and 3
				// hide it.
				boolean visible = (((mode & 2) > 0) && ((mode & 1) <= 0));
				checkComponent(visible, containerOrderListPreliminary, (visible ? getComponentIndex(containerOrderListHot) + 1 : 0));
				// Both lists receive the old and new modes before orderMode is overwritten.
				OrderListForm.getInstanceHot().orderModeChanged(orderMode, mode);
				OrderListForm.getInstancePreliminary().orderModeChanged(orderMode, mode);
				orderMode = mode;
			}
		}
		if (owner == null || owner == OrderListForm.getInstanceHot())
			OrderListForm.getInstanceHot().fillLabelValue(containerOrderListHot.getLabel());
		if (owner == null || owner == OrderListForm.getInstancePreliminary())
			OrderListForm.getInstancePreliminary().fillLabelValue(containerOrderListPreliminary.getLabel());
		if (owner == null || owner == OrderListForm.getInstanceRunning()) {
			OrderListForm orderListForm = OrderListForm.getInstanceRunning();
			orderListForm.fillLabelValue(containerOrderListRunning.getLabel());
			// The running list sets the order-running flag. On a change the same code is
			// reprocessed, so the title gains or loses its order suffix.
			boolean hasRunningOrder = orderListForm.findRunningOrder();
			if (hasRunningOrder != orderRunning)
				processStatus(statusCode, sectorData, hasRunningOrder);
		}
		if (owner == null || owner == OrderListForm.getInstanceOwn())
			OrderListForm.getInstanceOwn().fillLabelValue(containerOrderListOwn.getLabel());
		if (owner == null || owner == MessageDataList.getInstance())
			MessageDataList.getInstance().fillLabelValue(containerMessageList.getLabel());
	}
	/**
	 * Lets other code change the hot list row's text and icon directly.
	 */
	public void updateContainerOrderListHot(String text, char icon) {
		containerOrderListHot.setText(text);
		containerOrderListHot.setIcon(icon);
	}
	public void show() {
		// Refreshes all counters just before the form appears.
		valueChanged(null);
		super.show();
	}
	protected void onShow() {
		super.onShow();
		// The first show sets up location tracking, allowing settings to be opened, and starts the
		// throttled update check.
		if (isFirstTime) {
			isFirstTime = false;
			// The extra thread only reposts the work to the main thread, so it runs after the
			// current main-thread work instead of inside onShow.
			new Thread(new Runnable() {
				@Override
				public void run() {
					InterfaceUtilities.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							_updateTrackingLocation(true);
						}
					});
				}
			}).start();
			checkForUpdates();
		}
	}

	/**
	 * Queues the tracking update on the main thread through a short-lived thread, like the
	 * first-show path in onShow.
	 */
	public void updateTrackingLocation(boolean doOpenSettings) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InterfaceUtilities.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						_updateTrackingLocation(doOpenSettings);
					}
				});
			}
		}).start();
	}

	/**
	 * Collects the inputs from current state. Radius filter and visibility come from the filter
	 * list, and the taximeter counts when it was restored, is started and is not closed. It is
	 * never marked as running inside a filter update.
	 */
	private void _updateTrackingLocation(boolean openSettings) {
		FilterList filterList = FilterList.getInstance();
		boolean isRadiusFilterEnabled = OrderFilterListForm.isRadiusFilterEnabled(filterList);
		TaximeterForm taximeterForm = TaximeterForm.getInstance();
		boolean isTaximeterContinued = (taximeterForm != null && taximeterForm.isRestored() && taximeterForm.isStarted() && !taximeterForm.isClosed());
		// The filter list's visibility counts only when its radius filter is enabled.
		updateTrackingLocation(openSettings, isRadiusFilterEnabled, (isRadiusFilterEnabled && filterList.isVisible()), false, isTaximeterContinued);
	}
	public void updateTrackingLocation(boolean openSettings, boolean isFilterListRadiusFilterEnabled, boolean isFilterListVisible, boolean isFilterListInUpdate) {
		updateTrackingLocation(openSettings, isFilterListRadiusFilterEnabled, isFilterListVisible, isFilterListInUpdate, false);
	}
	/**
	 * Treats a positive tracking update interval in preferences as tracking enabled.
	 */
	private void updateTrackingLocation(boolean openSettings, boolean isFilterListRadiusFilterEnabled, boolean isFilterListVisible, boolean isFilterListInUpdate, boolean isAskTaximeterContinue) {
		updateTrackingLocation(openSettings, isFilterListRadiusFilterEnabled, isFilterListVisible, isFilterListInUpdate, isAskTaximeterContinue, (Preferences.getInstance().getTrackingLocationUpdateInterval() > 0));
	}
	/**
	 * Does nothing without the location ability or before a successful login. Otherwise it either
	 * stops everything or asks the platform whether location is enabled and acts on the result.
	 */
	private void updateTrackingLocation(boolean openSettings, boolean isFilterListRadiusFilterEnabled, boolean isFilterListVisible, boolean isFilterListInUpdate, boolean isAskTaximeterContinue, boolean isTrackingLocationEnabled) {
		int ability = Application.ABILITY_LOCATION;
		if (!PlatformUtilities.isAbilityAvailable(ability))
			return;
		if (!Preferences.getInstance().getLoginSuccess())
			return;
		// With neither tracking nor a radius filter needed, it stops tracking, lets the hot list
		// recheck its radius filter and unregisters the provider listener if registered.
		if (!isTrackingLocationEnabled && !isFilterListRadiusFilterEnabled) {
			Application.getSocketInterface().stopTracking();
			OrderListForm orderListForm = OrderListForm.getInstanceHot();
			if (orderListForm != null)
				orderListForm.checkRadiusFilterUsed();
			if (isProviderStateListenerStarted) {
				Application.getLocationManager().removeProviderStateListener(this);
				isProviderStateListenerStarted = false;
			}
		} else {
			// Location is mandatory when tracking is enabled and marked mandatory, when the radius
			// filter needs it or when a taximeter order may be continued.
			boolean isMandatory = ((isTrackingLocationEnabled && Preferences.getInstance().isTrackingLocationMandatory()) || isFilterListRadiusFilterEnabled || isAskTaximeterContinue);
			// Settings are opened at most once for this form unless the request is mandatory.
			if (openSettings)
				openSettings = (!wasLocationSettingsOpened || isMandatory);
			final boolean _isFilterListRadiusFilterEnabled = isFilterListRadiusFilterEnabled;
			final boolean _isFilterListVisible = isFilterListVisible;
			final boolean _isFilterListInUpdate = isFilterListInUpdate;
			int result;
			// When the visible radius filter alone is the reason, a custom prompt is used. Outside
			// a filter update, it adds a hint naming the NO answer. If the platform runs the
			// supplied action, the filter list is disabled, both filter displays are refreshed and
			// the update reruns without opening settings.
			if (openSettings && _isFilterListRadiusFilterEnabled && _isFilterListVisible && (!isTrackingLocationEnabled || !Preferences.getInstance().isTrackingLocationMandatory()))
				result = PlatformUtilities.getAbilityEnabledStatus(ability, openSettings, isMandatory, (Application.getInstance().localization_getValue("LOCATION_SETTINGS_ENABLE_CONFIRMATION") + (_isFilterListInUpdate ? "" : "\r\n" + String.format(Application.getInstance().localization_getValue("LOCATION_SETTINGS_ORDER_RADIUS_FILTER_DISABLE"), Application.getInstance().localization_getValue("NO")))), new Runnable() {
					@Override
					public void run() {
						if (!_isFilterListInUpdate) {
							FilterList filterList = FilterList.getInstance();
							if (filterList != null && filterList.isEnabled()) {
								filterList.setEnabled(false);
								OrderListForm.getInstanceHot().filterChanged();
								StatusForm.getInstance().filterChanged();
								_updateTrackingLocation(false);
							}
						}
					}
				});
			else
				result = PlatformUtilities.getAbilityEnabledStatus(ability, openSettings, isMandatory);
			// Recorded only when settings were actually allowed this time.
			if (!wasLocationSettingsOpened && openSettings)
				wasLocationSettingsOpened = true;
			// Results ENABLED and 2 keep listening to provider state. Only ENABLED starts tracking,
			// rechecks the radius filter and offers taximeter continuation. Other results change
			// nothing.
			switch (result) {
			case Application.ABILITY_ENABLED_STATUS_ENABLED:
			case 2:
				// The provider listener is registered at most once, and not while the filter list
				// is being updated for its radius filter.
				if ((!_isFilterListRadiusFilterEnabled || !_isFilterListInUpdate) && !isProviderStateListenerStarted) {
					Application.getLocationManager().addProviderStateListener(this);
					isProviderStateListenerStarted = true;
				}
				if (result == Application.ABILITY_ENABLED_STATUS_ENABLED) {
					// Tracking starts with the update and log intervals from preferences.
					if (isTrackingLocationEnabled)
						Application.getSocketInterface().startTracking(Preferences.getInstance().getTrackingLocationUpdateInterval(), Preferences.getInstance().getTrackingLocationLogUpdateInterval());
					// Outside a filter update, the hot list rechecks its radius filter now that
					// location is on.
					if (_isFilterListRadiusFilterEnabled && !_isFilterListInUpdate) {
						OrderListForm orderListForm = OrderListForm.getInstanceHot();
						if (orderListForm != null)
							orderListForm.checkRadiusFilterUsed();
					}
					// The taximeter state is checked again before offering to continue, since it
					// may have changed since the inputs were gathered.
					if (isAskTaximeterContinue) {
						TaximeterForm taximeterForm = TaximeterForm.getInstance();
						if (taximeterForm != null && taximeterForm.isRestored() && taximeterForm.isStarted() && !taximeterForm.isClosed())
							taximeterForm.showContinue(this);
					}
				}
				break;
			case Application.ABILITY_ENABLED_STATUS_DISABLED_SETTINGS:
			case 3:
			default:
				break;
			}
		}
	}
	/**
	 * Rebuilds the filter button only when the list is visible and the radius validity has flipped
	 * since the last filterChanged.
	 */
	public void checkFilterRadius() {
		FilterList filterList = FilterList.getInstance();
		if (filterList == null || !filterList.isVisible())
			return;
		boolean isFilterRadiusValid = (OrderFilterListForm.isRadiusFilterEnabled(filterList) && OrderListForm.getInstanceHot().isFilterRadiusLocationValid());
		if (this.isFilterRadiusValid == isFilterRadiusValid)
			return;
		filterChanged();
	}
	/**
	 * The filter button is shown only for a visible, enabled, non-empty list. It is inserted at
	 * the hot list's index, so it sits just above that row. The radius validity is cached here for
	 * checkFilterRadius.
	 */
	public void filterChanged() {
		FilterList filterList = FilterList.getInstance();
		boolean appendFilter = (filterList.isVisible() && filterList.isEnabled() && !filterList.isEmpty());
		isFilterRadiusValid = (OrderFilterListForm.isRadiusFilterEnabled(filterList) && OrderListForm.getInstanceHot().isFilterRadiusLocationValid());
		if (appendFilter) {
			String text = filterList.toString();
			// The button reads the filter title plus ": " and the list text when that text is not
			// empty.
			buttonOrderFilter.setText(Application.getInstance().localization_getValue("ORDER_FILTER_LIST_FORM_TITLE") + (Utilities.isStringEmpty(text, false) ? "" : ": " + text));
			Utilities.log("StatusForm.filterChanged():doAdd=" + appendFilter + ";" + "text=\"" + (Utilities.isStringEmpty(text, false) ? "" : text) + "\"");
		}
		checkComponent(appendFilter, buttonOrderFilter, (appendFilter ? getComponentIndex(containerOrderListHot) : 0));
	}

	// region ISocketListener
	public boolean onSocketConnected(boolean notifyUser) {
		Message message = Message.createMessage(22);
		message.setText(Integer.toString(PlatformUtilities.getAbilityAvailableMask()));
		TaximeterForm taximeterForm = TaximeterForm.getInstance();
		if (taximeterForm != null && taximeterForm.isStarted()) {
			MessageNode itemList = message.getItemListNode();
			if (itemList == null) {
				itemList = new MessageNode();
				message.setItemListNode(itemList);
			}
			MessageNode itemNode = itemList.addChild("i");
			itemNode.addChild("txmtr", (taximeterForm.isStopped() ? "0" : "1"));
			long orderStartDatetime = taximeterForm.getOrderStartDatetime();
			if (orderStartDatetime != 0)
				itemNode.addChild("txmtrdt", Utilities.dateTimeToString(orderStartDatetime));
			itemNode.addChild("txmtro", Integer.toString(taximeterForm.getOrderId()));
		}
		boolean result = Application.getSocketInterface().write(message);
		// The connection sound plays only after a successful write, once logged in, and when the
		// caller asks for notification.
		if (result && Preferences.getInstance().getLoginSuccess() && notifyUser)
			NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_CONNECTION);
		return result;
	}
	/**
	 * Special messages skip parsing and travel on as null. Otherwise empty or unparsable text
	 * returns false before any thread hop.
	 */
	public boolean onSocketMessageReceived(String message, boolean messageSeparatorIgnored) {
		Utilities.log("PTNPNH:StatusForm.onSocketMessageReceived(message=" + (message == null ? 0 : message.length()) + "/" + message + ")");
		Message msg = null;
		if (!messageSeparatorIgnored) {
			if (Utilities.isStringEmpty(message, false))
				return false;
			msg = new Message();
			if (!msg.parse(message))
				return false;
		}

		return handleSocketMessage(msg, messageSeparatorIgnored, true);
	}

	/**
	 * Returns true as soon as the work is queued on the main thread, so the socket caller does not
	 * see the later outcome.
	 */
	private boolean handleSocketMessage(final Message msg, final boolean messageSeparatorIgnored, boolean runOnMainThreadIfNeeded) {
		if (!messageSeparatorIgnored && msg == null)
			return false;

		if (runOnMainThreadIfNeeded && !InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				public void run() {
					handleSocketMessage(msg, messageSeparatorIgnored, false);
				}
			});
			return true;
		}

		Utilities.log("PTNPNH_HANG:StatusForm.handleSocketMessage(message=" + msg + ",isMessageSpecial=" + messageSeparatorIgnored + "):BEGIN");

		// Only parsed messages are processed; a special message gets just the two log lines.
		if (!messageSeparatorIgnored) {
			// The socket is told a valid message arrived, then each data list and this form take
			// their own parts of the same message.
			Application.getSocketInterface().sendValidMessageReceived();
			OrderDataList.getInstance().handleMessage(msg);
			SectorDataList.getInstance().handleMessage(msg);
			MessageDataList.getInstance().handleMessage(msg);
			getInstance().handleMessage(msg);
			// Stores local time minus server time, e.g. local 1,000,900 and server 1,000,000 give
			// a delta of 900 ms.
			if (msg.getDateTime() > 0)
				Preferences.getInstance().setServerTimeDelta(Utilities.getNowDateLong() - msg.getDateTime());
			if (Preferences.getInstance().getLoginSuccess())
				checkForUpdates();
			switch (msg.getOperationId()) {
			// Operation 22 is the reply that sets the login state. Before login, result 0 clears
			// the message, running and own lists, marks and saves login success, prepares the hot
			// and preliminary lists, the map and the taximeter, then shows this form. Any other
			// result stops the socket and service; result 2 asks for an update, and other results
			// show the server text as an error.
			case 22:
			{
				if (msg.getResult() == 0)
					Preferences.getInstance().parseServerData(msg.getText(), false);
				if (!Preferences.getInstance().getLoginSuccess()) {
					if (msg.getResult() == 0) {
						MessageListForm.getInstance().processChanges(null);
						OrderListForm.getInstanceRunning().processChanges(null);
						OrderListForm.getInstanceOwn().processChanges(null);
						Preferences.getInstance().setLoginSuccess(true);
						Application.getSocketInterface().passLoginSuccessValue(true);
						Application.getInstance().savePreferences();
						doShowStatus = true;
						OrderListForm.getInstanceHot().checkRadiusFilterUsed();
						OrderForm.getInstance().prepareMap();
						OrderListForm orderListForm = OrderListForm.getInstanceHot();
						if (orderListForm != null) {
							boolean isTakeVectorEmpty = (Preferences.getInstance().getTakeVectorCount() <= 0);
							// The hot list's take button is visible when fullscreen mode bit 8 is
							// set and the take vector has items. Its value is the first item, or 0
							// when the vector is empty.
							orderListForm.setButtonTakeParameters(((ImplementationFactoryFullScreen.getInstanceFullScreen().getMode() & 8) > 0 && !isTakeVectorEmpty), (isTakeVectorEmpty ? 0 : Preferences.getInstance().getTakeVectorItem(0)));
						}
						orderListForm = OrderListForm.getInstancePreliminary();
						if (orderListForm != null) {
							int index = -1;
							boolean buttonPanelVisible = ((ImplementationFactoryFullScreen.getInstanceFullScreen().getMode() & 8) > 0);
							// With index fixed at -1, only mode bit 8 decides whether the
							// preliminary list's take button is visible.
							orderListForm.setButtonTakeParameters(buttonPanelVisible || index >= 0, index);
						}
						// A restored taximeter that is not running, or is closed, is reset.
						TaximeterForm taximeterForm = TaximeterForm.insureInstance();
						if (taximeterForm.isRestored() && (!taximeterForm.isStarted() || taximeterForm.isClosed()))
							taximeterForm.clearValues();
						show();
					} else {
						Application.getSocketInterface().stop(true);
						if (PlatformUtilities.isServiceNeeded())
							Service.stop();
						if (msg.getResult() != 2)
							Application.getInstance().errorDialog_show(Application.getInstance().localization_getValue("ERROR"), msg.getText(), Application.getInstance().getMainForm(true));
						else
							processUpdateNeeded();
					}
				} else if (msg.getResult() == 0) {
					Preferences.getInstance().parseServerData(msg.getText(), false);
				}
				else if (msg.getResult() == 2) {
					Application.getSocketInterface().stop(true);
					if (PlatformUtilities.isServiceNeeded())
						Service.stop();
					updateTrackingLocation(false, false, false, false, false, false);
					Preferences.getInstance().setLoginSuccess(false);
					Application.getInstance().getMainForm(true).show();
					processUpdateNeeded();
				}
			} break;
			// Operation 26 carries sectors. The first parsed sector's positive id is the key for
			// matching NEAR_SECTORS standard filters. With result 0, a matching filter's value
			// becomes the ids of all parsed sectors and it is marked filled and active. With any
			// other result, the filter is removed.
			case 26:
			{
				MessageNode itemListNode = msg.getItemListNode();
				if (itemListNode != null && itemListNode.getChildCount() > 0) {
					Vector list = null;
					Vector sectorList = new Vector();
					int sectorCount = itemListNode.getChildCount();
					for (int i = 0; i < sectorCount; ++i) {
						SectorData sectorData = new SectorData();
						if (sectorData.parse(itemListNode.getChild(i)))
							sectorList.addElement(sectorData);
					}
					if (!sectorList.isEmpty()) {
						int filterSectorID = -1;
						SectorData sectorData = (SectorData)sectorList.elementAt(0);
						if (sectorData != null && Utilities.isIntegerPositive(filterSectorID = sectorData.getId())) {
							FilterList filterList = FilterList.getInstance();
							boolean filterChanged = false;
							// The filter list is locked while it is scanned and edited, so other
							// users of the same list object do not see a half-edited state.
							synchronized (filterList) {
								sectorCount = sectorList.size();
								int filterCount = filterList.getCount();
								if (msg.getResult() == 0) {
									Vector sectorIDList = new Vector();
									for (int i = 0; i < sectorCount; ++i) {
										sectorData = (SectorData)sectorList.elementAt(i);
										if (sectorData != null)
											sectorIDList.addElement(new Integer(sectorData.getId()));
									}
									if (!sectorIDList.isEmpty())
										list = sectorIDList;
								}
								for (int i = 0; i < filterCount; ++i) {
									IFilter filter = filterList.getItem(i);
									if (filter == null || !(filter instanceof FilterStandard))
										continue;
									FilterStandard standardFilter = (FilterStandard)filter;
									if (Comparator.compare(standardFilter.getFieldName(), OrderFilterListForm.NEAR_SECTORS) != 1)
										continue;
									Object value = standardFilter.getValue();
									if (value == null || Comparator.objectToInteger(value, -1) != filterSectorID)
										continue;
									if (list == null) {
										// After a removal the index and count step back, e.g.
										// removing item 1 of 3 rechecks the new item 1 and stops
										// after 2 items.
										filterList.removeItem(i);
										--i;
										--filterCount;
									} else {
										standardFilter.setValue(list);
										standardFilter.setFilled(true);
										standardFilter.setActive(true);
									}
									filterChanged = true;
								}
							}
							// The hot list refilters only when a filter changed and the user is
							// logged in.
							if (filterChanged && Preferences.getInstance().getLoginSuccess())
								OrderListForm.getInstanceHot().filterChanged();
						}
					}
				}
			} break;
			case 120:
				FinancesForm.getInstance().processMessage(msg);
				break;
			case 117:
				TransactionListForm.getInstance().processMessage(msg);
				break;
			case 115:
			{
				// Зарегистрировать заказ таксометра
				Utilities.log("MS_Order_Register:getResult()=" + msg.getResult() + ";getAnswerMessageId()=" + msg.getAnswerMessageId());
				TaximeterForm taximeterForm = TaximeterForm.getInstance();
				// Проверяем если заказ таксометра был зарегистрирован на сервере
				if (taximeterForm != null && msg.getResult() == 0 && msg.getAnswerMessageId() > 0) {
					int orderId = 0;
					// Получим список данных сообщения
					MessageNode itemListNode = msg.getItemListNode();
					if (itemListNode != null && itemListNode.getChildCount() > 0) {
						// Получим первый элемент списка данных сообщения
						MessageNode node = itemListNode.getChild(0);
						if (node != null && node.getChildCount() > 0) {
							int childCount = node.getChildCount();
							// Перебираем все объекты данных ордера
							for (int i = 0; i < childCount; ++i) {
								MessageNode child = node.getChild(i);
								if (child == null)
									continue;
								String childName = child.getName();
								// If several "oe" children exist, the last one wins.
								if (Comparator.compare(childName.trim().toLowerCase(), "oe") != 1)
									continue;
								orderId = Utilities.stringToInteger(child.getText(), 0);
								Utilities.log("MS_Order_Register:getResult()=" + msg.getResult() + ";getAnswerMessageId()=" + msg.getAnswerMessageId() + ";orderId=" + orderId);
							}
						}
					}
					// Zero or negative ids, including the fallback for non-numeric text, leave the
					// taximeter unregistered.
					if (Utilities.isIntegerPositive(orderId))
						taximeterForm.setRegistered(msg.getAnswerMessageId(), orderId);
				}
			} break;
			// Operation 201 parses server data through the single-argument overload, only on
			// result 0.
			case 201:
				if (msg.getResult() == 0)
					Preferences.getInstance().parseServerData(msg.getText());
				break;
			default:
				break;
			}
		}

		Utilities.log("PTNPNH_HANG:StatusForm.handleSocketMessage():END");

		return true;
	}
	/**
	 * After login, a notified disconnect shows the connection error as a WARNING with code -1 and
	 * hides the sector. That code is not recorded for sounds.
	 */
	public boolean onSocketDisconnected(boolean notifyUser) {
		if (Preferences.getInstance().getLoginSuccess() && notifyUser)
			getInstance().setStatus(-1, STATUS_WARNING, Application.getInstance().localization_getValue("ERROR_CONNECTION"), null);
		return true;
	}
	public boolean onSocketConnectionWarning() {
		// A connection warning only plays the connection sound.
		NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_CONNECTION);
		return true;
	}
	/**
	 * Before login, a failure stops the socket and any service and shows a connection error over
	 * the main form; after login it does nothing here.
	 */
	public boolean onSocketFailure() {
		if (!Preferences.getInstance().getLoginSuccess()) {
			Application.getSocketInterface().stop(false);
			if (PlatformUtilities.isServiceNeeded())
				Service.stop();
			Application.getInstance().errorDialog_show(Application.getInstance().localization_getValue("ERROR"), Application.getInstance().localization_getValue("ERROR_CONNECTION"), Application.getInstance().getMainForm(true));
		}
		return true;
	}
	/**
	 * Replaces the stored server list with the given one. Each item returned by addItem is marked
	 * not initial, and null entries are skipped.
	 */
	public boolean onSocketServerDataListUpdated(ServerDataList serverDataList) {
		if (serverDataList == null)
			return false;
		Preferences.getInstance().getServerDataList().clear();
		int count = serverDataList.getCount();
		for (int i = 0; i < count; ++i) {
			ServerData serverData = serverDataList.getItem(i);
			if (serverData == null)
				continue;
			serverData = Preferences.getInstance().getServerDataList().addItem(serverData);
			if (serverData != null)
				serverData.setInitial(false);
		}
		return true;
	}
	/**
	 * Marks the given server as the initial one in the stored list.
	 */
	public boolean onSocketServerDataSetInitial(ServerData serverData) {
		if (serverData == null)
			return false;
		Preferences.getInstance().getServerDataList().setInitialItem(serverData);
		return true;
	}
	// endregion ISocketListener

	// region ILocationProviderStateListener
	public void onLocationProviderStateChanged(String providerName, int state) {
		Utilities.log("PTNPNH:StatusForm.onLocationProviderStateChanged(providerName=" + providerName + ";newState=" + state + ")");
		// Reacts only after login, and only when tracking is mandatory or the radius filter needs
		// location. Then a "gps" provider state other than 0 reruns the tracking update with
		// settings allowed.
		if (Preferences.getInstance().getLoginSuccess() && (Preferences.getInstance().isTrackingLocationMandatory() || OrderFilterListForm.isRadiusFilterEnabled(FilterList.getInstance()))) {
			if (Comparator.compare(providerName, "gps") == 1 && state != 0)
				updateTrackingLocation(true);
		}
	}
	// endregion ILocationProviderStateListener

	// region ILocationProviderStateListener
	public String getLocationProviderStateListenerName() {
		// Identifies this listener to the location manager.
		return StatusForm.LISTENER_NAME;
	}
	// endregion ILocationProviderStateListener

	private void checkForUpdates() {
		if (!PlatformUtilities.isUpdateCheckAvailable())
			return;
		long datetime = Utilities.getNowDateLong();
		if (updateCheckLatestDatetime != 0 && datetime - updateCheckLatestDatetime < UPDATE_CHECK_INTERVAL)
			return;
		updateCheckLatestDatetime = datetime;
		MainActivity activity = MainActivity.getInstance();
		PlatformUtilities.updateCheck(false, new PlatformUtilities.IUpdateCheckCallback() {
			@Override
			public void onResult(boolean success, boolean forced, AppUpdateInfo info) {
				if (!success || info == null)
					return;
				SharedPreferences prefs = activity.getSharedPreferences("update_check", Context.MODE_PRIVATE);
				int versionCode = info.availableVersionCode();
				boolean checkRequired = false;
				if (versionCode > prefs.getInt("version_code", 0))
					checkRequired = true;
				else {
					long startDatetime = prefs.getLong("start_datetime", 0);
					if (startDatetime == 0 || datetime - startDatetime >= UPDATE_CHECK_START_INTERVAL)
						checkRequired = true;
				}
				if (checkRequired) {
					prefs.edit()
							.putInt("version_code", info.availableVersionCode())
							.putLong("start_datetime", datetime)
							.commit();
					activity.update(false, info);
				}
			}
		});
	}

	/**
	 * Asks whether to update. On YES it runs a forced update check: with success or a forced
	 * result and update info, MainActivity updates, passing the success flag; otherwise, or when
	 * checks are unavailable, the platform's generic update runs.
	 */
	private void processUpdateNeeded() {
		DialogForm.showAlert(Application.getInstance().localization_getValue("ERROR"), Application.getInstance().localization_getValue("UPDATE_NEEDED_CONFIRMATION"), Application.getInstance().localization_getValue("YES"), '\ue876', new Runnable() {
			@Override
			public void run() {
				if (PlatformUtilities.isUpdateCheckAvailable()) {
					PlatformUtilities.updateCheck(true, new PlatformUtilities.IUpdateCheckCallback() {
						@Override
						public void onResult(boolean success, boolean forced, AppUpdateInfo info) {
							if ((success || forced) && info != null) {
								MainActivity.getInstance().update(success, info);
							} else
								PlatformUtilities.update();
						}
					});
				} else
					PlatformUtilities.update();
			}
		}, true, Application.getInstance().localization_getValue("NO"), '\ue5cd', null, Application.getInstance().getMainForm(true), false, 0);
	}
}
