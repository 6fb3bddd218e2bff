/*
 * Keeps a sorted, filtered list of orders in step with the shared OrderDataList. Four lazily
 * created singleton accessors give forms that differ by page index, sort list and filter list.
 * Change notifications enter through processChanges, which runs each order id through process and
 * sortItem to hide, move, insert or update _ListItem entries in listModel; it then rebuilds or
 * animates the matching _ListComponent rows of an InfiniteContainer, where model entry i is drawn
 * by list child i. While a layout animation runs, further work is queued as AnimationOperation
 * entries, and animationFinished replays them in order. A scroll anchor keeps the viewed row still
 * when rows above it change, and a location listener on the hot form re-applies a radius filter
 * once the device has moved far enough.
 */
package com.garmeza.mobilauto;

import com.codename1.components.InfiniteScrollAdapter;
import com.codename1.ui.AnimationManager;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.InfiniteContainer;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextAreaButton;
import com.codename1.ui.animations.ComponentAnimation;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.garmeza.mobilauto.location.ILocationListener;
import com.garmeza.mobilauto.location.LocationRequest;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Implements ActionListener for row, take-button and mixed-mode clicks, Runnable to refresh the
 * title on the main thread, and ILocationListener to receive the radius filter's fixes.
 */
public class OrderListForm extends FormImplementation implements ActionListener, Runnable,
        ILocationListener {

    // Constants
    private static final int ITEM_AMOUNT = 10;
    /**
     * How long a hidden entry stays in the model before animationFinished drops it, compared
     * against differences of Utilities.getNowDateLong values.
     */
    public static final long HIDDEN_TIMEOUT = 1000;
    /**
     * Swatch colours that getOrderColorVector adds on pages 0 to 2 for mobile parameter bits 2 and
     * 8 respectively.
     */
    private static final int COLOR_ORDER_PRELIMINARY = 0xFF00FF;
    private static final int COLOR_ORDER_NONCASH = 0xFFFF00;
    /**
     * getButtonWidth takes the default share of the smaller display side, raises it to
     * BUTTON_WIDTH_MINIMUM and caps it at the maximum share.
     */
    private static final int BUTTON_WIDTH_PERCENTAGE_DEFAULT = 10;
    private static final int BUTTON_WIDTH_PERCENTAGE_MAXIMUM = 20;
    private static final int BUTTON_WIDTH_MINIMUM = 50;
    /**
     * Name returned by getLocationListenerName; the interval goes into the LocationRequest built
     * by startLocationListener.
     */
    private static final String LOCATION_LISTENER_NAME = "order.radius_filter";
    private static final int LOCATION_LISTENER_INTERVAL = 60000;
    /**
     * A valid fix re-applies the filter only after moving at least this distance, as measured by
     * Location.distanceTo, from the last applied fix; a fix older than the validity interval
     * counts as invalid.
     */
    private static final float FILTER_RADIUS_LOCATION_CHANGE_DISTNACE = 750f;
    private static final long FILTER_RADIUS_LOCATION_VALIDITY_INTERVAL = 150000;

    // Static data
    private static int buttonWidth = 0;
    /**
     * Singletons made by the getInstance accessors; getInstanceName and shouldListBeAnimated
     * compare against them by identity, so only the hot and preliminary forms animate.
     */
    protected static OrderListForm instanceHot = null;
    protected static OrderListForm instancePreliminary = null;
    protected static OrderListForm instanceRunning = null;
    protected static OrderListForm instanceOwn = null;
    /**
     * Shared fallback sort, also used by the preliminary form and by page 0 when its own sort list
     * is off or hidden.
     */
    protected static SortList sortListDefault = null;

    // UI
    protected _InfiniteContainer list = null;
    /**
     * Entries in display order; hidden entries stay in place until purged, so model indexes keep
     * matching list child indexes.
     */
    protected Vector<_ListItem> listModel = null;
    /**
     * Created lazily by updateButtonMixedMode and shown at SOUTH only while both order-mode bits 1
     * and 2 are set.
     */
    private Button buttonMixedMode = null;

    // Parameters
    protected int pageIndex = -2;
    /**
     * Starts at -3, which is neither 0 nor 1, so process keeps both pages in mixed mode until the
     * button selects one; the button then cycles 0, 1, -1.
     */
    protected int mixedModePageIndex = -3;
    protected SortList sortList = null;
    protected FilterList filterList = null;

    // Internal data
    private int _listRowCount;
    /**
     * Take-button visibility and number copied into each new _ListComponent; commandTakeValue is
     * what a take click sends to OrderDataList.take.
     */
    private boolean _listButtonVisible;
    private int _listButtonValue;
    private int commandTakeValue = 0;
    /**
     * Set by _InfiniteContainer.initComponent; until then the list is rebuilt directly and never
     * animated.
     */
    private boolean isListInitialized;
    /**
     * Set by the first fetchComponents call made outside an animation; after that,
     * refreshComponents builds missing rows itself.
     */
    private boolean isListPopulated;
    /**
     * Raised around this class's own setScrollY calls so onListScrollY ignores them.
     */
    private boolean isScrolledByCode;
    /**
     * Scroll anchor: index of the first visible row below the top and its offset from scrollY,
     * both -1 when there is no anchor. Inserts, removals and updates above it re-scroll so that
     * row keeps the same offset.
     */
    private int scrollFirstItemIndex;
    private int scrollFirstItemScrollY;
    /**
     * Work postponed while a layout animation runs, replayed in order by animationFinished.
     */
    private Vector<AnimationOperation> animationOperationVector = null;

    /**
     * Created once and reused as the completion callback of every animation added through
     * addListAnimation.
     */
    private Runnable animationRunnable = null;

    // Other data
    private boolean isListInAnimation = false;

    /**
     * Ids of shown entries, added on insertion and removed when an entry is hidden or dropped.
     */
    private Set<Integer> visibleSet = new HashSet<Integer>();

    /**
     * Ids on page 0 that survive the mixed-mode page selection; its size fills slot 1 of the title
     * value.
     */
    private Set<Integer> mixedModeSet = new HashSet<Integer>();

    /**
     * Ids that pass the page check, before mixed mode and filter; its size fills slot 0 of the
     * title value.
     */
    private Set<Integer> allSet = new HashSet<Integer>();

    /**
     * Newest fix, the fix at which the filter was last re-applied, and when the newest fix
     * arrived, with 0 for never.
     */
    private Location filterRadiusLocation = null;
    private Location filterRadiusLastChangeDistanceLocation = null;
    private long filterRadiusLocationLatestDatetime = 0;

    // Constructors
    public OrderListForm(int pageIndex) {
        super();
        // Defaults are set before the soft buttons and list exist; the row count and take-button
        // fields are then overwritten from the page index.
        this._listRowCount = 1;
        this._listButtonVisible = false;
        this._listButtonValue = 0;
        this.isListInitialized = false;
        this.isListPopulated = false;
        this.isScrolledByCode = false;
        this.scrollFirstItemIndex = -1;
        this.scrollFirstItemScrollY = -1;
        this.pageIndex = pageIndex;
        setLayout(new BorderLayout());
        setScrollable(false);
        // Soft buttons are rebuilt between the begin and end update calls; without a button bar
        // the form gets none.
        updateSoftButtonBegin();
        {
            removeAllSoftButtons();
            if (InterfaceUtilities.hasButtonBar()) {
                addSoftButton(Application.getInstance().localization_getValue("SHOW"), SoftButton.POSITIVE, '\ue154');
                addSoftButton(Application.getInstance().localization_getValue("BACK"), SoftButton.NEGATIVE, '\ue5c4');
            }
        }
        updateSoftButtonEnd();
        // Page 2 rows grow with their content (row count 0); other pages use the preference, where
        // any value of 0 or less means 0.
        if (pageIndex == 2) {
            this._listRowCount = 0;
        } else {
            int _listLineCutCount = Preferences.getInstance().getOrderListLineCutCount();
            this._listRowCount = _listLineCutCount <= 0 ? 0 : _listLineCutCount;
        }
        // The take button exists only on pages 0 and 1, and shows only when full-screen mode bit 8
        // is set and the take vector holds at least one item.
        if (pageIndex == 0
                || pageIndex == 1) {
            boolean takeVectorEmpty =
                    Preferences.getInstance().getTakeVectorCount() <= 0;
            this._listButtonVisible =
                    (ImplementationFactoryFullScreen.getInstanceFullScreen().getMode()
                            & 8) > 0
                            && !takeVectorEmpty;
            switch (pageIndex) {
                // Page 0 takes with the first take-vector value; page 1 sends 0, so its button
                // shows +.
                case 0:
                    this._listButtonValue =
                            takeVectorEmpty ? 0 : Preferences.getInstance()
                                    .getTakeVectorItem(0);
                    this.commandTakeValue = this._listButtonValue;
                    break;
                case 1:
                    this.commandTakeValue = 0;
                    this._listButtonValue = 0;
                    break;
            }
        } else {
            this._listButtonVisible = false;
            this._listButtonValue = 0;
            this.commandTakeValue = 0;
        }
        // The model must exist before the container, whose fetchComponents reads its size; new
        // rows read _listRowCount and the take fields, which are already set above.
        this.listModel = new Vector<_ListItem>();
        addComponent(BorderLayout.CENTER, this.list = new _InfiniteContainer());
        setFocused(list);
        refreshTitleValue();
    }

    public OrderListForm() {
        // Page index -1 is handled by isCorrectPageIndex as the own-orders page, accepting only
        // own orders outside pages 0 to 2.
        this(-1);
    }

    // True if any visible order lacks mobile parameter flag 1.
    public boolean findRunningOrder() {
        int count = getListModelCount();
        for (int index = 0; index < count; index++) {
            _ListItem item = getItem(index);
            // Hidden entries are on their way out of the list and are not counted.
            if (item == null || item.isHidden()) {
                continue;
            }
            OrderData line = OrderDataList.getInstance().getItem(getItemIdByIndex(index));
            if (line == null) {
                continue;
            }
            if ((line.getMobileParameters() & 1) <= 0) {
                return true;
            }
        }
        return false;
    }

    // LabelValue data.
    public void fillLabelValue(LabelValue labelValue) {
        if (labelValue == null) {
            return;
        }
        labelValue.valueListBeginUpdate();
        int orderMode = Preferences.getInstance().getOrderMode();
        // Filtering counts only when the filter list is enabled and not empty; mixed mode counts
        // only on page 0 with order-mode bits 1 and 2 set and a selected page of 0 or 1.
        boolean isFilteringEnabled =
                ((this.filterList != null) && this.filterList.isEnabled() && !this.filterList
                        .isEmpty());
        boolean isMixedModeEnabled =
                ((this.pageIndex == 0)
                        && ((orderMode & 1) > 0) && ((orderMode & 2) > 0));
        if (isMixedModeEnabled) {
            isMixedModeEnabled =
                    ((this.mixedModePageIndex == 0) || (this.mixedModePageIndex == 1));
        }
        // Slot 0 shows the page total when filtering or mixed mode is active, slot 1 the
        // mixed-mode total only when both are, and slot 2 always the visible count. For example,
        // filtering alone with 12 page orders and 5 shown gives 12, null, 5.
        labelValue
                .setValue(
                        0,
                        (!isFilteringEnabled && !isMixedModeEnabled ? null
                                : new Integer(allSet.size())));
        labelValue.setValue(1, (isFilteringEnabled && isMixedModeEnabled ?
                new Integer(mixedModeSet.size()) : null));
        labelValue.setValue(2, new Integer(getItemCount()));
        labelValue.valueListEndUpdate();
    }

    private void refreshTitleValue() {
        // Creates the title value label if needed, fills it, and places it at position 0 of the
        // title add-on container.
        LabelValue label = insureLabelTitleValue();
        fillLabelValue(label);
        checkComponent(true, insureContainerTitleAdd(), label, 0);
        checkContainerTitleAdd(true);
    }

    // Runnable
    public void run() {
        // changed may call this from any thread; the title is touched only after hopping to the
        // main thread, where this same method runs the second branch.
        if (!InterfaceUtilities.isMainThread()) {
            InterfaceUtilities.runOnMainThread(this);
        } else {
            super.run();
            refreshTitleValue();
        }
    }

    // List data methods
    protected int process(int id, long dateTime, ComponentChanges componentChanges) {
        // Returns bit 4 when an entry was removed, 1 when one was updated in place, 2 when one was
        // added and 0 when nothing changed; processChanges ORs these into its mode.
        OrderData line = OrderDataList.getInstance().getItem(id);
        // The order no longer exists. Only a visible entry is looked up, so an order that is
        // already hidden is not hidden again and yields 0.
        if (line == null) {
            // Remove data (if exists)
            Integer orderId = new Integer(id);
            mixedModeSet.remove(orderId);
            allSet.remove(orderId);
            OrderListForm._ListItem item = removeItem(getItemIndexById(id, false), dateTime, componentChanges);
            return item == null ? 0 : 4;
        }
        return process(line, dateTime, componentChanges);
    }

    protected int process(OrderData line, long dateTime, ComponentChanges componentChanges) {
        if (line == null) {
            return 0;
        }
        // Check page index
        Integer lineId = line.getId();
        // Page membership feeds allSet; a rejected order leaves both count sets.
        boolean doRemove = !isCorrectPageIndex(line);
        if (doRemove) {
            mixedModeSet.remove(lineId);
            allSet.remove(lineId);
        } else {
            allSet.add(lineId);
        }
        if (!doRemove) {
            // Manage mixed mode
            int orderMode = Preferences.getInstance().getOrderMode();
            // Mixed mode on page 0: selection 1 drops page-0 orders and selection 0 drops page-1
            // orders, while any other selection keeps both; orders of other pages are not touched
            // here.
            if ((this.pageIndex == 0)
                    && ((orderMode & 1) > 0)) {
                switch (line.getPageIndex()) {
                    case 0:
                        doRemove = (this.mixedModePageIndex == 1);
                        break;
                    case 1:
                        doRemove =
                                (this.mixedModePageIndex == 0);
                        break;
                    default:
                        break;
                }
                if (doRemove) {
                    mixedModeSet.remove(lineId);
                } else {
                    mixedModeSet.add(lineId);
                }
            }
        }
        // Apply the filter list.
        if (!doRemove) {
            // Comparator.filter returning true means the order is filtered out.
            doRemove = Comparator.filter(line, this.filterList);
        }
        // Only a visible entry is found, so a moved order's hidden copy is ignored and a fresh
        // entry is added when no visible one exists.
        int index = getItemIndexByData(line, false);
        if (doRemove) {
            OrderListForm._ListItem item = removeItem(index, dateTime, componentChanges);
            return item == null ? 0 : 4;
        }
        _ListItem item = getItem(index);
        // Stamping the entry tells the full-pass sweep in processChanges that this pass touched
        // it.
        if (item != null) {
            item.setUpdatedDateTime(dateTime);
            sortItem(item, line, index, true, dateTime, componentChanges);
            return 1;
        }
        return addItem(line, dateTime, componentChanges);
    }

    /**
     * A null vector asks for a full pass over every order, an empty one does nothing, and
     * otherwise each listed id is processed; the result is true when anything was added or
     * removed.
     */
    public boolean processChanges(Vector<Object> vector) {
        return processChanges(vector, null);
    }

    private boolean processChanges(Vector<Object> vector, ComponentChanges componentChanges) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].changed(vector="
                + vector + ",componentChanges=" + componentChanges + "):BEGIN:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY + ",animationOperationVector="
                + animationOperationVector + ",animationRunnable=" + animationRunnable);
        int mode = 0;
        if (vector != null && vector.isEmpty()) {
            mode = 0;
        } else {
            boolean isShown = isShown();
            boolean isInAnimation;
            ComponentChanges animationChanges = null;
            // An animated list collects component work in a fresh ComponentChanges; a
            // caller-supplied one, as from animationFinished, is filled instead, and that caller
            // applies it.
            if (componentChanges == null
                    && shouldListBeAnimated(isShown)) {
                animationChanges = new ComponentChanges();
                isInAnimation = true;
            } else {
                animationChanges = componentChanges;
                isInAnimation = false;
            }
            boolean postProcess = false;
            long dateTime = Utilities.getNowDateLong();
            // During an animation nothing is processed now; the ids are queued and replayed by
            // animationFinished.
            if (this.isListInAnimation) {
                addAnimationOperation(new AnimationOperationProcessChanges(vector));
            } else if (vector != null) {
                // Elements are cast to Integer; null elements are skipped.
                Enumeration<Object> enumeration = vector.elements();
                while (enumeration.hasMoreElements()) {
                    Integer id = (Integer) (enumeration.nextElement());
                    if (id == null) {
                        continue;
                    }
                    mode |= process(id.intValue(), dateTime, animationChanges);
                }
                postProcess = true;
            } else {
                // A full pass drops the scroll anchor, so removeItem hides and animates entries
                // instead of removing them at once above an anchor.
                this.scrollFirstItemIndex = -1;
                this.scrollFirstItemScrollY = -1;
                // With no orders at all, the model, the id sets and the list children are cleared
                // outright.
                if (OrderDataList.getInstance().getCount() <= 0) {
                    if (getListModelCount() > 0) {
                        listModel.clear();
                        mode |= 4;
                    }
                    visibleSet.clear();
                    mixedModeSet.clear();
                    allSet.clear();
                    if (this.list != null) {
                        this.list.removeAll();
                    }
                } else {
                    // Every current order is processed with the same dateTime stamp, which the
                    // sweep below relies on.
                    Enumeration<OrderData> enumeration =
                            OrderDataList.getInstance().elements();
                    while (enumeration.hasMoreElements()) {
                        OrderData item = enumeration.nextElement();
                        mode |= process(item, dateTime, animationChanges);
                    }
                    // Remove items not updated in this pass
                    int count = getListModelCount();
                    // Sweep of a full pass: any visible or hidden entry whose stamp differs from
                    // this pass's dateTime was not touched by process and is removed. The index
                    // only advances when nothing left the model at this index; an entry that is
                    // only hidden carries the stamp and is passed over next time.
                    for (int index = 0; index < count;) {
                        _ListItem item = getItem(index);
                        if (item == null || item.getUpdatedDateTime() == dateTime) {
                            index++;
                            continue;
                        }
                        item = removeItem(index, dateTime, animationChanges);
                        if (item != null) {
                            count = getListModelCount();
                            mode |= 4;
                        } else {
                            index++;
                        }
                    }
                }
            }
            // notifyPlay is true only when specific ids were processed, so a full pass never plays
            // the new-order notification.
            changed(mode, true, postProcess);
            // Before the InfiniteContainer has initialised, or on a list that is not animated,
            // the components are rebuilt directly from the model. Changes passed in by
            // animationFinished are applied there.
            if (mode != 0 && isShown) {
                if (this.isListInitialized) {
                    if (isInAnimation) {
                        processComponentChanges(animationChanges);
                    } else if (componentChanges == null) {
                        refreshComponents(false);
                    }
                } else {
                    refreshComponents(false);
                }
            }
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].processChanges:END:mode="
                + mode + ",isListInAnimation=" + isListInAnimation + ",scrollFirstItemIndex="
                + scrollFirstItemIndex + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        // Bits 2 and 4 stand for additions and removals; an in-place update alone (bit 1) returns
        // false.
        return (mode & 6) > 0;
    }

    private String getInstanceName() {
        return getInstanceName(this);
    }

    private static String getInstanceName(OrderListForm instance) {
        // Labels an instance for logging by identity against the four singletons; any other
        // instance shows as ?.
        return instanceHot == instance ? "hot"
                : instancePreliminary == instance ? "preliminary"
                        : instanceRunning == instance ? "running"
                                : instanceOwn == instance ? "own" : "?";
    }

    private void processComponentChanges(ComponentChanges componentChanges) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].refreshComponents(componentChanges="
                + componentChanges + "):BEGIN:isListInAnimation=" + isListInAnimation
                + ",scrollFirstItemIndex=" + scrollFirstItemIndex + ",scrollFirstItemScrollY="
                + scrollFirstItemScrollY + ",animationOperationVector=" + animationOperationVector
                + ",animationRunnable=" + animationRunnable);
        // An empty addMoreComponents call with the more flag set lets the container fetch entries
        // appended past its rows; a layout animation follows if a row was hidden, inserted or
        // changed.
        if (componentChanges != null) {
            if (componentChanges.doRefreshComponentsAtEnd()) {
                InfiniteScrollAdapter.addMoreComponents(this.list, prepareListComponentsArray(null), true);
            }
            if (componentChanges.doAnimate()) {
                animateListLayout();
            }
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].refreshComponents():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    private void addAnimationOperation(ANIMATION_OPERATION o) {
        // Wraps a bare operation kind; ProcessChanges needs the subclass that carries ids.
        addAnimationOperation(new AnimationOperation(o));
    }

    private void addAnimationOperation(AnimationOperation o) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].addAnimationOperation(operation="
                + o + "):BEGIN:isListInAnimation=" + isListInAnimation
                + ",scrollFirstItemIndex=" + scrollFirstItemIndex + ",scrollFirstItemScrollY="
                + scrollFirstItemScrollY + ",animationOperationVector=" + animationOperationVector
                + ",animationRunnable=" + animationRunnable);
        // Null operations are ignored, and the vector is created on first use.
        if (o != null) {
            if (this.animationOperationVector == null) {
                this.animationOperationVector = new Vector<AnimationOperation>();
            }
            this.animationOperationVector.add(o);
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].addAnimationOperation():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    private boolean animateListLayout() {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].animateListLayout():BEGIN:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        boolean result = false;
        // Starts a 1000 ms layout animation of the list; the result is false when there is no list
        // or the animation could not be registered.
        if (this.list == null) {

        } else {
            ComponentAnimation animation = this.list.createAnimateLayout(1000);
            result = addListAnimation(animation);
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].animateListLayout():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        return result;
    }

    private boolean addListAnimation(ComponentAnimation animation) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].addListAnimation(animation=" + animation
                + "):BEGIN:isListInAnimation=" + isListInAnimation + ",scrollFirstItemIndex="
                + scrollFirstItemIndex + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        boolean result = false;
        AnimationManager animationManager;
        // With nothing to add or no animation manager, the result is false and isListInAnimation
        // is left unchanged.
        if (animation == null
                || (animationManager = this.list.getAnimationManager()) == null) {

        } else {
            // The list is marked as animating before registration, so work triggered meanwhile is
            // queued; the manager runs animationFinished once the animation completes.
            if (this.animationRunnable == null) {
                this.animationRunnable =
                        new Runnable() {
                            public void run() {
                                animationFinished();
                            }
                        };
            }
            this.isListInAnimation = true;
            animationManager.addAnimation(animation, this.animationRunnable);
            result = true;
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].addListAnimation():END:result=" + result
                + ",isListInAnimation=" + isListInAnimation + ",scrollFirstItemIndex="
                + scrollFirstItemIndex + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        return result;
    }

    private boolean shouldListBeAnimated() {
        return shouldListBeAnimated(isShown());
    }

    private boolean shouldListBeAnimated(boolean isShown) {
        // Only the hot and preliminary forms animate, and only once shown and initialised.
        return (isShown && this.isListInitialized
                && ((this == instanceHot) || (this == instancePreliminary)));
    }

    private void animationFinished() {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].animationFinished():BEGIN:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + this.animationOperationVector + ",animationRunnable="
                + animationRunnable);
        // The flag is recomputed from the manager, since other animations may still be running;
        // with no list it keeps its value.
        if (this.list != null) {
            AnimationManager animationManager = this.list.getAnimationManager();
            this.isListInAnimation =
                    animationManager == null ? false : animationManager.isAnimating();
        }
        // A DummyAnimation ends after one step, so this method is called again shortly to
        // re-check.
        if (this.isListInAnimation) {
            // Still animating: wait for another callback.
            addListAnimation(new DummyAnimation());
        } else {
            boolean isShown = isShown();
            // Only a shown, initialised list purges entries hidden for at least HIDDEN_TIMEOUT.
            // Each row and its model entry are removed at the same index so they stay aligned, and
            // the loop steps back to re-read that index.
            if (isShown && this.isListInitialized) {
                // Remove hidden and timed-out items
                final long dateTime = Utilities.getNowDateLong();
                for (int index = 0, count = this.listModel.size(); index < count; index++) {
                    _ListItem item = getItem(index);
                    if (item == null || !item.isHidden() || !item.isHiddenTimedOut(dateTime)) {
                        continue;
                    }
                    removeListComponent(index, null);
                    removeItem(index);
                    count--;
                    index--;
                }
            }
            // The queue is copied and cleared first, so operations replayed below that start a new
            // animation can queue further work without disturbing this loop.
            if (this.animationOperationVector != null && !this.animationOperationVector.isEmpty()) {
                Vector<AnimationOperation> vector = new Vector<AnimationOperation>();
                vector.addAll(this.animationOperationVector);
                this.animationOperationVector.clear();
                ComponentChanges componentChanges = null;
                for (AnimationOperation o : vector) {
                    Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].animationFinished():loop:operation="
                            + o);
                    switch (o.getOperation()) {
                        case RestartComponents:
                            restartComponents();
                            break;
                        case RefreshComponents:
                            refreshComponents(isShown);
                            break;
                        case ProcessChanges:
                            // All queued ProcessChanges share one ComponentChanges, applied once
                            // after the loop. It stays null when the list should not animate, and
                            // each processChanges call then rebuilds rows itself.
                            if (componentChanges == null) {
                                componentChanges =
                                        shouldListBeAnimated(isShown) ?
                                                new ComponentChanges()
                                                : null;
                            }
                            processChanges(((AnimationOperationProcessChanges) o)
                                    .getVector(), componentChanges);
                            break;
                        case AddMoreComponents:
                            // Adds rows that fetchComponents deferred during the animation, and
                            // only while the model is longer than the row list.
                            if (this.listModel.size() > getListComponentCount()) {
                                InfiniteScrollAdapter.addMoreComponents(this.list, prepareListComponentsArray(null), true);
                            }
                    }
                }
                // A null ComponentChanges makes this call do nothing.
                processComponentChanges(componentChanges);
            }
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].animationFinished():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    // List manipulation.
    protected int getItemIndexByData(OrderData line, boolean allItems) {
        return line == null ? -1 : getItemIndexById(line.getId(), allItems);
    }

    protected int getItemIndexById(int id, boolean allItems) {
        // Non-positive ids never match. With allItems false, hidden entries are skipped, so the
        // visible copy of an order is found and not a hidden one left behind by a move.
        if (!Utilities.isIntegerPositive(id)) {
            return -1;
        }
        for (int i = 0, count = getListModelCount(); i < count; i++) {
            final _ListItem item = getItem(i);
            if (item == null || item.getId() != id || (!allItems && item.isHidden())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    protected int getItemIdByIndex(int index) {
        _ListItem item = getItem(index);
        // An invalid index gives id 0.
        return item == null ? 0 : item.getId();
    }

    private boolean isItemIndexValid(int index) {
        return (index >= 0 && index < getListModelCount());
    }

    private _ListItem getItem(int index) {
        return !isItemIndexValid(index) ? null : getListModelItemAt(index);
    }

    private _ListItem removeItem(int index) {
        // Removes the entry from the model at once and leaves the list children untouched.
        return removeItem(index, 0, null);
    }

    private _ListItem removeItem(int index, long dateTime, ComponentChanges componentChanges) {
        _ListItem item = getItem(index);
        if (item != null) {
            // With a ComponentChanges the removal is animated. The entry is stamped so the
            // full-pass sweep skips it, and an entry that is already hidden is left as it is.
            if (componentChanges != null) {
                item.setUpdatedDateTime(dateTime);
                if (!item.isHidden()) {
                    // An entry above the anchored row is removed at once from model and list, so
                    // removeListComponent can keep the anchored row in place. Otherwise the entry
                    // is hidden, its row is marked hidden and a layout animation is requested.
                    if ((this.scrollFirstItemScrollY >= 0)
                            && (this.scrollFirstItemIndex > index)) {
                        // Above the first visible item: remove at once
                        item = removeItem(index, dateTime, null);
                        removeListComponent(index, componentChanges);
                    } else {
                        item.setHidden(dateTime);
                        visibleSet.remove(new Integer(item.getId()));
                        _ListComponent component = getListComponentAt(index);
                        if (component != null && !component.isHiddenList()) {
                            component.setHiddenList(true);
                            componentChanges.setDoAnimate();
                        }
                    }
                }
            } else {
                // Without ComponentChanges the entry leaves the model directly; the caller removes
                // any row.
                listModel.remove(index);
                visibleSet.remove(new Integer(item.getId()));
            }
        }
        // Returns the entry, which may be only hidden and still in the model, or null for an
        // invalid index.
        return item;
    }

    protected int addItem(OrderData line, long datime, ComponentChanges componentChanges) {
        // Builds a stamped entry for an order with a positive id and lets sortItem place it; bit 2
        // is always ORed in, so the caller reports an addition.
        if (line == null) {
            return 0;
        }
        int id = line.getId();
        if (!Utilities.isIntegerPositive(id)) {
            return 0;
        }
        _ListItem item = new _ListItem(id);
        item.setUpdatedDateTime(datime);
        return sortItem(item, line, -1, true, datime, componentChanges) | 2;
    }

    // Object methods.
    public static SortList getSortListDefault() {
        // Created on first request and shared from then on.
        if (OrderListForm.sortListDefault == null) {
            OrderListForm.sortListDefault = new SortList();
        }
        return OrderListForm.sortListDefault;
    }

    public static OrderListForm getInstanceHot() {
        // Hot form: page 0 with the shared SortList and FilterList instances, so the user's sort
        // and filter settings apply here.
        if (OrderListForm.instanceHot == null) {
            OrderListForm.instanceHot = new OrderListForm(0);
            OrderListForm.instanceHot.setTitle(Application.getInstance()
                    .localization_getValue("ORDER_LIST_FORM_HOT"));
            OrderListForm.instanceHot.sortList = SortList.getInstance();
            OrderListForm.instanceHot.filterList = FilterList.getInstance();
        }
        return OrderListForm.instanceHot;
    }

    public static OrderListForm getInstancePreliminary() {
        // Preliminary form: page 1, sorted by the shared default list and unfiltered.
        if (OrderListForm.instancePreliminary == null) {
            OrderListForm.instancePreliminary =
                    new OrderListForm(1);
            OrderListForm.instancePreliminary.setTitle(Application.getInstance()
                    .localization_getValue("ORDER_LIST_FORM_PRELIMINARY"));
            OrderListForm.instancePreliminary.sortList = OrderListForm.getSortListDefault();
            OrderListForm.instancePreliminary.filterList = null;
        }
        return OrderListForm.instancePreliminary;
    }

    public static OrderListForm getInstanceRunning() {
        // Running form: page 2 with its own two-level sort on fields od then ordt, both with
        // direction 0, and no filter.
        if (OrderListForm.instanceRunning == null) {
            OrderListForm.instanceRunning = new OrderListForm(2);
            OrderListForm.instanceRunning.setTitle(Application.getInstance().localization_getValue(
                    "ORDER_LIST_FORM_RUNNING"));
            OrderListForm.instanceRunning.sortList = new SortList();
            OrderListForm.instanceRunning.sortList.clear();
            SortStandard sortStandard;
            sortStandard = new SortStandard();
            sortStandard.setFieldName("od");
            sortStandard.setDirection(0);
            OrderListForm.instanceRunning.sortList.addItem(sortStandard);
            sortStandard = new SortStandard();
            sortStandard.setFieldName("ordt");
            sortStandard.setDirection(0);
            OrderListForm.instanceRunning.sortList.addItem(sortStandard);
            OrderListForm.instanceRunning.filterList = null;
        }
        return OrderListForm.instanceRunning;
    }

    public static OrderListForm getInstanceOwn() {
        // Own form: page -1 with the same two-level sort in a separate SortList and no filter.
        if (OrderListForm.instanceOwn == null) {
            OrderListForm.instanceOwn = new OrderListForm();
            OrderListForm.instanceOwn.setTitle(Application.getInstance().localization_getValue(
                    "ORDER_LIST_FORM_OWN"));
            OrderListForm.instanceOwn.sortList = new SortList();
            SortStandard sortStandard;
            sortStandard = new SortStandard();
            sortStandard.setFieldName("od");
            sortStandard.setDirection(0);
            OrderListForm.instanceOwn.sortList.addItem(sortStandard);
            sortStandard = new SortStandard();
            sortStandard.setFieldName("ordt");
            sortStandard.setDirection(0);
            OrderListForm.instanceOwn.sortList.addItem(sortStandard);
            OrderListForm.instanceOwn.filterList = null;
        }
        return OrderListForm.instanceOwn;
    }

    public int getItemCount() {
        // Counts entries that are not hidden; this count fills slot 2 of the title value.
        int result = 0;
        for (int i = 0, count = getListModelCount(); i < count; i++) {
            final _ListItem item = getItem(i);
            if (item == null || item.isHidden()) {
                continue;
            }
            result++;
        }
        return result;
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt == null) {
            return;
        }
        Object src = evt.getSource();
        // The mixed-mode button cycles the selection 0, 1, -1 and back to 0 (the initial -3 also
        // goes to 0), re-filtering after each step. If the order mode no longer allows mixing, the
        // selection resets to -1.
        if (src != null && src == this.buttonMixedMode) {
            if (this.pageIndex == 0) {
                int orderMode = Preferences.getInstance().getOrderMode();
                if (((orderMode & 1) > 0)
                        && ((orderMode & 2) > 0)) {
                    switch (this.mixedModePageIndex) {
                        case 0:
                            this.mixedModePageIndex = 1;
                            break;
                        case 1:
                            this.mixedModePageIndex = -1;
                            break;
                        default:
                            this.mixedModePageIndex = 0;
                    }
                    filterChanged();
                } else {
                    this.mixedModePageIndex = -1;
                }
                updateButtonMixedMode();
            }
        } else if (src != null && src == this.list) {
            if (FormImplementation.getCurrent() == this) {
                _ListItem item = getItem(getSelectedIndex());
                if (item == null) {
                    return;
                }
                OrderForm orderForm = OrderForm.getInstance();
                orderForm.show(OrderDataList.getInstance().getItem(item.getId()), true, this);
            }
        } else {
            // Otherwise the source is a row's text area or take button, and walking up the parents
            // finds the row; unknown sources are ignored.
            _ListComponent _component = findListComponent(evt.getSource());
            if (_component == null) {
            } else {
                // A take click sends commandTakeValue; only a successful take consumes the event
                // and shows the status form.
                if (_component.isButton((Component) evt.getSource())) {
                    if (OrderDataList.getInstance().take(_component.getId(), this.commandTakeValue)) {
                        evt.consume();
                        StatusForm.getInstance().show();
                    }
                } else {
                    OrderForm orderForm = OrderForm.getInstance();
                    orderForm.show(OrderDataList.getInstance().getItem(_component.getId()), true,
                            this);
                }
            }
        }
    }

    private _ListComponent findListComponent(Object o) {
        // Sources that are not components give null.
        return findListComponent(o instanceof Component ? (Component) o : null);
    }

    private _ListComponent findListComponent(Component component) {
        // Climbs the parent chain until it reaches a row or passes the top.
        if (component == null) {
            return null;
        }
        if (component instanceof _ListComponent) {
            return (_ListComponent) component;
        }
        return findListComponent(component.getParent());
    }

    private int getListModelCount() {
        return this.listModel.size();
    }

    private _ListItem getListModelItemAt(int index) {
        return this.listModel.get(index);
    }

    private int getSelectedIndex() {
        // The focused component is either a direct child of the list or a child of a row that is
        // one; anything else gives -1, and so does a direct child that is not a row.
        int result = -1;
        Component component = getFocused();
        if (component != null && this.list != null) {
            if (component.getParent() != this.list) {
                component = component.getParent();
                if (component instanceof _ListComponent
                        && component.getParent() == this.list) {

                } else {
                    component = null;
                }
            }
            if (component != null) {
                result = getListComponentIndex(component);
            }
        }
        return result;
    }

    protected int sortItem(_ListItem item, OrderData line, int index, boolean searchAllList,
            long dateTime, ComponentChanges componentChanges) {
        // Places or updates one entry and returns 1 for a move or update, 2 for an append and 0
        // for no change. index is the entry's current position, or negative for a new entry.
        // Hidden entries, and orders gone from OrderDataList, are left alone and give 0.
        if (item == null) {
        } else if (item.isHidden()) {
        } else {
            if (line == null) {
                line = OrderDataList.getInstance().getItem(item.getId());
            }
            if (line == null) {
            } else {
                SortList sortList = this.sortList;
                // Page 0 falls back to the default sort when its own list is missing, disabled or
                // not visible.
                if (this.pageIndex == 0
                        && (sortList == null || !sortList.isEnabled() || !sortList
                                .isVisible())) {
                    // Use default sort
                    sortList = OrderListForm.getSortListDefault();
                }
                // When searchAllList is true or the entry is new, the whole model is scanned;
                // otherwise only the entries before index are.
                int endIndex = (searchAllList || index < 0 ? getListModelCount()
                        : index);
                // The insertion point is the first visible entry, other than this order's own line
                // object, for which Comparator.sort returns true; the entry goes in front of it.
                for (int anotherItemIndex = 0; anotherItemIndex < endIndex; anotherItemIndex++) {
                    _ListItem anotherItem = getItem(anotherItemIndex);
                    if (anotherItem == null || anotherItem.isHidden()) {
                        continue;
                    }
                    OrderData anotherLine =
                            OrderDataList.getInstance().getItem(anotherItem.getId());
                    if (anotherLine == null || anotherLine == line) {

                    } else {
                        if (!Comparator.sort(anotherLine, line, sortList)) {
                            continue;
                        }
                        // Found.
                        if (index >= 0) {
                            // The same item.
                            if (index == anotherItemIndex - 1) {
                                // Place does not change. Update only.
                                if (updateListComponent(index, line, componentChanges)) {
                                    // The entry already sits just before the insertion point, so
                                    // only its row text is refreshed. If the text is unchanged the
                                    // loop breaks, and the final branch below reports 0.
                                    return 1;
                                }
                                break;
                            } else {
                                // Remove previous place.
                                removeItem(index, dateTime, componentChanges);
                            }
                        }
                        // When the old entry left the model at or before the found position, the
                        // target moves down by one. For example, an old index of 2 and a found
                        // index of 5 give an insertion at 4. An entry only hidden stays in place.
                        int itemIndex =
                                anotherItemIndex - (index >= 0 && index <= anotherItemIndex && !item.isHidden() ? 1 : 0);
                        Utilities.log("OrderListForm[instance=" + getInstanceName() + "].sortItem(itemIndex="
                                + itemIndex + ",dateTime=" + dateTime + "):update:isListInAnimation="
                                + isListInAnimation + ";item={id=" + item.getId()
                                + ",hidden=" + item.isHidden() + "}");
                        // With animation the old entry was only hidden and keeps its old index, so
                        // a fresh stamped entry is inserted and the hidden one is purged later.
                        // Without animation the same object moves.
                        if (item.isHidden()) {
                            // Note timestamp for the new item
                            _ListItem _item = new _ListItem(item.getId());
                            _item.setUpdatedDateTime(dateTime);
                            item = _item;
                        }
                        listModel.insertElementAt(item, itemIndex);
                        visibleSet.add(new Integer(item.getId()));
                        if (componentChanges != null) {
                            // Try insert component immediately
                            int componentCount = getListComponentCount();
                            // Only a position within the current rows gets its row now, through
                            // addListComponent with its scroll anchoring; a position past the rows
                            // asks the container to fetch at the end.
                            if (itemIndex < componentCount) {
                                _ListComponent _component =
                                        createComponent(line, item);
                                if (_component != null) {
                                    addListComponent(itemIndex, _component,
                                            componentChanges);
                                }
                            } else {
                                componentChanges.setDoRefreshComponentsAtEnd();
                            }
                        }
                        return 1;
                    }
                }
                // Not found.
                Utilities.log("OrderListForm[instance=" + getInstanceName() + "].sortItem(itemIndex=" + index + ",dateTime="
                        + dateTime + "):add:isListInAnimation=" + isListInAnimation
                        + ";item={id=" + item.getId() + ",hidden=" + item.isHidden() + "}");
                // With no insertion point, a new entry is appended and the container fetches its
                // row later, while an existing entry already sorts last and only has its row
                // refreshed.
                if (index < 0) {
                    // Add new item.
                    if (item.isHidden()) {
                        // Note timestamp for the new item
                        _ListItem _item = new _ListItem(item.getId());
                        _item.setUpdatedDateTime(dateTime);
                        item = _item;
                    }
                    listModel.add(item);
                    visibleSet.add(new Integer(item.getId()));
                    if (componentChanges != null) {
                        componentChanges.setDoRefreshComponentsAtEnd();
                    }
                    return 2;
                } else {
                    // Simply update data.
                    return updateListComponent(index, line, componentChanges) ? 1
                            : 0;
                }
            }
        }
        return 0;
    }

    private boolean isCorrectPageIndex(OrderData line) {
        if (line == null) {
            return false;
        }
        // Pages 0 to 2 go on to the checks below; any other page index accepts only own orders
        // whose page index is not 0, 1 or 2.
        switch (this.pageIndex) {
            case 0:
            case 1:
            case 2:
                break;
            default: {
                switch (line.getPageIndex()) {
                    case 0:
                    case 1:
                    case 2:
                        return false;
                    default:
                        if (!line.isOwn()) {
                            return false;
                        }
                }
                return true;
            }
        }
        // A page accepts orders of its own page. Page 0 with order-mode bit 1 accepts page 0
        // always and page 1 only when bit 2 is also set. For example, page 0 with mode 1 rejects a
        // page-1 order through the fall-through into default, and with mode 3 accepts it.
        int orderMode = Preferences.getInstance().getOrderMode();
        boolean isLinePageMode = line.getPageIndex() == this.pageIndex;
        if (!isLinePageMode
                || ((this.pageIndex == 0) && ((orderMode & 1) > 0))) {
            if (this.pageIndex == 0) {
                if ((orderMode & 1) > 0) {
                    switch (line.getPageIndex()) {
                        case 0:
                            break;
                        case 1:
                            if ((orderMode & 2) > 0) {
                                break;
                            }
                        default:
                            return false;
                    }
                } else if (!isLinePageMode) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    // Sorting/filtering.
    public void sortChanged() {
        // Scrolling to the top also clears the scroll anchor; the full pass that follows re-sorts
        // every entry.
        scrollListToBegin();
        processChanges(null);
    }

    public void filterChanged() {
        // Same as sortChanged, but the location listener is first started or stopped to match the
        // radius filter.
        scrollListToBegin();
        checkRadiusFilterUsed();
        processChanges(null);
    }

    private void updateButtonMixedMode() {
        int orderMode = Preferences.getInstance().getOrderMode();
        boolean isMixedModeEnabled = ((orderMode & 1) > 0);
        // With bits 1 and 2 set, the button shows the selected page and the form title becomes the
        // selection, a slash and the mixed title; the status form gets only the selection title
        // when all pages are shown (a selection other than 0 or 1).
        if (isMixedModeEnabled
                && ((orderMode & 2) > 0)) {
            boolean isRemovalNeeded;
            if (this.buttonMixedMode == null) {
                this.buttonMixedMode = new Button();
                this.buttonMixedMode.setUIID("TouchCommand");
                this.buttonMixedMode.addActionListener(this);
            }
            String title;
            switch (this.mixedModePageIndex) {
                case 0:
                    title =
                            Application.getInstance().localization_getValue(
                                    "ORDER_LIST_FORM_MIXED_CURRENT");
                    isRemovalNeeded = false;
                    break;
                case 1:
                    title =
                            Application.getInstance().localization_getValue(
                                    "ORDER_LIST_FORM_PRELIMINARY");
                    isRemovalNeeded = false;
                    break;
                default:
                    title =
                            Application.getInstance().localization_getValue(
                                    "ORDER_LIST_FORM_MIXED_ALL");
                    isRemovalNeeded = true;
            }
            this.buttonMixedMode.setText(title);
            FormImplementation.checkComponent(true, this, this.buttonMixedMode,
                    BorderLayout.SOUTH);
            String fullTitle =
                    title
                            + "/"
                            + Application.getInstance().localization_getValue(
                                    "ORDER_LIST_FORM_MIXED");
            setTitle(fullTitle);
            StatusForm.getInstance().updateContainerOrderListHot(isRemovalNeeded ? title : fullTitle,
                    '\ueb3d');
        } else {
            // Otherwise the button is removed, and the title is the hot title when bit 1 is off or
            // the mixed title when only bit 1 is set.
            FormImplementation.checkComponent(false, this, this.buttonMixedMode,
                    BorderLayout.SOUTH);
            String title;
            if (!isMixedModeEnabled) {
                title =
                        Application.getInstance().localization_getValue("ORDER_LIST_FORM_HOT");
            } else {
                title =
                        Application.getInstance()
                                .localization_getValue("ORDER_LIST_FORM_MIXED");
            }
            setTitle(title);
            StatusForm.getInstance().updateContainerOrderListHot(title,
                    !isMixedModeEnabled ? (char) 0xe80e : (char) 0xeb3d);
        }
    }

    public void orderModeChanged(int orderModeOld, int orderMode) {
        // Page 0 resets its selection when mixing is switched off or bit 2 changes, refreshes the
        // button and re-filters; page 1 re-filters only when the old mode lacked bit 1; other
        // pages ignore the change.
        switch (this.pageIndex) {
            case 0:
                if (((orderModeOld & 1) > 0)
                        && (((orderMode & 1) <= 0) || ((orderModeOld & 2) != (orderMode & 2)))) {
                    this.mixedModePageIndex = -1;
                }
                updateButtonMixedMode();
                break;
            case 1:
                if ((orderModeOld & 1) > 0) {
                    return;
                }
                break;
            default:
                return;
        }
        filterChanged();
    }

    /**
     * The hot instance's filter list decides, and the location listener always lives on the hot
     * instance, whichever form calls this method, and only if that instance already exists.
     * Turning the radius filter off clears the stored fixes only on this instance.
     */
    public void checkRadiusFilterUsed() {
        boolean radiusEnabled =
                OrderFilterListForm.isRadiusFilterEnabled(OrderListForm.instanceHot == null ? this.filterList : OrderListForm.instanceHot.filterList);
        if (radiusEnabled) {
            OrderListForm form = OrderListForm.instanceHot;
            if (form != null) {
                form.startLocationListener();
            }
        } else {
            // Clearing the fixes makes isFilterRadiusLocationValid false on this instance, so its
            // next fix is applied at once.
            this.filterRadiusLastChangeDistanceLocation = null;
            this.filterRadiusLocation = null;
            OrderListForm form = OrderListForm.instanceHot;
            if (form != null) {
                form.stopLocationListener();
            }
        }
    }

    protected void softButtonClicked(int index) {
        // POSITIVE fakes an event from the list so actionPerformed opens the focused row's order.
        super.softButtonClicked(index);
        switch (index) {
            case SoftButton.NEGATIVE:
                showFormBack();
                break;
            case SoftButton.POSITIVE:
                actionPerformed(new ActionEvent(this.list));
                break;
        }
    }

    protected void changed(int mode, boolean refreshTitle, boolean notifyPlay) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].changed(mode=" + mode
                + "):BEGIN:,LoginSuccess=" + Preferences.getInstance().getLoginSuccess()
                + ",isListInAnimation=" + isListInAnimation + ",scrollFirstItemIndex="
                + scrollFirstItemIndex + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        // Nothing happens until login has succeeded. Additions, removals or a title request update
        // the status form and title; additions on pages 0 and 1 play the new-order notification
        // when notifyPlay is set.
        if (!Preferences.getInstance().getLoginSuccess()) {
        } else {
            if ((mode & 6) > 0 || refreshTitle) {
                StatusForm.getInstance().valueChanged(this);
                run();
            }
            if (notifyPlay && (mode & 2) > 0) {
                switch (this.pageIndex) {
                    case 0:
                    case 1:
                        NotificationPlayer.getInstance().play(NotificationPlayer.EVENT_ORDER_NEW);
                }
            }
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].changed():END:,isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    public void show() {
        // Rows are trimmed back to the first page and the list scrolled to the top before the form
        // appears.
        restartComponents();
        scrollListToBegin();
        super.show();
    }

    private void restartComponents() {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].restartComponents():BEGIN:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        // Drops rows from the end until at most ITEM_AMOUNT remain, then, once initialised, lays
        // the list out again and tells the container whether more entries remain to fetch. For
        // example, 25 rows over 30 entries leave 10 rows with the more flag set.
        if (!this.isListInAnimation) {
            int componentCount;
            boolean doLayout = false;
            while ((componentCount = getListComponentCount()) > ITEM_AMOUNT) {
                this.list.removeComponent(getListComponentAt(componentCount - 1));
                doLayout = true;
            }
            if (this.isListInitialized) {
                if (doLayout) {
                    layoutListContainer();
                }
                InfiniteScrollAdapter.addMoreComponents(this.list, prepareListComponentsArray(null), this.listModel.size() > componentCount);
            }
        } else {
            // During an animation the restart is queued instead.
            addAnimationOperation(ANIMATION_OPERATION.RestartComponents);
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].restartComponents():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    private void scrollListToBegin() {
        // Clears the scroll anchor and asks the list to show its top-left corner.
        this.scrollFirstItemIndex = -1;
        this.scrollFirstItemScrollY = -1;
        this.list.scrollRectToVisible(0, 0, 1, 1, this.list);
    }

    private int getRowCount() {
        return this._listRowCount;
    }

    public void setRowCount(int rowCount) {
        // Counts of 0 or less become 0; existing rows are reconfigured only when the count
        // changes.
        if (getRowCount() == rowCount) {
        } else {
            this._listRowCount = rowCount <= 0 ? 0 : rowCount;
            for (int i = 0, count = getListComponentCount(); i < count; i++) {
                _ListComponent component = getListComponentAt(i);
                component.setRows(this._listRowCount);
            }
        }
    }

    private boolean getButtonTakeVisible() {
        return this._listButtonVisible;
    }

    private int getButtonTakeValue() {
        return this._listButtonValue;
    }

    public void setButtonTakeParameters(boolean visible, int value) {
        // Skipped when nothing visible would change: same visibility, and the button is either
        // hidden, or both values are 0 or less (both show +), or the same positive value is given.
        // For example, visible with 0 then -1 is skipped, while 0 then 3 updates every row and
        // sets commandTakeValue to 3.
        if (getButtonTakeVisible() == visible
                && (!visible
                        || (((getButtonTakeValue() > 0) == (value > 0)) && (value <= 0 || getButtonTakeValue() == value)))) {
        } else {
            this._listButtonVisible = visible;
            this._listButtonValue = value;
            for (int i = 0, count = getListComponentCount(); i < count; i++) {
                _ListComponent component = getListComponentAt(i);
                component.setButtonParameters(this._listButtonVisible, this._listButtonValue);
            }
            this.commandTakeValue = value;
        }
    }

    public void showOverride(boolean initial) {
        super.showOverride(initial);
        // Each show rebuilds the rows with hidden entries purged.
        refreshComponents(true);
    }

    // Components manipulations
    private void refreshComponents(boolean isShown) {
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].refreshComponents(isUser=" + isShown
                + "):BEGIN:isListInAnimation=" + isListInAnimation + ",scrollFirstItemIndex="
                + scrollFirstItemIndex + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
        // Brings the rows in line with the model; while an animation runs the refresh is queued
        // instead.
        if (isListInAnimation) {
            // Add operation to be processed later
            addAnimationOperation(ANIMATION_OPERATION.RefreshComponents);
        } else {
            int modelCount = listModel.size();
            int componentCount = getListComponentCount();
            boolean doLayout = false;
            // Only a shown list purges hidden entries and hidden rows; both loops step the index
            // back after a removal so the next element is not skipped.
            if (isShown) {
                // Remove hidden items and components
                for (int index = 0; index < modelCount; index++) {
                    _ListItem item = getItem(index);
                    if (item == null || !item.isHidden()) {
                        continue;
                    }
                    removeItem(index);
                    modelCount--;
                    index--;
                }
                for (int index = 0; index < componentCount; index++) {
                    _ListComponent component = getListComponentAt(index);
                    if (component == null || !component.isHiddenList()) {
                        continue;
                    }
                    this.list.removeComponent(component);
                    componentCount--;
                    index--;
                    doLayout = true;
                }
            }
            Vector<Component> componentVector = null;
            // A row matching a model entry is refreshed only when its id, text or colour swatches
            // differ, with a Comparator.compare result of 1 taken as equal; rows past the end of
            // the model are removed and the index stays put.
            for (int index = 0; index < componentCount;) {
                _ListComponent component = getListComponentAt(index);
                if (component == null) {
                    index++;
                } else if (index < modelCount) {
                    _ListItem item = getItem(index);
                    OrderData line =
                            OrderDataList.getInstance().getItem(item == null ? 0 : item.getId());
                    // Update what is needed.
                    if (line == null) {
                        component.setData(line, item);
                    } else if (Comparator.compare(component.getId(), line.getId()) == 1
                            && Comparator.compare(component.getText(), line.getData()) == 1
                            && Comparator.compare(component.getStatusColorVector(),
                                    getOrderColorVector(line)) == 1) {
                        // Up to date
                    } else {
                        component.setData(line, item);
                    }
                    index++;
                } else {
                    // Remove not needed components.
                    this.list.removeComponent(component);
                    componentCount--;
                    doLayout = true;
                    componentVector = new Vector<Component>();
                }
            }
            // Until the container is initialised, nothing is laid out or handed to it.
            if (this.isListInitialized) {
                if (doLayout) {
                    layoutListContainer();
                }
                // Once the container has fetched at least once, missing rows up to ITEM_AMOUNT are
                // built here; for example, 4 rows over 12 entries build rows 4 to 9. Building
                // stops at the first entry whose order is gone.
                if (this.isListPopulated
                        && (componentCount < ITEM_AMOUNT)
                        && (this.listModel.size() > componentCount)) {
                    // Create more components.
                    int count = Math.min(this.listModel.size(), ITEM_AMOUNT);
                    for (; componentCount < count; componentCount++) {
                        final _ListItem item = getItem(componentCount);
                        final OrderData line =
                                OrderDataList.getInstance().getItem(item == null ? 0 : item.getId());
                        if (line == null) {
                            break;
                        }
                        final _ListComponent component = createComponent(line, item);
                        if (componentVector == null) {
                            componentVector = new Vector<Component>();
                        }
                        componentVector.add(component);
                    }
                    componentCount = count;
                }
                // The more flag lets the container fetch the remaining entries as the user
                // scrolls.
                InfiniteScrollAdapter.addMoreComponents(this.list,
                        prepareListComponentsArray(componentVector),
                        this.listModel.size() > componentCount);
            }
        }
        Utilities.log("PTNPNH_HANG:OrderListForm[instance=" + getInstanceName() + "].refreshComponents():END:isListInAnimation="
                + isListInAnimation + ",scrollFirstItemIndex=" + scrollFirstItemIndex
                + ",scrollFirstItemScrollY=" + scrollFirstItemScrollY
                + ",animationOperationVector=" + animationOperationVector + ",animationRunnable="
                + animationRunnable);
    }

    private _ListComponent createComponent(OrderData line, _ListItem item) {
        // The width is set before the data so the text area wraps against a known width.
        _ListComponent result = new _ListComponent();
        setListComponentInitialWidth(result);
        result.setData(line, item);
        return result;
    }

    private Component[] prepareListComponentsArray(Vector<Component> vector) {
        // A null or empty vector yields an empty array.
        if (vector != null) {
            int count = vector.size();
            if (count > 0) {
                Component[] components = new Component[count];
                for (int index = 0; index < count; index++) {
                    components[index] = vector.get(index);
                }
                return components;
            }
        }
        return new Component[0];
    }

    private int getListComponentCount() {
        // Counts children up to and including the last row, scanning from the end, so trailing
        // children of other types are not counted; for example, children row, row, other give 2.
        if (this.list != null) {
            for (int index = this.list.getComponentCount(); index >= 1; index--) {
                Component component = this.list.getComponentAt(index - 1);
                if (component == null) {

                } else if (component instanceof _ListComponent) {
                    return index;
                }
            }
        }
        return 0;
    }

    private int getListComponentIndex(Component component) {
        // Components that are not rows give -1.
        return (component == null || !(component instanceof _ListComponent) ? -1
                : this.list.getComponentIndex(component));
    }

    private _ListComponent getListComponentAt(int index) {
        // Indexes outside the row count give null.
        return index < 0 || index >= getListComponentCount() ? null
                : (_ListComponent) this.list.getComponentAt(index);
    }

    public void setListComponentInitialWidth(_ListComponent component) {
        // Uses the form's parent, or the list when the form has none, and subtracts its side gap
        // and horizontal padding; a width of zero or less leaves the row unchanged.
        if (component == null) {
            return;
        }
        Component c = getParent();
        if (c == null) {
            c = this.list;
        }
        int width = 0;
        if (c instanceof Container) {
            width = ((Container) c).getLayoutWidth();
        } else {
            width = c.getWidth();
        }
        if (width <= 0) {
            return;
        }
        width -= c.getSideGap() + c.getStyle().getHorizontalPadding();
        component.setInitialWidth(width);
    }

    public void layoutListContainer() {
        layoutListContainer(null);
    }

    public void layoutListContainer(Vector<Integer> vector) {
        // Stacks every list child from the top padding by hand, setting X and Y from margins and
        // the heights above. Children whose indexes are in vector first get the full width and
        // their preferred height, clipped to what fits when the list cannot scroll vertically.
        // Callers rely on this so the anchored row's Y is current when they restore the scroll
        // position.
        boolean rtl = this.list.isRTL();
        Style style = this.list.getStyle();
        int width = this.list.getLayoutWidth() - this.list.getSideGap() - style.getHorizontalPadding();
        int height = this.list.getLayoutHeight() - this.list.getBottomGap() - style.getVerticalPadding();
        int left = style.getPaddingLeft(rtl);
        int top = style.getPaddingTop();
        int count = this.list.getComponentCount();
        // In right-to-left layout the side gap is on the left, so it shifts the start.
        if (rtl) {
            left += this.list.getSideGap();
        }
        for (int index = 0; index < count; index++) {
            Component component = this.list.getComponentAt(index);
            Style componentStyle = component.getStyle();
            int _top = top + componentStyle.getMarginTop();
            if (vector != null) {
                Integer id = new Integer(index);
                if (vector.contains(id)) {
                    component.setWidth(width - componentStyle.getHorizontalMargins());
                    int h = component.getPreferredH();
                    if (_top - style.getPaddingTop() >= height && !this.list.isScrollableY()) {
                        h = 0;
                    } else if (_top + h - style.getPaddingTop() > height && !this.list.isScrollableY()) {
                        h = height - _top - componentStyle.getMarginBottom();
                    }
                    component.setHeight(h);
                    vector.remove(id);
                    if (vector.isEmpty()) {
                        vector = null;
                    }
                }
            }
            component.setX(left + componentStyle.getMarginLeft(rtl));
            component.setY(_top);
            top = _top + (component.getHeight() + componentStyle.getMarginBottom());
        }
    }

    private void onListScrollY(int scrollY) {
        // isScrolledByCode is set only around this class's own setScrollY calls, so restoring the
        // position does not overwrite the anchor.
        if (this.isScrolledByCode) {
            return;
        }
        // The anchor is the first child whose top is at or below scrollY; the first child is never
        // anchored, and a scrollY of 0 clears the anchor. For example, scrollY 300 with child 3 at
        // Y 320 stores index 3 and offset 20.
        if (scrollY > 0) {
            int count = this.list.getComponentCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Component component = this.list.getComponentAt(i);
                    if (component.getY() >= scrollY) {
                        // Remember the first visible item unless it is the very first one.
                        if (i > 0) {
                            this.scrollFirstItemIndex = i;
                            this.scrollFirstItemScrollY = component.getY() - scrollY;
                            return;
                        }
                        break;
                    }
                }
            }
        }
        this.scrollFirstItemIndex = -1;
        this.scrollFirstItemScrollY = -1;
    }

    private void addListComponent(int index, _ListComponent component,
            ComponentChanges componentChanges) {
        // Inserts a row at index. If the anchor is at or after index, only the new row is sized,
        // the anchor moves down one and the list scrolls so the anchored row keeps its offset; for
        // example, anchor 4 with offset 20 and an insert at 2 give anchor 5 and scrollY equal to
        // row 5's Y minus 20. Otherwise the change is left to the layout animation.
        if (component == null) {
            return;
        }
        this.list.addComponent(index, component);
        Vector<Integer> vector = null;
        boolean adaptScroll = false;
        if ((this.scrollFirstItemScrollY >= 0)
                && this.scrollFirstItemIndex >= index) {
            vector = new Vector<Integer>();
            vector.add(new Integer(index));
            adaptScroll = true;
        } else if (componentChanges != null) {
            componentChanges.setDoAnimate();
        }
        layoutListContainer(vector);
        if (adaptScroll) {
            this.scrollFirstItemIndex++;
            component =
                    getListComponentAt(this.scrollFirstItemIndex);
            // An anchor beyond the last row is dropped.
            if (component == null) {
                this.scrollFirstItemIndex = -1;
                this.scrollFirstItemScrollY = -1;
            } else {
                this.isScrolledByCode = true;
                this.list.setScrollY(component.getY() - this.scrollFirstItemScrollY);
                this.isScrolledByCode = false;
            }
        }
    }

    private void removeListComponent(int index, ComponentChanges componentChanges) {
        // Removes the row at index and lays out every row again. An anchor past index moves up
        // one, and an anchor at index now points at the row that took its place; the scroll is
        // then restored to the stored offset, or the anchor is dropped when no row is left there.
        _ListComponent component = getListComponentAt(index);
        if (component == null) {
            return;
        }
        boolean scroll = (this.scrollFirstItemScrollY >= 0)
                && (this.scrollFirstItemIndex >= index);
        this.list.removeComponent(component);
        layoutListContainer();
        if (scroll) {
            if (this.scrollFirstItemIndex > index) {
                this.scrollFirstItemIndex--;
            }
            component = getListComponentAt(this.scrollFirstItemIndex);
            if (component == null) {
                this.scrollFirstItemIndex = -1;
                this.scrollFirstItemScrollY = -1;
            } else {
                this.isScrolledByCode = true;
                this.list.setScrollY(component.getY() - this.scrollFirstItemScrollY);
                this.isScrolledByCode = false;
            }
        }
    }

    private boolean updateListComponent(int componentIndex, OrderData line,
            ComponentChanges componentChanges) {
        // Returns false when there is no order or row at the index, or the row text is unchanged.
        // A row above the anchored one is resized alone and the scroll restored; otherwise a
        // layout animation is requested. Unlike an insertion, the anchor index does not move.
        if (line == null) {
            return false;
        }
        final _ListComponent component = getListComponentAt(componentIndex);
        if (component == null) {
            return false;
        }
        if (Comparator.compare(component.getText(), line.getData()) == 1) {
            // Unchanged
            return false;
        }
        Vector<Integer> vector = null;
        boolean adaptScroll = false;
        if ((this.scrollFirstItemScrollY >= 0)
                && (this.scrollFirstItemIndex > componentIndex)) {
            vector = new Vector<Integer>();
            vector.add(new Integer(componentIndex));
            adaptScroll = true;
        } else if (componentChanges != null) {
            componentChanges.setDoAnimate();
        }
        component.setData(line, getItem(componentIndex));
        layoutListContainer(vector);
        if (adaptScroll) {
            final _ListComponent _component =
                    getListComponentAt(this.scrollFirstItemIndex);
            if (_component == null) {
                this.scrollFirstItemIndex = -1;
                this.scrollFirstItemScrollY = -1;
            } else {
                this.isScrolledByCode = true;
                this.list.setScrollY(_component.getY() - this.scrollFirstItemScrollY);
                this.isScrolledByCode = false;
            }
        }
        return true;
    }

    private static int getButtonWidth() {
        // Computed once and cached while positive, from the display width when it is positive and
        // below the height, otherwise from the height: 10 percent, at least 50 and at most 20
        // percent. For example, 1080 by 1920 gives 108, and a 400 by 800 display gives 40, raised
        // to 50 under the cap of 80. A zero result is recomputed on the next call.
        if (OrderListForm.buttonWidth <= 0) {
            OrderListForm.buttonWidth = Display.getInstance().getDisplayWidth();
            int smallerSide = Display.getInstance().getDisplayHeight();
            int actualWidth = buttonWidth;
            if (actualWidth <= 0 || actualWidth >= smallerSide) {

            } else {
                smallerSide = actualWidth;
            }
            if (smallerSide <= 0) {
                OrderListForm.buttonWidth = 0;
                return 0;
            }
            OrderListForm.buttonWidth = smallerSide * BUTTON_WIDTH_PERCENTAGE_DEFAULT / 100;
            if (OrderListForm.buttonWidth < BUTTON_WIDTH_MINIMUM) {
                OrderListForm.buttonWidth = BUTTON_WIDTH_MINIMUM;
            }
            int max = smallerSide * BUTTON_WIDTH_PERCENTAGE_MAXIMUM / 100;
            if (OrderListForm.buttonWidth > max) {
                OrderListForm.buttonWidth = max;
            }
        }
        return OrderListForm.buttonWidth;
    }

    private static Vector<Integer> addColorToVector(Vector<Integer> vector, int color) {
        // Creates the vector on first use, so callers can start from null.
        if (vector == null) {
            vector = new Vector<Integer>();
        }
        vector.add(new Integer(color));
        return vector;
    }

    private Vector<Integer> getOrderColorVector(OrderData line) {
        // Null means no swatch, which detaches the swatch column. Pages 0 to 2 add one swatch each
        // for mobile parameter bits 2 and 8, in that order; other pages add one status colour when
        // the close status is positive, chosen by isClosedDone.
        Vector<Integer> colorVector = null;
        if (line == null) {
            return colorVector;
        }
        switch (this.pageIndex) {
            case 0:
            case 1:
            case 2:
                if ((line.getMobileParameters() & 2) > 0) {
                    colorVector = addColorToVector(colorVector, COLOR_ORDER_PRELIMINARY);
                }
                if ((line.getMobileParameters() & 8) > 0) {
                    colorVector = addColorToVector(colorVector, COLOR_ORDER_NONCASH);
                }
                break;
            default:
                if (line.getCloseStatus() > 0) {
                    int color;
                    if (!line.isClosedDone()) {
                        color = FormImplementation.getStatusColor(StatusForm.STATUS_CLOSED);
                    } else {
                        color = FormImplementation.getStatusColor(StatusForm.STATUS_OPEN);
                    }
                    colorVector = addColorToVector(colorVector, color);
                }
        }
        return colorVector;
    }

    // Location manipulation
    public Location getFilterRadiusLocation() {
        return this.filterRadiusLocation;
    }

    public boolean isFilterRadiusLocationValid() {
        // A fix is valid only if one is stored and it is no older than
        // FILTER_RADIUS_LOCATION_VALIDITY_INTERVAL.
        return (this.filterRadiusLocation != null
                && this.filterRadiusLocationLatestDatetime != 0 && Utilities.getNowDateLong()
                - this.filterRadiusLocationLatestDatetime <= FILTER_RADIUS_LOCATION_VALIDITY_INTERVAL);
    }

    public void onLocationUpdated(final Location location) {
        // Invalid fixes are dropped; valid ones are handled on the main thread, because applying
        // them changes the list.
        if (location == null || !location.isValid()) {
            return;
        }
        if (!InterfaceUtilities.isMainThread()) {
            InterfaceUtilities.runOnMainThread(new Runnable() {
                public void run() {
                    _onLocationUpdated(location);
                }
            });
        } else {
            _onLocationUpdated(location);
        }
    }

    public void _onLocationUpdated(Location location) {
        if (location == null || !location.isValid()) {
            return;
        }
        // While the previous fix is valid, a new one re-filters only after moving
        // FILTER_RADIUS_LOCATION_CHANGE_DISTNACE from the last applied fix; otherwise it always
        // re-filters. For example, 500 from the last applied fix only refreshes the stored fix and
        // time, while 800 also runs filterChanged.
        boolean doApply = false;
        boolean isValidOld = false;
        if (isFilterRadiusLocationValid()) {
            isValidOld = true;
            doApply =
                    (this.filterRadiusLastChangeDistanceLocation == null || location
                            .distanceTo(this.filterRadiusLastChangeDistanceLocation) >= FILTER_RADIUS_LOCATION_CHANGE_DISTNACE);
        } else {
            doApply = true;
        }
        // The newest fix and its time are stored whether or not the filter is re-applied, which
        // keeps the fix valid.
        this.filterRadiusLocation = location;
        this.filterRadiusLocationLatestDatetime = Utilities.getNowDateLong();
        if (doApply) {
            this.filterRadiusLastChangeDistanceLocation = location;
            filterChanged();
        }
        // The status form is told when a valid fix becomes available again.
        if (!isValidOld) {
            StatusForm.getInstance().filterChanged();
        }
    }

    private void startLocationListener() {
        // The listener is registered only when location is enabled.
        if (PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION,
                true) != Application.ABILITY_ENABLED_STATUS_ENABLED) {
            return;
        }
        // Registers this form with the interval constant; stopLocationListener removes the same
        // listener object.
        Application.getLocationManager().addListener(
                new LocationRequest(0,
                        LOCATION_LISTENER_INTERVAL, true), this);
    }

    public void stopLocationListener() {
        Application.getLocationManager().removeListener(this);
    }

    public String getLocationListenerName() {
        return LOCATION_LISTENER_NAME;
    }

    /**
     * Kinds of postponed work that animationFinished replays.
     */
    private enum ANIMATION_OPERATION {
        RestartComponents, RefreshComponents, ProcessChanges, AddMoreComponents
    }

    /**
     * Collects what one processing round needs once it ends: whether to run a layout animation and
     * whether the container should fetch entries appended past its rows. Both flags only ever go
     * from false to true.
     */
    private class ComponentChanges {
        private boolean animate = false;

        private Vector<Component> componentVector = null;
        private boolean refreshComponentsAtEnd = false;

        public boolean doAnimate() {
            return this.animate;
        }

        public void setDoAnimate() {
            this.animate = true;
        }

        public boolean doRefreshComponentsAtEnd() {
            return this.refreshComponentsAtEnd;
        }

        public void setDoRefreshComponentsAtEnd() {
            this.refreshComponentsAtEnd = true;
        }
    }

    /**
     * Stays in progress until its first updateState, so it lasts one animation step and serves
     * only to get animationFinished called again.
     */
    private class DummyAnimation extends ComponentAnimation {
        boolean isInProgress = true;

        public boolean isInProgress() {
            return this.isInProgress;
        }

        protected void updateState() {
            this.isInProgress = false;
        }

        public String toString() {
            return "{DUMMY}";
        }
    }

    /**
     * Model entry: an order id and two stamps. A hiddenDateTime of 0 means visible and any other
     * value is when the entry was hidden; updatedDateTime is the stamp of the last pass that
     * touched it.
     */
    public class _ListItem {
        private int id;
        private long hiddenDateTime;
        private long updatedDateTime;

        public _ListItem() {
            this.id = 0;
            this.hiddenDateTime = 0;
            this.updatedDateTime = 0;
            clear();
        }

        public _ListItem(int id) {
            this.id = 0;
            this.hiddenDateTime = 0;
            this.updatedDateTime = 0;
            setId(id);
        }

        private void clear() {
            this.id = 0;
        }

        public int getId() {
            // Non-positive ids read as 0.
            return Utilities.isIntegerPositive(this.id) ? this.id : 0;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setId(String id) {
            // Text that cannot be parsed gives id 0.
            setId(Utilities.stringToInteger(id, 0));
        }

        public long getUpdatedDateTime() {
            return this.updatedDateTime;
        }

        public void setUpdatedDateTime(long datetime) {
            this.updatedDateTime = datetime;
        }

        private boolean isHidden() {
            return (this.hiddenDateTime != 0);
        }

        private void setHidden(long datetime) {
            this.hiddenDateTime = datetime;
        }

        private boolean isHiddenTimedOut(long dateTime) {
            // With the 1000 timeout, an entry hidden at 5000 is not timed out at 5999 and is at
            // 6000.
            return (dateTime - this.hiddenDateTime >= HIDDEN_TIMEOUT);
        }

        public int hashCode() {
            return this.id;
        }
    }

    private class AnimationOperation {
        private ANIMATION_OPERATION operation;

        private AnimationOperation(ANIMATION_OPERATION operation) {
            this.operation = operation;
        }

        protected ANIMATION_OPERATION getOperation() {
            return this.operation;
        }

        public String toString() {
            return "{" + this.operation.name() + "}";
        }
    }

    private class AnimationOperationProcessChanges extends AnimationOperation {
        private Vector<Object> vector;

        /**
         * Keeps, as Integer objects, only ids that convert to positive integers; a null input
         * leaves the vector null, so the replayed processChanges runs a full pass.
         */
        private AnimationOperationProcessChanges(Vector<Object> vector) {
            super(ANIMATION_OPERATION.ProcessChanges);
            if (vector != null && !vector.isEmpty()) {
                Enumeration<Object> enumeration = vector.elements();
                while (enumeration.hasMoreElements()) {
                    int id = Utilities.objectToInteger(enumeration.nextElement(), 0);
                    if (!Utilities.isIntegerPositive(id)) {
                        continue;
                    }
                    if (this.vector == null) {
                        this.vector = new Vector<Object>();
                    }
                    this.vector.add(new Integer(id));
                }
            }
        }

        private Vector<Object> getVector() {
            return this.vector;
        }

        public String toString() {
            return "{" + getOperation().name() + ";vector=" + this.vector + "}";
        }
    }

    private class _InfiniteContainer extends InfiniteContainer {
        /**
         * Builds rows for model entries from index up to index plus amount, skipping entries whose
         * order is gone. During an animation it builds nothing more, queues an AddMoreComponents
         * operation and returns what it has, or null.
         */
        public Component[] fetchComponents(int index, int amount) {
            // The first fetch outside an animation marks the list as populated, which lets
            // refreshComponents build rows itself.
            if (!OrderListForm.this.isListInAnimation) {
                OrderListForm.this.isListPopulated = true;
            }
            Vector<Component> componentVector = null;
            boolean isFetchDeferred = false;
            for (int i = Math.max(index, 0), e = Math.min(index + amount,
                    OrderListForm.this.listModel.size()); i < e; i++) {
                _ListItem listItem = getItem(i);
                if (listItem == null) {
                    continue;
                }
                OrderData line =
                        OrderDataList.getInstance().getItem(listItem.getId());
                if (line == null) {
                    continue;
                }
                if (OrderListForm.this.isListInAnimation) {
                    // Do not add any more components.
                    isFetchDeferred = true;
                    break;
                }
                _ListComponent _component = createComponent(line, listItem);
                if (componentVector == null) {
                    componentVector = new Vector<Component>();
                }
                componentVector.add(_component);
            }
            if (OrderListForm.this.isListInAnimation) {
                if (isFetchDeferred) {
                    // Add a request to add more components later.
                    addAnimationOperation(new AnimationOperation(
                            ANIMATION_OPERATION.AddMoreComponents));
                }
            }
            return (componentVector != null ?
                    prepareListComponentsArray(componentVector)
                    : null);
        }

        protected void initComponent() {
            super.initComponent();
            addPullToRefresh(null);
            // The list counts as initialised only after the superclass set-up, which turns on
            // animation and direct row refreshes.
            OrderListForm.this.isListInitialized = true;
        }

        public void setScrollY(int y) {
            super.setScrollY(y);
        }

        protected void onScrollY(int y) {
            // Every scroll change also feeds the anchor tracking.
            super.onScrollY(y);
            OrderListForm.this.onListScrollY(y);
        }
    }

    /**
     * One order row: a text area, as lead component, sits in a data container, with an optional
     * swatch column at WEST of the row and an optional take button at EAST of the data container.
     * With the text area as lead, a click anywhere on the row goes to the form's actionPerformed.
     */
    private class _ListComponent extends Container {
        private TextArea textArea = null;
        private Button button = null;
        protected Container containerData = null;
        protected Container containerImage = null;
        private int id = 0;

        boolean isHidden = false;

        public _ListComponent() {
            super(new BorderLayout());
            this.containerData = new Container(new BorderLayout());
            this.textArea = new TextAreaButton();
            this.textArea.setUIID("LabelButton");
            this.textArea.setEndsWith3Points(true);
            setRows(OrderListForm.this._listRowCount);
            this.containerData.addComponent(BorderLayout.CENTER, this.textArea);
            this.containerData.setUIID("Button");
            addComponent(BorderLayout.CENTER, this.containerData);
            this.setLeadComponent(this.textArea);
            this.textArea.addActionListener(OrderListForm.this);
            InterfaceUtilities.componentSetStyle(this.containerData,
                    "align", new Integer(Component.LEFT));
            setButtonParameters(OrderListForm.this._listButtonVisible, OrderListForm.this._listButtonValue);
        }

        public void setRows(int rowCount) {
            // A count of 1 gives single-line text; 0 or less grows with the content without limit
            // from one starting row; larger values cap growth at that many rows.
            this.textArea.setSingleLineTextArea(rowCount == 1);
            this.textArea.setGrowByContent(rowCount <= 0);
            this.textArea.setGrowLimit(rowCount <= 0 ? -1 : rowCount);
            this.textArea.setRows(rowCount < 1 ? 1 : rowCount);
        }

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getText() {
            return this.textArea.getText();
        }

        public void setText(String text) {
            this.textArea.setText(text);
        }

        public void setData(OrderData line, _ListItem item) {
            // A null order clears the row to id 0 and empty text.
            setId(line == null ? 0 : line.getId());
            setText(line == null ? "" : line.getData());
            setStatusColorVector(getOrderColorVector(line));
        }

        private Vector<Integer> getStatusColorVector() {
            // Reads the colours back from the swatches while the swatch column is attached, so
            // refreshComponents can compare them with getOrderColorVector; a swatch without a
            // style reads as 0xFFFFFFFF.
            Vector<Integer> vector = null;
            if (this.containerImage != null && contains(containerImage)) {
                for (int index = 0, count = this.containerImage.getComponentCount(); index < count; index++) {
                    Style style =
                            this.containerImage.getComponentAt(index).getUnselectedStyle();
                    vector =
                            addColorToVector(vector, style == null ? 0xFFFFFFFF
                                    : (style.getBgColor()));
                }
            }
            return vector;
        }

        public void setStatusColorVector(Vector<Integer> vector) {
            // A null or empty vector detaches the swatch column. Otherwise existing swatches are
            // recoloured, new ones 10 wide are appended, extras are removed from the end and the
            // column is attached at WEST.
            if (vector == null || vector.isEmpty()) {
                FormImplementation.checkComponent(false, this, this.containerImage,
                        BorderLayout.WEST);
                return;
            }
            if (this.containerImage == null) {
                this.containerImage = new Container(BoxLayout.x());
                this.containerImage.setUIID("Title");
                InterfaceUtilities.componentSetStyle(this.containerImage, "transparency",
                        new Integer(0x00));
                InterfaceUtilities.componentSetStyle(this.containerImage, "margin", new Integer(0));
            }
            int componentWidth = 10;
            for (int index = 0, colorCount = vector.size(), swatchCount = this.containerImage
                    .getComponentCount(); index < colorCount; index++) {
                Component swatch =
                        index < swatchCount ? this.containerImage.getComponentAt(index)
                                : null;
                if (swatch == null) {
                    swatch = new Container();
                    swatch.setFocusable(false);
                    InterfaceUtilities.componentSetStyle(swatch, "transparency",
                            new Integer(0xFF));
                    swatch.setWidth(componentWidth);
                    swatch.setPreferredW(componentWidth);
                    swatch.setShouldCalcPreferredSize(false);

                    this.containerImage.add(swatch);
                }
                InterfaceUtilities.componentSetStyle(swatch, "bgColor",
                        vector.get(index));
            }
            while (this.containerImage.getComponentCount() > vector.size()) {
                this.containerImage.removeComponent(this.containerImage
                        .getComponentAt(vector.size()));
            }
            FormImplementation.checkComponent(true, this, this.containerImage,
                    BorderLayout.WEST);
        }

        public void setButtonParameters(boolean visible, int value) {
            // The button is built once, with its width pinned to getButtonWidth, and setBlockLead
            // keeps its clicks from going to the lead text area. It shows the value, or + when the
            // value is 0 or less, and is attached or detached at EAST.
            if (visible) {
                if (this.button == null) {
                    this.button = new Button() {
                        public Dimension getPreferredSize() {
                            Dimension result = super.getPreferredSize();
                            result.setWidth(getButtonWidth());
                            return result;
                        }

                        public int getPreferredW() {
                            return getButtonWidth();
                        }

                        public int getWidth() {
                            return getButtonWidth();
                        }
                    };
                    this.button.setUIID("TouchCommand");
                    this.button.setAlignment(Component.CENTER);
                    this.button.setPreferredW(getButtonWidth());
                    this.button.setWidth(getButtonWidth());
                    this.button.setBlockLead(true);
                    InterfaceUtilities.componentSetStyle(this.button, "padding", new Integer(0));
                    InterfaceUtilities.componentSetStyle(this.button, "margin", new Integer(0));
                }
                this.button.setText((value > 0 ? Integer.toString(value) : "+"));
            }
            FormImplementation.checkComponent(visible, this.containerData, this.button,
                    BorderLayout.EAST);
            if (visible) {
                this.button.addActionListener(OrderListForm.this);
            }
        }

        public boolean isButton(Component c) {
            return c != null && this.button == c;
        }

        public void setInitialWidth(int containerWidth) {
            // The text area gets the row width less padding and, when the take button is shown,
            // less the button width and its left margin.
            if (containerWidth <= 0) {
                return;
            }
            setWidth(containerWidth);
            int dataWidth = containerWidth - getStyle().getHorizontalPadding();
            int buttonWidth = 0;
            if (OrderListForm.this._listButtonVisible && this.button != null) {
                buttonWidth = this.button.getWidth() + this.button.getStyle().getMarginLeftNoRTL();
            }
            this.textArea.setWidth(dataWidth - buttonWidth);
        }

        public boolean isHiddenList() {
            return isHidden;
        }

        public void setHiddenList(boolean hidden) {
            // Disables the row and hides it through setHidden, keeping the flag for isHiddenList.
            super.setEnabled(!hidden);
            isHidden = hidden;
            setHidden(hidden, true);
        }
    }
}
