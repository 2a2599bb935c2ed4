/*
 * Defines public string constants whose values are dotted keys such as "app.user.id", grouped by
 * leading segments like "app.user", "app.logic", "app.map", "app.display", "app.watch" and
 * "app.debug". The class has no methods or mutable state; any code that stores or looks up values
 * by these strings matches on the literal text, not on the field name. Because each field is a
 * static final String set from a literal, Java treats it as a compile-time constant and inlines
 * the value into every class that references it, so changing a value only takes effect in those
 * classes once they are recompiled. APP_LOGIC_TRAIL_OPENED_ID and APP_OPENED_TRAIL_ID hold the
 * same string.
 */
package com.belveria;

/**
 * Declares no constructor, so Java supplies a public no-argument one, but every member is static
 * and none needs an instance.
 */
public class PreferenceConstants {
	
	/**
	 * The literal is the whole identity of an entry: renaming the field leaves the key unchanged,
	 * while editing the literal makes anything stored under the old string unreachable through
	 * this constant.
	 */
	public final static String	APP_KEY       = "app.key";
	public final static String	APP_USER_ID   = "app.user.id";

	// DEMO MODE
	public final static String APP_DEMO_ENABLED = "app.demo.enabled";
	public final static String APP_DEMO_ALWAYS_VISIBLE = "app.demo.alwaysVisible";
	/**
	 * Both demo keys extend the "app.demo." prefix of APP_DEMO_ENABLED; the last segment here is
	 * spelled "operatorID" with capitals, and Java string comparison is case-sensitive, so only
	 * that exact spelling matches.
	 */
	public final static String APP_DEMO_OPERATOR_ID = "app.demo.operatorID";

	public final static String	APP_USER_CATCHPHRASE         = "app.user.catchphrase";
	public final static String	APP_USER_ICON                = "app.user.icon";
	public final static String	APP_USER_BACKGROUND          = "app.user.background";
	public final static String	APP_USER_PREMIUM             = "app.user.premium";
	public final static String	APP_USER_NOTIFICATIONS       = "app.user.notifications";
	public final static String	APP_USER_ROLES               = "app.user.roles";
	/**
	 * Lookups match whole strings, so this key's "beaconCode" segment is distinct from the
	 * "app.logic.beacon." keys further down, despite the shared word.
	 */
	public final static String	APP_USER_BEACON_CODE         = "app.user.beaconCode";
	public final static String	APP_USER_REGISTER_DATE       = "app.user.registerDate";
	/**
	 * The "app.map." keys from here through APP_MAP_DISPLAY_SLOPE form one prefix group; X, Y and
	 * Z are three separate keys, so nothing here ties a coordinate triple into one entry.
	 */
	public final static String APP_MAP_MAGNETISM = "app.map.magnetism";
	public final static String APP_MAP_X = "app.map.x";
	public final static String APP_MAP_Y = "app.map.y";
	public final static String APP_MAP_Z = "app.map.z";
	public final static String APP_MAP_ORIENTATION = "app.map.orientation";
	public final static String APP_MAP_TILT = "app.map.tilt";
	/**
	 * The key ends in "bbox" and is a plain sibling of the other "app.map." keys; its value's
	 * format is not fixed by this class.
	 */
	public final static String APP_MAP_BBOX = "app.map.bbox";
	public final static String APP_MAP_LAYER = "app.map.layer";
	public final static String APP_MAP_MAPTYPE = "app.map.maptype";
	public final static String APP_MAP_DISPLAY_SLOPE = "app.map.displaySlope";
	/**
	 * Declaration order carries no meaning: this key returns to the "app.user." group after the
	 * map keys, and grouping comes only from the string prefix.
	 */
	public final static String APP_USER_PUBLISH_NAME = "app.user.publishName";
	public final static String APP_USER_LEGAL_CONDITIONS_STATE = "app.user.legalConditionsState";
	/**
	 * The health keys add a third level, "app.user.health.", and the fitness key below adds a
	 * fourth ("googlefit.enabled"), so a prefix match on "app.user.health." covers all three.
	 */
	public static final String APP_USER_HEALTH_DEFAULT_ACTIVITY = "app.user.health.defaultActivity";
	public static final String APP_USER_HEALTH_WEIGHT = "app.user.health.weight";
	public static final String APP_USER_HEALTH_GOOGLEFIT_ENABLED = "app.user.health.googlefit.enabled";
	/**
	 * "app.user.list.workouts" is the only key under "app.user.list.".
	 */
	public static final String APP_USER_LIST_WORKOUTS = "app.user.list.workouts";
	public static final String APP_USER_SHOULD_ASK_APP_REVIEW = "app.user.shouldAskAppReview";
	
	
	/**
	 * The "app.logic." keys that follow mix flags, identifiers and counters; the prefix alone does
	 * not fix a value's type, so every reader and writer of a key must agree on one.
	 */
	public static final String APP_LOGIC_WAS_ON_TRAIL = "app.logic.wasOnTrail";
	public static final String APP_LOGIC_TRACKING_ID         = "app.logic.trackingID";
	public static final String APP_LOGIC_TRAIL_JUST_OPENED   = "app.logic.trailJustOpened";
	public static final String APP_LOGIC_TRAIL_JUST_STARTED  = "app.logic.trailJustStarted";
	public static final String APP_LOGIC_PLACE_JUST_OPENED   = "app.logic.placeJustOpened";
	
