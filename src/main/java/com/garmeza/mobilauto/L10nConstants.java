/*
 * Holds fixed string values used as locale tags and as text keys, grouped in two nested classes
 * that callers reach as L10nConstants.locales.X or L10nConstants.keys.X. Every field is a public
 * static final String set from a literal, so each is a compile-time constant that javac copies
 * into the code that reads it. A changed value therefore reaches callers only after they are
 * recompiled. There are no methods and no mutable state, so calls need no particular order. In
 * keys, each value repeats its field name, except the minute family, which uses hyphens.
 */
package com.garmeza.mobilauto;

/**
 * Outer holder with no fields of its own, so an instance of it carries nothing; everything useful
 * is a static constant on the two nested classes.
 */
public class L10nConstants {
	/**
	 * An inner (non-static) class, which Java allows to declare static fields here only because
	 * they are constant variables; on language levels before Java 16, adding a static field that
	 * is not a compile-time constant would fail to compile.
	 */
	public class locales {
		/**
		 * Tags use the language-region form joined by a hyphen, for example ru-UA is language ru
		 * plus region UA. java.util.Locale.forLanguageTag reads this form, while Locale.toString
		 * writes ru_UA with an underscore, so a string comparison has to use toLanguageTag output
		 * to match.
		 */
		public final static String RU_UA = "ru-UA";
		public final static String UK_UA = "uk-UA";
		/**
		 * Two of the three tags share region UA and differ only in language, so the region part
		 * alone does not identify a tag; compare whole strings.
		 */
		public final static String AZ_AZ = "az-AZ";
	}
	/**
	 * Text keys grouped by screen under the inline comments. Values are case-sensitive upper-case
	 * identifiers, so any text compared against them must match the exact spelling, and each value
	 * here is distinct, so no two constants collide when used as keys in one table.
	 */
	public class keys {
		/**
		 * PLURAL and PLURAL_METHOD are two separate values; nothing in this file links either of
		 * them to the numbered minute keys below.
		 */
		public final static String PLURAL = "PLURAL";
		public final static String PLURAL_METHOD = "PLURAL_METHOD";
				
		public final static String LOCALE_NAME = "LOCALE_NAME";
		
		public final static String SECOND_SHORT = "SECOND_SHORT";
		public final static String MINUTE_SHORT = "MINUTE_SHORT";
		/**
		 * Unlike its neighbours, this value is written MINUTE-PLURAL with a hyphen while the field
		 * name has an underscore, so the value cannot be rebuilt from the field name, and a lookup
		 * by the name string "MINUTE_PLURAL" finds nothing.
		 */
		public final static String MINUTE_PLURAL = "MINUTE-PLURAL";
		/**
		 * MINUTE-0 to MINUTE-9 form a run keyed by one trailing digit, so a value can be built as
		 * "MINUTE-" + d for d from 0 to 9. For example, d = 7 gives MINUTE-7, which equals
		 * MINUTE_7, while d = 10 gives MINUTE-10, which no constant holds.
		 */
		public final static String MINUTE_0 = "MINUTE-0";
		public final static String MINUTE_1 = "MINUTE-1";
		public final static String MINUTE_2 = "MINUTE-2";
		public final static String MINUTE_3 = "MINUTE-3";
		public final static String MINUTE_4 = "MINUTE-4";
		public final static String MINUTE_5 = "MINUTE-5";
		public final static String MINUTE_6 = "MINUTE-6";
		public final static String MINUTE_7 = "MINUTE-7";
		public final static String MINUTE_8 = "MINUTE-8";
		public final static String MINUTE_9 = "MINUTE-9";
		public final static String HOUR_SHORT = "HOUR_SHORT";
		/**
		 * The short unit keys for second, minute, hour and millisecond sit side by side, but only
		 * the minute unit also has the numbered and plural variants.
		 */
		public final static String MILLISECOND_SHORT = "MILLISECOND_SHORT";
		
		public final static String METER_SHORT = "METER_SHORT";
		public final static String KILOMETER_SHORT = "KILOMETER_SHORT";
		public final static String CURRENCY_SHORT = "CURRENCY_SHORT";
		
		/**
		 * MENU and BACK are bare words with no screen prefix, so they are shared by every screen
		 * rather than owned by one.
		 */
		public final static String MENU = "MENU";
		public final static String BACK = "BACK";
		
		public final static String SHOW = "SHOW";
		public final static String SEARCH = "SEARCH";
		public final static String ADD = "ADD";
		public final static String EDIT = "EDIT";
		public final static String DELETE = "DELETE";
		/**
		 * DELETE_ALL starts with the same text as DELETE, so a prefix test on DELETE matches both
		 * values; use equality to tell them apart.
		 */
		public final static String DELETE_ALL = "DELETE_ALL";
		public final static String CLEAR = "CLEAR";
		public final static String SELECT = "SELECT";
		public final static String BUTTON_PRESS = "BUTTON_PRESS";
		public final static String TURN_ON = "TURN_ON";
		public final static String TURN_OFF = "TURN_OFF";
		public final static String SAVE = "SAVE";
		public final static String OK = "OK";
		public final static String CANCEL = "CANCEL";
		public final static String YES = "YES";
		public final static String NO = "NO";
		/**
		 * REMEMBER_MY_CHOICE stands apart from the OK, CANCEL, YES and NO values before it and is
		 * a separate key.
		 */
		public final static String REMEMBER_MY_CHOICE = "REMEMBER_MY_CHOICE";
		
