/*
 * Drives one shared screen for a single order. It shows the order's text, a grid of action buttons
 * chosen and ordered by the service list vectorPositions, take or refuse commands while the order
 * is still on offer, and optionally a native map with point markers, the driver's marker and route
 * paths. show() stores the order and cancels pending waits when the order changes, then
 * updateComponents() rebuilds the whole layout on the main thread. Button presses reach
 * actionPerformed(), which mostly writes order messages to the socket and records pressed
 * ButtonPress buttons in the OrderData. Location callbacks drive three pending modes (cancel
 * client, add point, automatic idle) through _onLocationUpdated(), and route answers come back
 * through OnSuccess/OnError, matched by the request string.
 */
package com.garmeza.mobilauto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.codename1.googlemaps.InternalNativeMaps;
import com.codename1.googlemaps.MapContainer;
import com.codename1.maps.BoundingBox;
import com.codename1.maps.Coord;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Button;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.garmeza.mobilauto.location.ILastLocationCallback;
import com.garmeza.mobilauto.location.ILocationListener;
import com.garmeza.mobilauto.location.ILocationProviderStateListener;
import com.garmeza.mobilauto.location.LocationRequest;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The form is itself the location, last-location, provider-state and route callback, so every
 * registration passes this and the location manager sees one object for both listener kinds.
 */