	/**
	 * Despite its name, this string has no "app.logic." segment: it is "app.openedTrail.id",
	 * identical to APP_OPENED_TRAIL_ID further down, so both constants address one entry and a
	 * value written through either is read through the other.
	 */
	public static final String APP_LOGIC_TRAIL_OPENED_ID        = "app.openedTrail.id";
	
	public static final String APP_LOGIC_LAST_TAB = "app.logic.lastTab";
	
	public static final String APP_LOGIC_APP_READY = "app.logic.appReady";
	
	public static final String APP_LOGIC_BACKGROUND_EXECUTION_ISSUE_DETECTED = "app.logic.backgroundExecutionIssueDetected";
	
	public static final String APP_LOGIC_IS_LIVE = "app.logic.isLive";
	public static final String APP_LOGIC_OFFLINE = "app.logic.offline";
	/**
	 * The string is APP_LOGIC_OFFLINE's key plus ".volontary"; to Java both are just flat strings,
	 * so they are two independent entries, not a parent and child.
	 */
	public static final String APP_LOGIC_OFFLINE_VOLONTARY = "app.logic.offline.volontary";
	public static final String APP_LOGIC_TRAIL_COMPLETED_ID = "app.logic.trailCompletedID";
	
	/**
	 * Separate from APP_NAVIGATION_GUIDE_MODE ("app.navigation.guideMode"); the two strings
	 * differ, so they are two entries.
	 */
	public static final String APP_LOGIC_CURRENT_GUIDE_MODE = "app.logic.currentGuideMode";
	
	/**
	 * Latitude and longitude are two separate keys; nothing in this class links them, so a reader
	 * needs both to rebuild one point.
	 */
	public static final String APP_LOGIC_NAV_TO_POINT_LATITUDE = "app.logic.navToPointLatitude";
	public static final String APP_LOGIC_NAV_TO_POINT_LONGITUDE = "app.logic.navToPointLongitude";
	
	public static final String APP_LOGIC_FIRST_SETUP_DONE = "app.logic.firstSetupDone";
	
	public static final String APP_LOGIC_BETA_WARNING_PRESENTED = "app.logic.betaWarning.presented";
	
	public static final String APP_LOGIC_RECORD_SIZE = "app.logic.recordSize";
		
	public static final String APP_LOGIC_MAP_MODE = "app.logic.mapMode";
	/**
	 * "subjacentMapMode" and "mapMode" are distinct sibling strings under "app.logic.", so each
	 * holds its own value.
	 */
	public static final String APP_LOGIC_SUBJACENT_MAP_MODE = "app.logic.subjacentMapMode";
	
	public static final String APP_LOGIC_COMPASS_ENABLED_ON_MAP = "app.logic.compassEnabledOnMap";
	/**
	 * The compass pair differ only in "Enabled" versus "Started"; both end in "OnMap", so
	 * searching for that suffix alone finds both.
	 */
	public static final String APP_LOGIC_COMPASS_STARTED_ON_MAP = "app.logic.compassStartedOnMap";

	
	/**
	 * The field name says general conditions while the literal is "app.logic.licenceAccepted"; to
	 * trace uses, search for the field name, since the literal never mentions conditions.
	 */
	public static final String APP_LOGIC_GENERAL_CONDITIONS = "app.logic.licenceAccepted";
	
	public static final String APP_LOGIC_SKIP_SDCARD_HINT = "app.logic.skipSdcardHint";
	
	public static final String APP_LOGIC_OPEN_TRAIL_AD_INDEX = "app.logic.openTrailAdIndex";
	
	public static final String APP_LOGIC_LOCATION_FOUND = "app.logic.locationFound";
	
	public static final String APP_LOGIC_COMPASS_CALIBRATION_DISPLAYED = "app.logic.compassCalibrationDisplayed";
	
	/**
	 * Key spelled "mapChoiceCountDisplay"; like the others it is matched only by exact text.
	 */
	public static final String APP_LOGIC_MAP_CHOICE_COUNT_DISPLAY = "app.logic.mapChoiceCountDisplay";
	
	
	public static final String APP_LOGIC_DETECTED_PLACES = "app.logic.detectedPlaces";
	
	public static final String APP_LOGIC_DISPLAY_USER_PLACES = "app.logic.displayUserPlaces";
	
	public static final String APP_LOGIC_TRAIL_PROGRESSION_STATE = "app.logic.trailProgressionState";
		
	public static final String APP_LOGIC_COUNTER_VALUES = "app.logic.counterValues";
	
	/**
	 * "oldPresentedVideos" is the last of the single-segment "app.logic." keys before the nested
	 * start-information group.
	 */
	public static final String APP_LOGIC_OLD_PRESENTED_VIDEOS = "app.logic.oldPresentedVideos";
	
	// START INFORMATION DISPLAY
	public static final String APP_LOGIC_START_INFORMATION_VERSION = "app.logic.startInformation.version";
	public static final String APP_LOGIC_START_INFORMATION_MESSAGE = "app.logic.startInformation.message";
	/**
	 * The three start-information keys share the "app.logic.startInformation." prefix and differ
	 * only in their final segment: version, message and display.
	 */
	public static final String APP_LOGIC_START_INFORMATION_DISPLAY = "app.logic.startInformation.display";