		public final static String MESSAGE_FORM_TITLE = "MESSAGE_FORM_TITLE";
		public final static String MESSAGE_FORM_MAIN = "MESSAGE_FORM_MAIN";
		public final static String MESSAGE_FORM_ORDER = "MESSAGE_FORM_ORDER";
		public final static String MESSAGE_ORDER_MAP = "MESSAGE_ORDER_MAP";
		public final static String MESSAGE_LIST_FORM_TITLE = "MESSAGE_LIST_FORM_TITLE";
		/**
		 * Each rejected send case has its own key (empty text, incorrect login, sending to
		 * oneself), so adding a new case needs a new constant rather than reusing one of these.
		 */
		public final static String MESSAGE_SEND_FORM_ERROR_EMPTY_TEXT = "MESSAGE_SEND_FORM_ERROR_EMPTY_TEXT";
		public final static String MESSAGE_SEND_FORM_ERROR_INCORRECT_LOGIN = "MESSAGE_SEND_FORM_ERROR_INCORRECT_LOGIN";
		public final static String MESSAGE_SEND_FORM_ERROR_SELF_SEND = "MESSAGE_SEND_FORM_ERROR_SELF_SEND";
		public final static String MESSAGE_SEND_FORM_TEXT = "MESSAGE_SEND_FORM_TEXT";
		
		/**
		 * These five short keys carry no screen prefix. ERROR here differs from ERROR_CONNECTION
		 * further down, whose value adds a suffix, so a prefix test on ERROR matches both.
		 */
		public final static String ALARM = "ALARM";
		public final static String ERROR = "ERROR";
		public final static String INFO = "INFO";
		public final static String CONFIRMATION = "CONFIRMATION";
		public final static String WARNING = "WARNING";
		
		//main form 
		public final static String MAIN_FORM_TITLE = "MAIN_FORM_TITLE";
		public final static String MAIN_FORM_LOG_IN = "MAIN_FORM_LOG_IN";
		public final static String MAIN_FORM_DRIVER = "MAIN_FORM_DRIVER";
		
		//login form
		public final static String LOGIN_FORM_TITLE = "LOGIN_FORM_TITLE";
		public final static String LOGIN_FORM_LOGIN = "LOGIN_FORM_LOGIN";
		public final static String LOGIN_FORM_PASSWORD = "LOGIN_FORM_PASSWORD";
		
		//options form
		public final static String OPTIONS_FORM_TITLE = "OPTIONS_FORM_TITLE";
		public final static String OPTIONS_FORM_SECTOR_ON = "OPTIONS_FORM_SECTOR_ON";
		public final static String OPTIONS_FORM_SECTOR_OFF = "OPTIONS_FORM_SECTOR_OFF";
		public final static String OPTIONS_FORM_SECTOR_MOVE_DOWN = "OPTIONS_FORM_SECTOR_MOVE_DOWN";
				
		//settings form
		public final static String SETTINGS_FORM_TITLE = "SETTINGS_FORM_TITLE";
		
		//order list form
		public final static String ORDER_LIST_FORM_TITLE = "ORDER_LIST_FORM_TITLE";
		public final static String ORDER_LIST_FORM_OWN = "ORDER_LIST_FORM_OWN";
		public final static String ORDER_LIST_FORM_HOT = "ORDER_LIST_FORM_HOT";
		public final static String ORDER_LIST_FORM_PRELIMINARY = "ORDER_LIST_FORM_PRELIMINARY";
		public final static String ORDER_LIST_FORM_RUNNING = "ORDER_LIST_FORM_RUNNING";
		public final static String ORDER_LIST_FORM_MIXED = "ORDER_LIST_FORM_MIXED";
		/**
		 * ORDER_LIST_FORM_MIXED is a prefix of the _ALL and _CURRENT values, so a startsWith test
		 * on it matches three keys; only equality selects one.
		 */
		public final static String ORDER_LIST_FORM_MIXED_ALL = "ORDER_LIST_FORM_MIXED_ALL";
		public final static String ORDER_LIST_FORM_MIXED_CURRENT = "ORDER_LIST_FORM_MIXED_CURRENT";
		
		//order mode form
		public final static String ORDER_MODE_FORM_TITLE = "ORDER_MODE_FORM_TITLE";
		public final static String ORDER_MODE_FORM_MIXED = "ORDER_MODE_FORM_MIXED";
		public final static String ORDER_MODE_FORM_SEPARATE = "ORDER_MODE_FORM_SEPARATE";
		public final static String ORDER_MODE_FORM_ALLOW_PRELIMINARY = "ORDER_MODE_FORM_ALLOW_PRELIMINARY";
		
		//order sort list form
		public final static String ORDER_SORT_LIST_FORM_TITLE = "ORDER_SORT_LIST_FORM_TITLE";
		public final static String ORDER_SORT_LIST_FORM_CURRENT = "ORDER_SORT_LIST_FORM_CURRENT";
		
