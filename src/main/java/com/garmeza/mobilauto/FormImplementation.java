/*
 * Base Codename One form that the app's screens extend. It keeps up to two soft buttons as text
 * and icon entries and rebuilds the form's commands from them. It fills the east side of the title
 * area with an added container that holds a clock label and a fixed-width status colour label, and
 * it tracks the current form in static fields. Showing goes through showOverride, which syncs
 * size, title, soft buttons, theme and font, then shows the form and calls run to refresh the
 * title. onShow records the previous form through checkFormBack so showFormBack, or an elapsed
 * timeout checked in animate, can return to it.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.Button;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.MenuBar;
import com.codename1.ui.animations.Animation;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.plaf.UIManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Runnable so run can re-post itself to the main thread, and Animation so animate can
 * poll the timeout while the form is registered as animated.
 */
public class FormImplementation extends Form implements Runnable, Animation {

	/**
	 * Width that every size getter and setter of the status label is forced to, so layout cannot
	 * widen or shrink that label.
	 */
	protected static int LABEL_TITLE_STATUS_WIDTH = 10;
	/**
	 * Cleared by both onShow and onShowResumed; set only through setModalFormShowing.
	 */
	private static boolean _isModalFormShowing = false;
	public static boolean isModalFormShowing() {
		return FormImplementation._isModalFormShowing;
	}

	public static void setModalFormShowing(boolean value) {
		FormImplementation._isModalFormShowing = value;
	}

	/**
	 * Command behaviour remembered the first time a non-order form is shown while this is still 0
	 * or less. It is restored to Display when leaving an order form.
	 */
	public static int commandBehaviourStandard = 0;

	/**
	 * formCurrent is set by the non-deferred onShow path and by setCurrent.
	 * formCurrentUninitialized is set by the deferred path and cleared by setCurrent.
	 */
	private static FormImplementation formCurrent = null;
	private static FormImplementation formCurrentUninitialized = null;
	public static FormImplementation getCurrent() {
		// The uninitialized form wins, so a form shown before Display was initialized counts as
		// current until setCurrent is called.
		FormImplementation valueResult = FormImplementation.formCurrentUninitialized;
		if (valueResult == null)
			valueResult = FormImplementation.formCurrent;
		return valueResult;
	}

	public static void setCurrent(FormImplementation value) {
		FormImplementation.formCurrent = value;
		FormImplementation.formCurrentUninitialized = null;
	}

	public static FormImplementation getCurrentUninitialized() {
		return FormImplementation.formCurrentUninitialized;
	}

	public boolean isShown() {
		// Compares against this class's own current-form tracking, not against Display's current
		// form.
		return FormImplementation.getCurrent() == this;
	}

	/**
	 * Whether run shows the status label; statusGlobal starts at -1, which getStatusColor maps to
	 * its default colour.
	 */
	public static boolean doShowStatus = false;
	protected static int statusGlobal = -1;

	protected Command backCommand = null;
	protected int backCommandSoftButton = SoftButton.NEGATIVE;
	/**
	 * formBackImplicit true means a back form was already chosen for the next show, so onShow must
	 * not replace it with the current form. onShow resets the flag after one use.
	 */
	protected boolean formBackImplicit = false;
	protected FormImplementation formBack = null;
	protected boolean formBackStandard = false;
	protected Font font = null;

	/**
	 * Last command behaviour and third-soft-button setting applied by refreshMenuBar; compared
	 * there to decide whether the menu bar must be rebuilt.
	 */
	private int commandBehaviour = Display.getInstance().getCommandBehavior();
	private boolean thirdSoftButton = Display.getInstance().isThirdSoftButton();

	/**
	 * Timeout state: timeOut is the length in milliseconds, timerDueTime the absolute deadline,
	 * and timerTimeOutForm the optional form shown when it elapses.
	 */
	private boolean timerStarted = false;
	private long timeOut = 0;
	private long timerDueTime = 0;
	private FormImplementation timerTimeOutForm = null;
	private boolean timerTimeOutFormStandard = true;

	private String themeName = null;

	protected String title = null;
	/**
	 * Keyed only by SoftButton.NEGATIVE or POSITIVE and created lazily on the first add.
	 */
	protected Hashtable<Integer, SoftButtonData> softButtonDataMap = null;
	/**
	 * While softButtonUpdating is true, softButtonChanged returns at once. softButtonUpdated stays
	 * set, so updateSoftButtonEnd performs a single rebuild for a whole batch of changes.
	 */
	protected boolean softButtonUpdating = false;
	protected boolean softButtonUpdated = false;
	protected Container containerTitleAdd = null;
	protected LabelValue labelTitleValue = null;
	protected Label labelTitleTime = null;
	protected Label labelTitleStatus = null;
	/**
	 * Bit flags: bit 1 is compared with the full-screen mode's bit 1 and cleared after each
	 * command rebuild, bit 2 is cleared by setTitle, and bit 4 is set while the time label is
	 * shown.
	 */
	protected int mode = 0;