	/**
	 * Dev-mode uses the segment "devMode" under "app.", not "app.debug.", so a prefix match on
	 * "app.debug." leaves it out.
	 */
	public static final String APP_DEVMODE_ENABLED = "app.devMode.enabled";
	/**
	 * This export key sits beside the database export keys declared later under
	 * "app.debug.database." ("data", "map" and "maptiles"), all sharing that prefix.
	 */
	public static final String APP_DEBUG_DATABASE_RECORD_EXPORT = "app.debug.database.record.export";
	public static final String APP_DEBUG_MIN_METERS_UI_LOCATION = "app.debug.minMeters.ui.location";
	/**
	 * The two location-throttle keys differ only in "minMeters" versus "minMillis" within
	 * "app.debug."; each holds its own value.
	 */
	public static final String APP_DEBUG_MIN_MILLIS_UI_LOCATION = "app.debug.minMillis.ui.location";

	/**
	 * The literal is "app.editedTrail", with no "draft" in it, so neither the field name nor the
	 * literal can be found by searching for the other.
	 */
	public static final String APP_DRAFT_TRAIL = "app.editedTrail";
	
	/**
	 * Keys from here to WATCH_SCREEN_ON use the "app.watch." prefix even where the field name
	 * lacks WATCH, such as COORDS_UNIT_DISPLAY, FIRST_APP_START, PHONE_VOICE_ENABLED,
	 * MAP_ORIENTATION_MODE and the HEART_RATE keys; several use underscores inside a segment
	 * instead of camel case.
	 */
	public static final String COORDS_UNIT_DISPLAY   = "app.watch.coords_unit_display";
	public static final String FIRST_APP_START   = "app.watch.firstAppStart";
	public static final String WATCH_NOTIFICATIONS_SOUND_ENABLED  = "app.watch.notifications.sound_enabled";
	/**
	 * "notifications_enabled" is one segment directly under "app.watch.", whereas the sound keys
	 * sit under "app.watch.notifications."; a prefix match on "app.watch.notifications." therefore
	 * finds the sound keys but not this one.
	 */
	public static final String WATCH_NOTIFICATIONS_ENABLED  = "app.watch.notifications_enabled";
	public static final String WATCH_VIBRATIONS_ENABLED  = "app.watch.vibrations_enabled";
	public static final String WATCH_NOTIFICATIONS_LEFT_SOUND  = "app.watch.notifications.sound_left";
	public static final String WATCH_NOTIFICATIONS_RIGHT_SOUND  = "app.watch.notifications.sound_right";
	
	public static final String PHONE_VOICE_ENABLED  = "app.watch.phone_voice_enabled";
	
	public static final String WATCH_ROADBOOK_KEEP_SCREEN_ON  = "app.watch.roadbook.keep_screen_on";
	/**
	 * The only key in the watch group whose literal does not start with "app.", so a filter on the
	 * "app." prefix leaves it out.
	 */
	public static final String WATCH_LOGIC_RECORDER_PROVIDER  = "watch.logic.recorderProvider";
	
	public static final String WATCH_MAP_RECORD_TRACE ="app.watch.map.record_trace";
	
	/**
	 * Three orientation-mode keys exist with different strings: this one,
	 * APP_NAVIGATION_ORIENTATION_MODE and APP_MAP_NAVIGATION_ORIENTATION_MODE; each is an
	 * independent entry.
	 */
	public static final String MAP_ORIENTATION_MODE ="app.watch.map_orientation_mode";
	public static final String WATCH_MAP_TRAIL_TRACE ="app.watch.map.trail_trace";
	public static final String HEART_RATE_TRAIL ="app.watch.heart_rate_trail";
	public static final String HEART_RATE_RECORD = "app.watch.heart_rate_record";
	public static final String WATCH_VOICE_ENABLED  = "app.watch.voice_enabled";
	public static final String WATCH_SCREEN_ON  = "app.watch.screen_on";
	
	// LICENSING
	public static final String APP_LICENSING_ACK = "app.learning.licensing.ack";

	
	// LAYERS LEARNING
	public static final String APP_LEARNING_LAYERS_ACK = "app.learning.layers.ack";
	
	// COMPASS LEARNING
	public static final String APP_LEARNING_COMPASS_ACK = "app.learning.compass.ack";
	
	// DRAWER LEARNING
	public static final String APP_LEARNING_DRAWER_ACK = "app.learning.drawer.ack";

	// TRAIL CLOSING LEARNING
	public static final String APP_LEARNING_CLOSE_TRAIL_ACK = "app.learning.closeTrail.ack";

	// DATE PREFIX
	public static final String APP_DISPLAY_PREFIX_DATE = "app.display.prefixDate2";
	