		//order filter list form
		public final static String ORDER_FILTER_LIST_FORM_TITLE = "ORDER_FILTER_LIST_FORM_TITLE";
		public final static String ORDER_FILTER_LIST_FORM_CURRENT = "ORDER_FILTER_LIST_FORM_CURRENT";
		/**
		 * These two keys omit the FORM part that the title keys above carry; because each value
		 * follows its field name, searches must use this exact spelling.
		 */
		public final static String ORDER_FILTER_LIST_DISABLED = "ORDER_FILTER_LIST_DISABLED";
		public final static String ORDER_FILTER_LIST_EMPTY = "ORDER_FILTER_LIST_EMPTY";
		
		public final static String ORDER_FILTER_FORM_VALUE = "ORDER_FILTER_FORM_VALUE";
		public final static String ORDER_FILTER_FORM_COMPARISON_RESULT = "ORDER_FILTER_FORM_COMPARISON_RESULT";
		/**
		 * The three outcome values are the ORDER_FILTER_FORM_COMPARISON_RESULT value plus a suffix
		 * _MORE, _EQUAL or _LESS, so the label key is a prefix of all three.
		 */
		public final static String ORDER_FILTER_FORM_COMPARISON_RESULT_MORE = "ORDER_FILTER_FORM_COMPARISON_RESULT_MORE";
		public final static String ORDER_FILTER_FORM_COMPARISON_RESULT_EQUAL = "ORDER_FILTER_FORM_COMPARISON_RESULT_EQUAL";
		public final static String ORDER_FILTER_FORM_COMPARISON_RESULT_LESS = "ORDER_FILTER_FORM_COMPARISON_RESULT_LESS";
		
		/**
		 * OWN_VALUE below has no ORDER prefix, unlike the filter keys around it, and matches only
		 * its own exact spelling.
		 */
		public final static String ORDER_FILTER_RADIUS_SEARCHING_COORDINATES = "ORDER_FILTER_RADIUS_SEARCHING_COORDINATES";
		
		public final static String OWN_VALUE = "OWN_VALUE";
		
		//order form
		public final static String ORDER_FORM_TITLE = "ORDER_FORM_TITLE";
		/**
		 * The order screen's action keys share the ORDER_FORM_ prefix, which is also the start of
		 * the accidently-warning and add-point keys further down, so that prefix alone spans more
		 * than this group.
		 */
		public final static String ORDER_FORM_TAKE = "ORDER_FORM_TAKE";
		public final static String ORDER_FORM_CALL_CLIENT = "ORDER_FORM_CALL_CLIENT";
		public final static String ORDER_FORM_MANDATORY = "ORDER_FORM_MANDATORY";
		public final static String ORDER_FORM_MAP = "ORDER_FORM_MAP";
		public final static String ORDER_FORM_REFUSE = "ORDER_FORM_REFUSE";
		public final static String ORDER_FORM_CANCEL_CLIENT = "ORDER_FORM_CANCEL_CLIENT";
		public final static String ORDER_FORM_ADD_POINT = "ORDER_FORM_ADD_POINT";
		public final static String ORDER_FORM_ROUTE_EXTEND = "ORDER_FORM_ROUTE_EXTEND";
		public final static String ORDER_FORM_WITH_PASSANGERS = "ORDER_FORM_WITH_PASSANGERS";
		public final static String ORDER_FORM_ARRIVED = "ORDER_FORM_ARRIVED";
		public final static String ORDER_FORM_TAKE_OUT_PASSANGERS = "ORDER_FORM_TAKE_OUT_PASSANGERS";
		public final static String ORDER_FORM_CLOSE = "ORDER_FORM_CLOSE";
		/**
		 * The idle start and stop keys differ only in their last word, so code that picks one by
		 * state must choose between two full values.
		 */
		public final static String ORDER_FORM_AUTOMATIC_IDLE_START = "ORDER_FORM_AUTOMATIC_IDLE_START";
		public final static String ORDER_FORM_AUTOMATIC_IDLE_STOP = "ORDER_FORM_AUTOMATIC_IDLE_STOP";
		public final static String ORDER_FORM_ACCIDENTLY = "ORDER_FORM_ACCIDENTLY";
		
		//order accidently form
		public final static String ORDER_FORM_ACCIDENTLY_WARNING = "ORDER_FORM_ACCIDENTLY_WARNING";
		
		//order add point form
		public final static String ORDER_FORM_ADD_POINT_INTERMEDIATE_ADDRESS = "ORDER_FORM_ADD_POINT_INTERMEDIATE_ADDRESS";
		/**
		 * The add-point keys all begin with ORDER_FORM_ADD_POINT, which is itself the value of
		 * ORDER_FORM_ADD_POINT above, giving four values with that start.
		 */
		public final static String ORDER_FORM_ADD_POINT_LAST_ADDRESS = "ORDER_FORM_ADD_POINT_LAST_ADDRESS";
		public final static String ORDER_FORM_ADD_POINT_CONFIRMATION = "ORDER_FORM_ADD_POINT_CONFIRMATION";
		
		//danger form
		public final static String DANGER_FORM_TITLE = "DANGER_FORM_TITLE";
		/**
		 * The danger and exit screens each pair a _TITLE key with a _CONFIRMATION key; the pattern
		 * repeats for update, location and memory-clean screens.
		 */
		public final static String DANGER_FORM_CONFIRMATION = "DANGER_FORM_CONFIRMATION";
		
		//exit form
		public final static String EXIT_FORM_TITLE = "EXIT_FORM_TITLE";
		public final static String EXIT_FORM_CONFIRMATION = "EXIT_FORM_CONFIRMATION";
		