public class OrderForm extends FormImplementation
    implements ActionListener, ILastLocationCallback,
        ILocationListener, ILocationProviderStateListener, IRouteEngineCallback {
	/**
	 * Service keys matched against the entries of vectorPositions; the order in which the
	 * constructor adds them sets the order of the buttons in the grid.
	 */
	public static String ACCIDENTLY = "accidently";
	public static String ARRIVED = "arrived";
	public static String CLOSE = "close";
	public static String LATE = "late";
	public static String MAP = "map";
	public static String ROUTE_EXTEND = "route_extend";
	public static String TAKE_OUT_PASSANGERS = "take_out_passangers";
	public static String WITH_PASSANGERS = "with_passangers";
	public static String PHONE_NUMBERS = "phone_numbers";
	public static String MESSAGES = "messages";
	public static String TAXIMETER = "taximeter";
	public static String NAVIGATOR = "navigator";
	public static String IDLE = "idle";
	public static String AUTOMATIC_IDLE = "automatic_idle";
	public static String CANCEL_CLIENT = "cancel_client";
	public static String ADD_POINT = "add_point";
	public static String CALL_CLIENT_TRANSFER = "transfer";
	
	/**
	 * Shared instance, created lazily by getInstance(); because the constructor is protected,
	 * outside code reaches the form through getInstance().
	 */
	protected static OrderForm instance;
	
	/**
	 * The first call builds the form, and later calls return the same object, so fields such as
	 * the pending waits and the map state carry over from one show to the next.
	 */
	public static OrderForm getInstance() {
		if (instance == null) {
			instance = new OrderForm();
		}
		return instance;
	}
	
	/**
	 * Returned by both listener-name callbacks, so the location listener and the provider-state
	 * listener are registered under the same name.
	 */
	private static final String LOCATION_LISTENER = "order_form";
	
	/**
	 * Palette for route paths; OnSuccess picks an entry by the path index modulo the length, so
	 * with nine colors the tenth path reuses the first.
	 */
	private static int[] colorList = new int[] {
		0xe41a1c,
		0x4daf4a,
		0x377eb8,
		0x984ea3,
		0xff7f00,
		0xffff33,
		0xa65628,
		0xf781bf,
		0x999999 };
	
	/**
	 * Set on every show call and read by the title, the take/refuse commands, back handling and
	 * take().
	 */
	private boolean isMandatory;
	public boolean isMandatory() {
		return isMandatory;
	}

	/**
	 * Built on the first navigator or add-point dialog and reused by every later dialog. They read
	 * the data field when clicked, so they always act on the order shown at that moment.
	 */
	private ActionListener actionListenerNavigator = null;
	private ActionListener actionListenerAddPoint = null;
	
	protected Container containerTop = null;
	protected TextArea textArea = null;
	protected MapContainer map = null;
	/**
	 * The driver marker currently on the map, plus a copy of the location it was drawn for;
	 * _onLocationUpdated compares new fixes against this copy to skip needless redraws.
	 */
	protected MapContainer.MapObject mapDriverMarkerObject = null;
	protected Location mapDriverMarkerLocation = null;
	/**
	 * mapOrderId and mapOrderRouteHashCode record which order and which point list the map layers
	 * belong to; mapDirectionRequest holds the latest route request string so that older route
	 * answers can be dropped.
	 */
	private int mapOrderId = 0;
	private int mapOrderRouteHashCode = -1;
	private String mapDirectionRequest = null;
	/**
	 * Remembered so that the no-argument updateComponents() and the back handling can restore the
	 * same view.
	 */
	private boolean isMapShown = false;
	private boolean isDataShown = false;
	/**
	 * Pending-location state: add point with its chosen index (-1 last, -2 intermediate), cancel
	 * client, and automatic idle with its start time and the time the speed first went over the
	 * idle limit; 0 means not set yet.
	 */
	private boolean isWaitingAddPoint = false;
	private int waitingAddPointIndex = -1;
	private boolean isWaitingCancelClient = false;
	private boolean isWaitingAutomaticIdle = false;
	private long automaticIdleStartDatetime = 0;
	private long automaticIdleOverSpeedDatetime = 0;
	protected Container containerButtons = null;
	protected OrderData data = null;
	protected DefaultButton buttonMainMenu = null;
	protected ButtonPress buttonClose = null;
	protected ButtonPress buttonLate = null;
	protected ButtonPress buttonMap = null;
	protected ButtonPress buttonTakeOutPassangers = null;
	protected ButtonPress  buttonWithPassangers = null;
	protected ButtonPress buttonArrived = null;
	protected ButtonPress buttonRouteExtend = null;
	protected ButtonPress buttonAccidently = null;
	protected Container containerPhoneNumber = null;
	protected Button buttonDelete = null;
	protected Button buttonDeleteAll = null;
	protected ButtonPress buttonTaximeter = null;
	protected ButtonPress buttonNavigator = null;
	protected Button buttonCommunication = null;
	protected Button buttonCallClientTransfer = null;
	protected Button buttonIdle = null;
	protected Button buttonAutomaticIdle = null;
	protected Button buttonAddPoint = null;
	protected Button buttonCancelClient= null;
	protected ContainerValue containerMessageList = null;
	private Command commandBack = null;
	private Command commandTake = null;
	private Command commandRefuse = null;
	private Command commandTakeRandom = null;

	/**
	 * Builds the fixed parts once: the top container in the north, the capped text area and the
	 * button container. The rest is laid out again by updateComponents on each show.
	 */
	protected OrderForm() {
		super();
		setTitle(Application.getInstance().localization_getValue("ORDER_FORM_TITLE"));
		setLayout(new BorderLayout());

		// The form itself does not scroll; updateComponents makes the button container scroll
		// vertically instead, so the top text stays in place.
		setScrollable(false);
		
		updateSoftButtonBegin();
		removeAllSoftButtons();
		updateSoftButtonEnd();

		containerTop = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		containerTop.setScrollable(false);
		addComponent(BorderLayout.NORTH, containerTop);

		// A TextArea whose preferred height is limited by _getPreferredHeight, so long order text
		// cannot push the buttons or the map off the screen.
		textArea = new TextArea() {
			/*
			 * While buttons or the map are shown, the text area takes at most half of the
			 * remaining height; returns 0 when the height should not be limited.
			 */
			private int _getPreferredHeight(int height) {
				int ret = 0;
				// Before the first layout the content pane height is 0, so no limit applies and
				// the text keeps its natural height.
				int h = getContentPane().getHeight();
				if (h > 0) {
					if ((containerButtons != null && containerTop.contains(containerButtons)) ||
							(map != null && getContentPane().contains(map))) {
						if (buttonMainMenu != null && containerTop.contains(buttonMainMenu)) {
							int h2 = buttonMainMenu.getPreferredH();
							if (h2 > 0) {
								h -= h2;
							}
						}
						if (containerPhoneNumber != null && containerTop.contains(containerPhoneNumber)) {
							int h2 = containerPhoneNumber.getPreferredH();
							if (h2 > 0) {
								h -= h2;
							}
						}
						// Example: a 1000 px content pane with a 100 px main menu button and 200
						// px of phone buttons leaves 700; a text that wants 500 px is capped at
						// 350, while one that wants 300 px keeps its own height because ret stays
						// 0.
						int h2 = h / 2;
						if (height > h2) {
							ret = h2;
						}
					}
				}
				return ret;
			}
			
			// The calculated size and the returned preferred size both go through the same cap, so
			// the limit holds whichever path the layout takes.
			@Override
			protected Dimension calcPreferredSize() {
				Dimension d = super.calcPreferredSize();
				if (d != null) {
					int h = _getPreferredHeight(d.getHeight());
					if (h > 0) {
						d.setHeight(h);
					}
				}
				return d;
			};
			
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				if (d != null) {
					int h = _getPreferredHeight(d.getHeight());
					if (h > 0) {
						d.setHeight(h);
					}
				}
				return d;
			}
		};
		// Set up to behave as a read-only, left-aligned multi-line label that grows with its
		// content.
		textArea.setSingleLineTextArea(false);
		textArea.setGrowByContent(true);
		textArea.setEditable(false);
		textArea.setActAsLabel(true);
		textArea.setUIID("Label");
		InterfaceUtilities.componentSetStyle(textArea, "align", new Integer(Component.LEFT));

		containerButtons = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		// Resets the service list to the default order. CANCEL_CLIENT, AUTOMATIC_IDLE and
		// CALL_CLIENT_TRANSFER are not added here, so their buttons appear only if a caller adds
		// them through insureVectorPositions().
		insureVectorPositions().removeAllElements();

		vectorPositions.addElement(ARRIVED);
		vectorPositions.addElement(TAKE_OUT_PASSANGERS);
		vectorPositions.addElement(WITH_PASSANGERS);
		vectorPositions.addElement(ROUTE_EXTEND);
		vectorPositions.addElement(CLOSE);
		vectorPositions.addElement(MAP);
		vectorPositions.addElement(LATE);
		vectorPositions.addElement(ACCIDENTLY);
		vectorPositions.addElement(PHONE_NUMBERS);
		vectorPositions.addElement(MESSAGES);
		vectorPositions.addElement(TAXIMETER);
		vectorPositions.addElement(NAVIGATOR);
		vectorPositions.addElement(OptionsForm.COMMUNICATION);
		vectorPositions.addElement(IDLE);
		vectorPositions.addElement(ADD_POINT);

		messagesValueChanged(null, null);
	}
	
	/**
	 * Ordered service keys for the page-2 grid; buttons are placed in the order of this list, and
	 * keys with no matching branch add nothing.
	 */
	protected Vector<String> vectorPositions = null;
	
	/**
	 * Creates the list on demand, so outside callers can change the services before the next
	 * updateComponents.
	 */
	public Vector<String> insureVectorPositions() {
		if (vectorPositions == null) {
			vectorPositions = new Vector<String>();
		}
		return vectorPositions;
	}

	/**
	 * True only for a non-blank service whose trimmed lower-case form is in the list; stored
	 * entries are compared as they are, so an entry containing capitals does not match.
	 */
	protected boolean vectorPositionsContains(String service) {
		return !Utilities.isStringEmpty(service, false) && vectorPositions != null && !vectorPositions.isEmpty() &&
				vectorPositions.contains(service.trim().toLowerCase());
	}

	/**
	 * Registers the native maps implementation and builds the MapContainer on the calling thread,
	 * then assigns the map field on the main thread, where updateComponents reads it. Any
	 * exception is only logged and leaves map null.
	 */
	private void _prepareMap() {
		try {
			NativeLookup.register(InternalNativeMaps.class, InternalNativeMapsImpl.class);
			final MapContainer _map = new MapContainer();
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					map = _map; 
				}
			});
		} catch (Exception e) {
			Utilities.log("OrderForm._prepareMap():exception:" + e.getMessage());
		}
	}
	/**
	 * Returns at once; until the background thread's assignment runs, map stays null and
	 * updateComponents treats the map as disabled.
	 */
	public void prepareMap() {
		if (map == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					_prepareMap();
				}
			}).start();
		}
	}
	
	@Override
	protected void deinitialize() {
		super.deinitialize();
	}

	/**
	 * A single coordinate zooms to it at 80% of the maximum zoom, for example level 16 when the
	 * maximum is 20; two or more go through a bounding box.
	 */
	private static void mapFitBounds(MapContainer map, Vector<Coord> coordVector) {
		if (coordVector != null && !coordVector.isEmpty()) {
			if (coordVector.size() == 1) {
	            Coord coord = coordVector.elementAt(0);
	            map.zoom(coord, (int)(map.getMaxZoom() * 0.8));
			} else {
				mapFitBounds(map, BoundingBox.create(coordVector));
			}
		}
	}
	private static void mapFitBounds(MapContainer map, BoundingBox boundingBox) {
		// A box with no extent, where all points coincide, cannot be fitted, so the map zooms on
		// its corner at the same 80% level.
		if (boundingBox.latitudeDifference() <= 0.0 && boundingBox.longitudeDifference() <= 0.0) {
			map.zoom(boundingBox.getNorthEast(), (int)(map.getMaxZoom() * 0.8));
		} else if (boundingBox.latitudeDifference() <= 0.005 && boundingBox.longitudeDifference() <= 0.005) {
			/// Very small areas are zoomed on their center instead of fitting the bounds.
			Coord coord = new Coord(
					(boundingBox.getNorthEast().getLatitude() + boundingBox.getSouthWest().getLatitude()) / 2.0, 
					(boundingBox.getNorthEast().getLongitude() + boundingBox.getSouthWest().getLongitude()) / 2.0);
			// Example: corners at latitudes 45.000 and 45.004 and longitudes 20.000 and 20.003
			// differ by 0.004 and 0.003, both within 0.005, so the map zooms on 45.002, 20.0015.
			map.zoom(coord, (int)(map.getMaxZoom() * 0.8));
		} else {
			// Larger areas use the map's own bounds fitting.
			map.fitBounds(boundingBox);
		}
	}
	
	/**
	 * Convenience overload for a non-mandatory show.
	 */
	public void show(OrderData orderData, boolean isDataShown,
			FormImplementation backForm) {
		show(orderData, isDataShown, backForm, false);
	}
	public void show(OrderData orderData, boolean isDataShown,
			FormImplementation backForm, boolean isMandatory) {
		// Set first, because updateComponents reads the flag for the title, the commands and the
		// main-menu button.
		this.isMandatory = isMandatory;
		
		// True when exactly one side is null, or when both exist with different ids. When data is
		// null and orderData is not, the first test is already true and the || stops before
		// data.getId() runs.
		boolean orderIdChanged = ((data == null) != (orderData == null) ||
				(orderData != null && data.getId() != orderData.getId()));
		
		this.data = orderData;
		// A different order cancels every pending wait and releases the location listener, so a
		// position fetched for the previous order is not reported against the new one.
		if (orderIdChanged) {
			/// If the order changes, stop waiting for a new position.
			onAutomaticIdleStopped(false);
			isWaitingCancelClient = false;
			isWaitingAddPoint = false;
			waitingAddPointIndex = -1;
			stopLocationListener();
		}
	    // The form is shown before the rebuild, with the map off and isShowCall true so the
	    // message count and the mandatory sound are handled.
	    super.show();
		updateComponents(false, isDataShown, true);
	}

	/**
	 * Rebuilds with the remembered map and data flags; isShowCall is false, so no sound plays and
	 * the message count is not refreshed here.
	 */
	public void updateComponents() {
		updateComponents(isMapShown, isDataShown, false);	
	}
	/**
	 * Rebuilds the whole screen: title, top container, commands, map and button grid. Called off
	 * the main thread, it posts itself to the main thread with the same arguments and returns.
	 */
	public void updateComponents(final boolean isMapShown, final boolean isDataShown, final boolean isShowCall) {
		if (!InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateComponents(isMapShown, isDataShown, isShowCall);
				}
			});
		} else {
			setTitle(Application.getInstance().localization_getValue(isMapShown ? "ORDER_FORM_MAP" :
				(isMandatory ? "ORDER_FORM_MANDATORY" : "ORDER_FORM_TITLE")));
		
			// Everything is cleared first, so each call starts from an empty top container with no
			// soft buttons or commands, and the steps below add back only what applies.
			containerTop.removeAll();
			setFocused(null);
			scrollToBegin();
			updateSoftButtonBegin();
			removeAllSoftButtons();
			removeAllCommands();
			
			boolean isMapEnabled = false;
			boolean isDefaultLayout = true;
			// Column mode depends on bit 0x80 of the full-screen mode and is always off while the
			// map is shown.
			boolean isColumnMode = (!isMapShown && (ImplementationFactoryFullScreen.getInstanceFullScreen().getMode() & 0x80) > 0);
			Vector<Component> buttons = null;
			boolean isTake = false;
			// Without an order only a few status buttons from the list are offered;
			// updateButtonState with null data clears their pressed look.
			if (data == null) {
				if (vectorPositions != null) {
					for (Enumeration<String> e = vectorPositions.elements(); e.hasMoreElements(); ) {
						String service = e.nextElement();
						Button button = null;
						if (Comparator.compare(service, CLOSE) == 1) {
							button = getButtonClose();
						} else if (Comparator.compare(service, LATE) == 1) {
							button = getButtonLate();
						} else if (Comparator.compare(service, TAKE_OUT_PASSANGERS) == 1) {
							button = getButtonTakeOutPassangers();
						} else if (Comparator.compare(service, WITH_PASSANGERS) == 1) {
							button = getButtonWithPassangers();
						} else if (Comparator.compare(service, ARRIVED) == 1) {
							button = getButtonArrived();
						} else if (Comparator.compare(service, ROUTE_EXTEND) == 1) {
							button = getButtonRouteExtend();
						} else if (Comparator.compare(service, ACCIDENTLY) == 1) {
							button = getButtonAccidently();
						} else if (Comparator.compare(service, OptionsForm.COMMUNICATION) == 1) {
							button = getButtonCommunication();
						}
						if (button != null) {
							updateButtonState(data, button, service, false);	
							if (buttons == null) {
								buttons = new Vector<Component>();
							}
							buttons.add(button);
						}
					}
				}
			} else {
				// The order text goes at index 0 of the top container, and clearing the preferred
				// size makes the capped height be computed again for the new text.
				if (isDataShown) {
					textArea.setText(data.getData());
					checkComponent(true, containerTop, textArea, 0);
					textArea.setPreferredSize(null);
					textArea.setShouldCalcPreferredSize(true);
				}
				// Take mode applies to mandatory orders or to page index 0 or 1, and never while
				// the map is shown.
				if (!isMapShown) {
					isTake = (isMandatory() ||
								0 == data.getPageIndex() || 1 == data.getPageIndex());
				}
				// Collects the non-null points as Locations; stays null when there are none, which
				// later keeps both the map and the map button off.
				Vector<Location> orderPointVector = null;
				if (data != null && data.getOrderPointVector() != null) {
					Vector<OrderPoint> v = data.getOrderPointVector();
					if (v != null && !v.isEmpty()) {
						for (Enumeration<OrderPoint> e = v.elements(); e.hasMoreElements(); ) {
							OrderPoint orderPoint = e.nextElement();
							if (orderPoint == null) {
								continue;
							}
							if (orderPointVector == null) {
								orderPointVector = new Vector<Location>();
							}
							orderPointVector.add(orderPoint);
						}
					}
				}
			
				// When bit 2 of the mobile parameters is set, a single take command is offered.
				// Otherwise each preferred minute value gets its own command, and all values of 0
				// or below share one own-value command. Example: values 5, 0, 10, -1 give commands
				// for 5, the own value and 10, in that order.
				if (isTake) {
					if ((data.getMobileParameters() & 2) > 0) {
						if (InterfaceUtilities.hasButtonBar() && !isMandatory()) {
							addCommand(getCommandBack());
						}
						addCommand(getCommandTake());
					} else {
						boolean isTakeRandom = false;
						int count = Preferences.getInstance().getTakeVectorCount();
						for (int i = 0; i < count; i++) {
							final int value = Preferences.getInstance().getTakeVectorItem(i);
							if (value <= 0) {
								if (!isTakeRandom) {
									isTakeRandom = true;
									addCommand(getCommandTakeRandom());
								}
							} else {
								addCommand(new com.codename1.ui.Command(Utilities.getMinuteString(value)) {
									@Override
									public void actionPerformed(ActionEvent evt) {
										take(value);
									}
								});
								// On button-bar devices Back is inserted just after the first
								// minute command, while it is still the only command.
								if (InterfaceUtilities.hasButtonBar() && getCommandCount() == 1 && !isMandatory()) {
									addCommand(getCommandBack());
								}
							}
						}
					}
					// Mandatory orders get Refuse, which calls take(-1), instead of Back, so the
					// driver cannot simply leave them.
					if (isMandatory()) {
						addCommand(getCommandRefuse());
					} else if (InterfaceUtilities.hasButtonBar()) {
						addCommand(getCommandBack());
					}
					// In take mode only commands are shown, with no button grid; isDefaultLayout
					// false is passed on to updateSoftButtonEnd.
					buttons = null;
					isDefaultLayout = false;
				} else if (0 == data.getPageIndex() || 1 == data.getPageIndex()) {
					buttons = null;
					isDefaultLayout = true;
					}
				else if (2 == data.getPageIndex()) {
					// Builds the action buttons in list order. Each service adds its button only
					// when its condition holds: MAP needs order points, ADD_POINT and
					// CANCEL_CLIENT need the location ability, and the transfer button needs at
					// least one phone number.
					if (!isMapShown && vectorPositions != null) {
						for (Enumeration<String> e = vectorPositions.elements(); e.hasMoreElements(); ) {
							String service = e.nextElement();
							Component button = null;
							if (Comparator.compare(service, CLOSE) == 1) {
								button = getButtonClose();
							} else  if (Comparator.compare(service, MAP) == 1) {
								if (orderPointVector != null && !orderPointVector.isEmpty()) {
									button = getButtonMap();
								}
							} else if (Comparator.compare(service, LATE) == 1) {
								button = getButtonLate();
							} else if (Comparator.compare(service, TAKE_OUT_PASSANGERS) == 1) {
								button = getButtonTakeOutPassangers();
							} else if (Comparator.compare(service, WITH_PASSANGERS) == 1) {
								button = getButtonWithPassangers();
							} else if (Comparator.compare(service, ARRIVED) == 1) {
								button = getButtonArrived();
							} else if (Comparator.compare(service, ROUTE_EXTEND) == 1) {
								button = getButtonRouteExtend();
							} else if (Comparator.compare(service, ACCIDENTLY) == 1) {
								button = getButtonAccidently();
							}	else if (Comparator.compare(service, PHONE_NUMBERS) == 1) {
								// Phone numbers go into their own container at the top of the
								// form, not into the grid, so button stays null for this entry.
								refreshPhoneNumberButtons(data);
							}	else if (Comparator.compare(service, MESSAGES) == 1) {
								button = getContainerMessageList();
							}	else if (Comparator.compare(service, TAXIMETER) == 1) {
								if (OrderData.isTaximeterEnabled(data, false, false)) {
									button = getButtonTaximeter();
								}
							}	else if (Comparator.compare(service, NAVIGATOR) == 1) {
								if (OrderData.isNavigatorEnabled(data, false, false)) {
									button = getButtonNavigator();
								}
							}	else if (Comparator.compare(service, OptionsForm.COMMUNICATION) == 1) {
								button = getButtonCommunication();
							}	else if (Comparator.compare(service, CALL_CLIENT_TRANSFER) == 1) {
								if (data.getPhoneNumberCount() > 0) {
									button = getButtonCallClientTransfer();
								}
							}	else if (Comparator.compare(service, IDLE) == 1) {
								button = getButtonIdle();
							}	else if (Comparator.compare(service, AUTOMATIC_IDLE) == 1) {
								button = getButtonAutomaticIdle();
							}	else if (Comparator.compare(service, ADD_POINT) == 1) {
								if (PlatformUtilities.isAbilityAvailable(Application.ABILITY_LOCATION)) {
									button = getButtonAddPoint();
								}
							}	else if (Comparator.compare(service, CANCEL_CLIENT) == 1) {
								if (PlatformUtilities.isAbilityAvailable(Application.ABILITY_LOCATION)) {
									button = getButtonCancelClient();
								}
							}
							if (button != null) {
								updateButtonState(data, button, service, false);
								if (buttons == null) {
									buttons = new Vector<Component>();
								}
								buttons.add(button);
							}
						}
						isDefaultLayout = true;
					}
				}
				else {
					// Any other page offers delete and delete-all, plus the message list when
					// MESSAGES is in the list; column mode is forced off so they stack in one
					// column.
					if (!isMapShown) {
						buttons = new Vector<Component>();
						buttons.add(getButtonDelete());
						buttons.add(getButtonDeleteAll());
						if (vectorPositions != null && vectorPositions.contains(MESSAGES)) {
							buttons.add(getContainerMessageList());
						}
						isDefaultLayout = true;
						isColumnMode = false;
					}
				}
				// The map is used when it was asked for, or in take mode when bit 0x100 of the
				// full-screen mode is set, but only with order points and an existing native map.
				if (isMapShown || (isTake && (ImplementationFactoryFullScreen.getInstanceFullScreen().getMode() & 0x100) > 0)) {
					if (orderPointVector != null && !orderPointVector.isEmpty()) {
						isMapEnabled = (map != null && map.isNativeMaps());
					}
					if (isMapEnabled) {
						/// The route is redrawn when the order or its points changed.
						boolean doesRouteChange = true;
						// For the same order, the points are joined as "lat;lng" separated by "/",
						// for example "45.1;20.2/45.3;20.4", and the hash of that string is
						// compared with the one stored at the last redraw.
						if (mapOrderId == data.getId()) {
							String routeString = "";
							for (Enumeration<Location> e1 = orderPointVector.elements(); e1.hasMoreElements(); ) {
								Location orderPoint = e1.nextElement();
								routeString += (routeString.isEmpty() ? "" : "/") + orderPoint.getLatitude() +
										";" + orderPoint.getLongitude();
							}
							doesRouteChange = (routeString.hashCode() != mapOrderRouteHashCode);
						}
						
						/// The location listener is also used to show the driver's location.
						startLocationListener();

						if (doesRouteChange) {
							if (map != null) {
								map.clearMapLayers();
							}
						}
						Vector<Coord> coordVector = null;
						// The cached last location places the driver's marker at once; an
						// exception here is logged with context and thrown again.
						Location locationObject = Application.getLocationManager().getLastLocation();
						try {
							updateDriverMarker(locationObject);
						} catch (Exception e) {
							Utilities.log("OrderForm.updateComponents:exception:message=" + e.getMessage() + ",stackTrace=" + e.getStackTrace().toString());
							throw e;
						}
						// With a known location the driver's position is also included in the area
						// the map fits.
						if (locationObject == null) {
							/// No last location yet, so it is requested asynchronously.
	 						Application.getLocationManager().getLastLocationAsync(this);
						} else {
							coordVector = addCoordToVector(coordVector, locationObject.getLatitude(), locationObject.getLongitude());
						}
						// Redraw: each point gets a marker indexed from 0. The first marker takes
						// the first color and the last takes the last color; a single point counts
						// as first, because counter == 0 is checked before hasMoreElements.
						if (doesRouteChange) {
							mapDirectionRequest = null;
							int counter = 0;
							Vector<Location> routeVector = null;
							String routeHashCodeString = "";
							for (Enumeration<Location> e1 = orderPointVector.elements(); e1.hasMoreElements(); ) {
								Location orderPoint = e1.nextElement();
								if (routeVector == null) {
									routeVector = new Vector<Location>(); 
								}
								routeVector.add(orderPoint);
								Coord coord = new Coord(orderPoint.getLatitude(), orderPoint.getLongitude());
								OrderPointMapMarker orderPointMapMarker = new OrderPointMapMarker();
								orderPointMapMarker.color = counter == 0 ? 0xff006400 :
										(e1.hasMoreElements() ? 0xff00008b : 0xff8b0000);
								orderPointMapMarker.index = counter++;
								orderPointMapMarker.coordinate = coord;
								map.addMarker(orderPointMapMarker, null);

								coordVector = addCoordToVector(coordVector, coord);

								routeHashCodeString += (routeHashCodeString.isEmpty() ? "" : "/") + orderPoint.getLatitude() +
										";" + orderPoint.getLongitude();
							}
							// A route is requested only for two or more points, on a new thread;
							// the request string is kept in mapDirectionRequest so OnSuccess can
							// ignore answers to an older request.
							if (routeVector != null && !routeVector.isEmpty() && routeVector.size() > 1) {
								mapDirectionRequest = routeHashCodeString;
								final Vector<Location> _routeVector = routeVector;
								final String _routeRequest = routeHashCodeString;
								new Thread() {
									@Override
									public void run() {
										RouteEngine.getInstance().GetRoute(_routeVector, _routeRequest, OrderForm.this);
									};
								}.start();
							}
							// The points recorded here are joined in the same format as the check
							// above, so the next call for this order and these points finds equal
							// hashes and skips the redraw.
							mapFitBounds(map, coordVector);
							mapOrderId = data.getId();
							mapOrderRouteHashCode = routeHashCodeString.hashCode();
						}
					}
				}
				// Only a real show, not a map toggle, refreshes the message count and plays the
				// mandatory-order sound.
				if (isShowCall && !isMapShown) {
					messagesValueChanged(data, null);
					if (isMandatory()) {
						NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_ORDER_MANDATORY);
					}
				}
			}
			// When the map is off, the driver marker is removed and its location forgotten, so the
			// next time the map is shown it is drawn fresh.
			if (!isMapEnabled && mapDriverMarkerObject != null) {
				if (map != null) {
					map.removeMapObject(mapDriverMarkerObject);
				}
				mapDriverMarkerObject = null;
			}
			if (!isMapEnabled) {
				mapDriverMarkerLocation = null;
			}
			// Adds the map to the center when enabled and removes it otherwise.
			checkComponent(isMapEnabled, map, BorderLayout.CENTER);
			containerButtons.removeAll();
			if (buttons != null && !buttons.isEmpty()) {
				// With two columns, rows = (count + 1) / 2, plus one more row when the automatic
				// idle button is present and the count is odd; for example, 7 buttons without it
				// give 4 rows. One column gives one row per button.
				int boxCount = buttons.size();
				int rows, columns;
				if (isColumnMode) {
					/// The automatic idle button takes a whole row.
					rows = ((boxCount + (buttonAutomaticIdle != null && buttons.contains(buttonAutomaticIdle) && boxCount % 2 != 0 ? 2 : 0)) + 1) / 2;
					columns = 2;
				} else {
					rows = boxCount;
					columns = 1;
				}
				
				TableLayout tableLayout = new TableLayout(rows, columns);
				containerButtons.setLayout(tableLayout);
				containerButtons.setScrollableY(true);
				// 50% per cell with two columns, 100% with one; the automatic idle button always
				// takes the full width and spans every column.
				int columnWidthPercentage = 100 / tableLayout.getColumns();
				boolean hasAutomaticIdle = false;
				boolean isAutomaticIdleSpanned = false;
				boolean isContentMoved = false;
				// Places the buttons cell by cell. Example with two columns and the automatic idle
				// button at index 3: it is skipped, the button at index 4 takes cell 3 (row 1,
				// column 1), the idle button then spans row 2, and the button at index 5 goes to
				// cell 6 (row 3, column 0).
				for (int i = 0; i < boxCount; i++) {
					Component button = buttons.elementAt(i);
					if (button != null) {
						hasAutomaticIdle = (button == buttonAutomaticIdle);
						if (hasAutomaticIdle) {
							if (i % tableLayout.getColumns() != 0) {
								/// Not at the start of a row: it is added after the next button.
								isContentMoved = true;
								continue;
							} else {
								isAutomaticIdleSpanned = true;
							}
						}
						
						int cellIndex = isContentMoved ? (i - 1) : ((isAutomaticIdleSpanned && !hasAutomaticIdle) ? (i + 1) : i); 
						TableLayout.Constraint constraint = tableLayout.createConstraint(
								cellIndex / tableLayout.getColumns(),
								cellIndex % tableLayout.getColumns());
						constraint.setWidthPercentage(hasAutomaticIdle ? 100 : columnWidthPercentage);
						constraint.setHeightPercentage(-1);
						constraint.setHorizontalSpan(hasAutomaticIdle ? tableLayout.getColumns() : 1);
						containerButtons.addComponent(constraint, button);
						
						if (isContentMoved) {
							isContentMoved = false;
							isAutomaticIdleSpanned = true;

							TableLayout.Constraint constraint2 = tableLayout.createConstraint(
									i / tableLayout.getColumns(), 0);
							constraint2.setWidthPercentage(100);
							constraint2.setHeightPercentage(-1);
							constraint2.setHorizontalSpan(tableLayout.getColumns());
							containerButtons.addComponent(constraint2, buttonAutomaticIdle);
						}
					}
				}
				// The idle button was last in the list and stood in a right-hand position, so no
				// later button placed it; it is put on a row of its own after the others.
				if (isContentMoved) {
					TableLayout.Constraint constraint2 = tableLayout.createConstraint(
							(boxCount + (boxCount % 2 != 0 ? 2 : 0)) / tableLayout.getColumns(),
							0);
					constraint2.setWidthPercentage(100);
					constraint2.setHeightPercentage(-1);
					constraint2.setHorizontalSpan(tableLayout.getColumns());
					containerButtons.addComponent(constraint2, buttonAutomaticIdle);
				}

				checkComponent(true, containerTop, containerButtons, -1);
				containerButtons.revalidate();
			} else {
				checkComponent(false, containerTop, containerButtons, -1);
			}
			// The main-menu button sits at the very top except in take mode and on the map.
			checkComponent(!isTake && !isMapShown, containerTop, getButtonMainMenu(), 0);
			// Take mode relies on its commands, so OK and Back soft buttons are added only outside
			// it, and OK only when the map is not shown.
			if (InterfaceUtilities.hasButtonBar() && !isTake) {
				if (!isMapShown) {
					addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
				}
				addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
			}
			// Focuses the first component when nothing kept the focus, and scrolls so it can be
			// seen.
			if (getFocused() == null) {
				focusComponent(0);
				scrollToBegin();
				Component c = getFocused();
				if (c != null) {
					scrollComponentToVisible(c);
				}
			}
			updateSoftButtonEnd(isDefaultLayout);
			if (isTake) {
				updateCommandStyle();
			}
			// The flags are stored only after the rebuild; isDataShown is false without an order.
			this.isMapShown = isMapShown;
			this.isDataShown = (this.data != null) && isDataShown;
			
			// Showing the map calls show again so the form appears with the map; onShow skips the
			// base handling while the map is shown.
			if (isMapEnabled && isMapShown && map != null) {
				super.show();
			}
		}
	}
	/**
	 * Runs the base onShow handling only for the normal view, not for the map view.
	 */
	@Override
	protected void onShow() {
		if (!isMapShown) {
			super.onShow();
		}
	}

	public void show(int orderId, boolean isDataShown,
			FormImplementation backForm) {
		show(orderId, isDataShown, backForm, false);
	}
	/**
	 * An id that is not in OrderDataList yields null, which is handled like having no order.
	 */
	public void show(int orderId, boolean isDataShown,
			FormImplementation backForm, boolean isMandatory) {
		OrderData orderData = OrderDataList.getInstance().getItem(orderId);
		show(orderData, isDataShown, backForm, isMandatory);
	}

	/**
	 * Dispatches on the event source by identity; a null event or null source is ignored. Most
	 * branches send an order message and mark the button pressed only if the socket write
	 * succeeds.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event == null) {
			return;
		}
		Object source = event.getSource();
		if (source == null) {
			return;
		}

		if (containerMessageList != null &&
				(source == containerMessageList || source == containerMessageList.getButton())) {
			MessageListForm.getInstanceOrder().show(data, this);
		} else if (source == buttonMap) {
			Message message;
			
			// With native maps the form switches to its own map view; otherwise it tries an
			// external map app for the first valid point.
			boolean isNativeMapsEnabled = (data != null && map != null && map.isNativeMaps());
			
			if (isNativeMapsEnabled) {
				updateComponents(true, false, false);
			} else {
				Context context = null;
				boolean sent = false;
				if (data != null && (context = PlatformUtilities.getContext()) != null) {
					Vector<OrderPoint> orderPointVector = data.getOrderPointVector();
					if (orderPointVector != null && !orderPointVector.isEmpty()) {
						for (Enumeration<OrderPoint> e = orderPointVector.elements(); e.hasMoreElements(); ) {
							OrderPoint orderPoint = e.nextElement();
							if (orderPoint == null || !orderPoint.isValid()) {
								continue;
							}
							try {
								// Builds a standard Android geo URI that centers on the point and
								// places a query marker there.
								String uri = "geo:" + orderPoint.getLatitude() + "," + orderPoint.getLongitude() + "?q=" + orderPoint.getLatitude() + "," + orderPoint.getLongitude();
								Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
								// Checks first that some app handles the intent, so startActivity
								// is called only when it can run.
								if (intentMap.resolveActivity(context.getPackageManager()) != null) {
									context.startActivity(intentMap);
									sent = true;
								}
							} catch (ActivityNotFoundException e1) {
								Utilities.log(e1.getLocalizedMessage());
							}
							/// Only the first valid point is opened in the external map.
							break;
						}
					}
				}
				// When no external app was opened, message 111 is sent with the form size as
				// "width;height", for example "720;1280".
				if (sent) {
					updateButtonState(source, MAP, true);
				} else {
					message = Message.createMessageOrder(111, data);
					message.setText(getWidth() + ";" + getHeight());
					if ((Application.getSocketInterface().write(message))) {
						updateButtonState(source, MAP, true);
					}
				}
			}
		} else if (source == buttonMainMenu) {
			// As with back, the listener is kept only while a wait is pending.
			if (!isWaitingAddPoint && !isWaitingCancelClient && !isWaitingAutomaticIdle) {
				stopLocationListener();
			}
			StatusForm.getInstance().show();
		} else if (source == buttonLate) {
			OrderLateForm.getInstance().show(data, this);
		} else if (source == buttonTakeOutPassangers) {
			Message message = Message.createMessageOrder(103, data);
			if ((Application.getSocketInterface().write(message))) {
				updateButtonState(source, TAKE_OUT_PASSANGERS, true);
			}
		} else if (source == buttonWithPassangers) {
			Message message = Message.createMessageOrder(104, data);
			if ((Application.getSocketInterface().write(message))) {
				updateButtonState(source, WITH_PASSANGERS, true);
			}
		} else if (source == buttonClose) {
			TaximeterForm taximeterForm = null;
			// If the taximeter is running for this same order, the order is kept and the taximeter
			// shown; otherwise the order is closed in the list and the status screen shown. The
			// close button is marked pressed either way.
			if (data != null && Utilities.isIntegerPositive(data.getId()) &&
					(taximeterForm = TaximeterForm.getInstance()) != null &&
					data.getId() == taximeterForm.getOrderId() &&
					taximeterForm.isStarted()) {
				/// Keep the order alive, and switch to Taximeter.
				taximeterForm.show();
			} else {
				OrderDataList.getInstance().close(data);
				StatusForm.getInstance().show();
			}
			updateButtonState(source, CLOSE, true);
		} else if (source == buttonAccidently) {
			// Asks for confirmation first; message 59 is sent only on Yes, and the button is
			// marked pressed only if that write succeeds.
			DialogForm.showAlert(Application.getInstance().localization_getValue("ORDER_FORM_ACCIDENTLY"),
					Application.getInstance().localization_getValue("ORDER_FORM_ACCIDENTLY_WARNING"),
	    			Application.getInstance().localization_getValue("YES"), '\ue876', 
					new Runnable() {
						@Override
						public void run() {
							Message message = Message.createMessageOrder(59, data);
							if ((Application.getSocketInterface().write(message))) {
								updateButtonState(buttonAccidently, ACCIDENTLY, true);
							}
						}
					}, true, Application.getInstance().localization_getValue("NO"),
					'\ue5cd', null, null, false,
					0L);
		} else if (source == buttonRouteExtend) {
			Message message = Message.createMessageOrder(106, data);
			if ((Application.getSocketInterface().write(message))) {
				updateButtonState(source, ROUTE_EXTEND, true);
			}
		} else if (source instanceof DefaultButton &&
				containerPhoneNumber != null && ((DefaultButton)source).getParent() == containerPhoneNumber) {
			// The button's value is the trimmed number stored by refreshPhoneNumberButtons.
			DefaultButton button = (DefaultButton)source;
			PlatformUtilities.callPhoneNumber((String)button.getValue());
		} else if (source == buttonDelete) {
			// After deleting, the form behaves as if Back were pressed.
			OrderDataList.getInstance().removeItem(data.getId());
			softButtonClicked(SoftButton.NEGATIVE);
		} else if (source == buttonDeleteAll) {
			OrderDataList.getInstance().removeOwnItems();
			softButtonClicked(SoftButton.NEGATIVE);
		} else if (source == buttonArrived) {
			Message message = Message.createMessageOrder(58, data);
			if ((Application.getSocketInterface().write(message))) {
				updateButtonState(source, ARRIVED, true);
			}
		} else if (source == buttonTaximeter) {
			// Checked again with both flags true before opening, which can differ from the check
			// used to build the button.
			if (OrderData.isTaximeterEnabled(data, true, true)) {
				TaximeterForm.insureInstance().show(data, true, this, false);
			}
		} else if (source == buttonNavigator) {
			// An empty point list is treated like no list: navigation starts without a point and
			// no dialog is shown.
			Vector<OrderPoint> orderPointVector = (data == null ? null : data.getOrderPointVector());
			if (orderPointVector == null || orderPointVector.isEmpty()) {
				orderPointVector = null;
			}
			if (orderPointVector == null) {
				PlatformUtilities.launchNavigation(data, null);
			} else {
				if (actionListenerNavigator == null) {
					actionListenerNavigator = new ActionListener<ActionEvent>() {
						@Override
						public void actionPerformed(ActionEvent event) {
							if (event == null) {
								return;
							}
							Object source = event.getSource();
							if (source == null || !(source instanceof DefaultButton)) {
								return;
							}
							Object extra = ((DefaultButton)source).getValue();
							PlatformUtilities.launchNavigation(data, extra != null && (extra instanceof OrderPoint) ? (OrderPoint)extra : null);
						}
					};
				}
				
				// Any soft button in this dialog returns to the form it came from.
				DialogForm dialogForm = new DialogForm() {
					@Override
					protected void softButtonClicked(int index) {
						super.softButtonClicked(index);
						super.showFormBack();
					}
				};
				dialogForm.setTitle(Application.getInstance().localization_getValue("NAVIGATOR_FORM_TITLE"));
				dialogForm.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
				dialogForm.updateSoftButtonBegin();
				dialogForm.removeAllSoftButtons();
				if (InterfaceUtilities.hasButtonBar()) {
					dialogForm.addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
				}
				dialogForm.updateSoftButtonEnd();
				
				DefaultButton defaultButton = null;
				
				defaultButton = new DefaultButton(Application.getInstance().localization_getValue("NAVIGATOR_FORM_OPEN"),
						'\ue89e');
				defaultButton.addActionListener(actionListenerNavigator);
				dialogForm.addComponent(defaultButton);
				
				// Only valid points are numbered; ++counter makes the labels 1, 2, 3 and so on.
				// The first nine points get distinct icons and later ones share one icon.
				int counter = 0;
				for (Enumeration<OrderPoint> e = orderPointVector.elements(); e.hasMoreElements(); ) {
					OrderPoint orderPoint = e.nextElement();
					if (orderPoint == null || !orderPoint.isValid()) {
						continue;
					}
					char icon;
					switch (counter) {
					case 0:
						icon = '\ue3d0';
						break;
					case 1:
						icon = '\ue3d1';
						break;
					case 2:
						icon = '\ue3d2';
						break;
					case 3:
						icon = '\ue3d4';
						break;
					case 4:
						icon = '\ue3d5';
						break;
					case 5:
						icon = '\ue3d6';
						break;
					case 6:
						icon = '\ue3d7';
						break;
					case 7:
						icon = '\ue3d8';
						break;
					case 8:
						icon = '\ue3d9';
						break;
					default:
						icon = '\ue3da';
						break;
					}
					
					defaultButton = new DefaultButton(
							String.format(Application.getInstance().localization_getValue("NAVIGATOR_FORM_POINT"), ++counter),
							icon);
					defaultButton.addActionListener(actionListenerNavigator);
					defaultButton.setValue(orderPoint);
					dialogForm.addComponent(defaultButton);
				}
				dialogForm.show();
			}
		} else if (source == buttonCommunication) {
			CommunicationForm.getInstance().show();
		} else if (source == buttonCallClientTransfer) {
			Message message = Message.createMessageOrder(61, data);
			Application.getSocketInterface().write(message);
		} else if (source == buttonIdle) {
			// Asks for idle minutes; only a positive number sends message 116 with that number as
			// text, and the dialog closes in every case.
			new UserInputDialogForm(Application.getInstance().localization_getValue("TAXIMETER_FORM_IDLE"),
					Application.getInstance().localization_getValue("ORDER_FILTER_FORM_VALUE") + ":",
					Application.getInstance().localization_getValue("MINUTE_SHORT"),
					"", TextArea.NUMERIC, "123",
					Application.getInstance().localization_getValue("OK"),
					'\ue876', InterfaceUtilities.hasButtonBar() ? Application.getInstance().localization_getValue("BACK") : null,
							InterfaceUtilities.hasButtonBar() ? '\ue5c4' : '\0', null, true)
			{
				@Override
				public void userInputValue(String value) {
					// Empty or non-numeric input turns into 0, which sends nothing.
					int minutes = Utilities.stringToInteger(value, 0);
					if (minutes > 0) {
						Message message = Message.createMessageOrder(116, OrderForm.this.data);
						message.setText(Integer.toString(minutes));
						Application.getSocketInterface().write(message);
					}
					softButtonClicked(SoftButton.NEGATIVE);
				}
			}.show();
		} else if (source == buttonAutomaticIdle) {
			// The first press starts waiting and the second stops it, reporting the elapsed
			// minutes.
			if (isWaitingAutomaticIdle) {
				onAutomaticIdleStopped(true);
			} else {
				// The listener is stopped and restarted because startLocationListener does nothing
				// while it is marked started, and the request it builds depends on
				// isWaitingAutomaticIdle at that moment.
				stopLocationListener();
				isWaitingAutomaticIdle = true;
				startLocationListener();
				automaticIdleStartDatetime = 0;
				automaticIdleOverSpeedDatetime = 0;
				updateButtonAutomaticIdle(true);
			}
		} else if (source == buttonAddPoint) {
			// Ignored while a cancel-client wait is pending. With fewer than two points the new
			// point is added as the last one (-1); otherwise a dialog asks where to put it.
			if (!isWaitingCancelClient) {
				Vector<OrderPoint> orderPointVector = (data == null ? null : data.getOrderPointVector());
				if (orderPointVector == null || orderPointVector.isEmpty() || orderPointVector.size() < 2) {
					addPoint(-1);
				} else {
					if (actionListenerAddPoint == null) {
						actionListenerAddPoint = new ActionListener<ActionEvent>() {
							@Override
							public void actionPerformed(ActionEvent event) {
								if (event == null) {
									return;
								}
								Object source = event.getSource();
								if (source == null || !(source instanceof DefaultButton)) {
									return;
								}
								Object value = ((DefaultButton)source).getValue();
								addPoint(value == null || !(value instanceof Integer) ? -1 : ((Integer)value).intValue());
							}
						};
					}
					
					DialogForm dialogForm = new DialogForm() {
						@Override
						protected void softButtonClicked(int index) {
							super.softButtonClicked(index);
							super.showFormBack();
						}
					};
					dialogForm.setTitle(Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT"));
					dialogForm.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
					dialogForm.updateSoftButtonBegin();
					dialogForm.removeAllSoftButtons();
					if (InterfaceUtilities.hasButtonBar()) {
						dialogForm.addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
					}
					dialogForm.updateSoftButtonEnd();
					
					DefaultButton defaultButton = null;
					
					defaultButton = new DefaultButton(Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT_INTERMEDIATE_ADDRESS"),
							'\ue259');
					defaultButton.addActionListener(actionListenerAddPoint);
					// -2 is the intermediate choice and -1 the last; both are boxed as Integer so
					// the listener's instanceof check reads them back.
					defaultButton.setValue(-2);
					dialogForm.addComponent(defaultButton);
					
					defaultButton = new DefaultButton(Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT_LAST_ADDRESS"),
							'\ue258');
					defaultButton.addActionListener(actionListenerAddPoint);
					defaultButton.setValue(-1);
					dialogForm.addComponent(defaultButton);
					dialogForm.show();
				}
			}
		} else if (source == buttonCancelClient) {
			// Only with location enabled: any add-point wait is dropped, so the next live fix is
			// sent as the cancel position. If the listener is already running, its existing
			// registration delivers that fix.
			if (PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, true) == Application.ABILITY_ENABLED_STATUS_ENABLED) {
				isWaitingAddPoint = false;
				isWaitingCancelClient = true;
				startLocationListener();
			}
		}
	}

	/**
	 * Asks for confirmation; on Yes with location enabled, the index is stored and later sent as
	 * "ind" with the next live fix.
	 */
	private void addPoint(final int index) {
		if (isWaitingCancelClient) {
			/// Not allowed when cancelling client!
			return;
		}
		// The wait starts only after the user confirms and location is enabled.
		DialogForm.showAlert(
				Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT"),
				Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT_CONFIRMATION"),
				Application.getInstance().localization_getValue("YES"),
				'\ue876', 
				new Runnable() {
					@Override
					public void run() {
						if (PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, true) == Application.ABILITY_ENABLED_STATUS_ENABLED) {
							isWaitingAddPoint = true;
							waitingAddPointIndex = index;
							startLocationListener();
						}
					}
				}, true, Application.getInstance().localization_getValue("NO"),
				'\ue5cd', null, null, false, 0L);
	}

	/**
	 * -2 is returned when no order is shown.
	 */
	public int getId() {
		return (data == null ? -2 : data.getId());
	}

	/**
	 * Rebuilds the phone buttons for the order on every call. Blank numbers are skipped, and the
	 * container is shown at the top only when it holds at least one button.
	 */
	private void refreshPhoneNumberButtons(OrderData orderData) {
		if (containerPhoneNumber != null) {
			containerPhoneNumber.removeAll();
		}
		if (orderData != null) {
			int phoneNumberCount = orderData.getPhoneNumberCount();
			for (int i = 0; i < phoneNumberCount; i++) {
				String phoneNumber = orderData.getPhoneNumber(i);
				if (Utilities.isStringEmpty(phoneNumber, true)) {
					continue;
				}
				phoneNumber = phoneNumber.trim();
				DefaultButton button = new DefaultButton(Application.getInstance().localization_getValue("ORDER_FORM_CALL_CLIENT") + ": " + phoneNumber, '\ue0cf');
				button.addActionListener(this);
				button.setValue(phoneNumber);
				checkComponent(true, getContainerPhoneNumber(), button, -1);
			}
		}
		// With no order or no usable numbers the container is removed from the top.
		checkComponent((containerPhoneNumber != null && containerPhoneNumber.getComponentCount() > 0),
				containerTop, containerPhoneNumber, 0);
	}

	/**
	 * NEGATIVE leaves the map view or goes back; POSITIVE acts as a click on the focused
	 * component.
	 */
	@Override
	protected void softButtonClicked(int index) {
		super.softButtonClicked(index);
		switch (index) {
		case SoftButton.NEGATIVE:
			// The location listener is released only when nothing still needs it: not on the map
			// and with no pending wait.
			if (!isMapShown &&
					!isWaitingAddPoint &&
					!isWaitingCancelClient &&
					!isWaitingAutomaticIdle) {
				onAutomaticIdleStopped(false);
				stopLocationListener();
			}
			// From the map, Back returns to the order view with its text; a mandatory order's view
			// is not left by Back.
			if (isMapShown) {
				updateComponents(false, true, false);
			} else {
				if (!isMandatory()) {
					showFormBack();
				}
			}
			break;
		case SoftButton.POSITIVE:
			// With no focused component the event source is null, and actionPerformed ignores it.
			Component current = getFocused();
			actionPerformed(new ActionEvent(current));
			break;
		}
	}


	/**
	 * A null order means the shown one. Changes from any source other than the MessageDataList
	 * instance are ignored, and the count label is updated only once the message-list container
	 * exists.
	 */
	public void messagesValueChanged(OrderData orderData, Object changed) {
		if (orderData == null) {
			orderData = data;
		}
		if (orderData == null || (changed != null && changed != MessageDataList.getInstance())) {
			return;
		}
		if (containerMessageList != null) {
			MessageDataList.fillLabelValue(containerMessageList.getLabel(), orderData.getMessageCount(),
					orderData.getMessageNotReadCount());
		}
	}

	private void setButtonUIID(Component button) {
		if (button != null) {
			button.setUIID("TouchCommand");
		}
	}
	
	private Button createButton(String text) {
		return createButton(text, null);
	}
	private Button createButton(String text, boolean allowEmptyIcon) {
		return createButton(text, null, allowEmptyIcon);
	}
	private Button createButton(String text, Button button) {
		return createButton(text, button, true);
	}
	/**
	 * Creates a Button only when none is given, so text is used only in that case. This form is
	 * always added as the action listener, and the UIID is set only when allowEmptyIcon is true.
	 */
	private Button createButton(String text, Button button, boolean allowEmptyIcon) {
		if (button == null) {
			button = new Button(text);
		}
		button.addActionListener(this);
		if (allowEmptyIcon) {
			setButtonUIID(button);
		}
		return button;
	}
	/**
	 * Makes the ButtonPress first and passes it in, so it gets the same listener and UIID as a
	 * plain button.
	 */
	private ButtonPress createButtonPress(String text) {
		ButtonPress button = new ButtonPress(text);
		createButton(text, button);
		return button;
	}
	
	private ContainerValue createContainerValue(String text) {
		ContainerValue containerValue = new ContainerValue(text);
		containerValue.addActionListener(this);
		setButtonUIID(containerValue);
		return containerValue;
	}
	
	/**
	 * Labels are read from localization only when a button is first created, so an existing button
	 * keeps its text.
	 */
	public DefaultButton getButtonMainMenu() {
		if (buttonMainMenu == null) {
			buttonMainMenu = new DefaultButton(Application.getInstance().localization_getValue("MESSAGE_FORM_MAIN"),
					'\ue5d9');
			buttonMainMenu.addActionListener(this);
		}
		return buttonMainMenu;
	}
	
	public ButtonPress getButtonClose() {
		if (buttonClose == null) {
			buttonClose = createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_CLOSE"));
		}
		return buttonClose;
	}
	
	public ButtonPress getButtonLate() {
		if (buttonLate == null) {
			buttonLate = createButtonPress(Application.getInstance().localization_getValue("ORDER_LATE_FORM_TITLE"));
		}
		return buttonLate;
	}
	
	public ButtonPress getButtonMap() {
		if (buttonMap == null) {
			buttonMap = createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_MAP"));
		}
		return buttonMap;
	}
	
	public ButtonPress getButtonTakeOutPassangers() {
		if (buttonTakeOutPassangers == null) {
			buttonTakeOutPassangers = 
					createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_TAKE_OUT_PASSANGERS"));
		}
		return buttonTakeOutPassangers;
	}
	
	public ButtonPress getButtonWithPassangers() {
		if (buttonWithPassangers == null) {
			buttonWithPassangers = 
					createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_WITH_PASSANGERS"));
		}
		return buttonWithPassangers;
	}
	
	public ButtonPress getButtonArrived() {
		if (buttonArrived == null) {
			buttonArrived = createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_ARRIVED"));
		}
		return buttonArrived;
	}
	
	public ButtonPress getButtonRouteExtend() {
		if (buttonRouteExtend == null) {
			buttonRouteExtend = createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_ROUTE_EXTEND"));
		}
		return buttonRouteExtend;
	}
	
	public ButtonPress getButtonAccidently() {
		if (buttonAccidently == null) {
			buttonAccidently = createButtonPress(Application.getInstance().localization_getValue("ORDER_FORM_ACCIDENTLY"));
		}
		return buttonAccidently;
	}

	public Button getButtonCommunication() {
		if (buttonCommunication == null) {
			buttonCommunication = createButtonPress(Application.getInstance().localization_getValue("COMMUNICATION_FORM_TITLE"));
		}
		return buttonCommunication;
	}
	
	public Button getButtonCallClientTransfer() {
		if (buttonCallClientTransfer == null) {
			buttonCallClientTransfer = createButton(Application.getInstance().localization_getValue("ORDER_FORM_CALL_CLIENT"));
		}
		return buttonCallClientTransfer;
	}
	
	public Button getButtonIdle() {
		if (buttonIdle == null) {
			buttonIdle = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_IDLE"));
		}
		return buttonIdle;
	}
	
	/**
	 * Does nothing when no automatic idle wait is running. With reporting on, it sends the whole
	 * elapsed minutes for a positive order id: 150,000 ms gives 2 and sends them, 50,000 ms gives
	 * 0 and sends nothing. It leaves the location listener to the caller.
	 */
	private void onAutomaticIdleStopped(boolean isAskWaitingTime) {
		if (!isWaitingAutomaticIdle) {
			return;
		}
		if (isAskWaitingTime) {
			if (automaticIdleStartDatetime != 0) {
				if (data != null && Utilities.isIntegerPositive(data.getId())) {
					int minutes = (int)((Utilities.getNowDateLong() - automaticIdleStartDatetime) / (1000 * 60));
					if (minutes > 0) {
						Message message = Message.createMessageOrder(116, data);
						message.setText(Integer.toString(minutes));
						Application.getSocketInterface().write(message);
					}
				}
			}
		}
		isWaitingAutomaticIdle = false;
		automaticIdleStartDatetime = 0;
		automaticIdleOverSpeedDatetime = 0;
		updateButtonAutomaticIdle(true);
	}
	
	/**
	 * Shows the start label, or the stop label followed by the elapsed time; before the first fix
	 * the start time is 0 and a zero difference is shown.
	 */
	private void updateButtonAutomaticIdle(boolean isWaiting) {
		if (buttonAutomaticIdle != null) {
			buttonAutomaticIdle.setText(
					(isWaitingAutomaticIdle ? Application.getInstance().localization_getValue("ORDER_FORM_AUTOMATIC_IDLE_STOP") : Application.getInstance().localization_getValue("ORDER_FORM_AUTOMATIC_IDLE_START")) +
					(isWaitingAutomaticIdle ? (" (" + Utilities.timeDifferenceToString(automaticIdleStartDatetime == 0 ? 0 : (Utilities.getNowDateLong() - automaticIdleStartDatetime), false, true, true, false) + ")"): ""));
		}
	}
	
	private Button getButtonAutomaticIdle() {
		if (buttonAutomaticIdle == null) {
			buttonAutomaticIdle = createButton("");
			updateButtonAutomaticIdle(true);
		}
		return buttonAutomaticIdle;
	}
	
	public Button getButtonAddPoint() {
		if (buttonAddPoint == null) {
			buttonAddPoint = createButton(Application.getInstance().localization_getValue("ORDER_FORM_ADD_POINT"));
		}
		return buttonAddPoint;
	}
	
	public Button getButtonCancelClient() {
		if (buttonCancelClient == null) {
			buttonCancelClient = createButton(Application.getInstance().localization_getValue("ORDER_FORM_CANCEL_CLIENT"));
		}
		return buttonCancelClient;
	}

	public Container getContainerPhoneNumber() {
		if (containerPhoneNumber == null) {
			containerPhoneNumber = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		}
		return containerPhoneNumber;
	}

	public Button getButtonDelete() {
		if (buttonDelete == null) {
			buttonDelete = createButton(Application.getInstance().localization_getValue("DELETE"));
		}
		return buttonDelete;
	}
	
	public Button getButtonDeleteAll() {
		if (buttonDeleteAll == null) {
			buttonDeleteAll = createButton(Application.getInstance().localization_getValue("DELETE_ALL"));
		}
		return buttonDeleteAll;
	}
	
	/**
	 * Can return null when the taximeter is not enabled for the order; updateComponents checks the
	 * same condition before using it.
	 */
	public ButtonPress getButtonTaximeter() {
		if (buttonTaximeter == null && 
					OrderData.isTaximeterEnabled(data, false, false)) {
			buttonTaximeter = createButtonPress(Application.getInstance().localization_getValue("TAXIMETER_FORM_TITLE"));
		}
		return buttonTaximeter;
	}
	
	public ButtonPress getButtonNavigator() {
		if (buttonNavigator == null && 
					OrderData.isNavigatorEnabled(data, false, false)) {
			buttonNavigator = createButtonPress(Application.getInstance().localization_getValue("NAVIGATOR_FORM_TITLE"));
		}
		return buttonNavigator;
	}

	public ContainerValue getContainerMessageList() {
		if (containerMessageList == null) {
			containerMessageList = createContainerValue(Application.getInstance().localization_getValue("MESSAGE_LIST_FORM_TITLE"));
		}
		return containerMessageList;
	}
	
	/**
	 * Acts exactly like the negative soft button.
	 */
	public com.codename1.ui.Command getCommandBack() {
		if (commandBack == null) {
			commandBack = new com.codename1.ui.Command(Application.getInstance().localization_getValue("BACK")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					softButtonClicked(SoftButton.NEGATIVE);
				}
			};
		}
		return commandBack;
	}
	/**
	 * Take without a time value (range 0); refuse below uses -1.
	 */
	public com.codename1.ui.Command getCommandTake() {
		if (commandTake == null) {
			commandTake = new com.codename1.ui.Command(Application.getInstance().localization_getValue("ORDER_FORM_TAKE")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					take(0);
				}
			};
		}
		return commandTake;
	}
	public com.codename1.ui.Command getCommandRefuse() {
		if (commandRefuse == null) {
			commandRefuse = new com.codename1.ui.Command(Application.getInstance().localization_getValue("ORDER_FORM_REFUSE")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					take(-1);
				}
			};
		}
		return commandRefuse;
	}

	
	/**
	 * Asks for a custom number of minutes; a positive value takes the order with it.
	 */
	public com.codename1.ui.Command getCommandTakeRandom() {
		if (commandTakeRandom == null) {
			commandTakeRandom = new com.codename1.ui.Command(Application.getInstance().localization_getValue("OWN_VALUE")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					UserInputDialogForm dialogForm = 
							new UserInputDialogForm(Application.getInstance().localization_getValue("OWN_VALUE"), null,
							Application.getInstance().localization_getValue("MINUTE_SHORT"), "", TextArea.NUMERIC, "123",
									Application.getInstance().localization_getValue("OK"),
									'\ue876', 
									InterfaceUtilities.hasButtonBar() ? Application.getInstance().localization_getValue("CANCEL") : null,
											InterfaceUtilities.hasButtonBar() ? '\ue5c9' : '\0', null, false) {
								@Override
								public void userInputValue(String value) {
									if (value != null) {
										int minutes = Utilities.stringToInteger(value, 0);
										if (minutes > 0) {
											OrderForm.this.take(minutes);
										}
									}
									softButtonClicked(SoftButton.NEGATIVE);
								}
								
								// Negative, used both for cancel and after input, returns straight
								// to the previous form instead of the base handling.
								@Override
								protected void softButtonClicked(int index) {
									if (index != SoftButton.NEGATIVE) {
										super.softButtonClicked(index);
									} else {
										super.showFormBack();
									}
							    }
							};
							dialogForm.show();
				}
			};
		}
		return commandTakeRandom;
	}
	
	/**
	 * When the order is no longer on offer (a mandatory form whose order lost its mandatory flag,
	 * or a negative page index otherwise), the list is not asked; otherwise OrderDataList.take
	 * decides.
	 */
	protected void take(int range) {
		if ((data != null && (isMandatory() ? !data.isMandatory : data.getPageIndex() < 0)) ||
				OrderDataList.getInstance().take(data, range)) {
			// After success the form goes to the status screen, except for a mandatory form whose
			// order is still mandatory, which stays open.
			if (!isMandatory() || (data != null && !data.isMandatory)) {
				onAutomaticIdleStopped(false);
				stopLocationListener();
				StatusForm.getInstance().show();
			}
		}
	}

	private void updateButtonState(Object source, String position, boolean pressed) {
		updateButtonState(data, source, position, pressed);
	}
	/**
	 * Affects only ButtonPress buttons. pressed=true records the position in the order, so later
	 * rebuilds press it again; false only restores the recorded state, and without an order the
	 * button is unpressed.
	 */
	private void updateButtonState(OrderData orderData, Object source, String position, boolean pressed) {
		if (source != null && (source instanceof ButtonPress)) {
			if (orderData != null) {
				if (pressed) {
					orderData.addButtonPressed(position);
					((ButtonPress)source).setPressed(true);
					return;
				} else if (orderData.isButtonPressed(position)) {
					((ButtonPress)source).setPressed(true);
					return;
				}
			}
			((ButtonPress)source).setPressed(false);
		}
	}
	
	/**
	 * A mandatory order blocks the hardware back button except from the map view.
	 */
	@Override
	protected void backButtonClicked() {
		if (isMapShown || !isMandatory()) {
			super.backButtonClicked();
		}
	}
	
	/**
	 * Guards against adding the same listeners twice; stopLocationListener clears it.
	 */
	private boolean isLocationListenerStarted = false;
	/// To be used for speed calculations, if location does not return speed.
	private Location previousLocation = null;
    /**
     * Time of previousLocation, used as the divisor of the fallback speed; 0 means no earlier fix
     * yet.
     */
    private long previousLocationDatetime = 0;
	private void startLocationListener() {
		if (!isLocationListenerStarted) {
			boolean isObserver;
			isObserver = isWaitingAutomaticIdle;
			// The request's arguments depend on whether automatic idle is waiting, with a 1000
			// value only in that case; they cannot change until the listener is stopped and
			// started again.
			Application.getLocationManager().addListener(new LocationRequest(!isObserver, isObserver ? 1000 : -1, true), this);
			Application.getLocationManager().addProviderStateListener(this);
			isLocationListenerStarted = true;
		}
	}
	/**
	 * Removes both listeners and clears the speed history, so a later session does not compute a
	 * speed across the gap.
	 */
	private void stopLocationListener() {
		Application.getLocationManager().removeListener(this);
        Application.getLocationManager().removeProviderStateListener(this);
		isLocationListenerStarted = false;
		previousLocation = null;
	    previousLocationDatetime = 0;
	}
	
	/**
	 * Redraws the driver marker from a copy of the location. When the fix has no direction, the
	 * bearing from the previous marker location is used; a null location only removes the marker.
	 */
	private void updateDriverMarker(Location currentLocation) {
		if (map != null && map.isNativeMaps()) {
			if (mapDriverMarkerObject != null) {
				map.removeMapObject(mapDriverMarkerObject);
				mapDriverMarkerObject = null;
			}
			Location previousDriverMarkerLocation = mapDriverMarkerLocation;
			mapDriverMarkerLocation = (currentLocation == null ? null : new Location(currentLocation));
			if (mapDriverMarkerLocation != null) {
				DriverMapMarker driverMapMarker = new DriverMapMarker();
				driverMapMarker.coordinate = new Coord(mapDriverMarkerLocation.getLatitude(), mapDriverMarkerLocation.getLongitude());
				mapDriverMarkerObject = map.addMarker(driverMapMarker, null);
	
				float direction = mapDriverMarkerLocation.getDirection();
				if (Float.isNaN(direction)) {
					if (previousDriverMarkerLocation != null) {
						/// Bearing from the previous position; the trigonometric functions take radians.
						double latitudeFrom = Math.toRadians(previousDriverMarkerLocation.getLatitude());
						double latitudeTo = Math.toRadians(mapDriverMarkerLocation.getLatitude());
						double longitudeDelta = Math.toRadians(mapDriverMarkerLocation.getLongitude() - previousDriverMarkerLocation.getLongitude());
						direction = (float)Math.toDegrees(
								Math.atan2(
										Math.sin(longitudeDelta) *
										Math.cos(latitudeTo),
										Math.cos(latitudeFrom) * Math.sin(latitudeTo) - Math.sin(latitudeFrom)
										* Math.cos(latitudeTo) * Math.cos(longitudeDelta)));
						// Example: due north (same longitude, higher latitude) gives atan2(0,
						// positive) = 0°, due east near the equator gives 90°, and due west gives
						// -90°, which becomes 270°.
						if (direction < 0) {
							direction += 360;
						}
					}
				}
				driverMapMarker.setDirection(direction);
			}
		}
	}
	
	/**
	 * Invalid fixes are dropped; valid ones are handled on the main thread.
	 */
	@Override
	public void onLocationUpdated(final Location location) {
		if (location == null || !location.isValid()) {
			return;
		}
		
		if (!InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					_onLocationUpdated(location, false);
				}
			});
		} else {
			_onLocationUpdated(location, false);
		}
	}
	
	/**
	 * isByLast marks a cached last location, which updates only the marker and never sends a
	 * cancel or add-point message. Cancel client takes priority over add point.
	 */
	public void _onLocationUpdated(Location location, boolean isByLast) {
		if (location == null || !location.isValid()) {
			return;
		}
		Utilities.log("OrderForm.onLocationUpdated(location=" + location.toString() + 
				"isLast=" + isByLast + "):mapDriverMarkerLocation=" + (mapDriverMarkerLocation == null ? "null" : mapDriverMarkerLocation.toString()));
		try {
			if (!isByLast) {
				// Sends message 119 with the position as "lng" and "lat" in the first item node,
				// ends every wait and listener, and leaves for the status screen.
				if (isWaitingCancelClient) {
					Message message = Message.createMessageOrder(119, data);
					MessageNode itemList = message.getItemListNode();
					if (itemList == null) {
						itemList = new MessageNode();
						message.setItemListNode(itemList);
					}
					MessageNode valueNode = itemList.getChild(0);
					if (valueNode == null) {
						valueNode = new MessageNode();
						itemList.addChild(valueNode);
					}
					valueNode.addChild("lng", Double.toString(location.getLongitude()));
					valueNode.addChild("lat", Double.toString(location.getLatitude()));
					Application.getSocketInterface().write(message);
					isWaitingAddPoint = false;
					isWaitingCancelClient = false;
					onAutomaticIdleStopped(false);
					stopLocationListener();
					StatusForm.getInstance().show();
					return;
				} else if (isWaitingAddPoint) {
					Message message = Message.createMessageOrder(118, data);
					MessageNode itemList = message.getItemListNode();
					if (itemList == null) {
						itemList = new MessageNode();
						message.setItemListNode(itemList);
					}
					MessageNode valueNode = itemList.getChild(0);
					if (valueNode == null) {
						valueNode = new MessageNode();
						itemList.addChild(valueNode);
					}
					valueNode.addChild("lng", Double.toString(location.getLongitude()));
					valueNode.addChild("lat", Double.toString(location.getLatitude()));
					// Add point also sends the stored index, for example -1 for the last point.
					valueNode.addChild("ind", Integer.toString(waitingAddPointIndex));
					Application.getSocketInterface().write(message);
					isWaitingAddPoint = false;
					waitingAddPointIndex = -1;
					// If neither the map nor automatic idle still needs fixes, the listener is
					// released and processing stops; otherwise the same fix goes on to the marker
					// and speed steps.
					if (!isMapShown && !isWaitingAutomaticIdle) {
						onAutomaticIdleStopped(false);
						stopLocationListener();
						return;
					}
				}
			}

			// Set for cached fixes as well and never reset in this class, so at most one
			// last-location answer is applied.
			isLocationUpdated = true;
			
			// Float.compare treats two NaN directions as equal, so a fix with no direction at the
			// same place does not redraw the marker.
			if (mapDriverMarkerLocation == null ||
					mapDriverMarkerLocation.getLongitude() != location.getLongitude() ||
					mapDriverMarkerLocation.getLatitude() != location.getLatitude() ||
					Float.compare(mapDriverMarkerLocation.getDirection(), location.getDirection()) != 0) {
				updateDriverMarker(location);
			}

			long now = Utilities.getNowDateLong();
			if (!isByLast && isWaitingAutomaticIdle) {
				if (automaticIdleStartDatetime == 0) {
					automaticIdleStartDatetime = now;
				}

				/// Speed in km/h.
				float velocity = location.getVelocity();
				if (Float.isNaN(velocity)) {
					velocity = 0;
				} else {
					velocity *= 3.6f;
				}
				if (velocity <= 0 && previousLocation != null && previousLocation.isValid() && previousLocationDatetime != 0) {
					float distance = 0;
					if (!location.equals(previousLocation)) {
						distance = previousLocation.distanceTo(location);
						if (Float.isNaN(distance)) {
							distance = 0;
						}
					}
					// Fallback speed is distance per millisecond times 3600, which gives km/h when
					// the distance is in meters: 50 over 5000 ms gives 36.
					velocity = distance * 3600 / (now - previousLocationDatetime);
				}
				Preferences preferences = Preferences.getInstance();
				Preferences.Taximeter taximeter = preferences.getTaximeter();
				// Above a positive idle speed, the over-speed timer starts; once the interval has
				// passed (or when it is 0 or less), idle stops and its minutes are reported.
				// Example: an interval of 30,000 and fast fixes at 0 and 31,000 ms stop it at the
				// second fix.
				if (taximeter != null && taximeter.getIdleSpeed() > 0 &&
						velocity > taximeter.getIdleSpeed()) {
					if (automaticIdleOverSpeedDatetime == 0) {
						automaticIdleOverSpeedDatetime = now;
					}
					if (taximeter.getIdleOverSpeedInterval() <= 0 ||
							(taximeter.getIdleOverSpeedInterval() <= (now - automaticIdleOverSpeedDatetime))) {
						onAutomaticIdleStopped(true);
						stopLocationListener();
						// Stopping removed the listener, so the map view starts it again, this
						// time with the non-idle request.
						if (isMapShown) {
							startLocationListener();
						}
					}
				} else {
					// Any slow fix resets the over-speed timer, so short bursts of speed do not
					// end the idle.
					automaticIdleOverSpeedDatetime = 0;
				}
				updateButtonAutomaticIdle(false);
			}
			// Stored for every fix, idle or not, as the base for the next fallback speed.
			previousLocation = location;
			previousLocationDatetime = now;
		} catch (Exception e) {
			Utilities.log("OrderForm.onLocationUpdated(location=" + 
					(location == null ? "null" : location.toString()) +
					"):exception:message=" + e.getMessage() + ",stackTrace=" + e.getStackTrace().toString());
			throw e;
		}
	}

	/**
	 * Only "gps" changes to state 1 or 2 are handled; they remove the driver marker on the main
	 * thread.
	 */
	@Override
	public void onLocationProviderStateChanged(final String providerName, final int newState) {
		if (Comparator.compare(providerName, "gps") == 1) {
			if (newState == 1 || newState == 2) {
				if (!InterfaceUtilities.isMainThread()) {
					InterfaceUtilities.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							onLocationProviderStateChanged(providerName, newState);
						}
					});
				} else {
					Utilities.log("OrderForm.onLocationProviderStateChanged(providerName=" + providerName + ", newState=" + newState + ")");
					try {
						updateDriverMarker(null);
					} catch (Exception e) {
						Utilities.log("OrderForm.onLocationProviderStateChanged(providerName=" + providerName + ", newState=" + newState + "):exception:" +
								"message=" + e.getMessage() + ",stackTrace=" + e.getStackTrace().toString());
						throw e;
					}
				}
			}
		}
	}

	private boolean isLocationUpdated = false;
	
	/**
	 * A cached location is applied only when no fix has been handled yet and the form is on
	 * screen; errors are printed and not thrown again.
	 */
	@Override
	public void onLastLocation(final Location location) {
		if (!InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					onLastLocation(location);
				}
			});
		} else {
			try {
			if (location != null && !isLocationUpdated  && isShown()) {
				_onLocationUpdated(location, true);
			}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getLocationListenerName() {
		return LOCATION_LISTENER;
	}

	@Override
	public String getLocationProviderStateListenerName() {
		return LOCATION_LISTENER;
	}
	
	/**
	 * Answers to older requests are ignored, and the current one is ignored too; nothing is shown
	 * to the user.
	 */
	@Override
	public void OnError(final Object request, final Throwable error) {
		if (!InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					OnError(request, error);
				}
			});
		} else {
			if (mapDirectionRequest != null && !mapDirectionRequest.equals(request)) {
				return;
			}
			/// Route errors are not reported to the user.
		}
	}
	/**
	 * Answers whose request differs from mapDirectionRequest are stale and ignored. Each inner
	 * sequence becomes one path, and its invalid points are skipped.
	 */
	@Override
	public void OnSuccess(final Object request, final Iterable<Iterable<Location>> response) {
		if (!InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					OnSuccess(request, response);
				}
			});
		} else {
			if (mapDirectionRequest == null || !mapDirectionRequest.equals(request)) {
				return;
			}
			if (response == null) {
				return;
			}
			int colorIndex = -1;
			for (Iterable<Location> coordinates : response) {
				colorIndex++;
				Vector<Coord> coordVector = null;
				for (Location point : coordinates) {
					coordVector = addCoordToVector(coordVector, point.getLatitude(), point.getLongitude());
				}
	
				if (coordVector != null) {
					int size = coordVector.size();
					Coord[] coordArray = new Coord[size];
					for (int i = 0; i < size; i++) {
						coordArray[i] = coordVector.get(i);
					}
					if (map != null && map.isNativeMaps()) {
						MapPath mapPath = new MapPath();
						mapPath.coordinates = coordArray;
						// Puts 0xC0 in the top byte, where the marker colors carry 0xff, over the
						// palette's low 24 bits; for example path index 10 uses colorList[1].
						mapPath.color = (0xC0 << (8 * 3)) | (0xFFFFFF & colorList[colorIndex % colorList.length]);
						map.addPath(mapPath);
					}
				}
			}
		}
	}

	/**
	 * Skips null or invalid coordinates and creates the vector only when needed, so the result
	 * stays null when no valid coordinate was given; note that IsValid takes longitude first.
	 */
	private Vector<Coord> addCoordToVector(Vector<Coord> coordVector, Coord coord) {
		if (coord != null && Location.IsValid(coord.getLongitude(), coord.getLatitude())) {
			if (coordVector == null) {
				coordVector = new Vector<Coord>();
			}
			coordVector.add(coord);
		}
		return coordVector;
	}
	/**
	 * Builds the Coord only for a valid pair and otherwise returns the vector unchanged.
	 */
	private Vector<Coord> addCoordToVector(Vector<Coord> coordVector, double latitude, double longitude) {
		return (Location.IsValid(longitude, latitude) ?
				addCoordToVector(coordVector, new Coord(latitude, longitude)) : coordVector);
	}
}