	// MAP OPTIONS
	public final static  String APP_DISPLAY_MAP_HD           = "app.display.map.isHD";
	/**
	 * The field says 3DVIEW and the literal "3dView"; the next field reverses the words (AUTO3D
	 * against "3dAuto"), so exact literals matter when searching.
	 */
	public final static  String APP_DISPLAY_MAP_3DVIEW       = "app.display.map.3dView";			
	public final static  String APP_DISPLAY_MAP_AUTO3D       = "app.display.map.3dAuto";	
	/**
	 * Trail and record drawing each get a color, width and outline-color key, six in all, under
	 * "app.display.map."; each pair differs only by the "trail" or "record" start of the last
	 * segment.
	 */
	public static final  String APP_DISPLAY_MAP_TRAIL_COLOR   = "app.display.map.trailColor";
	public static final  String APP_DISPLAY_MAP_TRAIL_WIDTH   = "app.display.map.trailWidth";
	public static final  String APP_DISPLAY_MAP_TRAIL_OUTLINE_COLOR   = "app.display.map.trailOutlineColor";
	public static final  String APP_DISPLAY_MAP_RECORD_COLOR   = "app.display.map.recordColor";
	public final static  String APP_DISPLAY_MAP_RECORD_WIDTH   = "app.display.map.recordWidth";
	public final static  String APP_DISPLAY_MAP_RECORD_OUTLINE_COLOR   = "app.display.map.recordOutlineColor";
	public final static  String APP_DISPLAY_MAP_MARKERS      = "app.display.map.markers";

	
	public final static  String APP_DISPLAY_GPS_CURSOR_COLOR       = "app.display.map.gpsCursor.color";
	/**
	 * The width key ends in "width2", not "width"; only that exact string matches, while color and
	 * transparency keep plain names.
	 */
	public final static  String APP_DISPLAY_GPS_CURSOR_WIDTH     = "app.display.map.gpsCursor.width2";
	public final static  String APP_DISPLAY_GPS_CURSOR_TRANSPARENCY     = "app.display.map.gpsCursor.transparency";
	
	public static final String APP_DISPLAY_MAP_TRAIL_HIDE_ON_MOVE         = "app.display.map.trailHideOnMove";
	/**
	 * The trail and record hide-on-move keys sit under "app.display.map.", whereas
	 * APP_DISPLAY_LAYER_HIDE_ON_MOVE uses "app.display.layer.", so no single prefix covers all
	 * three.
	 */
	public static final String APP_DISPLAY_MAP_RECORD_HIDE_ON_MOVE = "app.display.map.recordHideOnMove";
	
	public final static  String APP_DISPLAY_MAP_TRAILS_ARROWS_ENABLED = "app.display.map.trailArrows.enabled";
	public final static String APP_NAVIGATION_ORIENTATION_MODE = "app.navigation.orientationMode";
	public final static String APP_NAVIGATION_ORIENTATION_MODE_AUTOMATIC_SWITCH = "app.navigation.orientationMode.automaticSwitch";
	/**
	 * Adds "map." to APP_NAVIGATION_ORIENTATION_MODE's string, making a separate entry, not a
	 * nested one.
	 */
	public final static String APP_MAP_NAVIGATION_ORIENTATION_MODE = "app.map.navigation.orientationMode";
	public final static String APP_MAP_NAVIGATION_TILT = "app.map.navigation.tilt";
	
	/**
	 * Distinct from APP_LICENSING_ACK above, whose literal lies under "app.learning." rather than
	 * "app.display.".
	 */
	public final static  String APP_DISPLAY_LICENSING      = "app.display.licensing";
	
	// DISPLAY OPTIONS
	public static final String APP_DISPLAY_ZOOM_BUTTONS = "app.display.zoomButtons";
	public static final String APP_DISPLAY_MEASURE_UNITS = "app.display.measureUnits";
	public static final String APP_DISPLAY_LAYER_ALPHA = "app.display.layer.alpha";
	public static final String APP_DISPLAY_LAYER_HIDE_ON_MOVE = "app.display.layer.hideOnMove";
	public static final String APP_DISPLAY_SCREEN_ORIENTATION = "app.display.screen.orientation";
	/**
	 * The "preferGPSElevation" segment keeps its capitals, and only that exact case matches.
	 */
	public static final String APP_DISPLAY_PREFER_GPS_ELEVATION = "app.display.preferGPSElevation";
	public static final String APP_DISPLAY_SCREEN_STILL_ACTIVE = "app.display.screen.stillActive";
	
	
	// AppUpgrade
	public static final String APP_UPGRADE_CLEANUP_FINISHED = "app.upgrade.cleanup.finished";
	/**
	 * The upgrade keys share "app.upgrade." and differ in their middle segment, "cleanup" against
	 * "flags".
	 */
	public static final String APP_UPGRADE_FLAGS_UPLOADED = "app.upgrade.flags.uploaded";
	
	// RECORDER
	public static final String APP_RECORD_DEFAULT_CATEGORY_TYPE_ID = "app.record.defaultCategoryTypeId";
	public static final String APP_RECORD_ALLOW_PAUSE = "app.record.allowPause";
	/**
	 * Declared with the recorder keys, yet its literal is under "app.storage.", not "app.record.".
	 */
	public static final String APP_STORAGE_LOCATION = "app.storage.location";

	/**
	 * Under "app.display." even though declared among recorder and notification keys.
	 */
	public static final String APP_DISPLAY_ENABLE_CLUSTER_ON_SEARCH = "app.display.enableClusterOnSearch";;