		//late order form
		public final static String ORDER_LATE_FORM_TITLE = "ORDER_LATE_FORM_TITLE";
		
		//GPS options form
		public final static String LOCATION_SETTINGS_ENABLE_TITLE = "LOCATION_SETTINGS_ENABLE_TITLE";
		/**
		 * These keys appear under a GPS heading but carry the LOCATION_SETTINGS prefix. The
		 * radius-filter key shares no prefix with ORDER_FILTER_RADIUS_SEARCHING_COORDINATES, so
		 * grouping them takes explicit code.
		 */
		public final static String LOCATION_SETTINGS_ENABLE_CONFIRMATION = "LOCATION_SETTINGS_ENABLE_CONFIRMATION";
		public final static String LOCATION_SETTINGS_ORDER_RADIUS_FILTER_DISABLE = "LOCATION_SETTINGS_ORDER_RADIUS_FILTER_DISABLE";
		
		//theme form
		public final static String THEME_FORM_TITLE = "THEME_FORM_TITLE";
		/**
		 * Three theme choices, each a separate value under the THEME_FORM_ prefix shared with the
		 * title.
		 */
		public final static String THEME_FORM_STANDARD = "THEME_FORM_STANDARD";
		public final static String THEME_FORM_LIGHT = "THEME_FORM_LIGHT";
		public final static String THEME_FORM_DARK = "THEME_FORM_DARK";

		//interface form
		public final static String INTERFACE_FORM_TITLE = "INTERFACE_FORM_TITLE";
		public final static String INTERFACE_FORM_TITLE_CANVAS = "INTERFACE_FORM_TITLE_CANVAS";
		public final static String INTERFACE_FORM_TITLE_TIME = "INTERFACE_FORM_TITLE_TIME";
		public final static String INTERFACE_FORM_LINE_COUNT = "INTERFACE_FORM_LINE_COUNT";
		public final static String INTERFACE_FORM_LEVEL = "INTERFACE_FORM_LEVEL";
		public final static String INTERFACE_FORM_PERMANENT_BACKLIGHT = "INTERFACE_FORM_PERMANENT_BACKLIGHT";
		/**
		 * The 2 in this value is part of the text, not a number that code here reads.
		 */
		public final static String INTERFACE_FORM_BUTTON_LAYOUT_2_COLUMNS = "INTERFACE_FORM_BUTTON_LAYOUT_2_COLUMNS";
		public final static String INTERFACE_FORM_FULL_SCREEN = "INTERFACE_FORM_FULL_SCREEN";
		public final static String INTERFACE_FORM_MESSAGE_LIST_LINE_CUT = "INTERFACE_FORM_MESSAGE_LIST_LINE_CUT";
		public final static String INTERFACE_FORM_ORDER_LIST_LINE_CUT = "INTERFACE_FORM_ORDER_LIST_LINE_CUT";
		public final static String INTERFACE_FORM_SECTOR_LIST_LINE_CUT = "INTERFACE_FORM_SECTOR_LIST_LINE_CUT";
		public final static String INTERFACE_FORM_MIDDLE_SOFT_BUTTON = "INTERFACE_FORM_MIDDLE_SOFT_BUTTON";
		public final static String INTERFACE_FORM_ORDER_LIST_TAKE_BUTTON = "INTERFACE_FORM_ORDER_LIST_TAKE_BUTTON";
		public final static String INTERFACE_FORM_ORDER_TAKE_MAP = "INTERFACE_FORM_ORDER_TAKE_MAP";
		public final static String INTERFACE_FORM_TEXT_INPUT = "INTERFACE_FORM_TEXT_INPUT";
		/**
		 * The three keys that follow extend INTERFACE_FORM_TEXT_INPUT, so that value is a prefix
		 * of four keys in all.
		 */
		public final static String INTERFACE_FORM_TEXT_INPUT_NATIVE_USE = "INTERFACE_FORM_TEXT_INPUT_NATIVE_USE";
		public final static String INTERFACE_FORM_TEXT_INPUT_NATIVE_IMMEDIATE = "INTERFACE_FORM_TEXT_INPUT_NATIVE_IMMEDIATE";
		public final static String INTERFACE_FORM_TEXT_INPUT_ADD_ADDITIONAL_BUTTONS = "INTERFACE_FORM_TEXT_INPUT_ADD_ADDITIONAL_BUTTONS";
		
		//timeout form
		public final static String TIMEOUT_FORM_TITLE = "TIMEOUT_FORM_TITLE";
		public final static String TIMEOUT_FORM_INTERVAL = "TIMEOUT_FORM_INTERVAL";
		
		//notification settings form
		public final static String NOTIFICATION_SETTINGS_FORM_TITLE = "NOTIFICATION_SETTINGS_FORM_TITLE";
		/**
		 * Three groups start with NOTIFICATION_: the _SETTINGS_FORM_, _FORM_ and _LIST_FORM_ keys,
		 * each with its own title, so a prefix test on NOTIFICATION_ alone does not select one
		 * screen.
		 */
		public final static String NOTIFICATION_SETTINGS_FORM_ENABLE = "NOTIFICATION_SETTINGS_FORM_ENABLE";
		public final static String NOTIFICATION_SETTINGS_FORM_ENABLE_VIBRATION = "NOTIFICATION_SETTINGS_FORM_ENABLE_VIBRATION";
		public final static String NOTIFICATION_SETTINGS_FORM_ENABLE_BACKLIGHT = "NOTIFICATION_SETTINGS_FORM_ENABLE_BACKLIGHT";
		public final static String NOTIFICATION_SETTINGS_FORM_ENABLE_SOUND = "NOTIFICATION_SETTINGS_FORM_ENABLE_SOUND";
		
