package com.garmeza.mobilauto;

import android.content.Context;
import android.content.SharedPreferences;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.ui.Button;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.garmeza.mobilauto.location.ILocationListener;
import com.garmeza.mobilauto.location.LocationRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One shared instance lives in the static field. It listens to its own buttons and value
 * containers and receives location fixes under LOCATION_LISTENER. Most handlers test isStarted,
 * isStopped and isRegistered, which read the timestamp fields, so clearing or setting a timestamp
 * is what moves the trip between states.
 */
public class TaximeterForm
extends FormImplementation 
implements ActionListener, ILocationListener 
{
	/**
	 * Name returned by getLocationListenerName, which identifies this form to the location manager
	 * when it adds or removes the listener.
	 */
	private static final String LOCATION_LISTENER = "taximeter_form";
	/**
	 * The toggle ignores a stop press until this many milliseconds have passed since
	 * startDateTime. A press 3000 ms after start does nothing, and one at 6000 ms stops the trip.
	 */
	private static final long ButtonStartDisabledInterval = 5000; // 5 seconds
	/**
	 * Incremented by every start and attached to the start, stop and registration messages.
	 * setRegistered drops replies that carry any other id, so a reply from an earlier run cannot
	 * register the current one. restore() sets it to 1.
	 */
	public static int orderMessageId = 0;

	/**
	 * Created lazily by insureInstance; getInstance returns null until then.
	 */
	private static TaximeterForm instance = null;

	/**
	 * Used by sizeChanged: the button area takes 25 percent and the value area 75 percent of the
	 * height in portrait, or of the width in landscape, and the cost row gets 5 extra percent of
	 * the value area's height.
	 */
	public static final int CONTAINER_BUTTONS_SIZE_PERCENTAGE = 25;
	public static final int CONTAINER_VALUES_SIZE_PERCENTAGE = 75;
	public static final int COST_ADDITIONAL_HEIGHT_PERCENTAGE = 5;
	/**
	 * Sector ids used in manual sector mode. isSectorIdCountry counts any non-positive id, 0
	 * included, as country, and a positive id such as 1 as city unless automatic sector groups say
	 * otherwise.
	 */
	public static final int DEFAULT_COUNTRY_SECTOR_ID = 0;
	public static final int DEFAULT_CITY_SECTOR_ID = 1;

	/**
	 * Set by restore() when the preferences held a started trip. It makes the constructor skip
	 * clearing and committing, and makes setClosed call clearValues. show() and clearValues reset
	 * it, and showContinue does nothing while it is false.
	 */
	boolean _isRestored = false; 

	/**
	 * The order being metered. Its id, parameter bits, car type and status are persisted
	 * separately under "orderId", "orderParameters", "carTypeId" and so on, not as a whole object.
	 */
	private OrderData orderData = new OrderData();
	/**
	 * True only while a registration was asked for by pressing the toggle. setRegistered then
	 * closes the order at once. stop() sets it to false, so the registration it starts by itself
	 * leaves the order open until the user presses close.
	 */
	private boolean isRegisteredUser = false;
	/**
	 * Epoch milliseconds until which the close caption shows a countdown and the button stays
	 * disabled unless the trip is registered. 0 means no limit. timerTicked resets it to 0 and
	 * stops the timer once it has passed.
	 */
	private long buttonCloseDisabledTill = 0;
	/**
	 * Length of the countdown after a registration request that did not finish at once; with the
	 * one-second timer the caption counts down from about 20.
	 */
	final long REGISTER_CHECK_INTERVAL = 20000; // 20 seconds
	
	/**
	 * Timer and task form a pair that only startTimer creates and only stopTimer cancels and
	 * nulls, so there is never more than one pending tick source.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;

	/**
	 * Waiting and idle time each keep an accumulated total in milliseconds plus the start of the
	 * span still being counted. A start field other than 0 means that span is open; the code that
	 * advances the total also moves the start to the current time, so no span is counted twice.
	 */
	private long waitTime = 0;
	private long waitStartDateTime = 0;
	private long idleTime = 0;
	private long idleStartDateTime = 0;
	/**
	 * startDateTime, stopDateTime and registerDateTime define the lifecycle through isStarted,
	 * isStopped and isRegistered; clearValues resets all three to 0.
	 */
	private long startDateTime = 0;
	private long stopDateTime = 0;
	private long registerDateTime = 0;
	/**
	 * Last valid fix and the time it was handled. The next fix measures its segment distance and
	 * fallback speed against it. start() and stopLocationListener clear it so that no distance is
	 * counted across a pause.
	 */
	private Location previousPoint = null;
	private long previousPointDateTime = 0;
	private Location startPoint = null;
	private Location finishPoint = null;
	/**
	 * Per-kilometre tariff shown in the tariff row. updateCost sets it from the tariff in force on
	 * the last sector or segment, and clearValues from the base settings.
	 */
	private double tariff = 0.0;
	/**
	 * Current speed in km/h, from the device velocity or from the last segment; wait and idle
	 * detection compare it with the configured speeds.
	 */
	private float speed = 0.0f;
	private double cost = 0.0;
	/**
	 * Total and country distances in metres, kept as floats because they are stored with putFloat.
	 */
	private float distance = 0.0f;
	private float distanceCountry = 0.0f;
	/**
	 * Chosen by the round-trip button. When set, country distance outside sector groups is charged
	 * at the round-trip tariff, and getOrderParmeters reports it as bit 0x40000.
	 */
	private boolean isCountryRoundTrip = false;
	/**
	 * Cost parts filled by each updateCost pass; getOrderWaitCost reports waitCost plus idleCost.
	 */
	private double addCost = 0.0;
	private double waitCost = 0.0;
	private double idleCost = 0.0;
	/**
	 * Discount results of the last committed pass. discountAmount leaves out custom discounts,
	 * discountAccumulativeAmount holds only the accumulative pass, and
	 * discountDriverCompensationAmount sums the compensation from every applied discount.
	 */
	private double discountAmount = 0.0;
	private double discountDriverCompensationAmount = 0.0;
	private double discountAccumulativeAmount = 0.0;
	/**
	 * Space-separated list of applied discounts shown beside the cost, such as a minus sign
	 * followed by a percentage or an amount; null when nothing applied.
	 */
	private String discountText = null;
	private boolean isClientDiscountPlanBonusTripUsed = false;
	/**
	 * Extra labels attached to the east side of the cost container by getContainerCost; the
	 * discount label shows discountText and the other shows the cost before the minimal order cost
	 * lifted it.
	 */
	private Label labelDiscount = null;
	private Label labelCostMinimal = null;
	/**
	 * Elapsed trip time in milliseconds; getOrderTime reports it in whole minutes.
	 */
	private long time = 0;
	/**
	 * Ordered runs of travel by sector; the last element is the sector currently being driven in.
	 * Distance is added only to that last item, and a sector change appends a new one. The list is
	 * persisted as a count plus one indexed entry per item. clearValues sets it to null, and
	 * addNewSectorGroupLengthItem creates it again.
	 */
	private Vector<SectorGroupLengthItem> sectorGroupLengthList = new Vector<SectorGroupLengthItem>();

	/**
	 * Working tariff set built by updateTaximeter from the global settings plus order, markup and
	 * car-type overrides. The constructor builds it before anything reads it, and updateCost,
	 * sizeChanged and the wait and idle amount methods all read it.
	 */
	private Preferences.Taximeter taximeter = null;
	/**
	 * Set when the selected car type has parameter bit 4. updateCost then ignores the minimal net
	 * entirely. It is combined with |= and only clearValues resets it.
	 */
	private boolean doDisableTariffNet = false;
	
	/**
	 * Value and button areas placed side by side or stacked by sizeChanged, which empties and
	 * refills both on every call.
	 */
	private Container containerButtons = null;
	private Container containerValues = null;
	
	private Button buttonToggle = null;
	private Button buttonMarkupList = null;
	private Button buttonWait = null;
	private Button buttonCountry = null;
	private ButtonPress buttonCountryRoundTrip = null;
	private Button buttonCarType = null;

	/**
	 * Value rows created lazily by their getters. Update code writes to a row only while
	 * sizeChanged has placed it in the layout, which isComponentVisible checks through the parent
	 * link.
	 */
	private ContainerValue containerTime = null;
	private ContainerValue containerTariff = null;
	private ContainerValue containerMinimal = null;
	private ContainerValue containerIdle = null;
	private ContainerValue containerWait = null;
	private ContainerValue containerSpeed = null;
	private ContainerValue containerDistance = null;
	private ContainerValue containerDistanceCountry = null;
	private ContainerValue containerMarkup = null;
	private ContainerValue containerCost = null;

	/**
	 * True while the location listener runs before start only to learn the position for the start
	 * radius check. start() then keeps that listener instead of adding a second one, and the back
	 * button removes it if the trip never started.
	 */
	private boolean isWaitingMaximumRadiusCheck = false;

	/**
	 * A segment whose reported or computed speed is above this limit adds no distance, so jumps in
	 * the fixes are not billed.
	 */
	private static final float MAXIMUM_POINT_SPEED = 200.0f; // km/h
	
	/**
	 * Tariffs taken from one line of the tariff net, in three groups: plain, country and country
	 * round trip. A tariff of -1 means the line sets none, so callers fall through
	 * checkTariffValue to the next source; the add values default to 0 and the coefficients to 1.
	 * currentDistance is the net key of the loaded line, and updateCost splits the trip there.
	 */
	private class NetItemTariffs
	{
		private double tariff = -1.0;
		private double tariffAdd = 0.0;
		private double tariffCoefficient = 1.0;
		private double countryTariff = -1.0;
		private double countryTariffAdd = 0.0;
		private double countryTariffCoefficient = 1.0;
		private double countryRoundTripTariff = -1.0;
		private double countryRoundTripTariffAdd = 0.0;
		private double countryRoundTripTariffCoefficient = 1.0;

		/**
		 * Set by findNextLine when no later line updates any group, so the current line stays in
		 * force for the rest of the trip.
		 */
		private boolean _hasReachedEnd = false;
		private double currentDistance = 0.0;

		public double getTariff()
		{
			return tariff;
		}

		public void setTariff(double tariff)
		{
			this.tariff = tariff;
		}

		public double getTariffAdd()
		{
			return tariffAdd;
		}

		public double getTariffCoefficient()
		{
			return tariffCoefficient;
		}

		public double getCountryTariff()
		{
			return countryTariff;
		}

		public void setCountryTariff(double countryTariff)
		{
			this.countryTariff = countryTariff;
		}

		public double getCountryTariffAdd()
		{
			return countryTariffAdd;
		}

		public double getCountryTariffCoefficient()
		{
			return countryTariffCoefficient;
		}

		public double getCountryRoundTripTariff()
		{
			return countryRoundTripTariff;
		}

		public double getCountryRoundTripTariffAdd()
		{
			return countryRoundTripTariffAdd;
		}

		public double getCountryRoundTripTariffCoefficient()
		{
			return countryRoundTripTariffCoefficient;
		}

		public boolean hasReachedEnd()
		{
			return _hasReachedEnd;
		}

		public void setHasReachedEnd(boolean hasReachedEnd)
		{
			_hasReachedEnd = hasReachedEnd;
		}
		
		public double getCurrentDistance()
		{
			return currentDistance;
		}
		
		/**
		 * Returns every group to its neutral values and forgets the loaded line; updateCost calls
		 * it when the net only decides the tariff for the total distance.
		 */
		public void clear()
		{
			tariff = -1.0;
			tariffAdd = 0.0;
			tariffCoefficient = 1.0;
			countryTariff = -1.0;
			countryTariffAdd = 0.0;
			countryTariffCoefficient = 1.0;
			countryRoundTripTariff = -1.0;
			countryRoundTripTariffAdd = 0.0;
			countryRoundTripTariffCoefficient = 1.0;
			_hasReachedEnd = false;
			currentDistance = 0.0;
		}

		/**
		 * Loads the groups flagged in the line's parameter bits, all from the same tariff value.
		 * Bits 1, 8 and 0x40 select the plain, country and round-trip groups, and for each group
		 * the next two bits choose between an additive value and a coefficient; with neither, the
		 * value replaces the tariff. For example, parameters 0x09 with tariff 12 set both the
		 * plain and country tariffs to 12 and reset the round-trip group. A null line, or a line
		 * with no group bit, changes nothing and returns false.
		 */
		public boolean processLine(Preferences.Taximeter.MinimalNetItem item)
		{
			if (item == null)
				return false;
			boolean isTariffUpdated = false;
			boolean isCountryTariffUpdated = false;
			boolean isCountryRoundTripTariffUpdated = false;
			if ((item.getParameters() & 1) > 0)
			{
				isTariffUpdated = true;
				tariff = -1.0;
				tariffAdd = 0.0;
				tariffCoefficient = 1.0;
				if ((item.getParameters() & 2) > 0)
					tariffAdd = item.getTariff();
				else if ((item.getParameters() & 4) > 0)
					tariffCoefficient = Preferences.Taximeter.processCoefficientValue(item.getTariff());
				else
					tariff = item.getTariff();
			}
			if ((item.getParameters() & 8) > 0)
			{
				isCountryTariffUpdated = true;
				countryTariff = -1.0;
				countryTariffAdd = 0.0;
				countryTariffCoefficient = 1.0;
				if ((item.getParameters() & 0x10) > 0)
					countryTariffAdd = item.getTariff();
				else if ((item.getParameters() & 0x20) > 0)
					countryTariffCoefficient = Preferences.Taximeter.processCoefficientValue(item.getTariff());
				else
					countryTariff = item.getTariff();
			}
			if ((item.getParameters() & 0x40) > 0)
			{
				isCountryRoundTripTariffUpdated = true;
				countryRoundTripTariff = -1.0;
				countryRoundTripTariffAdd = 0.0;
				countryRoundTripTariffCoefficient = 1.0;
				if ((item.getParameters() & 0x80) > 0)
					countryRoundTripTariffAdd = item.getTariff();
				else if ((item.getParameters() & 0x100) > 0)
					countryRoundTripTariffCoefficient = Preferences.Taximeter.processCoefficientValue(item.getTariff());
				else
					countryRoundTripTariff = item.getTariff();
			}
			// Returning here leaves every field as it was, which lets findNextLine skip lines that
			// carry no tariff without losing the line already loaded.
			if (!isTariffUpdated && !isCountryTariffUpdated && !isCountryRoundTripTariffUpdated)
				return false;
			// values not given by this line are reset to defaults
			if (!isTariffUpdated)
			{
				tariff = -1.0;
				tariffAdd = 0.0;
				tariffCoefficient = 1.0;
			}
			if (!isCountryTariffUpdated)
			{
				countryTariff = -1.0;
				countryTariffAdd = 0.0;
				countryTariffCoefficient = 1.0;
			}
			if (!isCountryRoundTripTariffUpdated)
			{
				countryRoundTripTariff = -1.0;
				countryRoundTripTariffAdd = 0.0;
				countryRoundTripTariffCoefficient = 1.0;
			}
			return true;
		}

		/**
		 * Advances the caller's iterator, which updateCost shares across calls, to the next key
		 * whose line sets at least one group, and makes that line current. Lines without group
		 * bits are skipped. With a null map or iterator, or once the keys run out, it marks the
		 * end and returns false, and the fields keep the last loaded line.
		 */
		public boolean findNextLine(Map<Double, Preferences.Taximeter.MinimalNetItem> minimalNetMap, Iterator<Double> itDistance)
		{
			if (minimalNetMap == null || itDistance == null)
			{
				_hasReachedEnd = true;
				return false;
			}
			while (itDistance.hasNext())
			{
				Double distValue = itDistance.next();
				Preferences.Taximeter.MinimalNetItem netItem = minimalNetMap.get(distValue);
				if (processLine(netItem))
				{
					currentDistance = distValue;
					_hasReachedEnd = false;
					return true;
				}
			}
			_hasReachedEnd = true;
			return false;
		}
	}

	/**
	 * One run of travel inside one sector, holding the sector id and the metres driven there.
	 * partialDistance, the sector group ids and the processed flag are scratch fields: updateCost
	 * resets them at the start of each pass and uses them to split the item across segments. Only
	 * the sector id and the distance are persisted.
	 */
	public class SectorGroupLengthItem
	{
		private int sectorId = 0;
		private double distance = 0.0;
		private double partialDistance = -1.0;
		private Set<Integer> sectorGroupIdSet = null;
		private boolean _processed = false;

		/**
		 * A new item gets the same neutral state as clear(): sector 0, no distance, no partial
		 * share and not processed.
		 */
		public SectorGroupLengthItem()
		{
			clear();
		}
		
		public void clear()
		{
			sectorId = 0;
			distance = 0.0;
			partialDistance = -1.0;
			clearSectorGroupIdSet();
			_processed = false;
		}
		
		public int getSectorId()
		{
			return sectorId;
		}
		
		public void setSectorId(int sectorId)
		{
			this.sectorId = sectorId;
		}

		public double getDistance()
		{
			return distance;
		}

		public void setDistance(double distance)
		{
			this.distance = distance;
		}

		public double getPartialDistance()
		{
			return partialDistance;
		}

		public void setPartialDistance(double partialDistance)
		{
			this.partialDistance = partialDistance;
		}

		/**
		 * Distance of this item still to be charged in the current segment: 0 once processed, the
		 * partial share when one is set, otherwise the whole distance, and 0 when the distance is
		 * not positive.
		 */
		public double getEffectiveDistance()
		{
			if (_processed)
				return 0.0;
			if (partialDistance >= 0.0)
				return partialDistance;
			if (distance > 0.0)
				return distance;
			return 0.0;
		}

		/**
		 * After a segment charges the partial share, the share becomes the rest of the item. For
		 * distance 800 and partial 300 it becomes 500 and the item stays open for the next
		 * segment. A negative rest closes the item, and with no partial share the item closes at
		 * once.
		 */
		public void setProcessed()
		{
			if (_processed)
				return;
			if (partialDistance >= 0.0 && distance >= 0.0)
			{
				partialDistance = distance - partialDistance;
				_processed = partialDistance < 0.0;
			}
			else
			{
				partialDistance = -1.0;
				_processed = true;
			}
		}

		public Set<Integer> getSectorGroupIdSet()
		{
			return sectorGroupIdSet;
		}

		public boolean isSectorGroupIdSetEmpty()
		{
			return sectorGroupIdSet == null || sectorGroupIdSet.isEmpty();
		}

		/**
		 * Non-positive group ids are ignored, so the set only ever holds positive ids; it is
		 * created on the first accepted id.
		 */
		public void addSectorGroupId(int sectorGroupId)
		{
			if (!Utilities.isIntegerPositive(sectorGroupId))
				return;
			if (sectorGroupIdSet == null)
				sectorGroupIdSet = new HashSet<Integer>();
			sectorGroupIdSet.add(sectorGroupId);
		}

		public boolean hasSectorGroupId(int sectorGroupId)
		{
			return Utilities.isIntegerPositive(sectorGroupId)
					&& sectorGroupIdSet != null 
					&& sectorGroupIdSet.contains(sectorGroupId);
		}

		public void clearSectorGroupIdSet()
		{
			if (sectorGroupIdSet != null)
				sectorGroupIdSet.clear();
		}

		/**
		 * Reads the "sectorId|distance" form written by serializeToString, for example "3|1250.5"
		 * gives sector 3 and 1250.5 m. An empty sector part gives 0, a missing distance gives 0,
		 * and the distance passes through float precision. Empty input or input without '|'
		 * returns false and leaves the fields as they were.
		 */
		public boolean parse(String data)
		{
			if (Utilities.isStringEmpty(data, false))
				return false;
			int i = data.indexOf('|');
			if (i < 0)
				return false;
			sectorId = i > 0 ? Utilities.stringToInteger(data.substring(0, i), 0) : 0;
			i++;
			distance = i < data.length() ? (float)Utilities.stringToDouble(data.substring(i), 0.0) : 0.0;
			partialDistance = -1.0;
			clearSectorGroupIdSet();
			_processed = false;
			return true;
		}

		public boolean isProcessed()
		{
			return _processed;
		}

		public void setProcessed(boolean processed)
		{
			_processed = processed;
		}

		/**
		 * Written to the preferences each time the item's distance grows, under the item's index
		 * in the list.
		 */
		public String serializeToString()
		{
			return String.format("%d|%s", sectorId, Utilities.doubleToString(distance));
		}

	}

	/**
	 * Reads the global settings, not the working copy, so the sector mode follows the current
	 * configuration even for an order with its own tariffs.
	 */
	private boolean isAutomaticSectorGroupEnabled()
	{
		Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
		return taximeter != null && taximeter.getAutomaticSectorGroupEnabled();
	}

	private SectorGroupLengthItem getCurrentSectorGroupLengthItem()
	{
		return sectorGroupLengthList == null || sectorGroupLengthList.isEmpty() ? null : sectorGroupLengthList.lastElement();
	}

	/**
	 * Callers treat null, meaning no sector item yet, the same as a positive city id when they
	 * pick the country button text and the next manual sector.
	 */
	private Integer getCurrentSectorId()
	{
		SectorGroupLengthItem item = getCurrentSectorGroupLengthItem();
		return item == null ? null : item.getSectorId();
	}

	private SectorGroupLengthItem addNewSectorGroupLengthItem(int sectorId)
	{
		return addNewSectorGroupLengthItem(sectorId, 0.0);
	}

	/**
	 * Appends the item and saves both the new count and the new entry at index size-1 in one
	 * preferences edit. restore() re-adds parsed entries through this method, which rewrites the
	 * same keys with the same values.
	 */
	private SectorGroupLengthItem addNewSectorGroupLengthItem(int sectorId, double distance)
	{
		if (sectorGroupLengthList == null)
			sectorGroupLengthList = new Vector<SectorGroupLengthItem>();
		SectorGroupLengthItem item = new SectorGroupLengthItem();
		item.setSectorId(sectorId);
		item.setDistance(distance);
		sectorGroupLengthList.add(item);
		getPrivatePreferences().edit()
			.putInt("sectorGroupLengthList.COUNT", sectorGroupLengthList.size())
			.putString(String.format("sectorGroupLengthList[%d]", sectorGroupLengthList.size()-1), item.serializeToString())
			.apply();
		return item;
	}

	/**
	 * Creates the form on first use. The constructor restores any persisted trip, so the first
	 * call may bring back a running trip.
	 */
	public static TaximeterForm insureInstance()
	{
		if (instance == null)
			instance = new TaximeterForm();
		return getInstance();
	}

	public static TaximeterForm getInstance()
	{
		return(instance);
	}

	/**
	 * restore() runs before updateTaximeter. A restored trip is rebuilt without clearing and
	 * without committing a new cost, so the stored cost stays until the order is shown again; with
	 * nothing restored, the tariffs are built and the cost is computed and saved.
	 */
	public TaximeterForm()
	{
		setTitle(Application.getInstance().localization_getValue("TAXIMETER_FORM_TITLE"));
		setScrollable(false);
		updateSoftButtonBegin();
		removeAllSoftButtons();
		if (InterfaceUtilities.hasButtonBar())
		{
			addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
			addSoftButton(Application.getInstance().localization_getValue("OK"), SoftButton.POSITIVE, '\ue876');
		}
		updateSoftButtonEnd();
		restore();
		updateTaximeter(!_isRestored, !_isRestored);
	}
	
	/**
	 * Dispatches by event source. The value containers also send events here but match no branch,
	 * so their events do nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) 
	{
		if (evt == null)
			return;
		Object source = evt.getSource();
		if (source == null)
			return;
		// The toggle walks the trip through its states: start with clearing, then stop once the
		// five-second guard has passed, then a registration request from the user, then close, and
		// once closed it clears all values for a new trip.
		if (source == buttonToggle)
		{
			if (!isStarted())
			{
				start(true);
			}
			else if (!isStopped())
			{
				if (Utilities.getNowDateLong() - startDateTime > ButtonStartDisabledInterval)
				{
					stop();
					updateContainerTariff();
				}
			}
			else if (!isRegistered())
			{
				isRegisteredUser = true;
				// A request that cannot finish at once blocks close for REGISTER_CHECK_INTERVAL,
				// and the timer refreshes the countdown every second until setRegistered or the
				// timeout ends it.
				if (!register())
				{
					buttonCloseDisabledTill = Utilities.getNowDateLong() + REGISTER_CHECK_INTERVAL;
					startTimer();
				}
			}
			else
			{
				if (isClosed())
					clearValues(true);
				else
				{
					close();
					updateContainerTariff();
				}
			}
		}
		else if (source == buttonMarkupList)
		{
			final Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			if (taximeter == null || !taximeter.isEnabled())
				return;
			if (orderData == null)
				return;
			final Vector<Preferences.Taximeter.MarkupItem> markupVector = taximeter.getMarkupList();
			if (markupVector == null || markupVector.isEmpty())
				return;
			// Captured before the dialog opens so that only a real change is saved and triggers a
			// rebuild of the tariffs.
			final int orderParametersInitial = orderData.getParameters();
			final DialogForm dialogForm = new DialogForm()
			{
				// Runs for any soft button. While the trip is not stopped, each markup's mask bits
				// are set or cleared in the order parameters from the checkbox at the same index;
				// a stopped trip keeps its markups. Then the form is shown again, and a changed
				// set is saved and reapplied.
				@Override
				protected void softButtonClicked(int index)
				{
					super.softButtonClicked(index);
					final boolean isStoppedGlobal = TaximeterForm.this.isStopped();
					if (!isStoppedGlobal)
					{
						final int count = getContentPane().getComponentCount();
						if (count > 0)
						{
							final int typeCount = markupVector.size();
							for (int i=0; i < typeCount; i++)
							{
								final Preferences.Taximeter.MarkupItem item = markupVector.elementAt(i);
								if (item != null && i < count)
								{
									final CheckBox checkBox = (CheckBox)getContentPane().getComponentAt(i);
									if (checkBox != null && checkBox.isSelected())
										TaximeterForm.this.orderData.setParameters(TaximeterForm.this.orderData.getParameters() | item.getMask());
									else
										TaximeterForm.this.orderData.setParameters(TaximeterForm.this.orderData.getParameters() & (~item.getMask()));
								}
							}
						}
					}			
					super.showFormBack();
					if (!isStoppedGlobal && orderParametersInitial != TaximeterForm.this.orderData.getParameters())
					{
						TaximeterForm.this.getPrivatePreferences().edit()
							.putInt("orderParameters", TaximeterForm.this.orderData.getParameters())
							.apply();
						TaximeterForm.this.updateTaximeter();
					}
				}
			};
			// Gives showFormBack this form as the one to return to.
			dialogForm.setFormBackData(this);
			dialogForm.setTitle(Application.getInstance().localization_getValue("TAXIMETER_FORM_MARKUPS"));
			dialogForm.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			dialogForm.updateSoftButtonBegin();
			dialogForm.removeAllSoftButtons();
			if (InterfaceUtilities.hasButtonBar())
			{
				dialogForm.addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
			}
			dialogForm.updateSoftButtonEnd();
			final int count = markupVector.size();
			final boolean isStopped = isStopped();
			for (int i=0; i < count; i++)
			{
				final Preferences.Taximeter.MarkupItem item = markupVector.elementAt(i);
				if (item == null)
					continue;
				final CheckBox checkBox = new CheckBox();
				checkBox.setText(item.getName());
				checkBox.setFocusable(true);
				// Checkboxes are read-only once the trip is stopped, matching the skipped copy in
				// softButtonClicked.
				checkBox.setEnabled(!isStopped);
				// A markup shows as selected when any of its mask bits is already set in the order
				// parameters.
				checkBox.setSelected((item.getMask() & orderParametersInitial) > 0);
				dialogForm.addComponent(checkBox);
			}
			dialogForm.show();
		}
		else if (source == buttonWait)
		{
			Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			if (waitStartDateTime == 0) // Start Wait
			{
				if ((taximeter == null && speed > 0) 
						|| (taximeter != null && speed > taximeter.getWaitSpeed()))
					return;
				waitStartDateTime = Utilities.getNowDateLong();
				SharedPreferences.Editor editor = getPrivatePreferences().edit();
				if (idleStartDateTime != 0)
				{
					idleTime += waitStartDateTime - idleStartDateTime;
					editor.putLong("idleTime", idleTime);
					idleStartDateTime = 0;
					if (isComponentVisible(getContainerIdle()))
						getContainerIdle().getLabel().setValue(0, 
								Utilities.timeDifferenceToString(idleTime, true, true, true, false));
				}
				editor.apply();
				updateButtonWaitText();
				updateContainerTariff();
			}
			else // Stop Wait
			{
				if (getWaitAmount(true) > 0)
					updateCost();
				waitStartDateTime = 0;
				updateButtonWaitText();
				updateContainerTariff();
			}
		}
		else if (source == buttonCountry)
		{
			if (isAutomaticSectorGroupEnabled())
				return;
			Integer sectorId = getCurrentSectorId();
			addNewSectorGroupLengthItem(sectorId == null || Utilities.isIntegerPositive(sectorId) ? DEFAULT_COUNTRY_SECTOR_ID : DEFAULT_CITY_SECTOR_ID);
			updateButtonCountryText();
			updateCost();
			updateContainerTariff();
		}
		else if (source == buttonCountryRoundTrip)
		{
			isCountryRoundTrip = !isCountryRoundTrip;
			getPrivatePreferences().edit()
				.putBoolean("isCountryRoundTrip", isCountryRoundTrip)
				.apply();
			updateCost();
			updateContainerTariff();
			updateCountryRoundTripComponents();
		}
		else if (source == buttonCarType)
		{
			final Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			if (Utilities.isIntegerPositive(getOrderId()))
				return;
			if (taximeter == null || !taximeter.isEnabled())
				return;
			if (orderData == null)
				return;
			final Vector<Preferences.Taximeter.CarTypeItem> carTypeVector = taximeter.getCarTypeList();
			if (carTypeVector == null || carTypeVector.size() < 2)
				return;
			final boolean isFirstLineNeeded = !taximeter.isCarTypeListFull();
			final int carTypeIdInitial = orderData.getCarTypeId();
			final DialogForm dialogForm = new DialogForm()
			{
				@Override
				protected void softButtonClicked(int index)
				{
					super.softButtonClicked(index);
					final boolean isStoppedGlobal = TaximeterForm.this.isStopped();
					if (!isStoppedGlobal)
					{
						final int count = getContentPane().getComponentCount();
						if (count > 0)
						{
							if (isFirstLineNeeded)
							{
								RadioButton radioButton = (RadioButton)getContentPane().getComponentAt(0);
								if (radioButton != null && radioButton.isSelected())
								{
									TaximeterForm.this.orderData.setCarTypeId(0);
									super.showFormBack();
									if (carTypeIdInitial != TaximeterForm.this.orderData.getCarTypeId())
									{
										TaximeterForm.this.getPrivatePreferences().edit()
											.putInt("carTypeId", TaximeterForm.this.orderData.getCarTypeId())
											.apply();
										TaximeterForm.this.updateTaximeter();
									}
									return;
								}										
							}
							final int carTypeCount = carTypeVector.size();
							for (int carTypeIndex = 0; carTypeIndex < carTypeCount; carTypeIndex++)
							{
								Preferences.Taximeter.CarTypeItem item = carTypeVector.elementAt(carTypeIndex);
								if (item == null)
									continue;
								// With the extra first choice, the last car type has no radio
								// button past the content count, so the bound check keeps
								// getComponentAt within range.
								if (!isFirstLineNeeded || carTypeIndex + 1 < count)
								{										
									RadioButton radioButton = (RadioButton)getContentPane().getComponentAt((isFirstLineNeeded ? 1 : 0) + carTypeIndex);
									if (radioButton != null && radioButton.isSelected())
									{
										TaximeterForm.this.orderData.setCarTypeId(item.getId());
										break;
									}										
								}
							}
						}
					}			
					super.showFormBack();
					if (!isStoppedGlobal && carTypeIdInitial != TaximeterForm.this.orderData.getCarTypeId())
					{
						TaximeterForm.this.getPrivatePreferences().edit()
							.putInt("carTypeId", TaximeterForm.this.orderData.getCarTypeId())
							.apply();
						TaximeterForm.this.updateTaximeter();
					}
				}
			};
			dialogForm.setFormBackData(this);
			dialogForm.setTitle(Application.getInstance().localization_getValue("TAXIMETER_FORM_CAR_TYPE"));
			dialogForm.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			dialogForm.updateSoftButtonBegin();
			dialogForm.removeAllSoftButtons();
			if (InterfaceUtilities.hasButtonBar())
			{
				dialogForm.addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
			}
			dialogForm.updateSoftButtonEnd();
			final ButtonGroup boxGroup = new ButtonGroup();
			if (isFirstLineNeeded)
			{
				final RadioButton radioButton = new RadioButton();
				radioButton.setText(Application.getInstance().localization_getValue("TAXIMETER_FORM_CAR_TYPE_0"));
				radioButton.setFocusable(true);
				// The extra choice is selected when the order has no positive car type.
				radioButton.setSelected(carTypeIdInitial <= 0);
				boxGroup.add(radioButton);
				dialogForm.addComponent(radioButton);
			}
			final boolean isStopped = isStopped();
			final Enumeration<Preferences.Taximeter.CarTypeItem> enumeration = carTypeVector.elements();
			while (enumeration.hasMoreElements())
			{
				final Preferences.Taximeter.CarTypeItem item = enumeration.nextElement();
				final RadioButton radioButton = new RadioButton();
				radioButton.setText(item.getName());
				radioButton.setFocusable(true);
				radioButton.setEnabled(!isStopped);
				// With no car type chosen, a listed type whose id is not positive is selected, so
				// such an entry matches the empty choice.
				radioButton.setSelected(carTypeIdInitial > 0 ? carTypeIdInitial == item.getId() : item.getId() <= 0);
				boxGroup.add(radioButton);
				dialogForm.addComponent(radioButton);
			}
			dialogForm.show();
		}
	}

	/**
	 * Back first removes a location listener that was only started for the radius check, because
	 * no trip will use it. OK behaves like activating the focused component, which the form itself
	 * handles in actionPerformed.
	 */
	@Override
	protected void softButtonClicked(int index) 
	{
		super.softButtonClicked(index);
		switch (index)
		{
		case SoftButton.NEGATIVE: // back
			if (isWaitingMaximumRadiusCheck && !isStarted())
				stopLocationListener();
			showFormBack();
			break;
		case SoftButton.POSITIVE: // ok
			{
				actionPerformed(new ActionEvent(getFocused()));
				break;
			}
		}
	}
	
	/**
	 * Chooses the toggle caption for the current state. While a registration request is pending,
	 * the close caption shows the whole seconds left; 12,345 ms left shows 12. The button is
	 * enabled when the trip is registered or the countdown has passed.
	 */
	private void updateButtonToggle()
	{
		if (!isComponentVisible(getButtonToggle()))
			return;
		if (isStarted())
		{
			if (isStopped())
			{
				if (isClosed())
				{
					getButtonToggle().setText(Application.getInstance().localization_getValue("CLEAR"));
					getButtonToggle().setEnabled(true);
				}
				else
				{
					boolean isButtonCloseEnabled = isRegistered();
					String caption = Application.getInstance().localization_getValue("ORDER_FORM_CLOSE");
					long dateTimeNow = Utilities.getNowDateLong();
					if (buttonCloseDisabledTill != 0 && buttonCloseDisabledTill > dateTimeNow)
						caption += " (" + Integer.toString((int)((buttonCloseDisabledTill - dateTimeNow) / 1000)) + ")";
					else
						isButtonCloseEnabled = true;
					getButtonToggle().setText(caption);
					getButtonToggle().setEnabled(isButtonCloseEnabled);
				}
			}
			else
			{
				getButtonToggle().setText(Application.getInstance().localization_getValue("TAXIMETER_FORM_STOP"));
				getButtonToggle().setEnabled(true);
			}
		}
		else
		{
			getButtonToggle().setText(Application.getInstance().localization_getValue("TAXIMETER_FORM_START"));
			getButtonToggle().setEnabled(true);
		}
	}
	
	/**
	 * Uses the same null-or-positive rule as the country button itself, so the caption and the
	 * next switch stay consistent.
	 */
	private void updateButtonCountryText()
	{
		if (!isComponentVisible(buttonCountry))
			return;
		Integer sectorId = getCurrentSectorId();
		buttonCountry.setText(Application.getInstance().localization_getValue(
				sectorId == null || Utilities.isIntegerPositive(sectorId) ? "TAXIMETER_FORM_CITY" : "TAXIMETER_FORM_COUNTRY"));
	}
	
	private void updateCountryRoundTripComponents()
	{
		if (buttonCountryRoundTrip != null)
			buttonCountryRoundTrip.setPressed(isCountryRoundTrip);
		if (containerDistanceCountry != null)
			containerDistanceCountry.setText(Application.getInstance().localization_getValue(
					isCountryRoundTrip ? "TAXIMETER_FORM_DISTANCE_COUNTRY_ROUND_TRIP" : "TAXIMETER_FORM_DISTANCE_COUNTRY"));
	}

	private void updateButtonWaitText()
	{
		if (!isComponentVisible(getButtonWait()))
			return;
		getButtonWait().setText(waitStartDateTime == 0 ? 
				Application.getInstance().localization_getValue("TAXIMETER_FORM_WAIT_START") :
					Application.getInstance().localization_getValue("TAXIMETER_FORM_WAIT_STOP"));
	}

	/**
	 * While waiting or idle, shows the per-minute amount and, when a free interval exists, how
	 * long it lasts; 150000 ms becomes 2 minutes and 30 seconds. Otherwise it shows the
	 * per-kilometre tariff from the last updateCost.
	 */
	private void updateContainerTariff()
	{
		if (!isComponentVisible(containerTariff))
			return;
		boolean isOtherSet = false;
		if (isStarted())
		{
			if (waitStartDateTime != 0)
			{
				isOtherSet = true;
				long freeSeconds = taximeter.getWaitFreeInterval() / 1000;
				long freeMinutes = freeSeconds / 60;
				freeSeconds -= freeMinutes * 60; 
				if (freeMinutes < 0)
					freeMinutes = 0;
				if (freeSeconds < 0)
					freeSeconds = 0;
				containerTariff.getLabel().setValue(0, 
						Utilities.currencyToString(taximeter == null ? 0 : getWaitAmount(true), (byte)-1) + "/" + Application.getInstance().localization_getValue("MINUTE_SHORT") +
						(taximeter == null || (freeMinutes <= 0 && freeSeconds <= 0) ? "" :
							" >" + 
							(freeMinutes <= 0 ? "" : " " + freeMinutes + " " + Application.getInstance().localization_getValue("MINUTE_SHORT")) +
							(freeSeconds <= 0 ? "" : " " + freeSeconds + " " + Application.getInstance().localization_getValue("SECOND_SHORT"))
						)
					);
			}
			else if (idleStartDateTime != 0)
			{
				isOtherSet = true;
				long freeSeconds = taximeter.getIdleFreeInterval() / 1000;
				long freeMinutes = freeSeconds / 60;
				freeSeconds -= freeMinutes * 60; 
				if (freeMinutes < 0)
					freeMinutes = 0;
				if (freeSeconds < 0)
					freeSeconds = 0;
				containerTariff.getLabel().setValue(0, 
						Utilities.currencyToString(taximeter == null ? 0 : getIdleAmount(true), (byte)-1) + "/" + Application.getInstance().localization_getValue("MINUTE_SHORT") +
						(taximeter == null || (freeMinutes <= 0 && freeSeconds <= 0) ? "" :
							" >" + 
							(freeMinutes <= 0 ? "" : " " + freeMinutes + " " + Application.getInstance().localization_getValue("MINUTE_SHORT")) +
							(freeSeconds <= 0 ? "" : " " + freeSeconds + " " + Application.getInstance().localization_getValue("SECOND_SHORT"))
						)
					);
			}
		}
		if (!isOtherSet)
			containerTariff.getLabel().setValue(0, 
					Utilities.currencyToString(tariff, (byte)-1) + "/" + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
	}

	/**
	 * Handles each fix on the main thread, re-posting itself when called from another thread.
	 * Before start and after stop it only remembers valid fixes, which start() uses for the radius
	 * check. During a trip it updates speed, distance by sector, idle or wait time and elapsed
	 * time, and then recomputes the cost and the tariff row.
	 */
	public void locationChanged(final Location point)
	{
		if (point == null)
			return;
		if (!InterfaceUtilities.isMainThread())
		{
			InterfaceUtilities.runOnMainThread(new Runnable() 
			{
				@Override
				public void run() 
				{
			        locationChanged(point);
				}
		    });
			return;
		}
		
		if (!isStarted() || isStopped())
		{
			if (point.isValid())
				previousPoint = point;
			return;
		}
		
		final boolean isPointValid = point.isValid();
		long now = Utilities.getNowDateLong();
		final boolean isAutomaticSectorGroupEnabled = isAutomaticSectorGroupEnabled();

		if (isPointValid)
		{
			// The first valid fix of the trip becomes the start point and is saved at once, so a
			// restored trip keeps it.
			if (startPoint == null || !startPoint.isValid())
			{
				startPoint = point;
				getPrivatePreferences().edit()
					.putString("startPoint", startPoint.serializeToString())
					.apply();
			}
			
			// The device gives velocity in m/s, so 10 m/s is shown as 36 km/h; an unknown velocity
			// counts as standing still.
			speed = point.getVelocity();
			if (Float.isNaN(speed))
				speed = 0.0f;
			else
				speed *= 3.6f; // m/s -> km/h
			
			// The first valid fix after start() only becomes the reference point, so distance
			// starts counting from the second fix.
			if (previousPoint != null && previousPoint.isValid())
			{
				float segmentDistance = 0.0f;
				if (!point.equals(previousPoint))
				{
					segmentDistance = previousPoint.distanceTo(point);
					if (Float.isNaN(segmentDistance))
						segmentDistance = 0.0f;
				}
				
				float calculatedSpeed = 0.0f;
				if (previousPointDateTime != 0 && previousPointDateTime != now)
				{
					// Metres per millisecond times 3600 gives km/h: 50 m in 2000 ms is 90 km/h. It
					// replaces the device speed only when that speed is not positive.
					calculatedSpeed = (3600.0f * segmentDistance) / (float)(now - previousPointDateTime);
					if (speed <= 0.0)
					{
						speed = calculatedSpeed;
						Utilities.log("locationChanged():speed[calculated]=" + speed + ";distance[m]=" + segmentDistance
								+ ";datetime=" + Utilities.dateTimeToString(now)
								+ ";datetime[previous]=" + Utilities.dateTimeToString(previousPointDateTime)
								+ ";time[difference|ms]=" + (now - previousPointDateTime));
					}
				}
				// Either speed above the limit voids the segment; 500 m in 5000 ms computes to 360
				// km/h and adds nothing. The fix still becomes the new reference point below.
				if (speed > MAXIMUM_POINT_SPEED || calculatedSpeed > MAXIMUM_POINT_SPEED)
					segmentDistance = 0.0f;

				if (isComponentVisible(getContainerSpeed()))
					getContainerSpeed().getLabel().setValue(0, 
							Utilities.doubleToString(speed, 1) + " " + 
								Application.getInstance().localization_getValue("KILOMETER_SHORT") + "/" +
								Application.getInstance().localization_getValue("HOUR_SHORT"));
				
				// In automatic mode the sector comes from the fix's location, with country sector
				// 0 outside known sectors. In manual mode it stays the current item's sector, or
				// city when there is none.
				if (segmentDistance > 0)
				{
					SectorGroupLengthItem currentSectorGroupLengthItem = getCurrentSectorGroupLengthItem();
					SectorDataList sectorDataList = SectorDataList.getInstance();
					SectorData sectorData = sectorDataList == null ? null : sectorDataList.getDataByLocation(point);
					final int newSectorId = isAutomaticSectorGroupEnabled ? 
							(sectorData == null ? DEFAULT_COUNTRY_SECTOR_ID : sectorData.getId()) : 
								currentSectorGroupLengthItem == null ?  DEFAULT_CITY_SECTOR_ID : currentSectorGroupLengthItem.getSectorId();
					final boolean isNewSectorCountry = isSectorIdCountry(newSectorId, isAutomaticSectorGroupEnabled);
					// The segment is credited to the sector the car was in; on a sector change the
					// new item starts at 0 m and collects only later distance. Only the very first
					// item starts with the segment that created it.
					if (currentSectorGroupLengthItem != null)
					{
						currentSectorGroupLengthItem.setDistance(currentSectorGroupLengthItem.getDistance() + segmentDistance);
						getPrivatePreferences().edit().putString(String.format("sectorGroupLengthList[%d]",
								sectorGroupLengthList.size()-1), 
								currentSectorGroupLengthItem.serializeToString())
								.apply();						
					}
					if (currentSectorGroupLengthItem == null || newSectorId != currentSectorGroupLengthItem.getSectorId())
						addNewSectorGroupLengthItem(newSectorId, currentSectorGroupLengthItem == null ? segmentDistance : 0.0);
					SharedPreferences.Editor editor = getPrivatePreferences().edit();
					// Country distance is decided by the sector at the end of the segment, which
					// can differ from the sector item that received the metres.
					if (isNewSectorCountry)
					{
						distanceCountry += segmentDistance;
						editor.putFloat("distanceCountry", distanceCountry);
						if (isComponentVisible(containerDistanceCountry))
							containerDistanceCountry.getLabel().setValue(0, 
									Utilities.doubleToString(distanceCountry / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
					}
					distance += segmentDistance;
					editor.putFloat("distance", distance);
					if (isComponentVisible(getContainerDistance()))
						getContainerDistance().getLabel().setValue(0, 
								Utilities.doubleToString(distance / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
					editor.apply();
				}

				// Idle is tracked only while no wait is running. Each fix at or below the idle
				// speed adds the time since the last one to idleTime and restarts the span, so a
				// killed app loses at most one interval; leaving idle adds the last span and
				// closes it.
				if (waitStartDateTime == 0)
				{
					SharedPreferences.Editor editor = getPrivatePreferences().edit();
					Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
					boolean doStartIdle = (taximeter == null && speed <= 0) || (taximeter != null && speed <= taximeter.getIdleSpeed());
					if (doStartIdle) // Start Idle
					{
						if (idleStartDateTime == 0)
						{
							idleStartDateTime = now;
							updateContainerTariff();
						}
						else
						{
							idleTime += now - idleStartDateTime;
							editor.putLong("idleTime", idleTime);
							idleStartDateTime = now;
							if (isComponentVisible(getContainerIdle()))
								getContainerIdle().getLabel().setValue(0,
										Utilities.timeDifferenceToString(idleTime, true, true, true, false));
						}
					}
					else if (idleStartDateTime != 0) // Stop Idle
					{
						idleTime += now - idleStartDateTime;
						editor.putLong("idleTime", idleTime);
						idleStartDateTime = 0;
						if (isComponentVisible(getContainerIdle()))
							getContainerIdle().getLabel().setValue(0,
									Utilities.timeDifferenceToString(idleTime, true, true, true, false));
						updateContainerTariff();
					}
					editor.apply();
				}
				else
				{
					// During a wait the speed is checked as well, so driving faster than the wait
					// speed ends the wait automatically.
					updateWaitData(now, true);
					updateCost();
				}
			}

			// Elapsed time also advances on fixes, not only on timer ticks.
			updateTime(now);
		}
		
		// An invalid fix leaves the last valid fix as the reference, so the next valid fix
		// measures from there.
		if (isPointValid)
		{
			previousPoint = point;
			previousPointDateTime = now;
		}
		updateCost();
		updateContainerTariff();
	}

	/**
	 * Decides whether to switch orders before showing. Order ids count as equal when both are
	 * non-positive, or both positive and the same: 0 and 0 are equal, 17 and 0 are not. With
	 * clearing, a different order or any order without a positive id starts from cleared values
	 * and that order's data, while reopening the same positive order keeps the running values.
	 */
	private void show(int orderId, boolean isOrderChangedNeeded, FormImplementation formPrevious,
			boolean isStartNeeded, boolean isClearNeeded)
	{
		boolean isOrderChanged = false;
		final int currentOrderId = getOrderId();
		final boolean isOrderIdEqual = Utilities.isIntegerPositive(orderId) == Utilities.isIntegerPositive(currentOrderId)
				&& (!Utilities.isIntegerPositive(orderId) || orderId == currentOrderId);
		// a running taximeter is not switched to another order
		if (isOrderChangedNeeded 
			&& (isOrderIdEqual
				|| !isClearNeeded 
				|| !isStarted()
				|| isClosed()))
		{
			if (isClearNeeded 
				&& (!isOrderIdEqual 
					|| !Utilities.isIntegerPositive(orderId)))
			{
				if (!Utilities.isIntegerPositive(orderId))
					orderId = 0;
				close();
				clearValues(true);
				// The order's data is copied from OrderDataList by id, and the id is then set
				// explicitly, so an id of 0 stays 0 whatever the copy holds.
				insureOrderData().set(OrderDataList.getInstance().getItem(orderId));
				insureOrderData().setId(orderId);
				// A positive order brings its own tariffs through updateTaximeter; a trip without
				// an order first picks the default car type, which also rebuilds the tariffs.
				if (Utilities.isIntegerPositive(orderId))
					updateTaximeter();
				else
					setOrderDateCarTypeData();
			}
			isOrderChanged = true;
		}
		if (!isStarted())
		{
			// Subscribes early, before start, so a position is known when start() checks the
			// radius.
			if (isCheckForRadiusNeeded() && !isWaitingMaximumRadiusCheck)
			{
				isWaitingMaximumRadiusCheck = true;
				startLocationListener();
			}
		}
		// Once shown, the form no longer counts as restored, so a later setClosed only clears the
		// preferences and keeps the trip's values on screen.
		_isRestored = false;
		super.show();
		// Starts only after the form is shown and only when the order was accepted, so a running
		// trip is not started twice.
		if (isOrderChanged && isStartNeeded)
			start(isClearNeeded);
	}

	/**
	 * Always asks for clearing; showContinue uses the private variant without clearing to resume a
	 * restored trip.
	 */
	public void show(OrderData orderData, boolean isOrderChangedNeeded,
			FormImplementation formPrevious, boolean isStartNeeded)
	{
		show(orderData == null ? 0 : orderData.getId(), isOrderChangedNeeded, formPrevious, isStartNeeded, true);
	}
	
	private void setOrderDateCarTypeData()
	{
		setOrderDateCarTypeData(true);
	}

	/**
	 * Only trips without a positive order id get a default car type, and only once the working
	 * tariffs exist. The first item marked default wins, and 0 is used when none is marked.
	 */
	private void setOrderDateCarTypeData(boolean isToUpdateTaximeter)
	{
		if (orderData == null)
			return;
		if (Utilities.isIntegerPositive(orderData.getId()))
			return;
		if (taximeter == null)
			return;
		int carTypeId = 0;
		final Vector<Preferences.Taximeter.CarTypeItem> carTypeVector = taximeter.getCarTypeList();
		if (carTypeVector != null && !carTypeVector.isEmpty())
		{
			final Enumeration<Preferences.Taximeter.CarTypeItem> enumeration = carTypeVector.elements();
			while (enumeration.hasMoreElements())
			{
				final Preferences.Taximeter.CarTypeItem item = enumeration.nextElement();
				if (item != null && item.isDefault())
				{
					carTypeId = item.getId();
					break;
				}
			}
		}
		orderData.setCarTypeId(carTypeId);
		if (isToUpdateTaximeter)
			updateTaximeter();
	}

	/**
	 * Accepts a registration reply only for a stopped, unregistered trip whose last message id
	 * matches. The order id must match too, except that a trip without a positive id accepts its
	 * first positive id, which is how such a trip receives its server id. The id and flags are
	 * saved, the countdown ends, and the order closes if the user asked for registration.
	 */
	public void setRegistered(int messageId, int orderId)
	{
		if (!isStarted()
			|| !isStopped()
			|| isRegistered()
			|| (orderData == null || orderId != orderData.getId())
			  && (!Utilities.isIntegerPositive(orderId) 
				  || (orderData != null && Utilities.isIntegerPositive(orderData.getId()))))
				return;
		if (orderMessageId != messageId)
			return;
		if (orderData == null)
			orderData = new OrderData();
		orderData.setId(orderId);
		SharedPreferences.Editor editor = getPrivatePreferences().edit();
		editor.putInt("orderId", orderId);
		editor.putInt("orderParameters", orderData.getParameters());
		editor.putInt("orderAdditionalParameters", orderData.getAdditionalParameters());
		registerDateTime = Utilities.getNowDateLong();
		editor.putLong("registerDateTime", registerDateTime);
		editor.apply();
		stopTimer();
		buttonCloseDisabledTill = 0;
		updateButtonToggle();
		if (isRegisteredUser)
			close();
	}

	/**
	 * A trip needs registration when it belongs to a positive order id, or when bit 1 of the
	 * street order parameters is set for trips without one.
	 */
	public boolean doesOrderNeedsRegistration()
	{
		return Utilities.isIntegerPositive(getOrderId()) ||
				(taximeter != null && (taximeter.getOnStreetOrderParameters() & 1) > 0);
	}

	/**
	 * When there is nothing to send, because the trip is not stopped, is already registered or
	 * needs no registration, the trip is registered locally and closed, and true is returned.
	 * Otherwise message 115 goes out with the current message id and false is returned; the result
	 * arrives later through setRegistered.
	 */
	public boolean register()
	{
		if (!isStarted()
			|| !isStopped()
			|| isRegistered()
			|| !doesOrderNeedsRegistration())
		{
			registerDateTime = Utilities.getNowDateLong();
			getPrivatePreferences().edit()
				.putLong("registerDateTime", registerDateTime)
				.apply();
			stopTimer();
			setClosed(true);
			updateButtonToggle();
			return true;
		}
		Message message = Message.createMessageOrder(115, orderData);
		message.setMessageId(orderMessageId);
		Application.getSocketInterface().write(message);
		updateButtonToggle();
		return false;
	}
	
	/**
	 * The start radius check applies only to positive orders with a positive maximum radius and a
	 * valid first order point.
	 */
	private boolean isCheckForRadiusNeeded()
	{
		if (orderData == null || !Utilities.isIntegerPositive(getOrderId()))
			return false;
		Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
		if (taximeter == null || taximeter.getStartMaximumRadius() <= 0)
			return false;
		Vector<OrderPoint> vectorPoints = orderData.getOrderPointVector();
		if (vectorPoints.isEmpty() || !vectorPoints.get(0).isValid())
			return false;
		return true;
	}

	/**
	 * With clearing, an already started trip is left alone; without clearing, a restored running
	 * trip resumes with its stored start time and order values. Location must be enabled and the
	 * taximeter enabled, or nothing happens.
	 */
	private void start(boolean isClearNeeded)
	{
		if (isClearNeeded && isStarted())
			return;
		// Location that is not enabled stops the start.
		if (PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, true) != Application.ABILITY_ENABLED_STATUS_ENABLED)
		{
			return;
		}
		Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
		if (taximeter != null && taximeter.isEnabled())
		{
			if (!isStarted() && isCheckForRadiusNeeded())
			{
				// Uses the latest pre-start fix, or the location manager's last known fix. With a
				// 300 m radius, a point 450 m from the first order point shows an error and the
				// trip does not start.
				Location point = previousPoint;
				if (point == null)
					point = Application.getLocationManager().getLastLocation();
				if (point == null || !point.isValid() || 
						point.distanceTo(orderData.getOrderPointVector().get(0)) > taximeter.getStartMaximumRadius())
				{
					Application.getInstance().errorDialog_show(
							Application.getInstance().localization_getValue("ERROR"),
							Application.getInstance().localization_getValue("TAXIMETER_FORM_TOO_FAR"),
							this);
					return;
				}
			}
			// Each run gets a new message id, so replies to messages from an earlier run are
			// ignored.
			orderMessageId++;
			SharedPreferences privatePreferences = getPrivatePreferences();
			SharedPreferences.Editor editor = privatePreferences.edit();
			// Order identity is written only on a fresh start or when it is missing. A trip
			// without an order is given status 1, bit 0x100 is set in its parameters, and its
			// stored order id is removed.
			if (isClearNeeded || !privatePreferences.contains("orderId"))
			{
				if (Utilities.isIntegerPositive(getOrderId()))
					editor.putInt("orderId", getOrderId());
				else
				{
					insureOrderData().setStatus(1);
					insureOrderData().setParameters(insureOrderData().getParameters() | 0x100);
					editor.remove("orderId");
				}
				editor.putInt("orderParameters", insureOrderData().getParameters())
					.putInt("carTypeId", insureOrderData().getCarTypeId());
			}
			// The listener started for the radius check is reused; otherwise a new one is added
			// here.
			if (isWaitingMaximumRadiusCheck)
				isWaitingMaximumRadiusCheck = false;
			else
				startLocationListener();
			// Clearing the reference point keeps pre-start fixes from adding distance.
			previousPoint = null;
			// A resumed trip keeps its original start time, so elapsed time continues instead of
			// restarting.
			if (isClearNeeded || !privatePreferences.contains("startDateTime"))
			{
				startDateTime = Utilities.getNowDateLong();
				editor.putLong("startDateTime", startDateTime);
			}
			editor.apply();
			startTimer();
			updateButtonToggle();
			updateContainerTariff();
			// Message 60 is sent with this run's message id after the local state is saved.
			Message message = Message.createMessageOrder(60, orderData);
			message.setMessageId(orderMessageId);
			Application.getSocketInterface().write(message);
		}
	}

	/**
	 * The update interval comes from the working tariff set, so it follows order or car-type
	 * overrides built by updateTaximeter.
	 */
	private void startLocationListener()
	{
		Application.getLocationManager().addListener(new LocationRequest(
				0, 
				taximeter.getLocationUpdateInterval(),
				false), this);
	}

	/**
	 * Removal is skipped when location is not available on the device. The radius flag and the
	 * reference point are reset in either case, so the next start subscribes again and measures
	 * from a fresh fix.
	 */
	private void stopLocationListener()
	{
		if (PlatformUtilities.isAbilityAvailable(Application.ABILITY_LOCATION))
			Application.getLocationManager().removeListener(this);
		isWaitingMaximumRadiusCheck = false;
		previousPoint = null;
	}

	/**
	 * Cancels and drops both timer and task, so a later startTimer starts from nothing; calling it
	 * with no timer does nothing.
	 */
	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * One tick per second starting at once; ticks drive elapsed time, wait time and the close
	 * countdown.
	 */
	private void startTimer()
	{
		startTimer(0, 1000);
	}

	/**
	 * Replaces any running timer. Ticks come from the timer thread at a fixed rate, the first one
	 * after delay, and run on the main thread.
	 */
	private void startTimer(long delay, long period)
	{
		stopTimer();
		timer = new Timer();
		timerTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				InterfaceUtilities.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						timerTicked();
					}
				});
			}
		};
		timer.scheduleAtFixedRate(timerTask, delay, period);
	}
	
	/**
	 * Order matters here. The finish point is taken from the reference fix before
	 * stopLocationListener clears it, and the stop time and final elapsed time are saved before
	 * the final cost. Then message 62 goes out and registration is attempted automatically; if it
	 * is pending, the timer restarts only for the close countdown. The layout rebuild disables the
	 * wait, country and round-trip buttons.
	 */
	public void stop()
	{
		if (!isStarted() || isStopped())
			return;
		stopTimer();
		if (previousPoint != null && previousPoint.isValid())
		{
			finishPoint = previousPoint;
			getPrivatePreferences().edit()
				.putString("finishPoint", finishPoint.serializeToString())
				.apply();
		}
		stopLocationListener();
		stopDateTime = Utilities.getNowDateLong();
		getPrivatePreferences().edit()
			.putLong("stopDateTime", stopDateTime)
			.putLong("time", time=stopDateTime - startDateTime)
			.apply();
		updateCost();
		Message message = Message.createMessageOrder(62, orderData);
		message.setMessageId(orderMessageId);
		Application.getSocketInterface().write(message);
		isRegisteredUser = false;
		if (!register())
		{
			buttonCloseDisabledTill = Utilities.getNowDateLong() + REGISTER_CHECK_INTERVAL;
			startTimer();
		}
		updateButtonToggle();
		sizeChanged(0, 0);
	}

	/**
	 * A trip that was never started is not stopped by stop(), so nothing is handed to
	 * OrderDataList.
	 */
	public void close()
	{
		if (isClosed())
			return;
		stop();
		if (isStopped())
			OrderDataList.getInstance().close(orderData);
	}

	// returns the first non-negative value, -1 if there is none
	private double checkTariffValue(double... values)
	{
		// For (-1, 12, 8) it returns 12; with all values negative it returns -1, which callers
		// multiply, so such a fallback gives a negative tariff that the cost clamps then catch.
		for (double v : values)
		{
			if (v >= 0.0)
				return v;
		}
		return -1.0;
	}

	private void updateCost()
	{
		updateCost(true);
	}

	/**
	 * Recomputes the whole fare from the recorded sector items on each call rather than adding to
	 * the previous fare. Without commit, every step still runs, but the rounded result is taken
	 * from the previous cost and the discount fields are put back, so the shown and stored cost
	 * stay as they were. Sector groups are collected and tagged, the trip is split into segments
	 * at the minimal distance and at tariff net lines, then fixed parts, minimal order cost,
	 * rounding and discounts follow.
	 */
	private void updateCost(boolean isCommitRequired)
	{
		final double previousCost = cost;
		final int count = sectorGroupLengthList == null ? 0 : sectorGroupLengthList.size();
		final boolean isAutomaticSectorGroupEnabled = isAutomaticSectorGroupEnabled();
		Map<Double, List<Preferences.Taximeter.SectorGroupItem>> sectorGroupMapByDistance = null;
		// Tariff of the last matching group that is eligible for sector id 0 and sets a tariff; it
		// becomes the country tariff when no country tariff is configured.
		double sectorGroupTariff = -1.0;

		// sector groups of the trip, grouped by their minimal distance
		Preferences.Taximeter taximeterMain = Preferences.getInstance().getTaximeter();
		if (taximeterMain != null)
		{
			Vector<Preferences.Taximeter.SectorGroupItem> sectorGroupVector = taximeterMain.getSectorGroupVector();
			if (sectorGroupVector != null)
			{
				final Enumeration<Preferences.Taximeter.SectorGroupItem> enumSectorGroup = sectorGroupVector.elements();
				while (enumSectorGroup.hasMoreElements())
				{
					Preferences.Taximeter.SectorGroupItem sectorGroupItem = enumSectorGroup.nextElement();
					if (sectorGroupItem == null)
						continue;
					if ((sectorGroupItem.getParameters() & 0x80) > 0) // if any sector
					{
						boolean isFound = false;
						if ((sectorGroupItem.getParameters() & 0x0A) > 0 && count > 0) // if any sector in the beginning or at the end
						{
							boolean isFirst = true;
							boolean isRetried = false;
							for (int i = 0; i < count; i++)
							{
								SectorGroupLengthItem item = sectorGroupLengthList.elementAt(i);
								if (item == null)
								{
									isFirst = false;
									continue;
								}
								// The end condition counts only once the trip is stopped, so a
								// group bound to the final sector cannot apply while the car is
								// still moving.
								final boolean isLast = isStopped() && i + 1 == count;
								if (((sectorGroupItem.getParameters() & 0x02) > 0 && isFirst) // if any sector in the beginning
										|| ((sectorGroupItem.getParameters() & 0x08) > 0 && !isFirst && isLast)) // if any sector at the end
								{
									if (sectorGroupItem.isSectorEligible(item.getSectorId(), isAutomaticSectorGroupEnabled, false))
									{
										isFound = true;
										break;
									}
								}
								else if (i == 0 && count == 1 && !isRetried)
								{
									// the only sector is checked once more as the last one
									i--;
									isRetried = true;
								}
								isFirst = false;
							}
						}
						if (!isFound)
							continue;
					}
					if (sectorGroupItem.isSectorEligible(0, isAutomaticSectorGroupEnabled, false))
					{
						Preferences.Taximeter taximeterSectorGroup = new Preferences.Taximeter();
						updateTaximeterFromSectorGroup(sectorGroupItem, taximeterSectorGroup, null);
						if (taximeterSectorGroup.getDefaultTariff() >= 0.0)
							sectorGroupTariff = taximeterSectorGroup.getDefaultTariff();
					}
					// Groups are keyed by their minimal distance in kilometres when bit 0x20 is
					// set, otherwise by 0. The TreeMap returns them in increasing order, which is
					// also the order in which segments apply them.
					final double sectorGroupMinimalDistance = (sectorGroupItem.getParameters() & 0x20) > 0 ?
							sectorGroupItem.getMinimalDistance() : 0.0;
					List<Preferences.Taximeter.SectorGroupItem> sectorGroupList = sectorGroupMapByDistance == null ? null :
						sectorGroupMapByDistance.get(sectorGroupMinimalDistance);
					if (sectorGroupList == null)
					{
						sectorGroupList = new Vector<Preferences.Taximeter.SectorGroupItem>();
						if (sectorGroupMapByDistance == null)
							sectorGroupMapByDistance = new TreeMap<Double, List<Preferences.Taximeter.SectorGroupItem>>();
						sectorGroupMapByDistance.put(sectorGroupMinimalDistance, sectorGroupList);
					}
					sectorGroupList.add(sectorGroupItem);
				}
			}
		}

		// sector groups of every sector and total distance of every sector group
		Map<Integer, Double> sectorGroupDistanceTotalMap = null;
		// Resets the scratch fields of each item and records which groups cover its sector, while
		// summing each group's total distance in metres over the whole trip.
		for (int i = 0; i < count; i++)
		{
			SectorGroupLengthItem item = sectorGroupLengthList.elementAt(i);
			if (item == null)
				continue;
			item.setPartialDistance(-1.0);
			item.clearSectorGroupIdSet();
			item.setProcessed(false);
			if (sectorGroupMapByDistance == null)
				continue;
			final int sectorId = item.getSectorId();
			for (Map.Entry<Double, List<Preferences.Taximeter.SectorGroupItem>> entry : sectorGroupMapByDistance.entrySet())
			{
				List<Preferences.Taximeter.SectorGroupItem> sectorGroupList = entry.getValue();
				if (sectorGroupList == null)
					continue;
				for (Preferences.Taximeter.SectorGroupItem sectorGroupItem : sectorGroupList)
				{
					if (sectorGroupItem == null || !sectorGroupItem.isSectorEligible(sectorId, isAutomaticSectorGroupEnabled, false))
						continue;
					final int sectorGroupId = sectorGroupItem.getId();
					item.addSectorGroupId(sectorGroupId);
					if (sectorGroupDistanceTotalMap == null)
						sectorGroupDistanceTotalMap = new HashMap<Integer, Double>();
					Double sectorGroupDistanceTotal = sectorGroupDistanceTotalMap.get(sectorGroupId);
					sectorGroupDistanceTotalMap.put(sectorGroupId,
							(sectorGroupDistanceTotal == null ? 0.0 : sectorGroupDistanceTotal.doubleValue()) + item.getDistance());
				}
			}
		}

		// sector groups whose minimal distance is not reached are dropped
		if (sectorGroupMapByDistance != null)
		{
			Iterator<Map.Entry<Double, List<Preferences.Taximeter.SectorGroupItem>>> itEntry =
					sectorGroupMapByDistance.entrySet().iterator();
			while (itEntry.hasNext())
			{
				Map.Entry<Double, List<Preferences.Taximeter.SectorGroupItem>> entry = itEntry.next();
				List<Preferences.Taximeter.SectorGroupItem> sectorGroupList = entry.getValue();
				if (sectorGroupList != null)
				{
					Iterator<Preferences.Taximeter.SectorGroupItem> itSectorGroup = sectorGroupList.iterator();
					while (itSectorGroup.hasNext())
					{
						Preferences.Taximeter.SectorGroupItem sectorGroupItem = itSectorGroup.next();
						Double sectorGroupDistanceTotal = null;
						if (sectorGroupItem != null && sectorGroupDistanceTotalMap != null)
							sectorGroupDistanceTotal = sectorGroupDistanceTotalMap.get(sectorGroupItem.getId());
						// The key is in kilometres and the totals in metres: a group keyed 5.0
						// with 3200 m in its sectors is dropped. Groups that match no recorded
						// sector are dropped too, and entries left empty are removed.
						if (sectorGroupDistanceTotal == null || (entry.getKey() > 0.0 && sectorGroupDistanceTotal < entry.getKey() * 1000.0))
							itSectorGroup.remove();
					}
				}
				if (sectorGroupList == null || sectorGroupList.isEmpty())
					itEntry.remove();
			}
		}

		final double minimalSeating = this.taximeter.getMinimalSeating();

		// Each pass starts these results from zero. The previous discount values are kept to
		// restore them when not committing and to detect changes.
		cost = 0.0;
		idleCost = 0.0;
		waitCost = 0.0;
		addCost = 0.0;
		final double discountAmountInitial = discountAmount;
		discountAmount = 0.0; 
		final String discountTextInitial = discountText;
		discountText = null;
		final boolean isClientDiscountPlanBonusTripUsedInitial = isClientDiscountPlanBonusTripUsed;
		isClientDiscountPlanBonusTripUsed = false;
		final double discountAccumulativeAmountInitial = discountAccumulativeAmount;
		discountAccumulativeAmount = 0.0;
		final double discountDriverCompensationAmountInitial = discountDriverCompensationAmount;
		discountDriverCompensationAmount = 0.0; 

		// Base tariff: the default tariff, else the tariff, else 0, times the default coefficient
		// plus the default add, for example 10 × 1.2 + 2 = 14.
		tariff = this.taximeter == null ? 0.0 : 
				(this.taximeter.getDefaultTariff() >= 0.0 ? this.taximeter.getDefaultTariff() : 
				(this.taximeter.getTariff() >= 0.0 ? this.taximeter.getTariff() : 0.0)) * 
				this.taximeter.getDefaultTariffCoefficient() + this.taximeter.getDefaultTariffAdd();

		double minimalAmount;
		double minimalDistance;
		int minimalType;
		double minimalOrderCost = -1.0;
		double costMinimalOrderBase;
		boolean isMinimalOrderCostUsed;
		boolean isMinimalOrderCostApplied;

		if (this.taximeter != null)
		{
			// Private copy of the working tariffs. Sector groups change its cost add, coefficient
			// and default tariff during this pass, and the working set must not carry those
			// changes into the next call.
			final Preferences.Taximeter taximeterInitial = new Preferences.Taximeter();
			taximeterInitial.set(this.taximeter, true);
			// With bit 0x08 the net only chooses the line for the total distance; otherwise the
			// tariff changes at each net line as the trip passes it.
			final boolean isMinimalNetActive = !doDisableTariffNet
				&& this.taximeter.isMinimalNetActive() 
				&& this.taximeter.getMinimalNet() != null
				&& !this.taximeter.getMinimalNet().isEmpty();
			final boolean isMinimalNetDistanceOnly = isMinimalNetActive 
				&& (this.taximeter.getParameters() & 0x08) > 0;
			boolean isNetTariffUsed = isMinimalNetActive && !isMinimalNetDistanceOnly;
			SortedMap<Double, Preferences.Taximeter.MinimalNetItem> minimalNetMap = null;
			// Lines are sorted by distance, lines with a negative distance are skipped, and a
			// later line with the same distance replaces an earlier one.
			if (isMinimalNetActive)
			{
				Enumeration<Preferences.Taximeter.MinimalNetItem> enumMinimalNet = this.taximeter.getMinimalNet().elements();
				while (enumMinimalNet.hasMoreElements())
				{
					Preferences.Taximeter.MinimalNetItem minimalNetItem = enumMinimalNet.nextElement();
					if (minimalNetItem == null || minimalNetItem.getDistance() < 0.0)
						continue;
					if (minimalNetMap == null)
						minimalNetMap = new TreeMap<Double, Preferences.Taximeter.MinimalNetItem>();
					minimalNetMap.put(minimalNetItem.getDistance(), minimalNetItem);
				}
			}
			NetItemTariffs netItemTariffs = new NetItemTariffs();
			Iterator<Double> itDistance = null;
			if (isNetTariffUsed)
			{
				if (minimalNetMap != null)
					itDistance = minimalNetMap.keySet().iterator();
				// Loads the first line that carries a tariff; net tariffs are used only if one
				// exists.
				isNetTariffUsed = netItemTariffs.findNextLine(minimalNetMap, itDistance);
			}
			// Default values from the car type override the base minimal type, distance and amount
			// when they are not negative.
			minimalType = this.taximeter.getDefaultMinimalType() >= 0 ? this.taximeter.getDefaultMinimalType() : this.taximeter.getMinimalType();
			minimalDistance = this.taximeter.getDefaultMinimalDistance() >= 0.0 ? this.taximeter.getDefaultMinimalDistance() : this.taximeter.getMinimalDistance();
			double minimalAmountBase = this.taximeter.getDefaultMinimalAmount() >= 0.0 ? this.taximeter.getDefaultMinimalAmount() :
				this.taximeter.getMinimalAmount() >= 0.0 ? this.taximeter.getMinimalAmount() : 0.0;
			boolean isMinimalNetFound = false;
			boolean isMinimalDistanceActive = false;
			if (isMinimalNetActive)
			{
				if (isMinimalNetDistanceOnly)
				{
					netItemTariffs.clear();
					isNetTariffUsed = false;
				}
				Double netTariffDistance = null;
				Double netMinimalDistance = null;
				if (minimalNetMap != null)
				{
					// For lines with bit 0x200 the loop ends on the smallest distance not below
					// the trip distance, or on the largest one when all are below. For a trip
					// distance of 7000 and lines at 2000, 5000 and 10000 it picks 10000. In
					// distance-only mode the same rule picks the tariff line, but only among lines
					// that carry a tariff.
					for (Double netDistance : minimalNetMap.keySet())
					{
						Preferences.Taximeter.MinimalNetItem minimalNetItem = minimalNetMap.get(netDistance);
						if (minimalNetItem == null)
							continue;
						if ((minimalNetItem.getParameters() & 0x200) > 0
								&& (netMinimalDistance == null || netDistance <= this.distance || netMinimalDistance < this.distance))
							netMinimalDistance = netDistance;
						if (isMinimalNetDistanceOnly
								&& (netTariffDistance == null || netDistance <= this.distance || netTariffDistance < this.distance)
								&& netItemTariffs.processLine(minimalNetItem))
							netTariffDistance = netDistance;
					}
				}
				if (isMinimalNetDistanceOnly)
					isNetTariffUsed = netTariffDistance != null;
				if (netMinimalDistance != null)
				{
					// The chosen line sets the minimal distance and changes the minimal amount:
					// bit 0x400 adds, bit 0x800 multiplies by the processed coefficient, otherwise
					// it replaces the amount. The minimal type becomes 2, so the floor applies at
					// the minimal distance.
					minimalDistance = netMinimalDistance;
					Preferences.Taximeter.MinimalNetItem minimalNetItem = minimalNetMap.get(netMinimalDistance);
					if (minimalNetItem != null)
					{
						if ((minimalNetItem.getParameters() & 0x400) > 0)
							minimalAmountBase += minimalNetItem.getMinimal();
						else if ((minimalNetItem.getParameters() & 0x800) > 0)
							minimalAmountBase *= Preferences.Taximeter.processCoefficientValue(minimalNetItem.getMinimal());
						else
							minimalAmountBase = minimalNetItem.getMinimal();
					}
					isMinimalNetFound = true;
					isMinimalDistanceActive = true;
					minimalType = 2;
				}
			}

			// For example, a base of 50 with coefficient 1.1 and add 5 gives a minimal amount of
			// 60.
			minimalAmount = minimalAmountBase * this.taximeter.getDefaultMinimalAmountCoefficient() + this.taximeter.getDefaultMinimalAmountAdd();
			if (!isMinimalNetFound && minimalType == 2 && minimalDistance >= 0.0)
				isMinimalDistanceActive = true;
			// The country tariff falls back to the sector-group tariff found above when no default
			// country tariff is set.
			Preferences.Taximeter taximeterCountry = new Preferences.Taximeter();
			Preferences.Taximeter taximeterCountryRoundTrip = new Preferences.Taximeter();
			taximeterCountry.setDefaultTariff(taximeterInitial.getDefaultCountryTariff() < 0.0 ? sectorGroupTariff : taximeterInitial.getDefaultCountryTariff());
			taximeterCountry.setDefaultTariffCoefficient(taximeterInitial.getDefaultCountryTariffCoefficient());
			taximeterCountry.setDefaultTariffAdd(taximeterInitial.getDefaultCountryTariffAdd());
			taximeterCountry.setDefaultCostCoefficient(taximeterInitial.getDefaultCountryCostCoefficient());
			taximeterCountry.setDefaultCostAdd(taximeterInitial.getDefaultCountryCostAdd());
			// Round-trip values start from the global round-trip mode and value; car-type defaults
			// override them only where they differ from the neutral values.
			taximeterCountryRoundTrip.updateTariff(this.taximeter.getCountryRoundTripMode(), this.taximeter.getCountryRoundTripValue());
			if (taximeterInitial.getDefaultCountryRoundTripTariff() >= 0.0)
				taximeterCountryRoundTrip.setDefaultTariff(taximeterInitial.getDefaultCountryRoundTripTariff());
			if (taximeterInitial.getDefaultCountryRoundTripTariffAdd() != 0.0)
				taximeterCountryRoundTrip.setDefaultTariffAdd(taximeterInitial.getDefaultCountryRoundTripTariffAdd());
			if (taximeterInitial.getDefaultCountryRoundTripTariffCoefficient() != 1.0)
				taximeterCountryRoundTrip.setDefaultTariffCoefficient(taximeterInitial.getDefaultCountryRoundTripTariffCoefficient());
			if (taximeterInitial.getDefaultCountryRoundTripCostAdd() != 0.0)
				taximeterCountryRoundTrip.setDefaultCostAdd(taximeterInitial.getDefaultCountryRoundTripCostAdd());
			if (taximeterInitial.getDefaultCountryRoundTripCostCoefficient() != 1.0)
				taximeterCountryRoundTrip.setDefaultCostCoefficient(taximeterInitial.getDefaultCountryRoundTripCostCoefficient());

			// Running add and coefficient from sector groups without their own tariff; they apply
			// to everything charged later in the pass.
			double tariffCoefficient = 1.0;
			double tariffAdd = 0.0;
			// Index range of the sector items that form the current segment.
			int firstIndex = 0;
			int lastIndex = count;
			boolean isCountryRoundTripTariffExist = false;
			boolean isTariffSet = false;
			boolean isDistanceCounted = false;
			boolean isNetLineReached = false;
			boolean isMinimalDistanceProcessed = false;
			boolean isCountryCostAdded = false;
			boolean isCountryTariffSet = false;
			double distanceTotal = 0.0;
			double distanceRest = 0.0;
			double distanceProcessed = 0.0;
			double segmentDistance = 0.0;
			double sectorTariffDefault = -1.0;
			Set<Integer> segmentSectorGroupIdSet = null;
			Set<Integer> processedSectorGroupIdSet = null;
			Set<Integer> appliedSectorGroupIdSet = null;
			// the trip is split into segments at the minimal distance and at the tariff net lines
			for (int j = 0; j <= count; j++)
			{				
				// The loop runs once past the last item; that pass has a null item and charges the
				// final open segment.
				final SectorGroupLengthItem item = j < count ? sectorGroupLengthList.elementAt(j) : null;
				// After a split, the same item is visited again and its distance must not be added
				// twice.
				if (isDistanceCounted)
					isDistanceCounted = false;
				else if (item != null)
				{
					final double sectorDistance = item.getDistance();
					if (sectorDistance > 0.0)
					{
						distanceTotal += sectorDistance;
						distanceRest += sectorDistance;
					}
				}

				// True when net tariffs are in use and the distance so far has reached the loaded
				// line. Once the last line has been reached and no later line exists, it stays
				// false.
				isNetLineReached = isMinimalNetActive 
					&& !isMinimalNetDistanceOnly
					&& isNetTariffUsed
					&& (!isNetLineReached || !netItemTariffs.hasReachedEnd())
					&& distanceTotal >= netItemTariffs.getCurrentDistance();
				// The minimal distance is handled once: when the distance so far reaches it, or at
				// the final pass, and only if a net line reached in the same pass does not lie
				// before it.
				final boolean isMinimalDistanceReached = isMinimalDistanceActive 
					&& !isMinimalDistanceProcessed
					&& (item == null || distanceTotal >= minimalDistance)
					&& (!isNetLineReached || (isNetTariffUsed && minimalDistance <= netItemTariffs.getCurrentDistance()));
				// When both boundaries fall in this item, the nearer one comes first. With a
				// minimal distance of 3000, a net line at 5000 and 6000 m so far, the split
				// happens at 3000, and the repeated visit of the item handles 5000.
				final double thresholdDistance = isNetLineReached
					&& (!isMinimalDistanceReached || (isNetTariffUsed && minimalDistance > netItemTariffs.getCurrentDistance())) ?
						netItemTariffs.getCurrentDistance() : minimalDistance;
				// The item's share before the boundary: a 2500 m item that brings the total to
				// 6000 has 1500 m before a boundary at 5000.
				if (item != null && ((isMinimalDistanceActive && !isMinimalDistanceProcessed) || isNetLineReached)
						&& distanceTotal >= thresholdDistance)
					item.setPartialDistance(item.getDistance() - (distanceTotal - thresholdDistance));

				if (isMinimalDistanceReached || isNetLineReached || item == null)
				{
					if (isMinimalDistanceReached || isNetLineReached)
					{
						if (item != null)
						{
							// The share is reduced further by the distance already charged before
							// this segment, and a partial share never becomes negative.
							double partialDistance = (item.getPartialDistance() >= 0.0 ? item.getPartialDistance() : item.getDistance())
									- (distanceTotal - thresholdDistance + distanceProcessed);
							if (item.getPartialDistance() >= 0.0 && partialDistance < 0.0)
								partialDistance = 0.0;
							item.setPartialDistance(partialDistance);
						}
						// Distance of this segment: from what was already processed up to the
						// boundary, for example 5000 − 3000 = 2000, or up to the end of the trip
						// when it ends first.
						if (distanceTotal >= thresholdDistance)
							segmentDistance = thresholdDistance - distanceProcessed;
						else
						{
							segmentDistance = distanceTotal - distanceProcessed;
							if (segmentDistance < 0.0)
								segmentDistance = 0.0;
						}
						// The boundary item belongs to this segment and will also open the next
						// one.
						lastIndex = j;
					}

					if (segmentSectorGroupIdSet != null)
						segmentSectorGroupIdSet.clear();
					boolean isLastReachedWhileCountryRoundTrip = false;
					double distanceCountryRoundTrip = 0.0;
					// With round trip on, items with a non-positive sector id and no group are
					// charged at the round-trip tariff; for all other items the groups of the
					// segment are collected.
					for (int k = firstIndex; k <= lastIndex && k < count; k++)
					{
						SectorGroupLengthItem segmentItem = sectorGroupLengthList.elementAt(k);
						final double effectiveDistance = segmentItem.getEffectiveDistance();
						if (effectiveDistance < 0.0)
							continue;
						if (isCountryRoundTrip && !Utilities.isIntegerPositive(segmentItem.getSectorId()) && segmentItem.isSectorGroupIdSetEmpty())
						{
							distanceCountryRoundTrip += effectiveDistance;
							segmentItem.setProcessed();
							isLastReachedWhileCountryRoundTrip |= k == count - 1;
						}
						else
						{
							Set<Integer> sectorGroupIdSet = segmentItem.getSectorGroupIdSet();
							if (sectorGroupIdSet != null && !sectorGroupIdSet.isEmpty())
							{
								if (segmentSectorGroupIdSet == null)
									segmentSectorGroupIdSet = new HashSet<Integer>();
								segmentSectorGroupIdSet.addAll(sectorGroupIdSet);
							}
						}
					}

					// Groups present in the segment are applied in increasing minimal distance.
					if (sectorGroupMapByDistance != null && segmentSectorGroupIdSet != null && !segmentSectorGroupIdSet.isEmpty())
					{
						for (Map.Entry<Double, List<Preferences.Taximeter.SectorGroupItem>> entry : sectorGroupMapByDistance.entrySet())
						{
							List<Preferences.Taximeter.SectorGroupItem> sectorGroupList = entry.getValue();
							if (sectorGroupList == null)
								continue;
							for (Preferences.Taximeter.SectorGroupItem sectorGroupItem : sectorGroupList)
							{
								final int sectorGroupId = sectorGroupItem.getId();
								if (!segmentSectorGroupIdSet.contains(sectorGroupId))
									continue;
								final boolean isCountryFound = sectorGroupItem.isSectorEligible(0, isAutomaticSectorGroupEnabled, true);
								// Among groups with bit 0x100, the largest minimal order cost
								// wins.
								if ((sectorGroupItem.getParameters() & 0x100) > 0 && sectorGroupItem.getMinimalOrderCost() >= 0.0 && 
										(minimalOrderCost < 0.0 || sectorGroupItem.getMinimalOrderCost() > minimalOrderCost))
									minimalOrderCost = sectorGroupItem.getMinimalOrderCost();
								boolean isLast = false;
								double sectorGroupDistance = 0.0;
								// Distance of the segment items covered by this group; isLast
								// notes whether the group covers the final item, which decides the
								// shown tariff.
								for (int k = firstIndex; k <= lastIndex && k < count; k++)
								{
									SectorGroupLengthItem segmentItem = sectorGroupLengthList.elementAt(k);
									if (!(segmentItem.getDistance() < 0.0) && segmentItem.hasSectorGroupId(sectorGroupId))
									{
										sectorGroupDistance += segmentItem.getEffectiveDistance();
										isLast |= k == count - 1;
									}
								}
								// A group with its own tariff charges its distance here, and that
								// distance is removed from the segment and from the rest so it is
								// not charged again. Its cost-mode changes apply only the first
								// time the group is met, so repeated segments do not stack them.
								if ((sectorGroupItem.getParameters() & 1) > 0) // sector group with own tariff
								{
									final boolean isApplied = appliedSectorGroupIdSet != null && appliedSectorGroupIdSet.contains(sectorGroupId);
									Preferences.Taximeter taximeterSectorGroup = new Preferences.Taximeter();
									updateTaximeterFromSectorGroup(sectorGroupItem, taximeterSectorGroup, isApplied ? null : taximeterInitial);
									// The country cost add and coefficient join the cost terms at
									// most once per pass, and only when the trip is not a round
									// trip.
									if (isCountryFound && !isCountryRoundTrip && !isCountryCostAdded)
									{
										taximeterInitial.setDefaultCostAdd(taximeterInitial.getDefaultCostAdd() + taximeterCountry.getDefaultCostAdd());
										taximeterInitial.setDefaultCostCoefficient(taximeterInitial.getDefaultCostCoefficient() * taximeterCountry.getDefaultCostCoefficient());
										isCountryCostAdded = true;
									}
									if (!isCountryRoundTripTariffExist)
									{
										if (isCountryFound && isCountryRoundTrip)
										{
											if (sectorGroupDistance > 0.0)
												distanceCountryRoundTrip += sectorGroupDistance;
											isLastReachedWhileCountryRoundTrip = isLast;
										}
										else
										{
											// Tariff order: the group's own tariff, skipped for a
											// country group when a sector-group tariff exists and
											// the group is eligible for sector 0; then the country
											// or net country tariff; then the base or net tariff.
											// The result is scaled by the accumulated coefficients
											// and increased by the accumulated adds.
											final double tariffCurrent = checkTariffValue(
												isCountryFound && !(sectorGroupTariff < 0.0)
													&& sectorGroupItem.isSectorEligible(0, isAutomaticSectorGroupEnabled, false) ?
														-1.0 : taximeterSectorGroup.getDefaultTariff(),
												isCountryFound ?
													(isNetTariffUsed ? netItemTariffs.getCountryTariff() : taximeterCountry.getDefaultTariff()) : -1.0,
												checkTariffValue(
													isNetTariffUsed ? netItemTariffs.getTariff() : -1.0,
													taximeterInitial.getDefaultTariff(),
													taximeterInitial.getTariff()) * (isCountryFound ?
														taximeterInitial.getDefaultTariffCoefficient() * (isNetTariffUsed ? netItemTariffs.getTariffCoefficient() : 1.0) : 1.0) +
													(isCountryFound ? taximeterInitial.getDefaultTariffAdd() + (isNetTariffUsed ? netItemTariffs.getTariffAdd() : 0.0) : 0.0)) *
													tariffCoefficient * taximeterSectorGroup.getDefaultTariffCoefficient() *
													(isCountryFound ? taximeterCountry.getDefaultTariffCoefficient() : taximeterInitial.getDefaultTariffCoefficient()) *
													(isNetTariffUsed ? isCountryFound ? netItemTariffs.getCountryTariffCoefficient() : netItemTariffs.getTariffCoefficient() : 1.0) +
												tariffAdd + taximeterSectorGroup.getDefaultTariffAdd() +
												(isCountryFound ? taximeterCountry.getDefaultTariffAdd() : taximeterInitial.getDefaultTariffAdd()) +
												(isNetTariffUsed ? isCountryFound ? netItemTariffs.getCountryTariffAdd() : netItemTariffs.getTariffAdd() : 0.0);
											if (sectorGroupDistance > 0.0)
											{
												// Cost for the group's distance in kilometres, for
												// example 1500 m at 20 per km adds 30.
												cost += sectorGroupDistance / 1000.0 * tariffCurrent;
												if (cost < 0.0)
													cost = 0.0;
												segmentDistance -= sectorGroupDistance;
												if (segmentDistance < 0.0)
													segmentDistance = 0.0;
												distanceRest -= sectorGroupDistance;
												if (distanceRest < 0.0)
													distanceRest = 0.0;
											}
											// The tariff row shows this group's tariff when the
											// group covers the final item.
											if (isLast)
											{
												tariff = tariffCurrent;
												isTariffSet = true;
											}
										}
									}
									if (!isApplied)
									{
										if (appliedSectorGroupIdSet == null)
											appliedSectorGroupIdSet = new HashSet<Integer>();
										appliedSectorGroupIdSet.add(sectorGroupId);
									}
									// Items of this group in the segment are marked charged, so
									// their effective distance is 0 in later checks.
									for (int k = firstIndex; k <= lastIndex && k < count; k++)
									{
										SectorGroupLengthItem segmentItem = sectorGroupLengthList.elementAt(k);
										if (!(segmentItem.getDistance() < 0.0) && segmentItem.hasSectorGroupId(sectorGroupId))
											segmentItem.setProcessed();
									}
								}
								else if (processedSectorGroupIdSet == null || !processedSectorGroupIdSet.contains(sectorGroupId))
								{
									if (processedSectorGroupIdSet == null)
										processedSectorGroupIdSet = new HashSet<Integer>();
									processedSectorGroupIdSet.add(sectorGroupId);
									Preferences.Taximeter taximeterSectorGroup = new Preferences.Taximeter();
									updateTaximeterFromSectorGroup(sectorGroupItem, taximeterSectorGroup, taximeterInitial);
									if (isCountryFound && !isCountryRoundTrip && !isCountryCostAdded)
									{
										taximeterInitial.setDefaultCostAdd(taximeterInitial.getDefaultCostAdd() + taximeterCountry.getDefaultCostAdd());
										taximeterInitial.setDefaultCostCoefficient(taximeterInitial.getDefaultCostCoefficient() * taximeterCountry.getDefaultCostCoefficient());
										isCountryCostAdded = true;
									}
									if (isCountryFound || taximeterSectorGroup.getDefaultTariff() >= 0.0)
									{
										// A country group on a round trip makes the segment and
										// rest use the round-trip tariff.
										if (isCountryFound && isCountryRoundTrip)
											isCountryRoundTripTariffExist = true;
										else
										{
											sectorTariffDefault = checkTariffValue(
													isCountryFound && !isCountryTariffSet ? taximeterCountry.getDefaultTariff() : -1.0,
													taximeterSectorGroup.getDefaultTariff(),
													checkTariffValue(
															taximeterInitial.getDefaultTariff(),
															taximeterInitial.getTariff()) * (isCountryFound ?
																	taximeterInitial.getDefaultTariffCoefficient() : 1.0) +
															(isCountryFound ? taximeterInitial.getDefaultTariffAdd() : 0.0));
											// The new default replaces the base, country and net
											// tariffs, so later net lines and segments keep it.
											taximeterInitial.setDefaultTariff(sectorTariffDefault);
											if (isCountryFound)
												taximeterCountry.setDefaultTariff(sectorTariffDefault);
											if (isNetTariffUsed)
											{
												netItemTariffs.setTariff(sectorTariffDefault);
												if (isCountryFound)
													netItemTariffs.setCountryTariff(sectorTariffDefault);
											}
											if (isCountryFound)
												isCountryTariffSet = true;
										}
									}
									tariffAdd += taximeterSectorGroup.getDefaultTariffAdd();
									tariffCoefficient *= taximeterSectorGroup.getDefaultTariffCoefficient();
								}							
							}
						}
					}

					// Charges the round-trip distance of this segment at the round-trip tariff,
					// falling back to the country tariff and then to the adjusted base tariff.
					if (isCountryRoundTrip)
					{
						final double tariffCurrent = checkTariffValue(
								isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariff() :
									taximeterCountryRoundTrip.getDefaultTariff(),
								isNetTariffUsed ? netItemTariffs.getCountryTariff() :
									taximeterCountry.getDefaultTariff(),
								checkTariffValue(
									isNetTariffUsed ? netItemTariffs.getTariff() : -1.0,
									taximeterInitial.getDefaultTariff(),
									taximeterInitial.getTariff()) * (taximeterInitial.getDefaultTariffCoefficient() *
									(isNetTariffUsed ? netItemTariffs.getTariffCoefficient() : 1.0)) +
								(taximeterInitial.getDefaultTariffAdd() + (isNetTariffUsed ? netItemTariffs.getTariffAdd() : 0.0))
								) * tariffCoefficient * taximeterCountryRoundTrip.getDefaultTariffCoefficient() *
								(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffCoefficient() : 1.0) +
								tariffAdd + taximeterCountryRoundTrip.getDefaultTariffAdd() +
								(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffAdd() : 0.0);
						if (distanceCountryRoundTrip > 0.0)
						{
							cost += distanceCountryRoundTrip / 1000.0 * tariffCurrent;
							if (cost < 0.0)
								cost = 0.0;
							segmentDistance -= distanceCountryRoundTrip;
							if (segmentDistance < 0.0)
								segmentDistance = 0.0;
							distanceRest -= distanceCountryRoundTrip;
							if (distanceRest < 0.0)
								distanceRest = 0.0;
						}
						if (isLastReachedWhileCountryRoundTrip || count == 0)
						{
							tariff = tariffCurrent;
							isTariffSet = true;
						}
					}

					// Charges the rest of the segment and lifts the cost to the minimal amount.
					// For example, 3000 m at 14 per km gives 42, which a minimal amount of 60
					// raises to 60.
					if (isMinimalDistanceReached || isNetLineReached)
					{
						isMinimalDistanceProcessed |= isMinimalDistanceReached;
						final double segmentTariff = checkTariffValue(
								isCountryRoundTripTariffExist ? 
									checkTariffValue(
										isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariff() : -1.0,
										taximeterCountryRoundTrip.getDefaultTariff(), taximeterCountryRoundTrip.getTariff()) : -1.0,
								isNetTariffUsed ? netItemTariffs.getTariff() : -1.0,
								taximeterInitial.getDefaultTariff(),
								taximeterInitial.getTariff()) *
								tariffCoefficient *
								(isCountryRoundTripTariffExist ?
									taximeterCountryRoundTrip.getDefaultTariffCoefficient() *
										(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffCoefficient() : 1.0) :
									taximeterInitial.getDefaultTariffCoefficient() *
										(isNetTariffUsed ? netItemTariffs.getTariffCoefficient() : 1.0)) +
								tariffAdd +
								(isCountryRoundTripTariffExist ?
									taximeterCountryRoundTrip.getDefaultTariffAdd() +
										(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffAdd() : 0.0) :
									taximeterInitial.getDefaultTariffAdd() +
										(isNetTariffUsed ? netItemTariffs.getTariffAdd() : 0.0));
						cost += segmentDistance / 1000.0 * segmentTariff;
						if (cost < minimalAmount)
							cost = minimalAmount;
						if (cost < 0.0)
							cost = 0.0;
						// Distance beyond the boundary is what the remaining segments and the
						// final rest still have to charge.
						distanceRest = distanceTotal - thresholdDistance;
						if (distanceRest < 0.0)
							distanceRest = 0.0;
						// the same item is processed once more after the threshold
						j--;
						if (!isTariffSet)
							tariff = segmentTariff;
						distanceProcessed = thresholdDistance;
						isDistanceCounted = true;
					}

					// The next segment starts at the item where this boundary fell.
					if (lastIndex < 0)
						lastIndex = 0;
					firstIndex = lastIndex;
					lastIndex = count;
				}

				// After crossing a net line, the next line is loaded; a default tariff set by a
				// sector group stays in force over the new line.
				if (isMinimalNetActive && !isMinimalNetDistanceOnly && isNetTariffUsed && !netItemTariffs.hasReachedEnd() && isNetLineReached)
				{
					isNetTariffUsed = netItemTariffs.findNextLine(minimalNetMap, itDistance);
					if (isNetTariffUsed && sectorTariffDefault >= 0.0)
						netItemTariffs.setTariff(sectorTariffDefault);
				}
			}

			// Distance after the last boundary is charged at the same tariff choice as a segment,
			// and that tariff is shown when no sector group set one.
			final double tariffRest = checkTariffValue(
					isCountryRoundTripTariffExist ?
					checkTariffValue(
							isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariff() : -1.0,
							taximeterCountryRoundTrip.getDefaultTariff(), taximeterCountryRoundTrip.getTariff()) : -1.0,
					isNetTariffUsed ? netItemTariffs.getTariff() : -1.0,
					taximeterInitial.getDefaultTariff(),
					taximeterInitial.getTariff()) * tariffCoefficient *
					(isCountryRoundTripTariffExist ?
							taximeterCountryRoundTrip.getDefaultTariffCoefficient() *
								(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffCoefficient() : 1.0) :
							taximeterInitial.getDefaultTariffCoefficient() *
								(isNetTariffUsed ? netItemTariffs.getTariffCoefficient() : 1.0)) +
					tariffAdd +
					(isCountryRoundTripTariffExist ?
							taximeterCountryRoundTrip.getDefaultTariffAdd() +
								(isNetTariffUsed ? netItemTariffs.getCountryRoundTripTariffAdd() : 0.0) :
							taximeterInitial.getDefaultTariffAdd() +
								(isNetTariffUsed ? netItemTariffs.getTariffAdd() : 0.0));
			cost += distanceRest / 1000.0 * tariffRest;
			if (cost < 0.0)
				cost = 0.0;
			if (!isTariffSet)
				tariff = tariffRest;
			
			// Minimal type 1 floors the whole distance cost at the end; type 2 floors it at the
			// minimal-distance boundary instead.
			if (minimalType == 1 && cost < minimalAmount)
				cost = minimalAmount;

			// Waiting beyond the free interval is charged per minute: 420000 ms with 120000 free
			// at 3 per minute gives 5 minutes, so 15.
			if (waitTime > this.taximeter.getWaitFreeInterval())
				waitCost = (waitTime - this.taximeter.getWaitFreeInterval()) / 60000.0 * getWaitAmount(true);
	
			// Minimal seating is added before the cost coefficient, while the cost add, markup add
			// and waiting cost are added after it.
			cost = (cost + (minimalSeating > 0.0 ? minimalSeating : 0.0)) * taximeterInitial.getDefaultCostCoefficient()
					+ (taximeterInitial.getDefaultCostAdd() + addCost + waitCost);
			if (isComponentVisible(containerMarkup))
				updateContainerMarkup(taximeterInitial.getDefaultCostAdd() + addCost,
						taximeterInitial.getDefaultCostCoefficient());

			// Idle time beyond its free interval is added after the cost coefficient, like
			// waiting.
			if (idleTime > this.taximeter.getIdleFreeInterval())
			{
				idleCost = (idleTime - this.taximeter.getIdleFreeInterval()) / 60000.0 * getIdleAmount(true);
				cost += idleCost;
			}

			// Without a tariff net, the cost is rounded and then lifted to the minimal order cost
			// if it falls below it; the rounded cost before the lift is kept for the small label
			// beside the total.
			if (!isMinimalNetActive && minimalOrderCost >= 0.0)
			{
				costMinimalOrderBase = cost <= 0.0 ? 0.0 : Utilities.mathDoubleRound(isCommitRequired ? cost : previousCost, 
						Preferences.getInstance().getRoundingDigit(),
						Preferences.getInstance().getRoundingMode(),
						Preferences.getInstance().getRoundingDenominator());
				cost = costMinimalOrderBase;
				isMinimalOrderCostUsed = true;
				isMinimalOrderCostApplied = costMinimalOrderBase < minimalOrderCost;
				if (isMinimalOrderCostApplied)
					cost = minimalOrderCost;
			}
			else
			{
				costMinimalOrderBase = -1.0;
				isMinimalOrderCostUsed = false;
				isMinimalOrderCostApplied = false;
			}

			// Final rounding with the configured digits, mode and denominator; without commit, the
			// previous cost is rounded instead, which keeps the shown fare unchanged.
			cost = cost <= 0.0 ? 0.0 : Utilities.mathDoubleRound(isCommitRequired ? cost : previousCost, 
				Preferences.getInstance().getRoundingDigit(),
				Preferences.getInstance().getRoundingMode(),
				Preferences.getInstance().getRoundingDenominator());

			if (isCommitRequired)
			{
				final Preferences.Taximeter.ClientDiscountPlanBase defaultClientDiscountPlanBase =
						this.taximeter.getDefaultClientDiscountPlanBase();
				final Vector<Preferences.Taximeter.ClientDiscountCustom> defaultClientDiscountCustomVector =
						this.taximeter.getDefaultClientDiscountCustomVector();
				final int defaultClientDiscountCustomVectorCount = defaultClientDiscountCustomVector == null ? 0 : defaultClientDiscountCustomVector.size();
				// The base plan applies only with a positive plan id and with bit 0x4000000 clear
				// in the order parameters.
				final boolean isClientDiscountPlanBaseUsable = defaultClientDiscountPlanBase != null
						&& Utilities.isIntegerPositive(defaultClientDiscountPlanBase.getPlanId())
						&& (getOrderParmeters() & 0x4000000) <= 0;
				int customIndex = 0;
				// 0 - custom discounts, 1 - base plan, 2 - accumulative plan, 3 - bonus trip plan
				for (int iDiscount = 0; iDiscount < 4; iDiscount += customIndex < defaultClientDiscountCustomVectorCount ? 0 : 1)
				{
					double discountValue;
					int parameters;
					int parameterValues;
					double discountMaximumAmount;
					double driverCompensationValue;
					double driverCompensationMaximumAmount;
					switch (iDiscount)
					{
					case 0:
					{
						if (customIndex >= defaultClientDiscountCustomVectorCount)
							continue;
						final Preferences.Taximeter.ClientDiscountCustom defaultClientDiscountCustom =
							defaultClientDiscountCustomVector.elementAt(customIndex);
						parameters = defaultClientDiscountCustom.getParameters();
						parameterValues = defaultClientDiscountCustom.getValueParameters();
						discountValue = defaultClientDiscountCustom.getDiscountValue();
						discountMaximumAmount = defaultClientDiscountCustom.getDiscountMaximumAmount();
						driverCompensationValue = defaultClientDiscountCustom.getDriverCompensationValue();
						driverCompensationMaximumAmount = defaultClientDiscountCustom.getDriverCompensationMaximumAmount();
						customIndex++;
						break;
					}
					case 1:
					{
						// Base plan modes 3 and 5 are handled by the accumulative and bonus trip
						// passes, not here.
						if (!isClientDiscountPlanBaseUsable)
							continue;
						final int mode = defaultClientDiscountPlanBase.getMode();
						if (mode == 3 || mode == 5)
							continue;
						parameters = defaultClientDiscountPlanBase.getParameters();
						parameterValues = defaultClientDiscountPlanBase.getValueParameters();
						discountValue = defaultClientDiscountPlanBase.getDiscountValue();
						discountMaximumAmount = defaultClientDiscountPlanBase.getDiscountMaximumAmount();
						driverCompensationValue = defaultClientDiscountPlanBase.getDriverCompensationValue();
						driverCompensationMaximumAmount = defaultClientDiscountPlanBase.getDriverCompensationMaximumAmount();
						break;
					}
					// The accumulative pass runs for base plan mode 3 or order additional bit 2.
					// It uses the base plan's discount when the accumulative balance is missing or
					// not positive, otherwise the balance. Value bit 1 is forced, so it always
					// counts as an amount. The order's own maximum can lower the cap.
					case 2:
					{
						final boolean isClientDiscountPlanBaseAccumulativeUsable;
						if (isClientDiscountPlanBaseUsable && defaultClientDiscountPlanBase.getMode() == 3)
							isClientDiscountPlanBaseAccumulativeUsable = true;
						else
						{
							if (orderData == null || (orderData.getAdditionalParameters() & 2) <= 0)
								continue;
							isClientDiscountPlanBaseAccumulativeUsable = false;
						}
						final Preferences.Taximeter.ClientDiscountPlanAccumulative defaultClientDiscountPlanAccumulative =
								this.taximeter.getDefaultClientDiscountPlanAccumulative();
						final boolean isPlanBaseAccumulativeUse = isClientDiscountPlanBaseAccumulativeUsable
							&& (defaultClientDiscountPlanAccumulative == null || defaultClientDiscountPlanAccumulative.getBalance() <= 0.0);
						discountValue = isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getDiscountValue() :
							defaultClientDiscountPlanAccumulative == null ? 0.0 : defaultClientDiscountPlanAccumulative.getBalance();
						if (discountValue <= 0.0)
							continue;
						final boolean isPlanAccumulativeUse = isPlanBaseAccumulativeUse
							|| Utilities.isIntegerPositive(defaultClientDiscountPlanAccumulative.getPlanId());
						parameters = isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getParameters() :
							isPlanAccumulativeUse ? defaultClientDiscountPlanAccumulative.getParameters() : 2;
						parameterValues = (isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getValueParameters() : 
							isPlanAccumulativeUse ? defaultClientDiscountPlanAccumulative.getValueParameters() : 0) | 1;
						discountMaximumAmount = isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getDiscountMaximumAmount() : 
							isPlanAccumulativeUse ? defaultClientDiscountPlanAccumulative.getDiscountMaximumAmount() : -1.0;
						if (orderData != null && orderData.getClientDiscountAccumulativeMaximumAmount() >= 0.0)
							discountMaximumAmount = discountMaximumAmount >= 0.0 ?
								Math.min(orderData.getClientDiscountAccumulativeMaximumAmount(), discountMaximumAmount) : 
									orderData.getClientDiscountAccumulativeMaximumAmount();
						driverCompensationValue = isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getDriverCompensationValue() : 
							isPlanAccumulativeUse ? defaultClientDiscountPlanAccumulative.getDriverCompensationValue() : 0.0;
						driverCompensationMaximumAmount = isPlanBaseAccumulativeUse ? defaultClientDiscountPlanBase.getDriverCompensationMaximumAmount() : 
							isPlanAccumulativeUse ? defaultClientDiscountPlanAccumulative.getDriverCompensationMaximumAmount() : -1.0;
						break;
					}
					// The bonus trip pass runs for base plan mode 5, or for order bit 4 without
					// bit 2, and needs trips left. Without a plan it gives a 100 percent discount
					// with no cap.
					case 3:
					{
						final boolean isClientDiscountPlanBaseBonusTripUsable;
						if (isClientDiscountPlanBaseUsable && defaultClientDiscountPlanBase.getMode() == 5)
							isClientDiscountPlanBaseBonusTripUsable = true;
						else
						{
							if (orderData == null || (orderData.getAdditionalParameters() & 4) <= 0
									|| (orderData.getAdditionalParameters() & 2) > 0)
								continue;
							isClientDiscountPlanBaseBonusTripUsable = false;
						}
						final Preferences.Taximeter.ClientDiscountPlanBonusTrip defaultClientDiscountPlanBonusTrip =
								this.taximeter.getDefaultClientDiscountPlanBonusTrip();
						if (defaultClientDiscountPlanBonusTrip == null || defaultClientDiscountPlanBonusTrip.getTripCount() <= 0)
							continue;
						final boolean isPlanBaseBonusTripUse = isClientDiscountPlanBaseBonusTripUsable
								&& defaultClientDiscountPlanBonusTrip.getDiscountValue() == 0.0;
						final boolean isPlanBonusTripUse = isPlanBaseBonusTripUse
								|| Utilities.isIntegerPositive(defaultClientDiscountPlanBonusTrip.getPlanId());
						parameters = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getParameters() : 
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getParameters() : 2;
						parameterValues = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getValueParameters() : 
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getValueParameters() : 0;
						discountValue = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getDiscountValue() :
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getDiscountValue() : 100.0;
						discountMaximumAmount = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getDiscountMaximumAmount() : 
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getDiscountMaximumAmount() : -1.0;
						driverCompensationValue = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getDriverCompensationValue() : 
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getDriverCompensationValue() : 0.0;
						driverCompensationMaximumAmount = isPlanBaseBonusTripUse ? defaultClientDiscountPlanBase.getDriverCompensationMaximumAmount() : 
							isPlanBonusTripUse ? defaultClientDiscountPlanBonusTrip.getDriverCompensationMaximumAmount() : -1.0;
						break;
					}
					default:
						continue;
					}
					// A zero discount would only add an empty entry, so it is skipped before any
					// field changes.
					if (discountValue == 0.0)
						continue;
					if (iDiscount == 3)
						isClientDiscountPlanBonusTripUsed = true;
					// Discounts chain: each works on the cost left by the previous one. Custom
					// discounts reduce the cost without adding to discountAmount, and the
					// accumulative pass also adds to discountAccumulativeAmount.
					cost = updateCostProcessDiscount(cost, minimalAmount,
							parameters, parameterValues, discountValue, discountMaximumAmount,
							driverCompensationValue, driverCompensationMaximumAmount,
							true, iDiscount == 2, iDiscount != 0);
					// The same discount is applied to the cost before the minimal order cost lift,
					// for the label only, without touching the discount fields.
					if (isMinimalOrderCostApplied)
						costMinimalOrderBase = updateCostProcessDiscount(costMinimalOrderBase, minimalAmount,
								parameters, parameterValues, discountValue, discountMaximumAmount,
								driverCompensationValue, driverCompensationMaximumAmount,
								false, iDiscount == 2, iDiscount != 0);
				}
			}
			else
			{
				discountAmount = discountAmountInitial;
				discountText = discountTextInitial;
				isClientDiscountPlanBonusTripUsed = isClientDiscountPlanBonusTripUsedInitial;
				discountDriverCompensationAmount = discountDriverCompensationAmountInitial;
				discountAccumulativeAmount = discountAccumulativeAmountInitial;
			}
		}
		else
		{
			// Without a tariff set and without commit, every shown value is put back and the
			// markup row is cleared. The minimal values are reset so the minimal row shows zero.
			if (!isCommitRequired)
			{
				cost = previousCost;
				discountAmount = discountAmountInitial;
				discountText = discountTextInitial;
				isClientDiscountPlanBonusTripUsed = isClientDiscountPlanBonusTripUsedInitial;
				discountDriverCompensationAmount = discountDriverCompensationAmountInitial;
				discountAccumulativeAmount = discountAccumulativeAmountInitial;
				if (isComponentVisible(containerMarkup))
					updateContainerMarkup(0, 0);
			}
			minimalAmount = 0;
			minimalDistance = 0;
			minimalType = 2;
			costMinimalOrderBase = -1.0;
			minimalOrderCost = -1.0;
			isMinimalOrderCostUsed = false;
			isMinimalOrderCostApplied = false;
		}

		// A change is detected against the values saved before the pass, so only real changes are
		// written.
		final boolean isCostChanged = previousCost != cost;
		final boolean isDiscountChanged = discountAmount != discountAmountInitial
				|| Comparator.compare(discountText, discountTextInitial) != 1
				|| isClientDiscountPlanBonusTripUsed != isClientDiscountPlanBonusTripUsedInitial
				|| discountDriverCompensationAmount != discountDriverCompensationAmountInitial
				|| discountAccumulativeAmount != discountAccumulativeAmountInitial;

		// The discount label is refreshed when discounts changed, and always without commit,
		// because the old text was put back then.
		if (isComponentVisible(containerCost))
		{
			updateContainerCost(isDiscountChanged || !isCommitRequired);
			if (isCommitRequired)
				updateContainerCostMinimal(isMinimalOrderCostUsed ? (isMinimalOrderCostApplied ? costMinimalOrderBase : cost) : -1.0);
		}
		if (isComponentVisible(containerMinimal))
			updateContainerMinimal(minimalSeating, minimalAmount, minimalDistance, minimalType, isMinimalOrderCostUsed ? minimalOrderCost : -1.0);

		// Only committed passes touch the preferences, and only the values that changed. An empty
		// discount text is removed rather than stored.
		if (isCommitRequired)
		{
			SharedPreferences.Editor editor = null;
			if (isCostChanged || isDiscountChanged)
			{
				editor = getPrivatePreferences().edit();
				if (isCostChanged)
					editor = editor.putFloat("cost", (float)cost);
				if (isDiscountChanged)
				{
					editor = editor.putFloat("discountAmount", (float)discountAmount);
					editor = Utilities.isStringEmpty(discountText, false) ? editor.remove("discountText") : editor.putString("discountText", discountText);
					editor = editor.putBoolean("isClientDiscountPlanBonusTripUsed", isClientDiscountPlanBonusTripUsed);
					editor = editor.putFloat("discountDriverCompensationAmount", (float)discountDriverCompensationAmount);
					editor = editor.putFloat("discountAccumulativeAmount", (float)discountAccumulativeAmount);
				}
			}
			if (editor != null)
				editor.apply();
		}
	}

	/**
	 * Applies one discount and returns the reduced cost. An amount discount is subtracted and
	 * floored at the minimal amount unless parameter bit 0x02 is set: 100 minus 15 with a minimal
	 * amount of 90 gives 90. A percentage leaves the minimal part whole: 10 percent of 100 with
	 * minimal 60 gives 60 + 40 × 0.9 = 96. Waiting cost is scaled too.
	 */
	private double updateCostProcessDiscount(double cost, double minimalAmount,
			int parameters, int parameterValues, double discountValue, double discountMaximumAmount,
			double driverCompensationValue, double driverCompensationMaximumAmount,
			boolean isResultRequired, boolean isClientDiscountAccumulative, boolean isDiscountAmountCounted)
	{
		double waitCostResult = waitCost;
		boolean isDiscountPercentage = true;
		boolean isDiscountTextPercentage = false;
		final boolean isMinimalAmountIgnored = (parameters & 0x02) > 0;
		double discountPercentage;
		double costResult;
		if ((parameterValues & 1) > 0) // discount value is an amount
		{
			final double costDiscounted = cost - Utilities.mathDoubleRound(discountValue, (byte)2);
			costResult = isMinimalAmountIgnored || !(minimalAmount > 0.0) || !(costDiscounted < minimalAmount) ?
					costDiscounted : minimalAmount;
			discountPercentage = 0.0;
			isDiscountPercentage = false;
		}
		else
		{
			discountPercentage = Utilities.mathDoubleRound(discountValue, (byte)2);
			final double discountRatio = 1.0 - discountPercentage / 100.0;
			waitCostResult *= discountRatio;
			if (isMinimalAmountIgnored)
				costResult = cost * discountRatio;
			else
				costResult = (minimalAmount > 0.0 ? minimalAmount : 0.0) +
					(minimalAmount > 0.0 ? cost > minimalAmount ? cost - minimalAmount : 0.0 : cost) * discountRatio;
		}

		// The reduced cost is rounded like the fare, so the discount amount below is the
		// difference between rounded values.
		costResult = costResult <= 0.0 ? 0.0 :
			Utilities.mathDoubleRound(costResult, Preferences.getInstance().getRoundingDigit(),
					Preferences.getInstance().getRoundingMode(),
					Preferences.getInstance().getRoundingDenominator());

		double discountAmountResult = cost > costResult ? cost - costResult : 0.0;
		// A cap raises the cost back: 20 percent of 100 gives 80, and a cap of 15 makes it 85. A
		// capped percentage is shown as an amount, because the shown percentage would no longer be
		// true.
		if (discountMaximumAmount >= 0.0 && discountAmountResult > discountMaximumAmount)
		{
			final double costLimited = costResult + (discountAmountResult - discountMaximumAmount);
			costResult = costLimited <= 0.0 ? 0.0 :
				Utilities.mathDoubleRound(costLimited, Preferences.getInstance().getRoundingDigit(),
					Preferences.getInstance().getRoundingMode(),
					Preferences.getInstance().getRoundingDenominator());
			discountAmountResult = cost - costResult;
		}
		else
			isDiscountTextPercentage = isDiscountPercentage;

		double driverCompensation;
		// Driver compensation needs parameter bit 0x04 and a real discount. Bit 0x08 pays a fixed
		// value; otherwise it is a percentage of the discount, so 50 of a 20 discount gives 10,
		// limited by a positive maximum.
		if ((parameters & 0x04) > 0 && driverCompensationValue > 0.0 && discountAmountResult > 0.0)
		{
			driverCompensation = (parameters & 0x08) > 0 ? driverCompensationValue :
				driverCompensationValue / 100.0 * discountAmountResult;
			if (driverCompensationMaximumAmount > 0.0 && driverCompensation > driverCompensationMaximumAmount)
				driverCompensation = driverCompensationMaximumAmount;
		}
		else driverCompensation = 0.0;
		
		// Only the real cost pass changes fields; the pass for the minimal order cost label only
		// needs the returned cost.
		if (isResultRequired)
		{
			this.waitCost = waitCostResult;
			if (isDiscountAmountCounted)
				discountAmount += discountAmountResult;
			if (isClientDiscountAccumulative)
				discountAccumulativeAmount += discountAmountResult;
			discountDriverCompensationAmount += driverCompensation;
			discountText = appendDiscountText(discountText, isDiscountTextPercentage,
					isDiscountTextPercentage ? discountPercentage : discountAmountResult);
		}

		return costResult;
	}

	/**
	 * A zero value leaves the text unchanged. A positive value is written with a minus sign and a
	 * negative one with a plus, as a percentage with % or as a currency amount, separated from
	 * earlier entries by a space.
	 */
	private String appendDiscountText(String discountText, boolean isDiscountPercentage, double discountValue)
	{
		if (discountValue == 0.0)
			return discountText;
		return String.format("%s%s%s", Utilities.isStringEmpty(discountText, false) ? "" : discountText + " ",
			discountValue > 0.0 ? "-" : "+", isDiscountPercentage ?
				String.format("%s%%", Utilities.doubleToString(discountValue, -1, false)) :
					Utilities.currencyToString(discountValue, (byte)-1, false));
	}

	/**
	 * The label is shown only while there is discount text, and it is removed from the cost
	 * container otherwise. It expects the cost container to exist, which getContainerCost ensures.
	 */
	private void updateContainerCostDiscount()
	{
		if (Utilities.isStringEmpty(discountText, false))
			checkComponent(false, containerCost.getContainerMain(), labelDiscount, null);
		else
		{
			labelDiscount.setText(discountText);
			checkComponent(true, containerCost.getContainerMain(), labelDiscount, BorderLayout.EAST);
		}
	}

	/**
	 * A negative value hides the label; otherwise it shows the cost before the minimal order cost
	 * after a slash.
	 */
	private void updateContainerCostMinimal(double costMinimalOrderBase)
	{
		if (costMinimalOrderBase < 0.0)
		{
			checkComponent(false, containerCost.getContainerValue(), labelCostMinimal, null);
			return;
		}
		labelCostMinimal.setText(String.format(" / %s", Utilities.currencyToString(costMinimalOrderBase, (byte)-1, false)));
		checkComponent(true, containerCost.getContainerValue(), labelCostMinimal, BorderLayout.EAST);
	}

	private void updateContainerCost(boolean isUpdateDiscountAlso)
	{
		containerCost.getLabel().setValue(0, Utilities.currencyToString(cost, Preferences.getInstance().getRoundingDigit()));
		if (isUpdateDiscountAlso)
			updateContainerCostDiscount();
	}

	/**
	 * The coefficient is shown as a percentage change, so 1.15 shows 15 percent, followed by the
	 * add amount when both are present. With a coefficient of 1, the add amount alone is shown,
	 * even when it is 0.
	 */
	private void updateContainerMarkup(double addCost, double coefficient)
	{
		final String coefficientStringValue = coefficient == 1.0 ? "" : 
				Utilities.doubleToString(Utilities.mathDoubleRound(coefficient * 100.0, (byte)2) - 100.0, 2) + "%";
		containerMarkup.getLabel().setValue(0, coefficientStringValue + 
				(addCost == 0.0 || Utilities.isStringEmpty(coefficientStringValue, false) ? "" : " + ") +
				(addCost == 0.0 && !Utilities.isStringEmpty(coefficientStringValue, false) ? "" : Utilities.currencyToString(addCost, (byte)-1)));
	}

	/**
	 * Shows seating plus minimal amount, then the minimal distance in kilometres unless the type
	 * is 1, then the minimal order cost as an upper mark. A negative minimal amount is shown as 0.
	 */
	private void updateContainerMinimal(double minimalSeating, double minimalAmount, double minimalDistance, int minimalType, double minimalOrderCost)
	{
		minimalAmount = minimalAmount < 0.0 ? 0.0 : minimalAmount;
		String text = (minimalSeating > 0 ? Utilities.currencyToString(minimalSeating, (byte)-1) + " + " : "") +
				Utilities.currencyToString(minimalAmount, (byte)-1);
		if (minimalDistance >= 0.0 && minimalType != 1)
			text += "/" + Utilities.doubleToString(minimalDistance / 1000.0, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT");
		if (minimalOrderCost >= 0.0)
			text += " <= " + Utilities.currencyToString(minimalOrderCost, (byte)-1);
		containerMinimal.getLabel().setValue(0, text);
	}

	/**
	 * Applies every group that is eligible for sector 0 under the country rule, in list order, so
	 * later groups can override earlier ones.
	 */
	private void updateTaximeterCountry(Preferences.Taximeter taximeterCountry, Preferences.Taximeter taximeter)
	{
		Preferences.Taximeter taximeterMain = Preferences.getInstance().getTaximeter();
		if (taximeterMain == null)
			return;
		Vector<Preferences.Taximeter.SectorGroupItem> sectorGroupVector = taximeterMain.getSectorGroupVector();
		if (sectorGroupVector == null)
			return;
		boolean isAutomaticSectorGroupEnabled = isAutomaticSectorGroupEnabled();
		Enumeration<Preferences.Taximeter.SectorGroupItem> enumSectorGroup = sectorGroupVector.elements();
		Preferences.Taximeter.SectorGroupItem sectorGroupItem;
		while (enumSectorGroup.hasMoreElements())
		{
			sectorGroupItem = enumSectorGroup.nextElement();
			if (sectorGroupItem != null && sectorGroupItem.isSectorEligible(0, isAutomaticSectorGroupEnabled, true))
				updateTaximeterFromSectorGroup(sectorGroupItem, taximeterCountry, taximeter);
		}
	}

	/**
	 * Modes 3 and 4 go to the secondary set and the others to the primary. Passing null for the
	 * secondary drops a group's cost change, which updateCost uses to apply it only once.
	 */
	private void updateTaximeterFromSectorGroup(Preferences.Taximeter.SectorGroupItem sectorGroupItem, 
			Preferences.Taximeter taximeterToUpdate, Preferences.Taximeter taximeterToUpdateSecondary)
	{
		if (sectorGroupItem == null)
			return;
		switch (sectorGroupItem.getMode())
		{
		case 3: // cost modes go to the secondary taximeter
		case 4:
			if (taximeterToUpdateSecondary != null)
				taximeterToUpdateSecondary.updateTariff(sectorGroupItem.getMode(), sectorGroupItem.getAmount());
			break;
		default:
			if (taximeterToUpdate != null)
				taximeterToUpdate.updateTariff(sectorGroupItem.getMode(), sectorGroupItem.getAmount());
			break;
		}
	}

	/**
	 * A non-positive id is always country. A positive id is country only in automatic mode and
	 * only when some group marks it eligible under the country rule; in manual mode it is city.
	 */
	private boolean isSectorIdCountry(int sectorId, boolean isAutomaticSectorGroupEnabled)
	{
		if (!Utilities.isIntegerPositive(sectorId))
			return true;
		if (isAutomaticSectorGroupEnabled)
		{
			Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			if (taximeter != null)
			{
				Vector<Preferences.Taximeter.SectorGroupItem> sectorGroupVector = taximeter.getSectorGroupVector();
				if (sectorGroupVector != null)
				{
					Enumeration<Preferences.Taximeter.SectorGroupItem> enumSectorGroup = sectorGroupVector.elements();
					Preferences.Taximeter.SectorGroupItem sectorGroupItem;
					while (enumSectorGroup.hasMoreElements())
					{
						sectorGroupItem = enumSectorGroup.nextElement();
						if (sectorGroupItem != null && sectorGroupItem.isSectorEligible(sectorId, isAutomaticSectorGroupEnabled, true))
							return true;
					}
				}				
			}
		}
		return false;
	}

	private void updateTaximeter()
	{
		updateTaximeter(true);
	}

	private void updateTaximeter(boolean doClear)
	{
		updateTaximeter(doClear, true);
	}

	public void updateTaximeter(boolean doClear, boolean isToSetUpdatedOrder)
	{
		updateTaximeter(doClear, isToSetUpdatedOrder, null);
	}

	/**
	 * Rebuilds the working tariffs from the global settings. For a positive order the order's own
	 * tariffs are layered on top, then the markups whose mask bits are set, and for trips without
	 * an order the car type adjustments. A stopped trip is not rebuilt when clearing was asked, so
	 * its final tariffs stay. The layout is rebuilt and the cost recomputed, committed only when
	 * isToSetUpdatedOrder is set.
	 */
	public void updateTaximeter(boolean doClear, boolean isToSetUpdatedOrder, OrderData orderDataSource)
	{
		if (doClear && isStopped())
			return;
		if (isToSetUpdatedOrder && orderDataSource != null)
			insureOrderData().set(orderDataSource);
		final boolean isTaximeterNull = taximeter == null;
		
		taximeter = new Preferences.Taximeter(Preferences.getInstance().getTaximeter());

		// The first build of a form that was not restored picks the default car type without
		// starting a second rebuild.
		if (isTaximeterNull && !_isRestored)
			setOrderDateCarTypeData(false);

		final int orderId = getOrderId();

		if (Utilities.isIntegerPositive(orderId))
			taximeter.set(orderData.getTaximeter(), true);
		
		if (orderData != null)
		{
			Vector<Preferences.Taximeter.MarkupItem> markupVector = taximeter.getMarkupList();
			if (markupVector != null && !markupVector.isEmpty())
			{
				final Enumeration<Preferences.Taximeter.MarkupItem> enumeration = markupVector.elements();
				while (enumeration.hasMoreElements())
				{
					final Preferences.Taximeter.MarkupItem item = enumeration.nextElement();
					if (item != null && (orderData.getParameters() & item.getMask()) > 0)
					{
						taximeter.updateTariff(item.getMode(), item.getAmount());
					}
				}
			}
		
			if (!Utilities.isIntegerPositive(orderId))
			{
				final int carTypeId = getOrderCarTypeId();
				if (Utilities.isIntegerPositive(carTypeId))
				{
					Vector<Preferences.Taximeter.CarTypeItem> carTypeVector = taximeter.getCarTypeList();
					if (carTypeVector != null && !carTypeVector.isEmpty())
					{
						final Enumeration<Preferences.Taximeter.CarTypeItem> enumeration = carTypeVector.elements();
						while (enumeration.hasMoreElements())
						{
							final Preferences.Taximeter.CarTypeItem item = enumeration.nextElement();
							if (item != null && item.getId() == carTypeId)
							{
								// The car type applies its tariff when it is not negative, then
								// its tariff add, tariff coefficient, cost add and cost
								// coefficient through the same updateTariff modes the markups use.
								if (item.getTariff() >= 0.0f)
									taximeter.updateTariff(0, item.getTariff());
								taximeter.updateTariff(1, item.getTariffAdd());
								taximeter.updateTariff(2, item.getTariffCoefficient());
								taximeter.updateTariff(3, item.getCostAdd());
								taximeter.updateTariff(4, item.getCostCoefficient());
								if (item.getWaitAmount() > 0.0f)
									taximeter.setDefaultWaitAmount(item.getWaitAmount());
								taximeter.setDefaultWaitAmountAdd(taximeter.getDefaultWaitAmountAdd() + item.getWaitAmountAdd());
								taximeter.setDefaultWaitAmountCoefficient(taximeter.getDefaultWaitAmountCoefficient() * item.getWaitAmountCoefficient());
								taximeter.setDefaultMinimalType(item.getMinimalType());
								if (item.getMinimalDistance() >= 0.0f)
									taximeter.setDefaultMinimalDistance(item.getMinimalDistance());
								if (item.getMinimalAmount() > 0.0f)
									taximeter.setDefaultMinimalAmount(item.getMinimalAmount());
								taximeter.setDefaultMinimalAmountAdd(taximeter.getDefaultMinimalAmountAdd() + item.getMinimalAmountAdd());
								taximeter.setDefaultMinimalAmountCoefficient(taximeter.getDefaultMinimalAmountCoefficient() * item.getMinimalAmountCoefficient());
								// Country mode 1 adds to the tariff, 2 multiplies its coefficient,
								// 3 adds to the cost, 4 multiplies the cost coefficient, and any
								// other mode sets the country tariff. Neutral values leave the
								// settings untouched.
								switch (item.getCountryMode())
								{
								case 1:
									if (item.getCountryValue() != 0.0f)
										taximeter.setDefaultCountryTariffAdd(taximeter.getDefaultCountryTariffAdd() + item.getCountryValue());
									break;
								case 2:
									if (item.getCountryValue() != 1.0f)
										taximeter.setDefaultCountryTariffCoefficient(taximeter.getDefaultCountryTariffCoefficient() * item.getCountryValue());
									break;
								case 3:
									if (item.getCountryValue() != 0.0f)
										taximeter.setDefaultCountryCostAdd(taximeter.getDefaultCountryCostAdd() + item.getCountryValue());
									break;
								case 4:
									if (item.getCountryValue() != 1.0f)
										taximeter.setDefaultCountryCostCoefficient(taximeter.getDefaultCountryCostCoefficient() * item.getCountryValue());
									break;
								default:
									if (item.getCountryValue() >= 0.0f)
										taximeter.setDefaultCountryTariff(item.getCountryValue());
									break;
								}
								switch (item.getCountryRoundTripMode())
								{
								case 1:
									if (item.getCountryRoundTripValue() != 0.0f)
										taximeter.setDefaultCountryRoundTripTariffAdd(taximeter.getDefaultCountryRoundTripTariffAdd() + item.getCountryRoundTripValue());
									break;
								case 2:
									if (item.getCountryRoundTripValue() != 1.0f)
										taximeter.setDefaultCountryRoundTripTariffCoefficient(taximeter.getDefaultCountryRoundTripTariffCoefficient() * item.getCountryRoundTripValue());
									break;
								case 3:
									if (item.getCountryRoundTripValue() != 0.0f)
										taximeter.setDefaultCountryRoundTripCostAdd(taximeter.getDefaultCountryRoundTripCostAdd() + item.getCountryRoundTripValue());
									break;
								case 4:
									if (item.getCountryRoundTripValue() != 1.0f)
										taximeter.setDefaultCountryRoundTripCostCoefficient(taximeter.getDefaultCountryRoundTripCostCoefficient() * item.getCountryRoundTripValue());
									break;
								default:
									if (item.getCountryRoundTripValue() >= 0.0f)
										taximeter.setDefaultCountryRoundTripTariff(item.getCountryRoundTripValue());
									break;
								}
								doDisableTariffNet |= (item.getParameters() & 4) > 0;
								break;
							}
						}
					}				
				}
			}
		}
		
		// Layout comes first, so the rows that updateCost and updateContainers write to are
		// attached.
		sizeChanged(0, 0);
		updateCost(isToSetUpdatedOrder);
		updateContainers(false, false);
	}

	/**
	 * All persisted trip state lives in one private Android SharedPreferences file. Writes use
	 * apply(), which saves in the background, so code reads current values from the fields, not
	 * back from the preferences.
	 */
	private SharedPreferences getPrivatePreferences()
	{
		return AndroidNativeUtil.getActivity().getSharedPreferences("taximeter", Context.MODE_PRIVATE);
	}

	public void clearValues()
	{
		clearValues(true);
	}

	private void clearValues(boolean updateContainers)
	{
		clearValues(updateContainers, true);
	}

	/**
	 * Stops a running trip first, which also sends its stop message and tries to register. It then
	 * resets every counter and result and recomputes the displayed tariff from the working set.
	 * restore() passes false so the stored trip survives until it is read.
	 */
	private void clearValues(boolean updateContainers, boolean clearPreferencesNeeded)
	{
		stop();
		isRegisteredUser = false;
		buttonCloseDisabledTill = 0;
		_isRestored = false;
		waitTime = 0;
		waitStartDateTime = 0;
		idleTime = 0;
		idleStartDateTime = 0;
		startDateTime = 0;
		stopDateTime = 0;
		registerDateTime = 0;
		previousPoint = null;
		previousPointDateTime = 0;
		startPoint = null;
		finishPoint = null;
		speed = 0.0f;
		cost = 0.0;
		distance = 0.0f;
		distanceCountry = 0.0f;
		addCost = 0.0;
		idleCost = 0.0;
		waitCost = 0.0;
		discountAmount = 0.0;
		discountText = null;
		isClientDiscountPlanBonusTripUsed = false;
		discountAccumulativeAmount = 0.0;
		discountDriverCompensationAmount = 0.0;
		time = 0;
		isCountryRoundTrip = false;
		sectorGroupLengthList = null;
		doDisableTariffNet = false;
		tariff = taximeter == null ? 0.0 : (taximeter.getDefaultTariff() >= 0.0 ? taximeter.getDefaultTariff() : 
			(taximeter.getTariff() >= 0.0f ? taximeter.getTariff() : 0)
				) * taximeter.getDefaultTariffCoefficient() + taximeter.getDefaultTariffAdd();
		if (clearPreferencesNeeded)
			getPrivatePreferences().edit().clear().apply();
		// With updateContainers set, the order is cleared and the default car type chosen again,
		// which rebuilds the tariffs and recomputes the cost.
		updateContainers(updateContainers, true);
		// Makes sure the cost container and its extra labels exist before they are updated.
		getContainerCost();
		updateContainerCostDiscount();
		updateContainerCostMinimal(-1.0);
	}

	private void updateContainers(boolean doRestart, boolean doUpdateCostAlso)
	{
		if (isComponentVisible(containerTime))
			containerTime.getLabel().setValue(0, Utilities.timeDifferenceToString(time, true, true, true, false));
		if (isComponentVisible(containerIdle))
			containerIdle.getLabel().setValue(0, Utilities.timeDifferenceToString(idleTime, true, true, true, false));
		if (isComponentVisible(containerWait))
			containerWait.getLabel().setValue(0, Utilities.timeDifferenceToString(waitTime, true, true, true, false));
		if (isComponentVisible(containerSpeed))
			containerSpeed.getLabel().setValue(0, 
					Utilities.doubleToString(speed, 1) + " " + 
						Application.getInstance().localization_getValue("KILOMETER_SHORT") + "/" +
						Application.getInstance().localization_getValue("HOUR_SHORT"));
		if (isComponentVisible(containerDistance))
			containerDistance.getLabel().setValue(0, 
					Utilities.doubleToString(distance / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		if (isComponentVisible(containerDistanceCountry))
			containerDistanceCountry.getLabel().setValue(0, 
					Utilities.doubleToString(distanceCountry / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		// A restart clears the order and lets setOrderDateCarTypeData recompute through
		// updateTaximeter; otherwise the cost is recomputed only when asked.
		if (doRestart && orderData != null)
		{
			orderData.clear();
			setOrderDateCarTypeData();
		}
		else if (doUpdateCostAlso)
			updateCost();
		updateButtonToggle();
		updateButtonCountryText();
		updateCountryRoundTripComponents();
		updateButtonWaitText();
		updateContainerTariff();
	}
	
	public boolean isStarted()
	{
		return startDateTime != 0;
	}

	public boolean isStopped()
	{
		// Each later state also needs the earlier timestamps, so clearing startDateTime alone
		// makes the trip count as not started.
		return isStarted() && stopDateTime != 0;
	}

	public boolean isRegistered()
	{
		return isStarted() && isStopped() && registerDateTime != 0;
	}

	public int getOrderId()
	{
		if (orderData == null)
			return 0;
		int orderId = orderData.getId();
		return Utilities.isIntegerPositive(orderId) ? orderId : 0;
	}

	public double getOrderCost()
	{
		return cost;
	}

	public double getOrderDistance()
	{
		return distance;
	}
	
	public double getOrderDistanceCountry()
	{
		return distanceCountry;
	}

	public double getOrderAddCost()
	{
		return addCost;
	}
	
	/**
	 * Waiting and idle time together, in whole minutes: 150000 ms gives 2.
	 */
	public long getOrderWaitTime()
	{
		return (waitTime + idleTime) / 60000;
	}

	public double getOrderWaitCost()
	{
		return waitCost + idleCost;
	}

	public double getOrderDiscountAmount()
	{
		return discountAmount;
	}

	public double getOrderDiscountAccumulativeAmount()
	{
		return discountAccumulativeAmount;
	}

	public double getOrderDiscountDriverCompensationAmount()
	{
		return discountDriverCompensationAmount;
	}

	/**
	 * Bit 0x40000 always reflects the round-trip button, whatever the stored order parameters say.
	 */
	public int getOrderParmeters()
	{
		return (orderData == null ? 0 : orderData.getParameters() & (~0x40000)) |
				(isCountryRoundTrip ? 0x40000 : 0);
	}

	/**
	 * Bit 8 always reflects whether the bonus trip discount was applied in the last committed
	 * pass.
	 */
	public int getOrderAdditionalParmeters()
	{
		return (orderData == null ? 0 : orderData.getAdditionalParameters() & (~8)) |
				(isClientDiscountPlanBonusTripUsed ? 8 : 0);
	}

	public int getOrderCarTypeId()
	{
		if (orderData == null)
			return 0;
		else return orderData.getCarTypeId();		
	}

	public long getOrderTime()
	{
		return time / 60000;
	}
	
	public Container getContainerButtons()
	{
		if (containerButtons == null)
			containerButtons = new Container();
		return containerButtons;
	}

	public Container getContainerValues()
	{
		if (containerValues == null)
			containerValues = new Container();
		return containerValues;
	}

	private void setButtonUIID(Component button)
	{
		if (button != null)
			button.setUIID("TouchCommand");
	}

	private Button createButton(String caption) { return createButton(caption, null); }
	
	/**
	 * An existing button may be passed in to get this form as listener and the shared style.
	 */
	private Button createButton(String caption, Button button)
	{
		if (button == null)
			button = new Button(caption);
		button.addActionListener(this);
		setButtonUIID(button);
		return button;
	}

	public Button getButtonToggle()
	{
		if (buttonToggle == null)
			buttonToggle = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_START"));
		return buttonToggle;
	}

	public Button getButtonMarkupList()
	{
		if (buttonMarkupList == null)
			buttonMarkupList = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_MARKUPS"));
		return buttonMarkupList;
	}

	public Button getButtonWait()
	{
		if (buttonWait == null)
			buttonWait = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_WAIT"));
		return buttonWait;
	}

	public Button getButtonCountry()
	{
		if (buttonCountry == null)
			buttonCountry = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_CITY"));
		return buttonCountry;
	}

	/**
	 * Uses a ButtonPress so the round-trip state can be shown as a pressed state by
	 * updateCountryRoundTripComponents.
	 */
	public Button getButtonCountryRoundTrip()
	{
		if (buttonCountryRoundTrip == null)
		{
			buttonCountryRoundTrip = new ButtonPress(Application.getInstance().localization_getValue("TAXIMETER_FORM_COUNTRY_ROUND_TRIP"));
			buttonCountryRoundTrip.addActionListener(this);
			setButtonUIID(buttonCountryRoundTrip);
		}
		return buttonCountryRoundTrip;
	}

	public Button getButtonCarType()
	{
		if (buttonCarType == null)
			buttonCarType = createButton(Application.getInstance().localization_getValue("TAXIMETER_FORM_CAR_TYPE"));
		return buttonCarType;
	}

	/**
	 * Each value row is created once and reused across layout rebuilds; its label is written
	 * through setValue(0, ...).
	 */
	public ContainerValue getContainerTime()
	{
		if (containerTime == null)
		{
			containerTime = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_TIME"));
			containerTime.addActionListener(this);
			containerTime.getLabel().setAddBrackets(false);
			containerTime.setUIID("Label");
		}
		return containerTime;
	}

	public ContainerValue getContainerTariff()
	{
		if (containerTariff == null)
		{
			containerTariff = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_TARIFF"));
			containerTariff.addActionListener(this);
			containerTariff.getLabel().setAddBrackets(false);
			containerTariff.setUIID("Label");
		}
		return containerTariff;
	}

	public ContainerValue getContainerMinimal()
	{
		if (containerMinimal == null)
		{
			containerMinimal = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_MINIMAL"));
			containerMinimal.addActionListener(this);
			containerMinimal.getLabel().setAddBrackets(false);
			containerMinimal.setUIID("Label");
		}
		return containerMinimal;
	}

	public ContainerValue getContainerIdle()
	{
		if (containerIdle == null)
		{
			containerIdle = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_IDLE"));
			containerIdle.addActionListener(this);
			containerIdle.getLabel().setAddBrackets(false);
			containerIdle.setUIID("Label");
		}
		return containerIdle;
	}

	public ContainerValue getContainerWait()
	{
		if (containerWait == null)
		{
			containerWait = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_WAIT"));
			containerWait.addActionListener(this);
			containerWait.getLabel().setAddBrackets(false);
			containerWait.setUIID("Label");
		}
		return containerWait;
	}

	public ContainerValue getContainerSpeed()
	{
		if (containerSpeed == null)
		{
			containerSpeed = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_SPEED"));
			containerSpeed.addActionListener(this);
			containerSpeed.getLabel().setAddBrackets(false);
			containerSpeed.setUIID("Label");
		}
		return containerSpeed;
	}

	public ContainerValue getContainerDistance()
	{
		if (containerDistance == null)
		{
			containerDistance = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_DISTANCE"));
			containerDistance.addActionListener(this);
			containerDistance.getLabel().setAddBrackets(false);
			containerDistance.setUIID("Label");
			// Distance rows show their value at once, because a rebuild can attach them before the
			// next fix.
			containerDistance.getLabel().setValue(0, 
					Utilities.doubleToString(distance / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		}
		return containerDistance;
	}

	public ContainerValue getContainerDistanceCountry()
	{
		if (containerDistanceCountry == null)
		{
			containerDistanceCountry = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_DISTANCE_COUNTRY"));
			containerDistanceCountry.addActionListener(this);
			containerDistanceCountry.getLabel().setAddBrackets(false);
			containerDistanceCountry.setUIID("Label");
			containerDistanceCountry.getLabel().setValue(0, 
					Utilities.doubleToString(distanceCountry / 1000.0f, 3) + " " + Application.getInstance().localization_getValue("KILOMETER_SHORT"));
		}
		return containerDistanceCountry;
	}

	public ContainerValue getContainerMarkup()
	{
		if (containerMarkup == null)
		{
			containerMarkup = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_SURCHARGE"));
			containerMarkup.addActionListener(this);
			containerMarkup.getLabel().setAddBrackets(false);
			containerMarkup.setUIID("Label");
		}
		return containerMarkup;
	}

	/**
	 * Also creates the discount and minimal-cost labels, in red with a large font. restore() and
	 * clearValues call this getter only to make sure these labels exist.
	 */
	public ContainerValue getContainerCost()
	{
		if (containerCost == null)
		{
			containerCost = new ContainerValue(Application.getInstance().localization_getValue("TAXIMETER_FORM_COST"));
			containerCost.addActionListener(this);
			containerCost.getLabel().setAddBrackets(false);
			containerCost.setUIID("Label");
			containerCost.getLabel().setValue(0, Utilities.currencyToString(0.0, Preferences.getInstance().getRoundingDigit()));
			if (labelDiscount == null)
			{
				labelDiscount = new Label();
				labelDiscount.setAutoSizeMode(false);
			}
			checkComponent(true, containerCost.getContainerMain(), labelDiscount, BorderLayout.EAST);
			if (labelCostMinimal == null)
			{
				labelCostMinimal = new Label();
				labelCostMinimal.setAutoSizeMode(false);
			}
			checkComponent(true, containerCost.getContainerValue(), labelCostMinimal, BorderLayout.EAST);
			
			InterfaceUtilities.componentSetStyle(containerCost, "fgColor", 0xff0000);
			updateContainerCostFont(InterfaceUtilities.getDefaultFont());
		}
		return containerCost;
	}
	
	private void updateContainerCostFont(Font font)
	{
		if (containerCost != null)
			containerCost.updateFont(getLargeFont(font, true));
	}

	/**
	 * Rebuilds the whole screen on every call. A zero or negative size means the display size,
	 * which is how other methods force a rebuild. Optional rows and buttons are added only when
	 * the settings give them something to show, and update code skips rows that are not attached.
	 */
	@Override
	protected void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		if (w <= 0 || h <= 0)
		{
			w = Display.getInstance().getDisplayWidth();
			h = Display.getInstance().getDisplayHeight();
		}
		removeAll();
		getContainerButtons().removeAll();
		getContainerValues().removeAll();

		final boolean isAutomaticSectorGroupEnabled = isAutomaticSectorGroupEnabled();
		boolean isCountryEligible = true;
		// In automatic mode, the country distance row appears only when some group is eligible for
		// sector 0 under the country rule.
		if (isAutomaticSectorGroupEnabled)
		{
			boolean isCountryFound = false;
			Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			if (taximeter != null)
			{
				Vector<Preferences.Taximeter.SectorGroupItem> sectorGroupVector = taximeter.getSectorGroupVector();
				if (sectorGroupVector != null)
				{
					Enumeration<Preferences.Taximeter.SectorGroupItem> enumSectorGroup = sectorGroupVector.elements();
					while (enumSectorGroup.hasMoreElements())
					{
						Preferences.Taximeter.SectorGroupItem sectorGroupItem = enumSectorGroup.nextElement();
						if (sectorGroupItem != null && sectorGroupItem.isSectorEligible(0, isAutomaticSectorGroupEnabled, true))
						{
							isCountryFound = true;
							break;
						}
					}
				}
			}
			isCountryEligible = isCountryFound;
		}

		boolean isCountry = isAutomaticSectorGroupEnabled;
		// In manual mode, country controls appear when the country settings or groups change
		// anything from neutral: a tariff of zero or more, a non-zero add or a coefficient other
		// than 1.
		if (isCountryEligible && !isAutomaticSectorGroupEnabled)
		{
			Preferences.Taximeter taximeterCountry = new Preferences.Taximeter();
			taximeterCountry.setDefaultTariff(this.taximeter.getDefaultCountryTariff());
			taximeterCountry.setDefaultTariffAdd(this.taximeter.getDefaultCountryTariffAdd());
			taximeterCountry.setDefaultTariffCoefficient(this.taximeter.getDefaultCountryTariffCoefficient());
			taximeterCountry.setDefaultCostAdd(this.taximeter.getDefaultCountryCostAdd());
			taximeterCountry.setDefaultCostCoefficient(this.taximeter.getDefaultCountryCostCoefficient());
			updateTaximeterCountry(taximeterCountry, taximeterCountry);
			isCountry = taximeterCountry.getDefaultTariff() >= 0.0
					|| taximeterCountry.getDefaultTariffAdd() != 0.0
					|| taximeterCountry.getDefaultTariffCoefficient() != 1.0
					|| taximeterCountry.getDefaultCostAdd() != 0.0
					|| taximeterCountry.getDefaultCostCoefficient() != 1.0;
		}

		boolean isCountryRoundTrip = isCountryEligible && 
				(this.taximeter.getDefaultCountryRoundTripTariff() >= 0.0
				|| this.taximeter.getDefaultCountryRoundTripTariffAdd() != 0.0
				|| this.taximeter.getDefaultCountryRoundTripTariffCoefficient() != 1.0
				|| this.taximeter.getDefaultCountryRoundTripCostAdd() != 0.0
				|| this.taximeter.getDefaultCountryRoundTripCostCoefficient() != 1.0);
		final boolean isMarkup = this.taximeter.getMarkupList() != null && !this.taximeter.getMarkupList().isEmpty();
		final boolean isWait = this.taximeter.isWaitEnabled() && getWaitAmount(true) > 0.0;
		final boolean isIdle = getIdleAmount(true) > 0.0;
		final boolean isPortrait = w < h;
		final boolean isCarType = !Utilities.isIntegerPositive(getOrderId()) &&
				taximeter.getCarTypeList() != null && taximeter.getCarTypeList().size() > 1;
		// Without round-trip defaults, the global round-trip mode decides: modes 1 and 3 need a
		// non-zero value, modes 2 and 4 a value other than 1, and other modes a value of zero or
		// more.
		if (!isCountryRoundTrip)
		{
			switch (taximeter.getCountryRoundTripMode())
			{
			case 1:
			case 3:
				isCountryRoundTrip = taximeter.getCountryRoundTripValue() != 0.0;
				break;
			case 2:
			case 4:
				isCountryRoundTrip = taximeter.getCountryRoundTripValue() != 1.0;
				break;
			default:
				isCountryRoundTrip = taximeter.getCountryRoundTripValue() >= 0.0;
				break;
			}
		}
				
		Vector<Component> containers = new Vector<Component>(), buttons = new Vector<Component>();
		containers.addElement(getContainerTariff());
		containers.addElement(getContainerSpeed());
		containers.addElement(getContainerMinimal());
		if (isIdle)
			containers.addElement(getContainerIdle());
		if (isWait)
			containers.addElement(getContainerWait());
		containers.addElement(getContainerTime());
		containers.addElement(getContainerDistance());
		if (isCountry || isCountryRoundTrip)
			containers.addElement(getContainerDistanceCountry());
		containers.addElement(getContainerMarkup());

		buttons.addElement(getButtonToggle());
		boolean isStopped = isStopped();
		if (isMarkup)
			buttons.addElement(getButtonMarkupList());
		if (isWait)
		{
			Button button = getButtonWait();
			if (button != null)
			{
				// Wait, country and round-trip buttons are disabled once the trip is stopped,
				// since the cost is final.
				button.setEnabled(!isStopped);
				buttons.addElement(button);
			}
		}
		if (!isAutomaticSectorGroupEnabled && isCountry)
		{
			Button button = getButtonCountry();
			if (button != null)
			{
				button.setEnabled(!isStopped);
				buttons.addElement(button);
			}
		}
		if (isCountryRoundTrip)
		{
			Button button = getButtonCountryRoundTrip();
			if (button != null)
			{
				button.setEnabled(!isStopped);
				buttons.addElement(button);
			}
		}
		if (isCarType)
			buttons.addElement(getButtonCarType());

		// Portrait stacks the values over the buttons, 75 to 25 percent of the height; landscape
		// puts them side by side, 75 to 25 percent of the width. Values use one column in portrait
		// and two in landscape, with an extra last row for the cost.
		final int containersCount = containers.size();
		TableLayout tableLayout;
		if (isPortrait)
		{
			tableLayout = new TableLayout(2, 1);
			setLayout(tableLayout);
			TableLayout.Constraint constraint = tableLayout.createConstraint(0, 0);
			constraint.setWidthPercentage(100);
			constraint.setHeightPercentage(CONTAINER_VALUES_SIZE_PERCENTAGE);
			addComponent(constraint, getContainerValues());
			constraint = tableLayout.createConstraint(1, 0);
			constraint.setWidthPercentage(100);
			constraint.setHeightPercentage(CONTAINER_BUTTONS_SIZE_PERCENTAGE);
			addComponent(constraint, getContainerButtons());
			tableLayout = new TableLayout(containers.size() + 1, 1);
		}
		else
		{
			tableLayout = new TableLayout(1, 2);
			setLayout(tableLayout);
			TableLayout.Constraint constraint = tableLayout.createConstraint(0, 0);
			constraint.setWidthPercentage(CONTAINER_VALUES_SIZE_PERCENTAGE);
			constraint.setHeightPercentage(100);
			addComponent(constraint, getContainerValues());
			constraint = tableLayout.createConstraint(0, 1);
			constraint.setWidthPercentage(CONTAINER_BUTTONS_SIZE_PERCENTAGE);
			constraint.setHeightPercentage(100);
			addComponent(constraint, getContainerButtons());
			tableLayout = new TableLayout(containersCount / 2 + containersCount % 2 + 1, 2);
		}
		getContainerValues().setLayout(tableLayout);

		Component component;
		TableLayout.Constraint constraint;
		// Portrait with 8 rows plus the cost row gives (100 − 5) / 9 = 10 percent per row and 100
		// − 80 + 5 = 25 for the cost row.
		final int containerRowPercent = (100 - COST_ADDITIONAL_HEIGHT_PERCENTAGE) / tableLayout.getRows();
		final int containerColumnPercent = 100 / tableLayout.getColumns();
		for (int i=0; i < containersCount; i++)
		{
			component = containers.elementAt(i);
			if (component == null)
				continue;
			constraint = tableLayout.createConstraint(i / tableLayout.getColumns(), i % tableLayout.getColumns());
			// In landscape with an odd number of rows, the last row spans both columns.
			if (i >= containersCount - 1 && !isPortrait && containersCount % tableLayout.getColumns() != 0)
			{
				constraint.setWidthPercentage(100);
				constraint.setHorizontalSpan(tableLayout.getColumns());
			}
			else constraint.setWidthPercentage(containerColumnPercent);
			constraint.setHeightPercentage(containerRowPercent);
			getContainerValues().addComponent(constraint, component);
		}
		constraint = tableLayout.createConstraint(tableLayout.getRows() - 1, 0);
		constraint.setHorizontalSpan(tableLayout.getColumns());
		constraint.setWidthPercentage(100);
		constraint.setHeightPercentage(
				100 - containerRowPercent * (tableLayout.getRows() - 1) + COST_ADDITIONAL_HEIGHT_PERCENTAGE);
		getContainerValues().addComponent(constraint, getContainerCost());

		// Portrait puts more than two buttons in two columns and otherwise uses a one-by-three
		// grid; landscape uses one column with at least three rows.
		final int buttonsCount = buttons.size();
		if (isPortrait)
		{
			if (buttonsCount > 2)
				tableLayout = new TableLayout(buttonsCount / 2 + buttonsCount % 2, 2);
			else
				tableLayout = new TableLayout(1, 3);
		}
		else tableLayout = new TableLayout(buttonsCount < 3 ? 3 : buttonsCount, 1);
		getContainerButtons().setLayout(tableLayout);

		final int buttonRowPercent = 100 / tableLayout.getRows();
		final int buttonColumnPercent = 100 / tableLayout.getColumns();
		for (int i=0; i < buttonsCount; i++)
		{
			component = buttons.elementAt(i);
			if (component == null)
				continue;
			constraint = tableLayout.createConstraint(i / tableLayout.getColumns(), i % tableLayout.getColumns());
			constraint.setWidthPercentage(buttonColumnPercent);
			constraint.setHeightPercentage(buttonRowPercent); 
			getContainerButtons().addComponent(constraint, component);
		}
	}
	
	/**
	 * Default wait amount, else the base wait amount, never below 0; with processing asked, the
	 * coefficient and add are applied, so 2 × 1.5 + 0.5 = 3.5.
	 */
	private double getWaitAmount(boolean isCoefficientProcessingNeeded)
	{
		double amount = checkTariffValue(taximeter.getDefaultWaitAmount(), taximeter.getWaitAmount());
		if (amount < 0.0)
			amount = 0.0;
		if (isCoefficientProcessingNeeded)
			amount = amount * taximeter.getDefaultWaitAmountCoefficient() + taximeter.getDefaultWaitAmountAdd();
		return amount < 0.0 ? 0.0 : amount;
	}

	/**
	 * Idle uses its own amount, but when it equals the base wait amount it takes the wait amount
	 * with the coefficient and add applied, so car-type changes to waiting also reach idle.
	 */
	private double getIdleAmount(boolean isTariffUsageAllowed)
	{
		double amount = taximeter.getIdleAmount();
		if (amount < 0.0)
			amount = 0.0;
		if (isTariffUsageAllowed && amount == taximeter.getWaitAmount())
			amount = getWaitAmount(false) * taximeter.getDefaultWaitAmountCoefficient() + taximeter.getDefaultWaitAmountAdd();
		return amount < 0.0 ? 0.0 : amount;
	}

	/**
	 * A row counts as shown only while sizeChanged has attached it to a parent.
	 */
	private boolean isComponentVisible(Component component)
	{
		return component != null && component.getParent() != null;
	}

	@Override
	public void setFont(Font font)
	{
		// Keeps the cost larger than the rest when the form font changes.
		super.setFont(font);
		updateContainerCostFont(font);
	}

	/**
	 * Returns a font 1.5 times the pixel size (20 px gives 30 px) with bold cleared before bold
	 * is applied as asked. Any failure falls back to a large system font.
	 */
	private Font getLargeFont(Font font, boolean isBold)
	{
		if (font != null)
		{
			try
			{
				if (font.getNativeFont() == null)
					font = Font.createSystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				float pixelSize = font.getPixelSize();
				if (pixelSize <= 0)
					pixelSize = font.getHeight();
				if (pixelSize > 0)
					return font.derive(pixelSize * 1.5f, (font.getStyle() & ~Font.STYLE_BOLD) |
							(isBold ? Font.STYLE_BOLD : Font.STYLE_PLAIN));
			} catch (Exception e) {}
		}
		if (!InterfaceUtilities.isNativeFont(font))
			return Font.createSystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN | (isBold ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_LARGE);
		// A native font that is already large, and already bold when bold is asked, is kept as it
		// is; otherwise a large system font with the same face and style is made.
		return font.getSize() == Font.SIZE_LARGE && !(isBold && (Font.STYLE_BOLD & font.getStyle()) <= 0) ?
				font : Font.createSystemFont(font.getFace(), font.getStyle() | (isBold ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_LARGE);
	}

	public boolean isClosed()
	{
		return orderData == null ? false : orderData.getStatus() == 2;
	}
	
	/**
	 * Closing sets status 2 and clears the stored trip. A restored trip is also cleared in memory;
	 * otherwise the values stay on screen until the user clears them.
	 */
	public void setClosed(boolean isClosed)
	{
		if (isClosed() == isClosed)
			return;
		insureOrderData().setStatus(isClosed ? 2 : 1);
		if (isClosed)
		{
			if (_isRestored)
				clearValues();
			else getPrivatePreferences().edit().clear().apply();
		}
		updateButtonToggle();
	}
	
	/**
	 * Creates an empty order on first use so callers can set fields without checking for null.
	 */
	private OrderData insureOrderData()
	{
		if (orderData == null)
		{
			orderData = new OrderData();
		}
		return orderData;
	}
	
	public long getOrderStartDatetime()
	{
		return startDateTime;
	}
	
	public Location getOrderStartPoint()
	{
		return startPoint == null || !startPoint.isValid() ? null : startPoint;
	}
	
	public long getOrderFinishDatetime()
	{
		return stopDateTime;
	}

	public Location getOrderFinishPoint()
	{
		// A finish point equal to the start point is reported as no finish point.
		return finishPoint == null || !finishPoint.isValid() || finishPoint.equals(getOrderStartPoint()) ? null : finishPoint;
	}

	/**
	 * After stop, ticks only run the close countdown and stop the timer when it ends. While
	 * running, they advance elapsed and waiting time; waiting is not checked against speed here,
	 * only on fixes.
	 */
	private void timerTicked()
	{
		if (!isStarted())
			return;
		if (isStopped())
		{
			if (buttonCloseDisabledTill != 0 && buttonCloseDisabledTill <= Utilities.getNowDateLong())
			{
				buttonCloseDisabledTill = 0;
				stopTimer();
			}
			updateButtonToggle();
			return;
		}
		long now = Utilities.getNowDateLong();
		updateTime(now);
		updateWaitData(now, false);		
	}

	private void updateTime(long now)
	{
		// Elapsed time is computed from the start time, not added up from ticks, so missed ticks
		// cause no drift.
		time = now - startDateTime;
		getPrivatePreferences().edit()
			.putLong("time", time)
			.apply();
		if (isComponentVisible(getContainerTime()))
			getContainerTime().getLabel().setValue(0, 
					Utilities.timeDifferenceToString(time, true, true, true, false));
	}

	/**
	 * Adds the open waiting span to waitTime and saves it. The span restarts at the current time
	 * unless the speed check ends the wait: with a wait speed of 5 km/h, a fix at 20 km/h closes
	 * it.
	 */
	private void updateWaitData(long now, boolean checkSpeed)
	{
		if (waitStartDateTime != 0)
		{
			Preferences.Taximeter taximeter = Preferences.getInstance().getTaximeter();
			boolean doRestartWait = (taximeter == null && (!checkSpeed || speed <= 0)) || 
					(taximeter != null && (!checkSpeed || speed <= taximeter.getWaitSpeed()));
			waitTime += now - waitStartDateTime;
			SharedPreferences.Editor editor = getPrivatePreferences().edit()
					.putLong("waitTime", waitTime);
			if (isComponentVisible(getContainerWait()))
				getContainerWait().getLabel().setValue(0,
						Utilities.timeDifferenceToString(waitTime, true, true, true, false));
			waitStartDateTime = doRestartWait ? now : 0;
			editor.apply();
			if (!doRestartWait)
			{
				updateButtonWaitText();
				updateContainerTariff();
			}
		}
	}
	
	@Override
	public void onLocationUpdated(Location location)
	{
		Utilities.log("TaximeterForm.onLocationUpdated(location=" + 
				(location == null ? "null" : location.toString()) + ")");
		// Hands the fix to locationChanged, which moves to the main thread if needed.
		locationChanged(location);
	}
	
	public boolean isRestored()
	{
		return _isRestored;
	}

	/**
	 * Starts from cleared fields while keeping the stored trip. If no start time was stored, the
	 * preferences are wiped and nothing is restored. Otherwise sector items, order identity, round
	 * trip, points, timestamps, counters, cost and discounts are read back, and orderMessageId
	 * restarts at 1.
	 */
	private void restore()
	{
		clearValues(true, false);
		SharedPreferences privatePreferences = getPrivatePreferences();
		startDateTime = privatePreferences.getLong("startDateTime", 0);
		if (!isStarted())
		{
			getPrivatePreferences().edit().clear().apply();
			return;
		}
		int count = privatePreferences.getInt("sectorGroupLengthList.COUNT", 0);
		for (int i=0; i < count; i++)
		{
			SectorGroupLengthItem sectorGroupLengthItem = new SectorGroupLengthItem();
			// Each stored entry is parsed and re-added; entries that fail to parse are skipped,
			// which moves later entries to lower indexes.
			if (sectorGroupLengthItem.parse(privatePreferences.getString(String.format("sectorGroupLengthList[%d]", i), "")))
				addNewSectorGroupLengthItem(sectorGroupLengthItem.getSectorId(), sectorGroupLengthItem.getDistance());
		}
		orderMessageId = 1;
		insureOrderData().setId(privatePreferences.getInt("orderId", 0));
		insureOrderData().setParameters(privatePreferences.getInt("orderParameters", 0));
		insureOrderData().setAdditionalParameters(privatePreferences.getInt("orderAdditionalParameters", 0));
		insureOrderData().setCarTypeId(privatePreferences.getInt("carTypeId", 0));
		isCountryRoundTrip = privatePreferences.getBoolean("isCountryRoundTrip", false);
		
		startPoint = new Location();
		if (!startPoint.parse(privatePreferences.getString("startPoint", "")))
			startPoint = null;
		
		finishPoint = new Location();
		if (!finishPoint.parse(privatePreferences.getString("finishPoint", "")))
			finishPoint = null;

		stopDateTime = privatePreferences.getLong("stopDateTime", 0);
		registerDateTime = privatePreferences.getLong("registerDateTime", 0);
		time = privatePreferences.getLong("time", 0);
		idleTime = privatePreferences.getLong("idleTime", 0);
		waitTime = privatePreferences.getLong("waitTime", 0);
		distance = privatePreferences.getFloat("distance", 0.0f);
		distanceCountry = privatePreferences.getFloat("distanceCountry", 0.0f);

		_isRestored = true;

		// The minimal, markup and cost containers are created before the values are read, so the
		// labels exist when the later refresh writes to them.
		getContainerMinimal();
		getContainerMarkup();
		getContainerCost();
		cost = privatePreferences.getFloat("cost", 0.0f);
		final boolean isDiscountPercentage = privatePreferences.getBoolean("isDiscountPercent", false);
		final double discountPercentage = privatePreferences.getFloat("discountPercent", 0.0f);
		discountAmount = privatePreferences.getFloat("discountAmount", 0.0f);
		isClientDiscountPlanBonusTripUsed = privatePreferences.getBoolean("isClientDiscountPlanBonusTripUsed", false);
		discountAccumulativeAmount = privatePreferences.getFloat("discountAccumulativeAmount", 0.0f);
		discountDriverCompensationAmount = privatePreferences.getFloat("discountDriverCompensationAmount", 0.0f);
		discountText = privatePreferences.getString("discountText", null);
		// Without stored discount text, the text is rebuilt from the stored percentage flag and
		// values.
		if (Utilities.isStringEmpty(discountText, false))
			discountText = appendDiscountText(null, isDiscountPercentage,
				isDiscountPercentage ? discountPercentage : discountAmount);
	}

	/**
	 * Resumes only a restored trip. The tariffs are rebuilt without clearing or committing, so the
	 * stored cost stays, and the same order is shown without clearing. A trip that was running
	 * when the app stopped is then resumed by start(false).
	 */
	public void showContinue(FormImplementation formPrevious)
	{
		if (!_isRestored)
			return;
		updateTaximeter(false, false);
		updateContainers(false, false);
		show(orderData == null ? 0 : orderData.getId(), true, formPrevious, isStarted() && !isStopped(), false);
	}

	/**
	 * Gives sector ids and distances as "i" children under "r", followed by waiting time, idle
	 * time, elapsed time and country distance. Returns null when no sector items exist.
	 */
	public MessageNode getOrderDebugNode()
	{
		if (sectorGroupLengthList == null || sectorGroupLengthList.isEmpty())
			return null;
		MessageNode orderNode = new MessageNode();
		MessageNode sectorGroupArrayNode = orderNode.addChild("r");
		for (SectorGroupLengthItem sectorGroupLengthItem : sectorGroupLengthList)
		{
			MessageNode sectorGroupItemNode = sectorGroupArrayNode.addChild("i");
			sectorGroupItemNode.addChild("sid", Integer.toString(sectorGroupLengthItem.getSectorId()));
			sectorGroupItemNode.addChild("d", Double.toString(sectorGroupLengthItem.getDistance()));
		}
		orderNode.addChild("wt", Long.toString(waitTime));
		orderNode.addChild("it", Long.toString(idleTime));
		orderNode.addChild("t", Long.toString(time));
		orderNode.addChild("dc", Float.toString(distanceCountry));
		return orderNode;
	}

	@Override
	public String getLocationListenerName()
	{
		return LOCATION_LISTENER;
	}

}