	public final static  String APP_NOTIFICATIONS_ENABLED        = "app.notifications.enabled";
	public final static  String APP_NOTIFICATIONS_VIBRATE        = "app.notifications.vibrate";
	public static final String APP_NOTIFICATIONS_SOUND = "app.notifications.sound";
	public static final String APP_NOTIFICATIONS_RECORDING_EXTENDED = "app.notifications.recordingExtended";
	public static final String APP_NOTIFICATIONS_ALERTS_RECORDER = "app.notifications.alerts.recorder";
	/**
	 * The literal ends in "enabled2"; the plain "enabled" form is a different string and does not
	 * match.
	 */
	public static final String APP_NOTIFICATIONS_ALERTS_OUT_OF_TRAIL_ENABLED = "app.notifications.alerts.outOfTrail.enabled2";
	public static final String APP_NOTIFICATIONS_ALERTS_END_OF_MAP_DOWNLOAD_ENABLED = "app.notifications.alerts.endOfMapDownload.enabled";
	public static final String APP_NOTIFICATIONS_MAP_DOWNLOAD_COMPLETED_ENABLED = "app.notifications.mapDownloadCompleted.enabled";
	/**
	 * "notifSettings" is a direct child of "app.notifications.", unlike the alert keys nested
	 * under "app.notifications.alerts.".
	 */
	public final static  String APP_NOTIFICATIONS_NOTIF_SETTINGS = "app.notifications.notifSettings";
	
	public final static  String APP_SPEECH_OUT_OF_TRAIL      = "app.speech.outOfTrail";
	
	public final static  String APP_SPEECH_ENABLED      = "app.speech.enabled";
	
	/**
	 * Named as a speech key, but the literal lies under
	 * "app.notifications.notifications.nearPlace." next to APP_NOTIFICATIONS_NEAR_PLACE_ENABLED;
	 * the doubled "notifications" segment is part of the text and shared by the keys from here to
	 * APP_NOTIFICATIONS_GPS_AUTOMATIC_DISABLING, except the next one.
	 */
	public static final String APP_SPEECH_NEAR_PLACE = "app.notifications.notifications.nearPlace.autoVoice";
	/**
	 * A single segment directly under "app.notifications.", without the doubled "notifications"
	 * the neighbouring keys carry.
	 */
	public static final String APP_NOTIFICATIONS_OUT_OF_TRAIL_ALTERNATIVE_WARNING_ENABLED = "app.notifications.outOfTrailAlternativeWarningEnabled";
	public static final String APP_NOTIFICATIONS_TRAIL_COMPLETED_ENABLED = "app.notifications.notifications.trailCompleted.enabled";
	public static final String APP_NOTIFICATIONS_NEAR_PLACE_ENABLED = "app.notifications.notifications.nearPlace.enabled";
	public static final String APP_NOTIFICATIONS_GIVE_COMMENT_ENABLED = "app.notifications.notifications.giveComment.enabled";
	public static final String APP_NOTIFICATIONS_GPS_AUTOMATIC_DISABLING = "app.notifications.notifications.gpsAutomaticDisabling.enabled";
	
	/**
	 * SUBSCRIPTIONS KEYS
	 */
	
	public static final String APP_SUBSCRIPTION_ACTIVATE_TRIAL = "app.subscription.activate_trial";
	/**
	 * The subscription keys share "app.subscription."; several use underscores ("activate_trial",
	 * "last_check", "check_limit") while "details", "expiration" and "refresh" are single words.
	 */
	public static final String APP_SUBSCRIPTION_DETAILS = "app.subscription.details";
	
	/**
	 *  The date the subscription expires
	 */
	public static final String APP_SUBSCRIPTION_EXPIRATION = "app.subscription.expiration";
	
	public static final String APP_SUBSCRIPTION_REFRESH = "app.subscription.refresh";
	
	/**
	 *  The date the subscription was last checked
	 */
	public static final String APP_SUBSCRIPTION_LAST_CHECK = "app.subscription.last_check";
	
	/**
	 * "check_limit" is a separate entry from "last_check"; their common word "check" puts them in
	 * neither's prefix.
	 */
	public static final String APP_SUBSCRIPTION_CHECK_LIMIT = "app.subscription.check_limit";
	
	/**
	 * Same literal as APP_LOGIC_TRAIL_OPENED_ID, so both fields name one entry.
	 */
	public static final String APP_OPENED_TRAIL_ID = "app.openedTrail.id";
	public static final String APP_OPENED_PLACE_ID = "app.openedPlace.id";
	
	/**
	 * The bypass key is a separate string from
	 * APP_NOTIFICATIONS_ALERTS_END_OF_MAP_DOWNLOAD_ENABLED and
	 * APP_NOTIFICATIONS_MAP_DOWNLOAD_COMPLETED_ENABLED.
	 */
	public static final String APP_LOGIC_BYPASS_MAP_DOWNLOAD_NOTIFICATION = "app.logic.bypassMapDownloadNotification";
	
	// LOGGING	
	public static final String APP_DEBUG_LOG_ENABLED = "app.debug.log2.enabled";
	/**
	 * APP_DEBUG_LOG_ENABLED and this key use the segment "log2", while APP_DEBUG_LOG_EXPORT uses
	 * "log", so the three share no common prefix beyond "app.debug.".
	 */
	public static final String APP_DEBUG_LOG_LEVEL = "app.debug.log2.level";
	public static final String APP_DEBUG_LOG_EXPORT = "app.debug.log.export";
	public static final String APP_DEBUG_DATABASE_DATA_EXPORT = "app.debug.database.data.export";
	public static final String APP_DEBUG_RECORDER_VERBOSE = "app.debug.recorder.verbose";
	public static final String APP_DEBUG_RECORDER_ALGORITHM = "app.debug.recorder.algorithm";
	public static final String APP_DEBUG_COMPASS_UPDATE_FREQUENCY = "app.debug.compassUpdateFrequency";
	/**
	 * The compass debug keys are single camel-case segments under "app.debug.", not a nested
	 * "compass." group.
	 */
	public static final String APP_DEBUG_MAX_COMPASS_THRESHOLD = "app.debug.maxCompassThreshold";
	