		//notification display mode form
		public final static String NOTIFICATION_FORM_TITLE = "NOTIFICATION_FORM_TITLE";
		public final static String NOTIFICATION_FORM_VIBRATION = "NOTIFICATION_FORM_VIBRATION";
		public final static String NOTIFICATION_FORM_BACK_LIGHT = "NOTIFICATION_FORM_BACK_LIGHT";
		public final static String NOTIFICATION_FORM_SOUND = "NOTIFICATION_FORM_SOUND";
		public final static String NOTIFICATION_FORM_VOLUME = "NOTIFICATION_FORM_VOLUME";
		public final static String NOTIFICATION_FORM_DURATION = "NOTIFICATION_FORM_DURATION";
		/**
		 * The sound choices standard, none, tone and system are peers;
		 * NOTIFICATION_FORM_SOUND_TONE is also a prefix of SOUND_TONE_NOTE.
		 */
		public final static String NOTIFICATION_FORM_SOUND_STANDARD = "NOTIFICATION_FORM_SOUND_STANDARD";
		public final static String NOTIFICATION_FORM_SOUND_NONE = "NOTIFICATION_FORM_SOUND_NONE";
		public final static String NOTIFICATION_FORM_SOUND_TONE = "NOTIFICATION_FORM_SOUND_TONE";
		public final static String NOTIFICATION_FORM_SOUND_TONE_NOTE = "NOTIFICATION_FORM_SOUND_TONE_NOTE";
		public final static String NOTIFICATION_FORM_SOUND_SYSTEM = "NOTIFICATION_FORM_SOUND_SYSTEM";
		public final static String NOTIFICATION_FORM_TEST = "NOTIFICATION_FORM_TEST";
		
		//help form
		public final static String HELP_FORM_TITLE = "HELP_FORM_TITLE";
		/**
		 * Help and about keys are plain labels with no numbering.
		 */
		public final static String HELP_FORM_MANUAL = "HELP_FORM_MANUAL";
		public final static String HELP_FORM_PRIVACY_POLICY = "HELP_FORM_PRIVACY_POLICY";
		
		//about form
		public final static String ABOUT_FORM_TITLE = "ABOUT_FORM_TITLE";
		public final static String ABOUT_FORM_VERSION = "ABOUT_FORM_VERSION";
		public final static String ABOUT_FORM_DEVELOPER = "ABOUT_FORM_DEVELOPER";
		public final static String ABOUT_FORM_EMAIL = "ABOUT_FORM_EMAIL";
		public final static String ABOUT_FORM_WEBPAGE = "ABOUT_FORM_WEBPAGE";
		
		//update form
		public final static String UPDATE_FORM_TITLE = "UPDATE_FORM_TITLE";
		public final static String UPDATE_FORM_CONFIRMATION = "UPDATE_FORM_CONFIRMATION";
		/**
		 * UPDATE_NO_UPDATES_AVAILABLE and the two keys after it lack the FORM part that the title
		 * and confirmation keys have.
		 */
		public final static String UPDATE_NO_UPDATES_AVAILABLE = "UPDATE_NO_UPDATES_AVAILABLE";
		public final static String UPDATE_DOWNLOADED_RESTART_CONFIRMATION = "UPDATE_DOWNLOADED_RESTART_CONFIRMATION";
		public final static String UPDATE_NEEDED_CONFIRMATION = "UPDATE_NEEDED_CONFIRMATION";
		
		//language form
		public final static String LOCALE_FORM_TITLE = "LOCALE_FORM_TITLE";
		/**
		 * CHANGES_RESTART sits under the language heading but has no LOCALE prefix, so it is not
		 * tied to that screen by spelling.
		 */
		public final static String CHANGES_RESTART = "CHANGES_RESTART";
		
		//font form
		public final static String FONT_FORM_TITLE = "FONT_FORM_TITLE";
		/**
		 * The font keys use three families, FACE, SIZE and STYLE, each with a bare key for its
		 * label and suffixed keys for its choices, for example FONT_FORM_SIZE plus _SMALL, _MEDIUM
		 * or _LARGE.
		 */
		public final static String FONT_FORM_FACE = "FONT_FORM_FACE";
		public final static String FONT_FORM_FACE_SYSTEM = "FONT_FORM_FACE_SYSTEM";
		public final static String FONT_FORM_FACE_PROPORTIONAL = "FONT_FORM_FACE_PROPORTIONAL";
		public final static String FONT_FORM_FACE_MONOSPACE = "FONT_FORM_FACE_MONOSPACE";
		public final static String FONT_FORM_SIZE = "FONT_FORM_SIZE";
		public final static String FONT_FORM_SIZE_SMALL = "FONT_FORM_SIZE_SMALL";
		public final static String FONT_FORM_SIZE_MEDIUM = "FONT_FORM_SIZE_MEDIUM";
		public final static String FONT_FORM_SIZE_LARGE = "FONT_FORM_SIZE_LARGE";
		public final static String FONT_FORM_STYLE = "FONT_FORM_STYLE";
		public final static String FONT_FORM_STYLE_BOLD = "FONT_FORM_STYLE_BOLD";
		public final static String FONT_FORM_STYLE_ITALIC = "FONT_FORM_STYLE_ITALIC";
		public final static String FONT_FORM_STYLE_UNDERLINED = "FONT_FORM_STYLE_UNDERLINED";
		