	public FormImplementation() {
		setCyclicFocus(false);

		commandBehaviour = Display.getInstance().getCommandBehavior();
		thirdSoftButton = Display.getInstance().isThirdSoftButton();

		// The back command first runs Command's own handling, then forwards to backButtonClicked,
		// which maps back onto the chosen soft button.
		setBackCommand(backCommand = new Command(Application.getInstance().localization_getValue("BACK")) {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				backButtonClicked();
			}
		});
		setBackCommandSoftButton(SoftButton.NEGATIVE);

		ThreadTitleTime.getInstance();

		// Nothing is marked updated yet, so this builds commands only if the full-screen mode has
		// bit 1 set or full screen is off.
		softButtonChanged(true);
	}

	public void scrollToBegin() {
		// Asking for a 1 by 1 rectangle at the origin to be visible scrolls the form to its
		// top-left corner.
		scrollRectToVisible(0, 0, 1, 1, this);
	}

	public void show() {
		showOverride(true);
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getTitle() {
		return Utilities.isStringEmpty(title, false) ? "" : title;
	}
	public void setTitle(String value) {
		// super receives "" in place of an empty value, while the raw value is kept in title for
		// getTitle to normalize.
		super.setTitle(Utilities.isStringEmpty(value, false) ? "" : value);

		mode &= ~2;
		title = value;
	}

	public void updateSoftButtonBegin() {
		softButtonUpdating = true;
	}

	public void addSoftButton(String text, int softButton, char icon) {
		// Empty text and keys other than NEGATIVE or POSITIVE are ignored; a second add for the
		// same key replaces the earlier entry.
		if (Utilities.isStringEmpty(text, false))
			return;
		if (softButton != SoftButton.NEGATIVE && softButton != SoftButton.POSITIVE)
			return;

		if (softButtonDataMap == null)
			softButtonDataMap = new Hashtable<Integer, SoftButtonData>();
		Integer key = new Integer(softButton);
		softButtonDataMap.put(key, new SoftButtonData(text, icon));
		softButtonUpdated = true;

		// Inside an updateSoftButtonBegin batch this returns early, leaving softButtonUpdated set
		// for updateSoftButtonEnd.
		softButtonChanged(true);
	}
	/**
	 * @param softButton FormImplementation.SoftButton
	 */
	public void removeSoftButton(int softButton) {
		if (softButton != SoftButton.NEGATIVE && softButton != SoftButton.POSITIVE)
			return;
		if (softButtonDataMap == null)
			return;
		Integer key = new Integer(softButton);
		softButtonDataMap.remove(key);
		softButtonUpdated = true;

		softButtonChanged(true);
	}
	public void removeAllSoftButtons() {
		if (softButtonDataMap == null)
			return;
		softButtonDataMap.clear();
		softButtonUpdated = true;

		softButtonChanged(true);
	}

	public void updateSoftButtonEnd() {
		updateSoftButtonEnd(true);
	}
	/**
	 * With permitRefresh false, a pending change is consumed, because softButtonUpdated is
	 * cleared, but the commands are not rebuilt.
	 */
	public void updateSoftButtonEnd(boolean permitRefresh) {
		softButtonUpdating = false;

		softButtonChanged(permitRefresh);
	}
	/**
	 * Rebuilds the form's commands from softButtonDataMap: it clears them, creates negative and
	 * positive commands, chooses the back command, adds the commands in behaviour-specific order,
	 * then strips touch icons.
	 */
	public void softButtonChanged(boolean refresh) {
		if (softButtonUpdating)
			return;

		ImplementationFactoryFullScreen implementationFullScreen = ImplementationFactoryFullScreen.getInstanceFullScreen();

		// The rebuild happens only on a data change, a mismatch between this form's mode bit 1 and
		// the full-screen mode bit 1, or when full screen is off. Because the rebuild clears bit
		// 1, a full-screen mode with bit 1 set makes every call rebuild.
		if (!(softButtonUpdated || (implementationFullScreen.getMode() & 1) != (mode & 1) || !implementationFullScreen.isFullScreen()))
			return;
		softButtonUpdated = false;

		if (!refresh)
			return;

		// Starting from no commands keeps repeated rebuilds from stacking duplicates.
		super.removeAllCommands();

		String softButtonNegativeText = null;
		char softButtonNegativeIcon = 0x0000;
		String softButtonPositiveText = null;
		char softButtonPositiveIcon = 0x0000;
		if (softButtonDataMap != null) {
			SoftButtonData softButtonData = softButtonDataMap.get(new Integer(SoftButton.NEGATIVE));
			if (softButtonData != null) {
				softButtonNegativeText = softButtonData.text;
				softButtonNegativeIcon = softButtonData.icon;
			}
			softButtonData = softButtonDataMap.get(new Integer(SoftButton.POSITIVE));
			if (softButtonData != null) {
				softButtonPositiveText = softButtonData.text;
				softButtonPositiveIcon = softButtonData.icon;
			}
		}

		// Read live from Display rather than from the cached commandBehaviour, since
		// refreshMenuBar may have just changed it.
		int behavior = Display.getInstance().getCommandBehavior();

		Command softButtonNegativeCommand = null;
		Command softButtonPositiveCommand = null;

		// without a button bar, COMMAND_BEHAVIOR_BUTTON_BAR leaves empty soft buttons out
		if (Utilities.isStringEmpty(softButtonNegativeText, false)) {
			// Example: with no button bar and COMMAND_BEHAVIOR_BUTTON_BAR, the empty negative side
			// stays null and is later skipped; in any other case a blank command holds its place.
			if (InterfaceUtilities.hasButtonBar() || behavior != Display.COMMAND_BEHAVIOR_BUTTON_BAR)
	    		softButtonNegativeCommand = new Command("");
		} else {
			softButtonNegativeCommand = new Command(softButtonNegativeText) {
				public void actionPerformed(ActionEvent evt) {
					super.actionPerformed(evt);
					softButtonClicked(SoftButton.NEGATIVE);
				}
			};
		}
		if (Utilities.isStringEmpty(softButtonPositiveText, false)) {
			if (InterfaceUtilities.hasButtonBar() || behavior != Display.COMMAND_BEHAVIOR_BUTTON_BAR)
	    		softButtonPositiveCommand = new Command("");
		} else {
			softButtonPositiveCommand = new Command(softButtonPositiveText) {
				public void actionPerformed(ActionEvent evt) {
					super.actionPerformed(evt);
					softButtonClicked(SoftButton.POSITIVE);
				}
			};
		}

		// COMMAND_BEHAVIOR_BUTTON_BAR_TITLE_BACK maps the back command to the soft button chosen by
		// backCommandSoftButton when that button has text. Otherwise it uses this form's own back
		// command.
		if (behavior == Display.COMMAND_BEHAVIOR_BUTTON_BAR_TITLE_BACK) {
			if (softButtonNegativeCommand != null && !Utilities.isStringEmpty(softButtonNegativeText, false) && backCommandSoftButton == SoftButton.NEGATIVE)
				super.setBackCommand(softButtonNegativeCommand);
			else if (softButtonPositiveCommand != null && !Utilities.isStringEmpty(softButtonPositiveText, false) && backCommandSoftButton == SoftButton.POSITIVE)
				super.setBackCommand(softButtonPositiveCommand);
			else
				super.setBackCommand(backCommand);
		}
		// COMMAND_BEHAVIOR_BUTTON_BAR adds positive before negative and skips missing ones. In the
		// other branch the behaviour is another one, so both commands are non-null.
		if (behavior == Display.COMMAND_BEHAVIOR_BUTTON_BAR) {
			if (softButtonPositiveCommand != null)
				super.addCommand(softButtonPositiveCommand);
			if (softButtonNegativeCommand != null)
				super.addCommand(softButtonNegativeCommand);
		} else {
			// Blank placeholder commands are added too; refreshMenuBarStyle later hides buttons
			// whose text is empty.
			super.addCommand(softButtonNegativeCommand);
			super.addCommand(softButtonPositiveCommand);
		}

		mode &= ~1;

		updateCommandStyle();
	}

	/**
	 * Order matters: size and title are synced first, then soft buttons and theme or font, then
	 * the form is shown and run refreshes the title labels.
	 */
	public void showOverride(boolean standard) {
		Display display = Display.getInstance();
		if (display != null) {
			int width = getWidth();
			int height = getHeight();
			// Resizes only on the main thread, and only when the form's size no longer matches the
			// display.
			if (InterfaceUtilities.isMainThread() && (width != display.getDisplayWidth() || height != display.getDisplayHeight()))
				sizeChanged(display.getDisplayWidth(), display.getDisplayHeight());
		}
		// Re-applies the stored title so an empty one reaches super as "" and mode bit 2 is
		// cleared.
		setTitle(getTitle());
		softButtonChanged(true);

		boolean doRefresh = false;

		String themeName = Preferences.getInstance().getThemeName();
		// Any compare result other than 1 stores the new theme name and requests a refresh.
		if (Comparator.compare(themeName, this.themeName) != 1) {
			this.themeName = themeName;
			doRefresh = true;
		}

		Font font = InterfaceUtilities.getDefaultFont();
		// A null default font leaves the current font alone; otherwise a first font or a different
		// font triggers the refresh.
		if (font != null && (this.font == null || !font.equals(this.font))) {
			setFont(font);
			doRefresh = true;
		}

		// After the theme is refreshed, command icons are stripped again and the layout is
		// recomputed.
		if (doRefresh) {
			refreshTheme(true);
			updateCommandStyle();
			revalidate();
		}

		// Before Display is initialized, the deferred onShow path only records this form as
		// formCurrentUninitialized.
		if (Display.isInitialized())
			super.show();
		else
			onShow(true);

		run();
	}

	private static FormImplementation formApplicationShow = null;
	public static void setFormApplicationShow(FormImplementation value) {
		FormImplementation.formApplicationShow = value;
	}

	/**
	 * Called by Codename One when the form appears: clears the modal flag, then runs the full,
	 * non-deferred bookkeeping.
	 */
	protected void onShow() {
		super.onShow();

		setModalFormShowing(false);

		onShow(false);
	}

	public void onShowResumed() {
		setModalFormShowing(false);
	}
	/**
	 * The non-deferred path also sets up the menu bar and timers. Both paths set the back link,
	 * then record this form as current, which must come last because the back link is read from
	 * the previous current form.
	 */
	private void onShow(boolean deferred) {
		if (!deferred) {
			boolean isOrderForm;
			// Order forms apply their own cached behaviour, and directFlag true writes it to
			// Display.
			if ((isOrderForm = (this instanceof OrderForm) || (this instanceof OrderListForm))) {
				refreshMenuBar(commandBehaviour, isThirdSoftButton(), isOrderForm);
			} else {
				if (commandBehaviourStandard <= 0)
					commandBehaviourStandard = Display.getInstance().getCommandBehavior();
				FormImplementation previousForm = null;
				// Coming from an order form, the remembered standard behaviour is restored with
				// the third soft button off and written to Display.
				if ((previousForm = FormImplementation.formCurrent) != null && (previousForm instanceof OrderForm || previousForm instanceof OrderListForm))
					refreshMenuBar(commandBehaviourStandard, false, true);
				else
					refreshMenuBar(Display.getInstance().getCommandBehavior(), Display.getInstance().isThirdSoftButton(), false);
			}

			FormImplementation formCurrent = FormImplementation.formCurrent;
			// Stops the previous form's timeout and clears its timeout target, so only the shown
			// form can time out.
			if (formCurrent != null && formCurrent != this)
				formCurrent.setTimeOut(0);
	
			// Starts the countdown once per show. Example: timeOut 30000 gives a deadline 30000 ms
			// from now, which animate polls after registerAnimated.
			if (!timerStarted && timeOut > 0) {
				timerDueTime = Utilities.getNowDateLong() + timeOut;
				timerStarted = true;
				registerAnimated(this);
			}
		}

		// formApplicationShow gets no back link from this path.
		if (formApplicationShow != this) {
			if (!formBackImplicit) {
				// getCurrent still returns the previous form here, since this form becomes current
				// only at the end of the method.
				formBack = checkFormBack(FormImplementation.getCurrent());
				formBackStandard = false;
			}

			if (formBackImplicit)
				formBackImplicit = false;
		}

		if (deferred)
			FormImplementation.formCurrentUninitialized = this;
		else
			FormImplementation.formCurrent = this;
	}

	/**
	 * directFlag pushes the requested settings to Display when they differ. Any difference from
	 * the cached settings then rebuilds the menu bar while keeping its commands.
	 */
	public void refreshMenuBar(int commandBehaviour, boolean thirdSoftButton, boolean directFlag) {
		if (directFlag && (Display.getInstance().getCommandBehavior() != commandBehaviour || Display.getInstance().isThirdSoftButton() != thirdSoftButton)) {
			Display.getInstance().setCommandBehavior(commandBehaviour);
			Display.getInstance().setThirdSoftButton(thirdSoftButton);
		}

		if (this.commandBehaviour != commandBehaviour || this.thirdSoftButton != thirdSoftButton) {
			if (getTitleArea() != null) {
				int length = -1;
				Vector commands = null;
				// Commands are copied before removeAllCommands so they can be re-added afterward.
				if ((length = getCommandCount()) > 0) {
					commands = new Vector();
					for (int i = 0; i < length; i++)
						commands.addElement(getCommand(i));
				}
				removeAllCommands();
				MenuBar menuBar = getMenuBar();
				if (menuBar != null)
					menuBar.removeAll();
				// re-set the menu bar and re-add the commands in reverse order
				super.setMenuBar(menuBar);
				if ((length = commands == null ? 0 : commands.size()) > 0) {
					// Example: with 3 saved commands, indices 2, 1 and 0 are added in that order.
					for (int i = 0; i < length; i++)
						addCommand((Command) commands.elementAt(length - 1 - i));
				}
			}

			updateCommandStyle();

			this.commandBehaviour = commandBehaviour;
			this.thirdSoftButton = thirdSoftButton;
		}

		refreshMenuBarStyle();
	}
	/**
	 * Every menu bar child is treated as a Button. Buttons with empty text are hidden and the rest
	 * are shown, and the bar is invalidated only if a visibility changed.
	 */
	public void refreshMenuBarStyle() {
		boolean doInvalidate = false;
		MenuBar menuBar = getMenuBar();
		if (menuBar == null)
			return;

		Component component;
		for (int i = 0, length = menuBar.getComponentCount(); i < length; i++) {
			if ((component = menuBar.getComponentAt(i)) == null)
				continue;

			if (Utilities.isStringEmpty(((Button) component).getText(), false)) {
				if (!component.isVisible())
					continue;
				component.setVisible(false);
			} else {
				if (component.isVisible())
					continue;
				component.setVisible(true);
			}
			doInvalidate = true;
		}

		if (doInvalidate)
			menuBar.invalidate();
	}

	protected void initLaf(UIManager manager) {
		// super.initLaf runs only when a look and feel is present. The menu bar refresh follows
		// regardless, with directFlag false, so Display's settings are left untouched.
		if (manager != null && manager.getLookAndFeel() != null)
			super.initLaf(manager);

		refreshMenuBar(Display.getInstance().getCommandBehavior(), Display.getInstance().isThirdSoftButton(), false);
	}

	public void refreshTitle() {
		run();
	}

	public Container insureContainerTitleAdd() {
		// Created lazily as a horizontal box styled "Title"; checkContainerTitleAdd is what
		// attaches it to the title area.
		if (containerTitleAdd == null) {
			containerTitleAdd = new Container(new BoxLayout(BoxLayout.X_AXIS));
			containerTitleAdd.setUIID("Title");
		}
		return containerTitleAdd;
	}
	private Label insureLabelTitleTime() {
		if (labelTitleTime == null) {
			labelTitleTime = new Label();
			labelTitleTime.setFocusable(false);
			labelTitleTime.setUIID("Title");
		}
		return labelTitleTime;
	}
	private Label insureLabelTitleStatus() {
		if (labelTitleStatus == null) {
			// Label subclass whose width getters and setters all force LABEL_TITLE_STATUS_WIDTH
			// while the height comes from super. setShouldCalcPreferredSize always passes false.
			labelTitleStatus = new Label() {
				public int getPreferredW() {
					return LABEL_TITLE_STATUS_WIDTH;
				}
				public int getWidth() {
					return LABEL_TITLE_STATUS_WIDTH;
				}
				public void setWidth(int value) {
					super.setWidth(LABEL_TITLE_STATUS_WIDTH);
				}
				public void setPreferredW(int value) {
					super.setPreferredW(LABEL_TITLE_STATUS_WIDTH);
				}
				public void setPreferredSize(Dimension d) {
					if (d != null)
						d.setWidth(LABEL_TITLE_STATUS_WIDTH);
					super.setPreferredSize(d);
				}
				public void setSize(Dimension d) {
					if (d != null)
						d.setWidth(LABEL_TITLE_STATUS_WIDTH);
					super.setSize(d);
				}
				public void setShouldCalcPreferredSize(boolean value) {
					super.setShouldCalcPreferredSize(false);
				}
				protected Dimension calcPreferredSize() {
					Dimension d = super.calcPreferredSize();
					if (d != null)
						d.setWidth(LABEL_TITLE_STATUS_WIDTH);
					return d;
				}
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					if (d != null)
						d.setWidth(LABEL_TITLE_STATUS_WIDTH);
					return d;
				}
			};
			labelTitleStatus.setFocusable(false);
			labelTitleStatus.setWidth(LABEL_TITLE_STATUS_WIDTH);
		}
		return labelTitleStatus;
	}
	public LabelValue insureLabelTitleValue() {
		if (labelTitleValue == null) {
			labelTitleValue = new LabelValue();
			labelTitleValue.setFocusable(false);
			labelTitleValue.setUIID("Title");
		}
		return labelTitleValue;
	}
	public void checkContainerTitleAdd() {
		checkContainerTitleAdd(false);
	}
	/**
	 * The container sits in the title area's east slot only while it has children and is removed
	 * once it is empty. Passing true forces a title invalidate even when nothing moved.
	 */
	public void checkContainerTitleAdd(boolean doInvalidate) {
		if (containerTitleAdd == null)
			return;

		if (containerTitleAdd.getComponentCount() > 0) {
			if (!getTitleArea().contains(containerTitleAdd)) {
				getTitleArea().addComponent(BorderLayout.EAST, containerTitleAdd);
				doInvalidate = true;
			}

			containerTitleAdd.invalidate();
			containerTitleAdd.repaint();
		} else if (getTitleArea().contains(containerTitleAdd)) {
			getTitleArea().removeComponent(containerTitleAdd);
			doInvalidate = true;
		}

		if (doInvalidate) {
			getTitleArea().invalidate();
			getTitleArea().repaint();
		}
	}
	/**
	 * Refreshes the time and status labels in the title area.
	 */
	public void run() {
		if (!InterfaceUtilities.isMainThread()) {
			// Hands itself to the main thread and returns, because the title components must be
			// changed there.
			InterfaceUtilities.runOnMainThread(this);
			return;
		}

		Container containerTitle = super.getTitleArea();
		if (containerTitle == null)
			return;
		Layout layoutTitle = containerTitle.getLayout();
		// The east slot is read below, so a title without BorderLayout is left alone.
		if (layoutTitle == null || !(layoutTitle instanceof BorderLayout))
			return;
		BorderLayout layoutTitleBorder = (BorderLayout) layoutTitle;

		// Captured before the labels change, so a component that sat east before this refresh can
		// be detected.
		Component eastComponent = layoutTitleBorder.getEast();
		int modeFullScreen = ImplementationFactoryFullScreen.getInstanceFullScreen().getMode();

		// Full-screen mode with both bits 1 and 2 set hides both labels. Example: mode 5 has bit 1
		// but not bit 2, so the else branch runs, and bit 4 shows the time.
		if ((modeFullScreen & 1) > 0 && (modeFullScreen & 2) > 0) {
			refreshLabelTitleTime(false);
			refreshLabelTitleStatus(false);
		} else {
			String timeString = null;
			if ((modeFullScreen & 4) > 0 && !Utilities.isStringEmpty((timeString = getHourMinuteDateTimeString()), false)) {
				insureLabelTitleTime().setText(timeString);
				insureLabelTitleTime().setShouldCalcPreferredSize(true);
				refreshLabelTitleTime(true);
			} else
				refreshLabelTitleTime(false);
			if (doShowStatus) {
				// The status label gets an opaque background whose colour comes from statusGlobal.
				InterfaceUtilities.componentSetStyle(insureLabelTitleStatus(), "transparency", new Integer(255));
				InterfaceUtilities.componentSetStyle(insureLabelTitleStatus(), "bgColor", new Integer(getStatusColor(statusGlobal)));
				refreshLabelTitleStatus(true);
			} else
				refreshLabelTitleStatus(false);
		}

		// move the previous east component of the title into the added container
		if (eastComponent != null && containerTitleAdd != null && eastComponent != containerTitleAdd) {
			// Applies only when the container has just taken the east slot from another component.
			// Its non-Label children are dropped, and the displaced component is inserted after
			// labelTitleValue, or at index 0 if that label is absent.
			if (layoutTitleBorder.getEast() == containerTitleAdd) {
				for (int i = 0; i < containerTitleAdd.getComponentCount();) {
					Component component;
					// i advances only when a child is kept, since a removal shifts the next child
					// into index i.
					if ((component = containerTitleAdd.getComponentAt(i)) == null || component instanceof Label)
						i++;
					else
						containerTitleAdd.removeComponent(component);
				}
				int indexForComponent;
				if (labelTitleValue == null || !containerTitleAdd.contains(labelTitleValue))
					indexForComponent = 0;
				else
					indexForComponent = containerTitleAdd.getComponentIndex(labelTitleValue) + 1;
				FormImplementation.checkComponent(true, containerTitleAdd, eastComponent, indexForComponent);
				checkContainerTitleAdd();
			}
		}
	}

	private void refreshLabelTitleTime(boolean visible) {
		if (visible) {
			// The time label is inserted just before the status label when that label is present;
			// otherwise index -1 is invalid and checkComponent appends it.
			checkComponent(visible, insureContainerTitleAdd(), labelTitleTime, labelTitleStatus == null || !containerTitleAdd.contains(labelTitleStatus) ? -1 : containerTitleAdd.getComponentIndex(labelTitleStatus));
			labelTitleTime.setShouldCalcPreferredSize(true);
			checkContainerTitleAdd();

			mode |= 4;
		} else {
			if (containerTitleAdd != null) {
				checkComponent(visible, containerTitleAdd, labelTitleTime, 0);
				checkContainerTitleAdd();
			}

			mode &= ~4;
		}
	}
	private void refreshLabelTitleStatus(boolean visible) {
		if (visible) {
			// Index -1 appends the status label after the other title children.
			checkComponent(visible, insureContainerTitleAdd(), insureLabelTitleStatus(), -1);
			checkContainerTitleAdd();
		} else {
			if (containerTitleAdd != null) {
				// The index is ignored when removing.
				checkComponent(visible, containerTitleAdd, labelTitleStatus, 0);
				checkContainerTitleAdd();
			}
		}
	}

	public static String getHourMinuteDateTimeString() {
		String valueResult = "";
		try {
			// The server time delta is subtracted from the local clock, and hours and minutes are
			// zero-padded. Example: 9:05 gives "09:05". Any exception leaves the result "".
			long millisecondsDateTime = Utilities.getNowDateLong() - Preferences.getInstance().getServerTimeDelta();
			Calendar calendarDateTime = Calendar.getInstance();
			if (calendarDateTime != null) {
				calendarDateTime.setTime(new Date(millisecondsDateTime));
				valueResult =
					Utilities.stringPadLeft(Integer.toString(calendarDateTime.get(Calendar.HOUR_OF_DAY)), "0", 2) + ":" +
					Utilities.stringPadLeft(Integer.toString(calendarDateTime.get(Calendar.MINUTE)), "0", 2);
			}
		} catch (Exception exception) {
		}
		return valueResult;
	}

	public static void setStatus(int value) {
		// Repeating the same status does nothing; a new one refreshes the title of Display's
		// current form when that form is a FormImplementation.
		if (statusGlobal == value)
			return;

		statusGlobal = value;

		if (Display.isInitialized()) {
			Display display = Display.getInstance();
			if (display != null) {
				Form form;
				if ((form = display.getCurrent()) != null && form instanceof FormImplementation)
					((FormImplementation) form).refreshTitle();
			}
		}
	}

	/**
	 * This event is fired when a softbutton is clicked.<br>
	 * Sub-classes should override this method to perform action.
	 * @param softButton
	 */
	protected void softButtonClicked(int softButton) {
		// sub-classes should override this
	}

	protected void backButtonClicked() {
		// Any value other than NEGATIVE or POSITIVE makes back do nothing here.
		if (backCommandSoftButton != SoftButton.NEGATIVE && backCommandSoftButton != SoftButton.POSITIVE)
			return;
		// Back is delivered through softButtonClicked, so subclasses handle it the same way as the
		// matching soft button.
		softButtonClicked(backCommandSoftButton);
	}

	public int getBackCommandSoftButton() {
		return backCommandSoftButton;
	}

	public void setBackCommandSoftButton(int value) {
		if (backCommandSoftButton != value) {
			backCommandSoftButton = value;
			// Marking the buttons updated forces a rebuild, which chooses the back command again.
			softButtonUpdated = true;
			softButtonChanged(true);
		}
	}

	public boolean focusComponent(int value) {
		// An out-of-range content pane index gives false without changing focus.
		if (value < 0 || value >= getContentPane().getComponentCount())
			return false;

		return focusComponent(getContentPane().getComponentAt(value));
	}
	/**
	 * Depth-first search: the first non-container component found is focused and true is returned;
	 * containers with no children give false.
	 */
	protected boolean focusComponent(Component component) {
		if (component == null)
			return false;

		if (!(component instanceof Container)) {
			setFocused(component);
			return true;
		}

		Container container = (Container) component;
		for (int i = 0, length = container.getComponentCount(); i < length; i++) {
			if (focusComponent(container.getComponentAt(i)))
				return true;
		}
		return false;
	}

	private static FormImplementation getFormBackDataDefault() {
		// The default back target is the status form after a successful login and the main form
		// otherwise.
		return Preferences.getInstance().getLoginSuccess() ? StatusForm.getInstance() : MainForm.getInstance();
	}

	public FormImplementation getFormBack() {
		return formBack;
	}
	protected FormImplementation checkFormBack() {
		return checkFormBack(formBack);
	}
	private FormImplementation checkFormBack(FormImplementation form) {
		// Status and main forms never get a back link, and neither does a form whose candidate
		// back form has its own class.
		if (form == null || (this instanceof StatusForm) || (this instanceof MainForm) || getClass() == form.getClass())
			return null;
		Vector checkedForms = new Vector();
		Vector checkedFormClasses = new Vector();
		FormImplementation result = null;
		checkedForms.addElement(this);
		checkedFormClasses.addElement(getClass());
		boolean formSkipped = false;
		// Dialog, sector-list and mandatory order forms are skipped and have their back links
		// cleared. formSkipped makes the last kept form link past them to the next acceptable form.
		do {
			if (form.getClass() == DialogForm.class || (form instanceof SectorListForm) || (form instanceof OrderForm && ((OrderForm) form).isMandatory())) {
				form.setFormBackData(null);
				formSkipped = true;
			} else {
				// A form or class seen earlier means the chain loops; its link is cleared and the
				// walk stops. Example: this X, chain C, then dialog B, then D gives result C,
				// clears B's link, and links C to D.
				if (checkedForms.contains(form) || checkedFormClasses.contains(form.getClass())) {
					form.setFormBackData(null);
					return result;
				}
				if (result == null)
					result = form;
				else if (formSkipped)
					((FormImplementation) checkedForms.lastElement()).setFormBackData(form);
				checkedForms.addElement(form);
				checkedFormClasses.addElement(form.getClass());
				formSkipped = false;
			}
		} while ((form = form.getFormBack()) != null);
		return result;
	}
	public void setFormBackData() {
		setFormBackData(null);
	}
	public void clearFormBackData() {
		formBack = null;
		formBackStandard = false;
		setFormBackImplicit(false);
	}
	public void setFormBackImplicit(boolean value) {
		formBackImplicit = value;
	}
	public void setFormBackData(FormImplementation form) {
		setFormBackData(form, false);
	}
	/**
	 * null clears the link. Otherwise the filtered form is stored and the implicit flag is set, so
	 * the next onShow keeps it.
	 */
	public void setFormBackData(FormImplementation form, boolean standard) {
		if (form == null) {
			formBack = null;
			formBackStandard = false;

			setFormBackImplicit(false);
		} else {
			formBack = checkFormBack(form);
			formBackStandard = standard;

			setFormBackImplicit(true);
		}
	}
	public void showFormBack() {
		showFormBack(checkFormBack());
	}
	/**
	 * A null target falls back to the default form. The target is marked implicit so its onShow
	 * keeps its own back link instead of pointing back here, and this form's link is cleared after
	 * the show.
	 */
	public void showFormBack(FormImplementation form) {
		if (form == null) {
			form = getFormBackDataDefault();
			formBackStandard = false;
		}
		if (form != null) {
			form.setFormBackImplicit(true);

			form.showOverride(formBackStandard);

			clearFormBackData();
		}
	}

	public boolean isComponentIndexValid(int value) {
		return isComponentIndexValid(getContentPane(), value);
	}
	public static boolean isComponentIndexValid(Container container, int value) {
		return value >= 0 && value < container.getComponentCount();
	}

	public boolean checkComponent(boolean isDisplay, Component component, int constraints) {
		return FormImplementation.checkComponent(isDisplay, getContentPane(), component, constraints);
	}
	public static boolean checkComponent(boolean isDisplay, Container container, Component component, int constraints) {
		return FormImplementation.checkComponent(isDisplay, container, component, new Integer(constraints));
	}

	public boolean checkComponent(boolean isDisplay, Component component, Object constraints) {
		return FormImplementation.checkComponent(isDisplay, getContentPane(), component, constraints);
	}
	/**
	 * A null container falls back to the component form's content pane. When shown, a valid
	 * Integer index inserts at that index, an invalid one appends, and other constraints go to
	 * addComponent. Returns false only when the component or the container is missing.
	 */
	public static boolean checkComponent(boolean isDisplay, Container container, Component component, Object constraints) {
		if (component == null)
			return false;

		if (container == null) {
			Form form = component.getComponentForm();
			if (form == null)
				return false;

			if ((container = form.getContentPane()) == null)
				return false;
		}

		Form form;
		if ((form = container.getComponentForm()) == null)
			form = component.getComponentForm();

		if (isDisplay) {
			if (!container.contains(component)) {
				if (constraints == null)
					container.addComponent(component);
				else if (constraints instanceof Integer) {
					if (isComponentIndexValid(container, ((Integer) constraints).intValue()))
						container.addComponent(((Integer) constraints).intValue(), component);
					else
						container.addComponent(component);
				} else
					container.addComponent(constraints, component);

				if (form != null)
					form.repaint();
			}
		} else {
			if (container.contains(component)) {
				container.removeComponent(component);

				if (form != null)
					form.repaint();
			}
		}
		return true;
	}

	public int getCommandBehaviour() {
		return commandBehaviour;
	}
	public boolean isThirdSoftButton() {
		return thirdSoftButton;
	}

	public long getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(long value) {
		// Zero or less stops the timer and clears the timeout target. A positive value restarts
		// the deadline only if the timer is already running; otherwise onShow starts it.
		if (value <= 0) {
			timeOut = 0;
			timerStarted = false;

			timerTimeOutForm = null;
			timerTimeOutFormStandard = false;

			deregisterAnimated(this);
		} else {
			timeOut = value;
			if (timerStarted)
				timerDueTime = Utilities.getNowDateLong() + value;
		}
	}
	public FormImplementation getTimeOutForm() {
		return timerTimeOutForm;
	}
	public void setTimeOutForm(FormImplementation value) {
		timerTimeOutForm = value;
	}
	public boolean isTimeOutFormStandard() {
		return timerTimeOutFormStandard;
	}
	public void setTimeOutFormStandard(boolean value) {
		timerTimeOutFormStandard = value;
	}
	public boolean animate() {
		// Before the deadline this defers to super; once it is reached it fires timedOut and
		// returns false.
		if (!(timerStarted && Utilities.getNowDateLong() >= timerDueTime))
			return super.animate();

		timedOut(true);
		return false;
	}
	public void timedOut(boolean doShowFormBack) {
		// Navigation happens only if this form is current, with the timeout target, when set, used
		// as the back link. The timer is stopped in every case.
		if (doShowFormBack && FormImplementation.getCurrent() == this) {
			if (timerTimeOutForm != null)
				setFormBackData(timerTimeOutForm, timerTimeOutFormStandard);
			showFormBack();
		}
		setTimeOut(0);
	}

	/**
	 * Text and icon pair stored per soft button key.
	 */
	private class SoftButtonData {
		private String text = null;
		private char icon = 0;
		private SoftButtonData(String textParam, char iconParam) {
			super();
			text = textParam;
			icon = iconParam;
		}
		private SoftButtonData(String textParam) {
			this(textParam, (char) 0);
		}
	}

	public class SoftButton {
		public static final int NEGATIVE = -1;
		public static final int POSITIVE = 1;
	}

	/**
	 * Removes icons from menu bar buttons whose UIID compares as 1 against "TouchCommand", and
	 * revalidates only if an icon was removed.
	 */
	protected void updateCommandStyle() {
		MenuBar menuBar = getMenuBar();
		Component component;
		boolean doInvalidate = false;

		if (menuBar != null) {
			for (int i = 0, length = menuBar.getComponentCount(); i < length; i++) {
				if ((component = menuBar.getComponentAt(i)) != null && component instanceof Button && Comparator.compare(component.getUIID(), "TouchCommand") == 1 && ((Button) component).getIcon() != null) {
					((Button) component).setIcon(null);
					doInvalidate = true;
				}
			}
			if (doInvalidate)
				menuBar.revalidate();
		}
	}

	/**
	 * Returns 0xRRGGBB values that run uses as the status label's background. Example: STATUS_OPEN
	 * gives 0x10D070.
	 */
	public static int getStatusColor(int value) {
		switch (value) {
		case StatusForm.STATUS_CLOSED:
			return 0xFF0000;
		case StatusForm.STATUS_OPEN:
			return 0x10D070;
		case StatusForm.STATUS_CLOSED_BALANCE:
			return 0xFF8080;
		case StatusForm.STATUS_BUSY:
			return 0xFFAD5B;
		// Any other value, including STATUS_WARNING and the initial -1, gives 0xFFFF00.
		default:
			return 0xFFFF00;
		}
	}
}