	// OTHERS
	public final static  String APP_DEBUG_STRICT_MODE                = "app.debug.strictMode";
	public final static  String APP_DEBUG_RESET_LEARNING_GUIDES                = "app.debug.resetLearningGuides";
	public final static  String APP_DEBUG_RESET_QUICK_GUIDE                = "app.debug.resetQuickGuide";
	public final static  String APP_DEBUG_TRIGGER_CRASH                = "app.debug.triggerCrash";
	public final static  String APP_DEBUG_FORCED_FREEMIUM                = "app.debug.forcedFreemium";
	/**
	 * The debug action and toggle keys from APP_DEBUG_STRICT_MODE to here are each a single
	 * segment directly under "app.debug.".
	 */
	public final static  String APP_DEBUG_DEV_CONTENTS_ENABLED                = "app.debug.devContents.enabled";

	public final static String APP_DEBUG_RELAUNCH_UPLOADS = "app.debug.relaunchUploads";
	public final static String APP_DEBUG_NAVIGATION_HEAD_COUNT = "app.debug.navigation.head.count";
	/**
	 * The head keys share "app.debug.navigation.head."; the distance keys differ only in "init"
	 * versus "between".
	 */
	public final static String APP_DEBUG_NAVIGATION_HEAD_INIT_DISTANCE = "app.debug.navigation.head.initDistance";
	public final static String APP_DEBUG_NAVIGATION_HEAD_BETWEEN_DISTANCE = "app.debug.navigation.head.betweenDistance";
	
	public final static String APP_DEBUG_NAVIGATION_TAIL_COUNT = "app.debug.navigation.tail.count";
	public final static String APP_DEBUG_NAVIGATION_TAIL_MIN_DISTANCE = "app.debug.navigation.tail.minDistance";
	/**
	 * The literal says "purgeDirectionsChangeTolerance" while the field says
	 * PURGE_CHANGE_TOLERANCE; the same holds for the count and validity keys below.
	 */
	public final static String APP_DEBUG_NAVIGATION_TAIL_PURGE_CHANGE_TOLERANCE = "app.debug.navigation.tail.purgeDirectionsChangeTolerance";
	public final static String APP_DEBUG_NAVIGATION_TAIL_PURGE_CHANGE_COUNT = "app.debug.navigation.tail.purgeDirectionsChangeCount";
	public final static String APP_DEBUG_NAVIGATION_TAIL_PURGE_CHANGE_TOLERANCE_VALIDITY = "app.debug.navigation.tail.purgeDirectionsChangeToleranceValidity";
	/**
	 * The field name lacks TAIL, yet this literal and the next two sit under
	 * "app.debug.navigation.tail.".
	 */
	public final static String APP_DEBUG_NAVIGATION_PURGE_TOLERANCE_MAX = "app.debug.navigation.tail.purgeToleranceMax";
	public final static String APP_DEBUG_NAVIGATION_PURGE_TOLERANCE_MIN = "app.debug.navigation.tail.purgeToleranceMin";
	public final static String APP_DEBUG_NAVIGATION_PURGE_TOLERANCE_SPEED_THRESHOLD = "app.debug.navigation.tail.purgeToleranceSpeedThreshold"; 
	
	/**
	 * The literal ends in "aheadTime3"; other spellings do not match.
	 */
	public final static String APP_DEBUG_NAVIGATION_AHEAD_TIME = "app.debug.navigation.aheadTime3";
	
	public final static String APP_DEBUG_NAVIGATION_INSTRUCTION_THRESHOLD = "app.debug.navigation.instruction.threshold";
	/**
	 * This literal starts with "app.Debug." (capital D), so a case-sensitive prefix match on
	 * "app.debug." leaves it out although it is declared among the debug keys.
	 */
	public final static String APP_DEBUG_NAVIGATION_INSTRUCTION_NEAR_MULTIPLIER = "app.Debug.navigation.instruction.nearMultiplier";

	public final static String APP_DEBUG_NAVIGATION_VOICE_THRESHOLD1 = "app.debug.navigation.voice.threshold1";
	/**
	 * The second threshold key ends in "threshold2b", while its neighbours end in plain
	 * "threshold1" and "threshold3".
	 */
	public final static String APP_DEBUG_NAVIGATION_VOICE_THRESHOLD2 = "app.debug.navigation.voice.threshold2b";
	public final static String APP_DEBUG_NAVIGATION_VOICE_THRESHOLD3 = "app.debug.navigation.voice.threshold3";
	/**
	 * The field says CONFIRMATION_COUNT, but the literal's last segment is just "confirmation".
	 */
	public final static String APP_DEBUG_NAVIGATION_VOICE_CONFIRMATION_COUNT = "app.debug.navigation.voice.confirmation";
	/**
	 * Declared among the debug voice keys, yet its literal is
	 * "app.navigation.triggerVoiceOnShake"; only the intensity key below stays under "app.debug.".
	 */
	public final static String APP_NAVIGATION_VOICE_ON_SHAKE = "app.navigation.triggerVoiceOnShake";
	public final static String APP_DEBUG_NAVIGATION_VOICE_SHAKE_INTENSITY = "app.debug.navigation.voice.shake.intensity";
	public final static String APP_DEBUG_NAVIGATION_VOICE_WHITE_ONLY = "app.debug.navigation.voice.whiteOnly";

