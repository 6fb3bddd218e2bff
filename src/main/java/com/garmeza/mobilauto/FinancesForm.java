/*
 * Shows the income and a details text for a chosen date range, fetched over the application's
 * socket interface. A header button opens a dialog of preset ranges or a custom pair of date
 * pickers; choosing one recomputes dateFrom and dateTo and calls refreshFromCode. The
 * InfiniteContainer's fetchComponents runs off the main thread: it sends a request tagged with a
 * new id through sendMessage, then polls checkNotified until processMessage stores the matching
 * answer, and parseMessage turns it into components on the main thread. The request fields are
 * shared between these threads and guarded by the form's monitor; a newer id, or an id of 0, makes
 * any older answer stale.
 */
package com.garmeza.mobilauto;

import com.codename1.components.InfiniteScrollAdapter;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.InfiniteContainer;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.spinner.Picker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FinancesForm extends FormImplementation implements
		ActionListener {
	/**
	 * Range kinds, stored in dateType and in each ButtonPressDates and switched on by getDateTo,
	 * getDateFrom and getDateTypeString. Week ranges run Monday to Sunday.
	 */
	private static final int DATES_TYPE_CUSTOM = 0;
	private static final int DATES_TYPE_TODAY = 1;
	private static final int DATES_TYPE_YESTERDAY = 2;
	private static final int DATES_TYPE_LAST_7_DAYS = 3;
	private static final int DATES_TYPE_LAST_14_DAYS = 4;
	private static final int DATES_TYPE_LAST_30_DAYS = 5;
	private static final int DATES_TYPE_CURRENT_WEEK = 6;
	private static final int DATES_TYPE_PAST_WEEK = 7;
	private static final int DATES_TYPE_CURRENT_MONTH = 8;
	private static final int DATES_TYPE_PAST_MONTH = 9;

	/**
	 * Shared form, created lazily by getInstance.
	 */
	protected static FinancesForm instance;

	protected InfiniteContainer list = null;
	private DefaultButton buttonDates = null;

	private Container containerData = null;
	private ContainerValue containerIncome = null;
	private TextArea textArea = null;
	private Label labelNoData = null;

	/**
	 * Starts on today; dateFrom and dateTo stay null until showOverride or a selection computes
	 * them, and sendMessage sends nothing while either is null.
	 */
	private int dateType = DATES_TYPE_TODAY;
	private Date dateFrom = null;
	private Date dateTo = null;
	
	/**
	 * Until the list is initialized, showOverride only updates the range, and the list's first
	 * fetch then uses it.
	 */
	private boolean isListInitialized = false;
	/**
	 * Id of the request now awaited; 0 means none or cancelled. This field and the next three are
	 * read and written only while holding this form's monitor.
	 */
	private int requestMessageId = 0;
	private Message requestMessage = null;
	private boolean isRequestNotified = false;
	private boolean isRequestProcessing = false;
	/**
	 * False only for a fetch started by a refresh of the list itself; parseMessage reads it to
	 * choose the returned batch and resets it to true.
	 */
	private boolean isRequestFromCode = true;
	/**
	 * Static counter incremented once per fetch, starting at 1, so ids are positive and an answer
	 * to an earlier request no longer matches.
	 */
	private static int lastMessageId = 0;

	/**
	 * Created on first use and shared by every option button of the range dialog.
	 */
	private ActionListener actionListenerDates = null;

	/**
	 * Returns the same day at 00:00:00.000 in the default time zone; null stays null.
	 */
	private static Date dateSetTimeMin(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.clear(Calendar.AM_PM);
		calendar.clear(Calendar.HOUR);
		calendar.clear(Calendar.HOUR_OF_DAY);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		return calendar.getTime();
	}

	/**
	 * Steps from midnight back one millisecond into the previous day, then forward one day. For a
	 * time of 14:30 this gives midnight, then 23:59:59.999 of the day before, then 23:59:59.999 of
	 * the same day.
	 */
	private static Date dateSetTimeMax(Date date) {
		date = dateSetTimeMin(date);
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MILLISECOND, -1);
		calendar.add(Calendar.DATE, 1);
		return calendar.getTime();
	}

	/**
	 * A zero count returns the same Date object rather than a new one.
	 */
	private static Date dateAddDays(Date date, int daysCount) {
		if (date == null) {
			return null;
		}
		if (daysCount == 0) {
			return date;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, daysCount);
		return calendar.getTime();
	}
	
	/**
	 * Gives the end of the range at 23:59:59.999, relative to the current time, for every type
	 * except CUSTOM, which returns the stored field.
	 */
	private Date getDateTo(int dateType) {
		switch (dateType) {
		case DATES_TYPE_CUSTOM:
			return dateTo;
		case DATES_TYPE_TODAY:
		case DATES_TYPE_LAST_7_DAYS:
		case DATES_TYPE_LAST_14_DAYS:
		case DATES_TYPE_LAST_30_DAYS:
			return dateSetTimeMax(new java.util.Date());
		case DATES_TYPE_YESTERDAY:
			Date dateToToday = getDateTo(DATES_TYPE_TODAY);
			return dateAddDays(dateToToday, -1);
		case DATES_TYPE_CURRENT_WEEK:
		{
			Calendar calendar = Calendar.getInstance();
			Date currentDateToToday = getDateTo(DATES_TYPE_TODAY);
			calendar.setTime(currentDateToToday);
			int dayOfWeek =  calendar.get(Calendar.DAY_OF_WEEK);
			// Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so 8 - dayOfWeek reaches the
			// coming Sunday: Monday (2) adds 6, Saturday (7) adds 1. Sunday would add 7, so it
			// returns today instead.
			if (dayOfWeek == Calendar.SUNDAY) {
				return currentDateToToday;
			}
			int daysDifferenceToEndOfWeek = (Calendar.SATURDAY + 1) - dayOfWeek;
			calendar.add(Calendar.DATE, daysDifferenceToEndOfWeek);
			return calendar.getTime();
		}
		case DATES_TYPE_PAST_WEEK:
		{
			// Sunday of the previous week, still at 23:59:59.999.
			Date dateToCurrentWeek = getDateTo(DATES_TYPE_CURRENT_WEEK);
			return dateAddDays(dateToCurrentWeek, -7);
		}
		case DATES_TYPE_CURRENT_MONTH:
		{
			Calendar calendar = Calendar.getInstance();
			Date currentDateToToday = getDateTo(DATES_TYPE_TODAY);
			calendar.setTime(currentDateToToday);
			int dayOfMonth =  calendar.get(Calendar.DAY_OF_MONTH);
			// Moves to the last day of the month, for example from day 10 of a 30-day month
			// forward by 20 days.
			int actualMaximumDayOfMonth =  calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayOfMonth == actualMaximumDayOfMonth) {
				return currentDateToToday;
			}
			int daysDifferenceToEndOfMonth = actualMaximumDayOfMonth - dayOfMonth;
			calendar.add(Calendar.DATE, daysDifferenceToEndOfMonth);
			return calendar.getTime();
		}
		case DATES_TYPE_PAST_MONTH:
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getDateTo(DATES_TYPE_TODAY));
			// Calendar keeps the day within the shorter month when stepping back, and the date is
			// then moved to that month's last day as for the current month.
			calendar.add(Calendar.MONTH, -1);
			int dayOfMonth =  calendar.get(Calendar.DAY_OF_MONTH);
			int actualMaximumDayOfMonth =  calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayOfMonth == actualMaximumDayOfMonth) {
				return calendar.getTime();
			}
			int daysDifferenceToEndOfMonth = actualMaximumDayOfMonth - dayOfMonth;
			calendar.add(Calendar.DATE, daysDifferenceToEndOfMonth);
			return calendar.getTime();
		}
		default:
			return null;
		}
	}
	
	/**
	 * Expects dateTo already moved to midnight by the caller, so each result is the start of the
	 * first day; rolling ranges include dateTo itself, hence -6 for seven days. A null dateTo
	 * gives null, even for CUSTOM.
	 */
	private Date getDateFrom(Date dateTo, int dateType) {
		if (dateTo == null) {
			return null;
		}
		switch (dateType) {
		case DATES_TYPE_CUSTOM:
			return dateFrom;
		case DATES_TYPE_TODAY:
			return dateTo;
		case DATES_TYPE_YESTERDAY:
			return dateTo;
		case DATES_TYPE_LAST_7_DAYS:
			return dateAddDays(dateTo, -6);
		case DATES_TYPE_LAST_14_DAYS:
			return dateAddDays(dateTo, -13);
		case DATES_TYPE_LAST_30_DAYS:
			return dateAddDays(dateTo, -29);
		case DATES_TYPE_CURRENT_WEEK:
		case DATES_TYPE_PAST_WEEK:
			// From the Sunday given by getDateTo back to Monday.
			return dateAddDays(dateTo, -6);
		case DATES_TYPE_CURRENT_MONTH:
		case DATES_TYPE_PAST_MONTH:
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTo);
			int dayOfMonth =  calendar.get(Calendar.DAY_OF_MONTH);
			if (dayOfMonth == 1) {
				return dateTo;
			}
			// Steps back to day 1 of the same month, for example from day 31 by -30.
			int daysDifferenceToBeginningOfMonth = 1 - dayOfMonth;
			calendar.add(Calendar.DATE, daysDifferenceToBeginningOfMonth);
			return calendar.getTime();
		}
		default:
			return null;
		}
	}
	
	/**
	 * Clears the shown data, cancels any fetch in progress, then hands the list a batch marked as
	 * having more, so it fetches again with the current range.
	 */
	private void refreshFromCode() {
		containerData.removeAll();
		// Cancel a pending request and wait until the list stops fetching
		{
			boolean processed;
			synchronized (this) {
				processed = !isRequestProcessing;
			}
			if (!processed) {
				// Clearing the awaited id makes checkNotified return false, so the fetch thread
				// stops waiting. The flag is checked again under the lock in case the fetch ended
				// between the two blocks; then this thread polls every 10 ms until fetchComponents
				// clears it.
				synchronized (this) {
					if (isRequestProcessing) {
						requestMessage = null;
						requestMessageId = 0;
						isRequestNotified = true;
						notify();
					} else {
						processed = true;
					}
				}
				while (!processed) {
					synchronized (this) {
						processed = !isRequestProcessing;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends the wait early and the refresh goes on while the fetch
						// may still be running.
						break;
					}
				}
			}
		}
		list.scrollRectToVisible(0, 0, 1, 1, list);
		// parseMessage(-1) never matches a request id, since ids are positive or 0, so it only
		// yields the batch chosen by isRequestFromCode.
		InfiniteScrollAdapter.addMoreComponents(list, parseMessage(-1), true);
	}

	public FinancesForm() {
		super();
		setTitle(Application.getInstance().localization_getValue(
				"FINANCES_FORM_TITLE"));
		setLayout(new BorderLayout());
		// fetchComponents ignores index and amount, since each fetch returns the whole result as
		// one batch.
		addComponent(BorderLayout.CENTER, list = new InfiniteContainer(3) {
			@Override
			public Component[] fetchComponents(int index, int amount) {
				// refreshFromCode waits for this flag to clear before starting a new fetch.
				synchronized (FinancesForm.this) {
					isRequestProcessing = true;
				}
				Component[] components = fetchComponentsInternal();
				synchronized (FinancesForm.this) {
					isRequestProcessing = false;
				}
				return components;
			}
			private Component[] fetchComponentsInternal() {
				int messageId = ++lastMessageId;
				{
					// If nothing was sent, no answer is awaited and parseMessage finds no match
					// for this id.
					if (sendMessage(messageId)) {
						// checkNotified returns null while the answer is still awaited, true when
						// it arrived and false when the request was replaced or cancelled.
						while (true) {
							Boolean received = checkNotified(messageId);
							if (received != null) {
								break;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
				return parseMessage(messageId);
			}
			@Override
			public void refresh() {
				// A refresh started by the list makes the next parseMessage return the header
				// button and data container as the new batch.
				isRequestFromCode = false;
				super.refresh();
			}
			@Override
			protected void initComponent() {
				super.initComponent();
				// Lets showOverride refresh the list only once it has been initialized.
				isListInitialized = true;
			}
			@Override
			protected boolean isAsync() {
				// Runs fetchComponents off the main thread, which allows its blocking wait;
				// parseMessage therefore posts UI changes to the main thread.
				return true;
			}
		});

		// Header button that opens the range dialog; its text names the current range.
		buttonDates = new DefaultButton("", '\ue916');
		buttonDates.addActionListener(this);
		list.addComponent(buttonDates);

		containerData = new Container(BoxLayout.y());

		InterfaceUtilities.componentSetStyle(labelNoData = new Label(), "align", new Integer(Component.CENTER));
		labelNoData.setText(Application.getInstance().localization_getValue(
				"FINANCES_FORM_NO_DATA_TO_DISPLAY"));

		// containerIncome and textArea are built here but added to containerData only by
		// processMessageData when an answer has data.
		containerIncome = new ContainerValue(Application.getInstance()
				.localization_getValue("FINANCES_FORM_INCOME"),
				'\ue227');
		containerIncome.getLabel().setAddBrackets(false);
		containerIncome.setFocusable(false);
		setIncomeValue(0);
		// Read-only, multiline and growing with its text, styled as a Label, to show the details.
		textArea = new TextArea();
		textArea.setSingleLineTextArea(false);
		textArea.setGrowByContent(true);
		textArea.setEditable(false);
		textArea.setActAsLabel(true);
		textArea.setFocusable(false);
		textArea.setUIID("Label");
		textArea.setVerticalAlignment(Component.TOP);
		InterfaceUtilities.componentSetStyle(textArea, "align", new Integer(Component.LEFT));

		list.addComponent(containerData);
	}

	public static FinancesForm getInstance() {
		if (instance == null) {
			instance = new FinancesForm();
		}
		return instance;
	}

	private String getDateTypeString(int type) {
		return getDateTypeString(type, false);
	}

	/**
	 * With addDate and both dates set, a custom range shows its two dates in dd.MM.yyyy joined by
	 * " - "; otherwise each type maps to a localized label, and unknown types give null.
	 */
	private String getDateTypeString(int type, boolean addDate) {
		switch (type) {
		case DATES_TYPE_CUSTOM:
			if (addDate && dateFrom != null && dateTo != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
				return formatter.format(dateFrom) + " - "
						+ formatter.format(dateTo);
			} else {
				return Application.getInstance().localization_getValue(
						"FINANCES_FORM_DATE_CUSTOM");
			}
		case DATES_TYPE_TODAY:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_TODAY");
		case DATES_TYPE_YESTERDAY:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_YESTERDAY");
		case DATES_TYPE_LAST_7_DAYS:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_LAST_7_DAYS");
		case DATES_TYPE_LAST_14_DAYS:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_LAST_14_DAYS");
		case DATES_TYPE_LAST_30_DAYS:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_LAST_30_DAYS");
		case DATES_TYPE_CURRENT_WEEK:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_CURRENT_WEEK");
		case DATES_TYPE_PAST_WEEK:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_PAST_WEEK");
		case DATES_TYPE_CURRENT_MONTH:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_CURRENT_MONTH");
		case DATES_TYPE_PAST_MONTH:
			return Application.getInstance().localization_getValue(
					"FINANCES_FORM_DATE_PAST_MONTH");
		default:
			return null;
		}
	}

	/**
	 * The option for the current type is shown pressed.
	 */
	private ButtonPressDates createButtonDate(int dateType) {
		ButtonPressDates button = new ButtonPressDates(dateType);
		button.setPressed(dateType == this.dateType);
		button.addActionListener(actionListenerDates);
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt == null) {
			return;
		}
		Object source = evt.getSource();
		if (source == null) {
			return;
		}
		if (source == buttonDates) {
			if (actionListenerDates == null) {
				actionListenerDates = new ActionListener<ActionEvent>() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						if (evt == null) {
							return;
						}
						Object source = evt.getSource();
						if (source == null || !(source instanceof ButtonPressDates)) {
							return;
						}
						ButtonPressDates buttonSource = (ButtonPressDates) source;
						final int selectedType = buttonSource.getValue();
						// A preset closes the option dialog and reloads only when the type
						// changes; picking the current preset again leaves the range until
						// showOverride recomputes it.
						if (selectedType != DATES_TYPE_CUSTOM) {
							FormImplementation.getCurrent().showFormBack();
							if (dateType != selectedType) {
								dateType = selectedType;
								dateTo = getDateTo(dateType);
								// getDateFrom expects a midnight date, so the end of the range is
								// trimmed first.
								dateFrom = getDateFrom(dateSetTimeMin(dateTo), dateType);
								buttonDates.setText(getDateTypeString(dateType, true));
								refreshFromCode();
							}
						} else {
							// The custom choice opens a second dialog with two date pickers preset
							// to the current range.
							final com.codename1.l10n.SimpleDateFormat formatter = new com.codename1.l10n.SimpleDateFormat(
									"dd.MM.yyyy");

							final Picker pickerDateFrom = new Picker();
							pickerDateFrom.setType(Display.PICKER_TYPE_DATE);
							pickerDateFrom.setUseLightweightPopup(false);
							pickerDateFrom.setDate(dateFrom);
							pickerDateFrom.setFormatter(formatter);

							final Picker pickerDateTo = new Picker();
							pickerDateTo.setType(Display.PICKER_TYPE_DATE);
							pickerDateTo.setUseLightweightPopup(false);
							pickerDateTo.setDate(dateTo);
							pickerDateTo.setFormatter(formatter);

							// The option dialog is current here, so OK can close it after the date
							// dialog.
							final FormImplementation formParent = FormImplementation
									.getCurrent();
							final DialogForm showDialogDate = new DialogForm() {
								@Override
								protected void softButtonClicked(
										int buttonClicked) {
									super.softButtonClicked(buttonClicked);
									super.showFormBack();
									// POSITIVE is the OK soft button added below. BACK (NEGATIVE) just closes
									// the dialog.
									if (buttonClicked == SoftButton.POSITIVE) {
										formParent.showFormBack();
										// From goes to 00:00 and To to 23:59:59.999. An inverted
										// range collapses to the day of dateFrom.
										Date dateFrom = dateSetTimeMin(pickerDateFrom.getDate());
										Date dateTo = dateSetTimeMax(pickerDateTo.getDate());
										if (dateTo.compareTo(dateFrom) < 0) {
											dateTo = dateSetTimeMax(dateFrom);
										}
										// Applies the range when the type changes to custom or
										// either date differs from the stored one, and only then
										// reloads.
										if (FinancesForm.this.dateType != selectedType
												|| (dateFrom != null
														&& dateTo != null
														&& (FinancesForm.this.dateFrom == null
																|| !dateFrom
																		.equals(FinancesForm.this.dateFrom)
																|| FinancesForm.this.dateTo == null || !dateTo
																.equals(FinancesForm.this.dateTo)))) {
											FinancesForm.this.dateType = selectedType;
											FinancesForm.this.dateFrom = dateFrom;
											FinancesForm.this.dateTo = dateTo;
											buttonDates
													.setText(getDateTypeString(
															FinancesForm.this.dateType, true));
											refreshFromCode();
										}
									}
								}
							};
							showDialogDate
									.setTitle(Application
											.getInstance()
											.localization_getValue(
													"FINANCES_FORM_DATE_CUSTOM"));
							showDialogDate.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
							showDialogDate.updateSoftButtonBegin();
							showDialogDate.removeAllSoftButtons();
							showDialogDate
									.addSoftButton(
											Application
													.getInstance()
													.localization_getValue(
															"OK"),
											SoftButton.POSITIVE,
											'\ue876');
							if (InterfaceUtilities
									.hasButtonBar()) {
								showDialogDate
										.addSoftButton(
												Application
														.getInstance()
														.localization_getValue(
																"BACK"),
												SoftButton.NEGATIVE,
												'\ue5c4');
							}
							showDialogDate.updateSoftButtonEnd();
							Label labelDateFrom = new Label();
							labelDateFrom
									.setText(Application
											.getInstance()
											.localization_getValue(
													"FINANCES_FORM_DATE_FROM"));
							showDialogDate.addComponent(labelDateFrom);
							showDialogDate.addComponent(pickerDateFrom);
							Label labelDateTo = new Label();
							labelDateTo.setText(Application.getInstance()
									.localization_getValue(
											"FINANCES_FORM_DATE_TO"));
							showDialogDate.addComponent(labelDateTo);
							showDialogDate.addComponent(pickerDateTo);
							showDialogDate.show();
						}
					}
				};
			}
			// Any soft button, here only BACK, closes the option dialog.
			final DialogForm showDialogDatesType = new DialogForm() {
				@Override
				protected void softButtonClicked(int buttonClicked) {
					super.softButtonClicked(buttonClicked);
					super.showFormBack();
	            }
			};
			showDialogDatesType.setTitle(Application.getInstance()
					.localization_getValue("FINANCES_FORM_DATE_RANGE"));
			showDialogDatesType.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			showDialogDatesType.updateSoftButtonBegin();
			showDialogDatesType.removeAllSoftButtons();
			if (InterfaceUtilities
					.hasButtonBar()) {
				showDialogDatesType
						.addSoftButton(
								Application.getInstance()
										.localization_getValue("BACK"),
								SoftButton.NEGATIVE,
										'\ue5c4');
			}
			showDialogDatesType.updateSoftButtonEnd();
			// Options appear in the order of the type constants.
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_CUSTOM));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_TODAY));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_YESTERDAY));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_LAST_7_DAYS));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_LAST_14_DAYS));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_LAST_30_DAYS));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_CURRENT_WEEK));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_PAST_WEEK));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_CURRENT_MONTH));
			showDialogDatesType.addComponent(createButtonDate(DATES_TYPE_PAST_MONTH));
			showDialogDatesType.show();
		}
	}

	@Override
	public void showOverride(boolean deinitialize) {
		Date newDateTo = getDateTo(dateType);
		Date newDateFrom = getDateFrom(dateSetTimeMin(newDateTo), dateType);
		if (newDateFrom != null
				&& newDateTo != null
				&& (dateFrom == null || !newDateFrom.equals(dateFrom)
						|| dateTo == null || !newDateTo.equals(dateTo))) {
			dateFrom = newDateFrom;
			dateTo = newDateTo;
			buttonDates.setText(getDateTypeString(dateType, true));
			if (isListInitialized) {
				refreshFromCode();
			}
		}
		super.showOverride(deinitialize);
	}
	
	/**
	 * wait(10) releases the monitor so processMessage can store the answer and notify. Returns
	 * true once the notice for this id arrived, clearing it; false if requestMessageId is 0 or
	 * belongs to another fetch; null to keep polling.
	 */
	private synchronized Boolean checkNotified(int messageId) {
		if (requestMessageId > 0) {
			try {
				if (messageId == requestMessageId) {
					wait(10);
					if (isRequestNotified) {
						isRequestNotified = false;
						return new Boolean(true);
					}
				} else {
					return new Boolean(false);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return new Boolean(false);
			}
		} else {
			return new Boolean(false);
		}
		return null;
	}

	private synchronized boolean sendMessage(int messageId) {
		// Set before the checks, so even a request that is never sent makes older answers stale,
		// and a notice left by a cancelled request cannot end this request's wait.
		requestMessageId = messageId;
		isRequestNotified = false;
		if (dateFrom == null || dateTo == null) {
			return false;
		}
		// Builds Message.createMessage(120) with one item node "i" holding the begin and end of
		// the range as text and writes it through the socket interface; the answer comes back
		// through processMessage.
		Message message = Message
				.createMessage(120);
		if (message == null) {
			return false;
		}
		message.setMessageId(messageId);
		// Reuses the message's item-list node when it already has one.
		MessageNode parent = message.getItemListNode();
		if (parent == null) {
			parent = new MessageNode();
			message.setItemListNode(parent);
		}
		MessageNode child = parent.addChild("i");
		child.addChild("begin",
				Utilities.dateTimeToString(dateFrom.getTime()));
		child.addChild("end",
				Utilities.dateTimeToString(dateTo.getTime()));
		Application.getSocketInterface().write(message);
		return true;
	}

	/**
	 * Accepts only an answer whose answer id equals the awaited positive id; answers to replaced
	 * or cancelled requests are dropped.
	 */
	public synchronized void processMessage(Message message) {
		if (message == null) {
			return;
		}
		int messageId = message.getAnswerMessageId();
		if (messageId > 0 && messageId == requestMessageId) {
			requestMessage = message;
			isRequestNotified = true;
			notify();
		}
	}
	
	/**
	 * Reads the stored answer only if it answers this fetch's id. A result of 0 with non-empty
	 * text counts as data: the text becomes the details, and a child of the first item whose
	 * trimmed, lowercased name Comparator.compare matches with "inc" (result 1) gives the income,
	 * default 0.
	 */
	private synchronized Component[] parseMessage(int messageId) {
		if (messageId == requestMessageId && requestMessage != null
				&& messageId == requestMessage.getAnswerMessageId()) {
			boolean dataAvailable = false;
			String details = null;
			double income = 0;
			if (requestMessage.getResult() == 0) {
				String messageText = requestMessage.getText();
				if (!Utilities.isStringEmpty(messageText, false)) {
					details = messageText;
					MessageNode parent = requestMessage.getItemListNode();
					if (parent != null && parent.getChildCount() > 0) {
						MessageNode itemNode = parent.getChild(0);
						if (itemNode != null) {
							int itemNodeChildrenCount = itemNode
									.getChildCount();
							for (int idx = 0; idx < itemNodeChildrenCount; idx++) {
								MessageNode child = itemNode
										.getChild(idx);
								if (child != null) {
									String code = child.getName().trim().toLowerCase();
									switch (Comparator.compare(code, "inc")) {
									case 1:
										income = Utilities.stringToDouble(child.getText(), 0);
										break;
	
									default:
										break;
									}
								}
							}
						}
					}
					dataAvailable = true;
				}
			}
			// UI changes go to the main thread; the values are copied into finals for the
			// Runnable.
			if (InterfaceUtilities.isMainThread()) {
				processMessageData(dataAvailable, income, details);
			} else {
				final boolean dataAvailableFinal = dataAvailable;
				final double incomeFinal = income;
				final String detailsFinal = details;
				InterfaceUtilities.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						processMessageData(dataAvailableFinal, incomeFinal, detailsFinal);
					}
				});
			}
		}
		// A refresh from code keeps the list's existing children, so it adds nothing; a list
		// refresh needs the header and data container back. Resetting the flag limits this to one
		// batch.
		boolean wasRequestFromCode = isRequestFromCode;
		isRequestFromCode = true;
		return wasRequestFromCode ? new Component[0] : new Component[] {
			buttonDates, containerData
		};
	}

	/**
	 * Replaces the data container's children with the income and details, or with the no-data
	 * label.
	 */
	private void processMessageData(boolean dataAvailable, double income,
			String details) {
		containerData.removeAll();
		if (dataAvailable) {
			setIncomeValue(income);
			textArea.setText(details);
			containerData.addComponent(containerIncome);
			containerData.addComponent(textArea);
		} else {
			containerData.addComponent(labelNoData);
		}
	}

	@Override
	protected void softButtonClicked(int buttonClicked) {
		super.softButtonClicked(buttonClicked);
		// NEGATIVE is the BACK soft button.
		if (buttonClicked == SoftButton.NEGATIVE) {
			showFormBack();
		}
    }

	/**
	 * Colours the income with TransactionListForm.getAmountColor and shows it with two decimals.
	 */
	private void setIncomeValue(double income) {
		containerIncome
				.setForegroundColor(TransactionListForm.getAmountColor(income));
		containerIncome
				.getLabel()
				.setValue(0,
						Utilities.doubleToString(income, 2));
	}

	/**
	 * Option button that carries its range type; its label is the type name without dates.
	 */
	class ButtonPressDates extends ButtonPress {
		int value;

		public ButtonPressDates(int dateType) {
			super(FinancesForm.this.getDateTypeString(dateType));
			setValue(dateType);
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

}