		//memory clean form
		public final static String MEMORY_CLEAN_FORM_TITLE = "MEMORY_CLEAN_FORM_TITLE";
		/**
		 * A title and confirmation pair, as with the danger and exit screens.
		 */
		public final static String MEMORY_CLEAN_FORM_CONFIRMATION = "MEMORY_CLEAN_FORM_CONFIRMATION";
		
		//finances form
		public final static String FINANCES_FORM_TITLE = "FINANCES_FORM_TITLE";
		/**
		 * Date-range keys all begin with FINANCES_FORM_DATE_, a prefix shared by the preset
		 * periods, the range and custom choices, and the from and to labels.
		 */
		public final static String FINANCES_FORM_DATE_TODAY = "FINANCES_FORM_DATE_TODAY";
		public final static String FINANCES_FORM_DATE_YESTERDAY = "FINANCES_FORM_DATE_YESTERDAY";
		public final static String FINANCES_FORM_DATE_CURRENT_WEEK = "FINANCES_FORM_DATE_CURRENT_WEEK";
		public final static String FINANCES_FORM_DATE_CURRENT_MONTH = "FINANCES_FORM_DATE_CURRENT_MONTH";
		public final static String FINANCES_FORM_DATE_PAST_WEEK = "FINANCES_FORM_DATE_PAST_WEEK";
		public final static String FINANCES_FORM_DATE_PAST_MONTH = "FINANCES_FORM_DATE_PAST_MONTH";
		/**
		 * The counts 7, 14 and 30 exist only inside names and values; no numeric field carries
		 * them, so a new period needs its own constant.
		 */
		public final static String FINANCES_FORM_DATE_LAST_7_DAYS = "FINANCES_FORM_DATE_LAST_7_DAYS";
		public final static String FINANCES_FORM_DATE_LAST_14_DAYS = "FINANCES_FORM_DATE_LAST_14_DAYS";
		public final static String FINANCES_FORM_DATE_LAST_30_DAYS = "FINANCES_FORM_DATE_LAST_30_DAYS";
		public final static String FINANCES_FORM_DATE_RANGE = "FINANCES_FORM_DATE_RANGE";
		public final static String FINANCES_FORM_DATE_CUSTOM = "FINANCES_FORM_DATE_CUSTOM";
		public final static String FINANCES_FORM_DATE_FROM = "FINANCES_FORM_DATE_FROM";
		public final static String FINANCES_FORM_DATE_TO = "FINANCES_FORM_DATE_TO";
		public final static String FINANCES_FORM_INCOME = "FINANCES_FORM_INCOME";
		/**
		 * INCOME and NO_DATA_TO_DISPLAY close the finance group; the second has its own value
		 * rather than reusing FINANCES_FORM_TITLE.
		 */
		public final static String FINANCES_FORM_NO_DATA_TO_DISPLAY = "FINANCES_FORM_NO_DATA_TO_DISPLAY";
		
		//communication form
		public final static String COMMUNICATION_FORM_TITLE = "COMMUNICATION_FORM_TITLE";
		/**
		 * Only the first key here has the COMMUNICATION_FORM_ prefix; the three message keys use
		 * COMMUNICATION_MESSAGE_ instead.
		 */
		public final static String COMMUNICATION_FORM_CALL_DISPATCHER = "COMMUNICATION_FORM_CALL_DISPATCHER";
		public final static String COMMUNICATION_MESSAGE_FOR_DRIVER = "COMMUNICATION_MESSAGE_FOR_DRIVER";
		public final static String COMMUNICATION_MESSAGE_CALL_DISPATCHER = "COMMUNICATION_MESSAGE_CALL_DISPATCHER";
		public final static String COMMUNICATION_MESSAGE_FOR_DISPATCHER = "COMMUNICATION_MESSAGE_FOR_DISPATCHER";
		
		//order list form
		public final static String ORDER_ROUTE_LENGTH = "ORDER_ROUTE_LENGTH";
		/**
		 * These order keys follow a second order-list heading but drop the FORM part, for example
		 * ORDER_COST rather than ORDER_LIST_FORM_COST.
		 */
		public final static String ORDER_DEPARTURE_SECTOR = "ORDER_DEPARTURE_SECTOR";
		/**
		 * ORDER_DEPARTURE_SECTOR is a prefix of no other value, because the near-sectors key
		 * continues with NEAR_SECTORS after DEPARTURE_.
		 */
		public final static String ORDER_DEPARTURE_NEAR_SECTORS = "ORDER_DEPARTURE_NEAR_SECTORS";
		public final static String ORDER_RADIUS = "ORDER_RADIUS";
		public final static String ORDER_DESTINATION_SECTOR = "ORDER_DESTINATION_SECTOR";
		public final static String ORDER_COST = "ORDER_COST";
		public final static String ORDER_KILOMETER_COST = "ORDER_KILOMETER_COST";
		public final static String ORDER_OWN = "ORDER_OWN";
		public final static String ORDER_RECEIVED_DATETIME = "ORDER_RECEIVED_DATETIME";
		