	public final static String APP_DEBUG_NAVIGATION_PROJECTION_INDICES_COUNT = "app.debug.navigation.projection.indicesCount"; 
	public final static String APP_DEBUG_NAVIGATION_PROJECTION_INDICES_THRESHOLD = "app.debug.navigation.projection.indicesThreshold";
	public final static String APP_DEBUG_NAVIGATION_PROJECTION_MAX_DISTANCE_ON_TRACK = "app.debug.navigation.projection.maxDistanceOnTrack";
	public final static String APP_DEBUG_NAVIGATION_PROJECTION_MAX_DELTA_INDEX = "app.debug.navigation.projection.maxDeltaIndex";
	/**
	 * The segment is spelled "enveloppe", and only that spelling matches.
	 */
	public final static String APP_DEBUG_NAVIGATION_PROJECTION_ENVELOPPE = "app.debug.navigation.projection.enveloppe";
	public final static String APP_DEBUG_NAVIGATION_PROJECTION_INDEX_DISTANCE_PENALTY_FACTOR = "app.debug.navigation.projection.indexDistancePenaltyFactor";
	
	/**
	 * The checkpoints-rate key is separate from APP_LOGIC_CHECKPOINTS ("app.logic.checkpoints")
	 * declared near the end.
	 */
	public final static String APP_DEBUG_NAVIGATION_CHECKPOINTS_RATE = "app.debug.navigation.checkpoints.rate";
	
	public final static String APP_NAVIGATION_INSTRUCTION_WIDER = "app.navigation.instruction.wider";
	
	public final static String APP_DEBUG_DISPLAY_PROJECTION_INFORMATION = "app.debug.displayProjectionInformation";
	public final static String APP_DEBUG_DISPLAY_CHECKPOINTS_INFORMATION = "app.debug.displayCheckpointsInformation";
	
	public final static String APP_DEBUG_GARMIN_TIME_UPDATES = "app.debug.garmin.timeUpdates";
	public final static String APP_DEBUG_GARMIN_SIMULATOR = "app.debug.garmin.simulator";
	/**
	 * The three keys here share "app.debug." with a common middle segment and differ only in the
	 * last one.
	 */
	public final static String APP_DEBUG_GARMIN_RESTART = "app.debug.garmin.restart";

	public final static String APP_DEBUG_PLATFORM = "app.debug.platform";
	public final static String APP_DEBUG_MAP_TYPE = "app.debug.mapType";
	public final static String APP_DEBUG_USE_DEV_PLATFORM = "app.debug.useDevPlatform";
	public final static String APP_DEBUG_SAVE_BATTERY = "app.debug.saveBattery";
	public final static String APP_DEBUG_TILE_RETRIES = "app.debug.tileRetries";
	public final static String APP_DEBUG_SHOW_TILE_INFO = "app.debug.showTileInfo";
	/**
	 * The longest single segment among the debug keys; it is matched by exact text like any other.
	 */
	public final static String APP_DEBUG_SHOW_MAP_ORIENTATIONMODE_IN_COPYRIGHT_ZONE = "app.debug.showMapOrientationModeInCopyrightZone";
	
	public final static String APP_DEBUG_SNAPPING_ENGINE = "app.debug.snappingEngine";
	public final static String APP_DEBUG_SNAPPING_ENGINE_ACCURACY = "app.debug.snappingEngine.accuracy";
	/**
	 * The snapping-engine keys extend "app.debug.snappingEngine", the accuracy and uniform keys
	 * adding one more segment.
	 */
	public final static String APP_DEBUG_SNAPPING_ENGINE_UNIFORM = "app.debug.snappingEngine.uniform";
	
	public final static String APP_DEBUG_DATABASE_MAP_EXPORT = "app.debug.database.map.export";
	/**
	 * "map.export" and "maptiles.export" differ by one segment, so neither is a prefix of the
	 * other.
	 */
	public final static String APP_DEBUG_DATABASE_MAPTILES_EXPORT = "app.debug.database.maptiles.export";
	
	public final static String APP_DEBUG_DISPLAY_IDS = "app.debug.displayIDS";
	/**
	 * The literal spells "displayIDS" with three capitals, which must be matched exactly.
	 */
	public final static String APP_DEBUG_DISPLAY_MAP_SNAPSHOT = "app.debug.displayMapSnapshot";
	
	public static final String APP_MAP_DOWNLOAD_WIFI_REQUIRED = "app.map.download.wifiRequired";
	/**
	 * Separate from APP_LOGIC_TEMPORARY_IGNORE_DOWNLOAD_WIFI_REQUIRED below
	 * ("app.logic.temporaryIgnoreWifiRequired"); the two ignore keys are different entries.
	 */
	public static final String APP_MAP_DOWNLOAD_IGNORE_WIFI_REQUIRED = "app.map.download.ignoreWifiRequired";
	public static final String APP_MAP_DOWNLOAD_NUM_OF_THREADS = "app.map.download.numOfThreads";
	public static final String APP_MAP_DOWNLOAD_FOR_NEXT_TRAIL = "app.map.download.forNextTrail";
	/**
	 * The field ends MAP_OF_TRAILS, but the literal ends "alwaysDownloadMapOfTrail" in the
	 * singular.
	 */
	public static final String APP_MAP_DOWNLOAD_ALWAYS_DOWNLOAD_MAP_OF_TRAILS = "app.map.download.alwaysDownloadMapOfTrail";
	public static final String APP_LOGIC_TEMPORARY_IGNORE_DOWNLOAD_WIFI_REQUIRED = "app.logic.temporaryIgnoreWifiRequired";
	public static final String APP_LOGIC_FITNESS_APP_TIP_SKIPPED = "app.logic.fitnessAppTipSkipped";

	public static final String APP_LOGIC_CURRENT_RECORD_IDENTIFIER = "app.logic.currentRecord.identifier";
	/**
	 * Nested under "app.logic.trail." while APP_LOGIC_TRAIL_REVIEWED is the single segment
	 * "trailReviewed", so they share only "app.logic.".
	 */
	public static final String APP_LOGIC_TRAIL_OPTIMIZED = "app.logic.trail.isOptimized";
	public static final String APP_LOGIC_TRAIL_REVIEWED = "app.logic.trailReviewed";
	public static final String APP_LOGIC_BEACON_FREQUENCY = "app.logic.beacon.frequency";
	/**
	 * The beacon keys share "app.logic.beacon." and differ only in "frequency" versus "end".
	 */
	public static final String APP_LOGIC_BEACON_END = "app.logic.beacon.end";
	public static final String APP_LOGIC_USER_PUBLISHING_STORED = "app.logic.userPublishingStored";
	
	public static final String APP_LOGIC_GPS_GRAPH_DISPLAYED = "app.logic.gpsGraph.displayed";
	public static final String APP_LOGIC_RECORD_GRAPH_DISPLAYED = "app.logic.recordGraph.displayed";
	/**
	 * The three graph keys follow one pattern, "app.logic.<name>Graph.displayed", with gps, record
	 * and trail as the name.
	 */
	public static final String APP_LOGIC_TRAIL_GRAPH_DISPLAYED = "app.logic.trailGraph.displayed";

	
	/**
	 * Under "app.location.", the same prefix as APP_LOCATION_REFERENCE further down.
	 */
	public static final String APP_LOCATION_GEOID_OFFSET = "app.location.geoidOffset";

	public static final String APP_LOGIC_MAP_LAST_SUBTAB = "app.logic.map.lastSubTab";
	
	public static final String APP_NAVIGATION_TRIGGER_INTERMEDIATES = "app.navigation.triggerIntermediates";
	public static final String APP_NAVIGATION_PROJECTION_UTURNS = "app.navigation.projection.uturns";
	public static final String APP_NAVIGATION_PROJECTION_DISTANCE = "app.navigation.projection.distance";
	/**
	 * The navigation keys from APP_NAVIGATION_TRIGGER_INTERMEDIATES to APP_NAVIGATION_3D_MODE
	 * share "app.navigation."; the projection pair nest one level deeper, under
	 * "app.navigation.projection.".
	 */
	public static final String APP_NAVIGATION_SEARCH_RADIUS = "app.navigation.searchRadius";
	public static final String APP_NAVIGATION_POI_TRIGGER_RADIUS = "app.navigation.poiTriggerRadius";
	public static final String APP_NAVIGATION_SMART_ACTIONS = "app.navigation.smartActions";
	public static final String APP_NAVIGATION_OPTIMIZE_GPS = "app.navigation.optimizeGPS";
	public static final String APP_NAVIGATION_LOCATION_PROVIDER = "app.navigation.locationProvider";
	public static final String APP_NAVIGATION_AUTOVOICE = "app.navigation.autoVoice";
	public static final String APP_NAVIGATION_VIBRATE = "app.navigation.vibrate";
	public static final String APP_NAVIGATION_GUIDE_MODE = "app.navigation.guideMode";
	/**
	 * "3dMode" differs from the map display keys "3dView" and "3dAuto", so it is a separate entry.
	 */
	public static final String APP_NAVIGATION_3D_MODE = "app.navigation.3dMode";

	/**
	 * "isTracking" is a separate string from APP_LOGIC_TRACKING_ID ("app.logic.trackingID").
	 */
	public static final String APP_LOGIC_IS_TRACKING = "app.logic.isTracking";
	public static final String APP_DEBUG_LOCATION_UPDATE_BATTERY_OPTIMIZED = "app.debug.location.update.batteryOptimized";
	public static final String APP_DEBUG_LOCATION_UPDATE_INTERVAL_FASTEST = "app.debug.location.update.interval.fastest";
	/**
	 * The interval keys nest under "app.debug.location.update.interval", the fastest variant
	 * adding one more segment.
	 */
	public static final String APP_DEBUG_LOCATION_UPDATE_INTERVAL = "app.debug.location.update.interval";
	public static final String APP_LOCATION_REFERENCE = "app.location.reference";
	
	public static final String APP_LOGIC_CHECKPOINTS = "app.logic.checkpoints";
	
	/**
	 * Named as a logic key, but its literal is "app.firstLaunch.version" with no "logic" segment;
	 * it is also distinct from FIRST_APP_START under "app.watch.".
	 */
	public static final String APP_LOGIC_FIRST_LAUNCH_VERSION = "app.firstLaunch.version";
	
	/**
	 * The only key under "app.settings.".
	 */
	public static final String APP_SETTINGS_DEFAULT_QUERY_PROXIMITY = "app.settings.defaultQueryProximity";
	
}