		/**
		 * Status keys share STATUS_FORM_; the CLOSE_ ones name separate closing causes, and
		 * STATUS_FORM_CLOSE_REST is a prefix of STATUS_FORM_CLOSE_REST_HOURS.
		 */
		public final static String STATUS_FORM_TITLE = "STATUS_FORM_TITLE";
		public final static String STATUS_FORM_BALANCE = "STATUS_FORM_BALANCE";
		public final static String STATUS_FORM_OPEN = "STATUS_FORM_OPEN";
		public final static String STATUS_FORM_NOT_OPEN = "STATUS_FORM_NOT_OPEN";
		public final static String STATUS_FORM_ORDER = "STATUS_FORM_ORDER";
		public final static String STATUS_FORM_BUSY = "STATUS_FORM_BUSY";
		public final static String STATUS_FORM_CLOSE_FROM_OFFICE = "STATUS_FORM_CLOSE_FROM_OFFICE";
		public final static String STATUS_FORM_CLOSE_REST = "STATUS_FORM_CLOSE_REST";
		public final static String STATUS_FORM_CLOSE_REST_HOURS = "STATUS_FORM_CLOSE_REST_HOURS";
		public final static String STATUS_FORM_CLOSE_BALANCE = "STATUS_FORM_CLOSE_BALANCE";
		public final static String STATUS_FORM_UNKNOWN = "STATUS_FORM_UNKNOWN";
		
		/**
		 * Reconnect, taxi-service and transaction-list keys each start with a _TITLE key followed
		 * by one or two field labels.
		 */
		public final static String RECONNECT_FORM_TITLE = "RECONNECT_FORM_TITLE";
		public final static String RECONNECT_FORM_INTERVAL = "RECONNECT_FORM_INTERVAL";
		
		public final static String TAXI_SERVICE_FORM_TITLE = "TAXI_SERVICE_FORM_TITLE";
		public final static String TAXI_SERVICE_FORM_ID = "TAXI_SERVICE_FORM_ID";
		
		public final static String TRANSACTION_LIST_FORM_TITLE = "TRANSACTION_LIST_FORM_TITLE";
		public final static String TRANSACTION_LIST_FORM_BALANCE_BEFORE = "TRANSACTION_LIST_FORM_BALANCE_BEFORE";
		/**
		 * The balance-before and balance-after values differ only in their last word.
		 */
		public final static String TRANSACTION_LIST_FORM_BALANCE_AFTER = "TRANSACTION_LIST_FORM_BALANCE_AFTER";
		
		//connection wait form
		public final static String CONNECTION_WAIT_FORM_TITLE = "CONNECTION_WAIT_FORM_TITLE";
		public final static String CONNECTION_WAIT_FORM_MESSAGE = "CONNECTION_WAIT_FORM_MESSAGE";

		//notification list form
		public final static String NOTIFICATION_LIST_FORM_TITLE = "NOTIFICATION_LIST_FORM_TITLE";
		/**
		 * Notification-list keys use NOTIFICATION_LIST_FORM_, distinct from the display-mode and
		 * settings prefixes above.
		 */
		public final static String NOTIFICATION_LIST_FORM_CONNECTION_PROBLEM = "NOTIFICATION_LIST_FORM_CONNECTION_PROBLEM";
		public final static String NOTIFICATION_LIST_FORM_CLOSE = "NOTIFICATION_LIST_FORM_CLOSE";
		public final static String NOTIFICATION_LIST_FORM_STATUS = "NOTIFICATION_LIST_FORM_STATUS";
		
		//sector list form
		public final static String SECTOR_LIST_FORM_TITLE = "SECTOR_LIST_FORM_TITLE";
		
		//fuel form
		public final static String FUEL_FORM_TITLE = "FUEL_FORM_TITLE";
		
		/**
		 * Two pairs, REQUEST and PERMISSION, each with a _TITLE and a _MESSAGE value under one
		 * shared prefix.
		 */
		public final static String IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_TITLE = "IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_TITLE";
		public final static String IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_MESSAGE = "IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_MESSAGE";
		public final static String IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_TITLE = "IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_TITLE";
		public final static String IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_MESSAGE = "IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_MESSAGE";

		/**
		 * MINUTE is also the start of MINUTE_SHORT, MINUTE-PLURAL and MINUTE-0 to MINUTE-9, so a
		 * prefix test on "MINUTE" matches 13 values: this one, the short form, the plural form and
		 * the ten numbered ones.
		 */
		public final static String MINUTE = "MINUTE";
		
		public final static String ERROR_CONNECTION = "ERROR_CONNECTION";
		
		//navigator form
		public final static String NAVIGATOR_FORM_OPEN = "NAVIGATOR_FORM_OPEN";
		/**
		 * Navigator keys split between NAVIGATOR_FORM_ and NAVIGATOR_SETTINGS_ENABLE_; the latter
		 * pair follows the title-plus-confirmation pattern.
		 */
		public final static String NAVIGATOR_FORM_TITLE = "NAVIGATOR_FORM_TITLE";
		public final static String NAVIGATOR_FORM_POINT = "NAVIGATOR_FORM_POINT";
		public final static String NAVIGATOR_FORM_SELECT = "NAVIGATOR_FORM_SELECT";
		
		public final static String NAVIGATOR_SETTINGS_ENABLE_TITLE = "NAVIGATOR_SETTINGS_ENABLE_TITLE";
		public final static String NAVIGATOR_SETTINGS_ENABLE_CONFIRMATION = "NAVIGATOR_SETTINGS_ENABLE_CONFIRMATION";
		
		/**
		 * Taximeter keys all share TAXIMETER_FORM_; WAIT_START and WAIT_STOP extend
		 * TAXIMETER_FORM_WAIT, and DISTANCE is a prefix of the two country-distance values further
		 * down.
		 */
		public final static String TAXIMETER_FORM_START = "TAXIMETER_FORM_START";
		public final static String TAXIMETER_FORM_MARKUPS = "TAXIMETER_FORM_MARKUPS";
		public final static String TAXIMETER_FORM_STOP = "TAXIMETER_FORM_STOP";
		public final static String TAXIMETER_FORM_TARIFF = "TAXIMETER_FORM_TARIFF";
		public final static String TAXIMETER_FORM_IDLE = "TAXIMETER_FORM_IDLE";
		public final static String TAXIMETER_FORM_WAIT = "TAXIMETER_FORM_WAIT";
		public final static String TAXIMETER_FORM_WAIT_START = "TAXIMETER_FORM_WAIT_START";
		public final static String TAXIMETER_FORM_MINIMAL = "TAXIMETER_FORM_MINIMAL";
		public final static String TAXIMETER_FORM_WAIT_STOP = "TAXIMETER_FORM_WAIT_STOP";
		public final static String TAXIMETER_FORM_TIME = "TAXIMETER_FORM_TIME";
		public final static String TAXIMETER_FORM_SPEED = "TAXIMETER_FORM_SPEED";
		public final static String TAXIMETER_FORM_DISTANCE = "TAXIMETER_FORM_DISTANCE";
		public final static String TAXIMETER_FORM_COST = "TAXIMETER_FORM_COST";

		public final static String TAXIMETER_FORM_TITLE = "TAXIMETER_FORM_TITLE";
		public final static String TAXIMETER_FORM_ACCURACY = "TAXIMETER_FORM_ACCURACY";
		public final static String TAXIMETER_FORM_SURCHARGE = "TAXIMETER_FORM_SURCHARGE";
		public final static String TAXIMETER_FORM_CAR_TYPE = "TAXIMETER_FORM_CAR_TYPE";
		/**
		 * The numbered car-type keys run 0, 1, then 3 to 8, eight in all. Building
		 * "TAXIMETER_FORM_CAR_TYPE_" + n gives one of these values for exactly those eight n, for
		 * example n = 4 gives TAXIMETER_FORM_CAR_TYPE_4, and matches none of them for any other n.
		 */
		public final static String TAXIMETER_FORM_CAR_TYPE_0 = "TAXIMETER_FORM_CAR_TYPE_0";
		public final static String TAXIMETER_FORM_CAR_TYPE_1 = "TAXIMETER_FORM_CAR_TYPE_1";
		public final static String TAXIMETER_FORM_CAR_TYPE_3 = "TAXIMETER_FORM_CAR_TYPE_3";
		public final static String TAXIMETER_FORM_CAR_TYPE_4 = "TAXIMETER_FORM_CAR_TYPE_4";
		public final static String TAXIMETER_FORM_CAR_TYPE_5 = "TAXIMETER_FORM_CAR_TYPE_5";
		public final static String TAXIMETER_FORM_CAR_TYPE_6 = "TAXIMETER_FORM_CAR_TYPE_6";
		public final static String TAXIMETER_FORM_CAR_TYPE_7 = "TAXIMETER_FORM_CAR_TYPE_7";
		public final static String TAXIMETER_FORM_CAR_TYPE_8 = "TAXIMETER_FORM_CAR_TYPE_8";
		public final static String TAXIMETER_FORM_COUNTRY = "TAXIMETER_FORM_COUNTRY";
		/**
		 * TAXIMETER_FORM_COUNTRY is a prefix of TAXIMETER_FORM_COUNTRY_ROUND_TRIP, and the same
		 * pairing repeats in the DISTANCE_COUNTRY keys below.
		 */
		public final static String TAXIMETER_FORM_COUNTRY_ROUND_TRIP = "TAXIMETER_FORM_COUNTRY_ROUND_TRIP";
		
		public final static String TAXIMETER_FORM_DISTANCE_COUNTRY = "TAXIMETER_FORM_DISTANCE_COUNTRY";
		public final static String TAXIMETER_FORM_DISTANCE_COUNTRY_ROUND_TRIP = "TAXIMETER_FORM_DISTANCE_COUNTRY_ROUND_TRIP";
		
		/**
		 * Latitude and longitude are separate labels, with no shared key for a coordinate pair.
		 */
		public final static String TAXIMETER_FORM_LATITUDE = "TAXIMETER_FORM_LATITUDE";
		public final static String TAXIMETER_FORM_LONGITUDE = "TAXIMETER_FORM_LONGITUDE";
		public final static String TAXIMETER_FORM_CITY = "TAXIMETER_FORM_CITY";
		/**
		 * TOO_FAR ends the taximeter group and, like all keys here, is matched only by its exact
		 * value.
		 */
		public final static String TAXIMETER_FORM_TOO_FAR = "TAXIMETER_FORM_TOO_FAR";
		
	}
}
