/*
 * Runs the app's socket and location work in an Android service that is driven by intents. Static
 * helpers build an explicit intent to this class and start the service, either plainly or through
 * AlarmBroadcastReceiver's wakeful start, and onStartCommand dispatches on the action to a lazily
 * created local socket interface or location manager. Replies go out through sendOutgoindMessage,
 * which uses an app-wide broadcast when PlatformUtilities says the service runs in its own process
 * and LocalBroadcastManager otherwise; registerReceiver and unregisterReceiver pick the same
 * channel so senders and listeners match. In foreground mode it posts an ongoing notification with
 * a status-colored dot on its icon and keeps an alarm aimed at AlarmBroadcastReceiver armed.
 */
package com.garmeza.mobilauto;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.codename1.impl.android.AndroidImplementation;
import com.codename1.ui.Display;
import com.garmeza.mobilauto.location.LocationRequest;
import com.garmeza.mobilauto.location.ServiceLocalLocationManager;
import com.garmeza.mobilauto.location.ServicePublicLocationManager;
import com.garmeza.mobilauto.socket.ServiceLocalSocketInterface;
import com.garmeza.mobilauto.socket.ServicePublicSocketInterface;

public class Service extends android.app.Service {
    private static final int ALARM_REQUEST_CODE = 1;
    private static final String EXTRA_IS_ALARM = "isAlarm";

    public static final int NOTIFICATION_ID = 1;

    private static final String ACTION_SET_FOREGROUND = "com.garmeza.mobilauto.Service.SET_FOREGROUND";
    private static final String ACTION_UNSET_FOREGROUND = "com.garmeza.mobilauto.Service.UNSET_FOREGROUND";

    private static final String ACTION_FOREGROUND_STATUS_CHANGED = "com.garmeza.mobilauto.Service.FOREGROUND_STATUS_CHANGED";
    private static final String ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS_CODE = "statusCode";
    private static final String ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS = "status";
    private static final String ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_TEXT = "statusText";

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static Service instance = null;
    /**
     * Static flag set by start and cleared by stop, so it records the last request made in this
     * process, not whether the system actually created the service.
     */
    private static boolean isStarted = false;

    private static ServicePublicLocationManager publicLocationManager = null;
    /**
     * Created on the first call and shared after that; start calls its onServiceStarted only when
     * the started flag goes from false to true.
     */
    public static ServicePublicLocationManager getLocationManager(){
        if (publicLocationManager == null){
            publicLocationManager = new ServicePublicLocationManager();
        }
        return publicLocationManager;
    }

    private static ServicePublicSocketInterface publicSocketInterface = null;
    /**
     * Created on the first call and shared after that, like the location manager above.
     */
    public static ServicePublicSocketInterface getSocketInteface(){
        if (publicSocketInterface == null){
            publicSocketInterface = new ServicePublicSocketInterface();
        }
        return publicSocketInterface;
    }

    /**
     * Delay in milliseconds between rearmed alarms: 10000 ms, or 10 s. The first alarm after
     * entering foreground uses no delay.
     */
    private static final long alarmTimeout = 10000L;
    /**
     * Non-null only while an alarm is armed, which is how stopAlarmManager knows whether there is
     * anything to cancel.
     */
    private AlarmManager startedAlarmManager = null;
    private ServiceLocalSocketInterface localSocketInterface = null;
    private ServiceLocalLocationManager localLocationManager = null;
    private boolean isForegroundSet = false;
    /**
     * The defaults 0 and 1 match the defaults onStartCommand uses when the status extras are
     * missing.
     */
    private int foregroundStatusCode = 0;
    private int foregroundStatus = 1;
    private String foregroundStatusText = null;

    private static Context getMessageContext(){
        return PlatformUtilities.getContext();
    }

    /**
     * Returns null when the platform has no context yet. A null or empty action leaves the intent
     * without an action, which onStartCommand treats as a plain start with no dispatch.
     */
    public static Intent createIncomingMessageIntent(String action){
        Context context = PlatformUtilities.getContext();
        if (context == null){
            return null;
        }
        Intent intent = new Intent(context, Service.class);
        if (!Utilities.isStringEmpty(action, false)){
            intent.setAction(action);
        }
        return intent;
    }

    public static boolean sendIncomingMessage(String action){
        return sendIncomingMessage(action, false);
    }

    public static boolean sendIncomingMessage(String action, boolean wakeful){
        return sendIncomingMessage(action, wakeful, false);
    }

    public static boolean sendIncomingMessage(String action, boolean wakeful, boolean isAlarm){
        return sendIncomingMessage(createIncomingMessageIntent(action), wakeful, isAlarm);
    }

    public static boolean sendIncomingMessage(Intent intent){
        return sendIncomingMessage(intent, false);
    }

    public static boolean sendIncomingMessage(Intent intent, boolean wakeful){
        return sendIncomingMessage(intent, wakeful, false);
    }

    /**
     * Returns false only when the intent or the context is missing; true means the start was
     * requested, not that it succeeded. The isAlarm extra is added only when it is true and only
     * on the wakeful path. onStartCommand later finishes that path with completeWakefulIntent.
     */
    public static boolean sendIncomingMessage(Intent intent, boolean wakeful, boolean isAlarm){
        if (intent == null){
            return false;
        }
        Context messageContext = getMessageContext();
        if (messageContext == null){
            return false;
        }
        if (wakeful){
            if (isAlarm){
                intent.putExtra(EXTRA_IS_ALARM, isAlarm);
            }
            AlarmBroadcastReceiver.startWakefulService(messageContext, intent);
        } else {
            messageContext.startService(intent);//TODO check whether startWakefulService also starts the service in usual sense.
        }
        return true;
    }

    /**
     * Outgoing messages are implicit intents that carry only the action. An empty action gives
     * null, which sendOutgoindMessage turns into false.
     */
    public static Intent createOutgoingMessageIntent(Context context, String action){
        if (Utilities.isStringEmpty(action, false)){
            return null;
        }
        return new Intent(action);
    }

    private static Service getOutgoingMessageServiceInstance(Service service){
        return service;
    }
    public static boolean sendOutgoindMessage(Service service, String action){
        return sendOutgoindMessage(service, createOutgoingMessageIntent(service, action));
    }

    /**
     * In the separate-process case a normal broadcast is sent, limited by setPackage to this app's
     * package. The service itself is the fallback context when there is no application context.
     * Otherwise the in-process LocalBroadcastManager is used. Listeners must register through
     * registerReceiver below so they listen on the channel this method sends on.
     */
    public static boolean sendOutgoindMessage(Service service, Intent intent){
        if (intent == null){
            return false;
        }
        Service serviceInstance = getOutgoingMessageServiceInstance(service);
        if (serviceInstance == null){
            return false;
        }
        if (PlatformUtilities.isServiceSeparateProcessNeeded()){
            Context context = serviceInstance.getApplicationContext();
            if (context == null){
                context = serviceInstance;
            }
            intent.setPackage(context.getPackageName());
            serviceInstance.sendBroadcast(intent);
        } else {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(serviceInstance);
            if (localBroadcastManager == null) {
                return false;
            }
            localBroadcastManager.sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Each call uses the same request code and target receiver, so FLAG_UPDATE_CURRENT yields a
     * matching PendingIntent each time. That lets cancel in stopAlarmManager find the alarm that
     * startAlarmManager set.
     */
    private PendingIntent getAlarmPendingIntent() {
        return PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE,
                new Intent(this, AlarmBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private void startAlarmManager(boolean immediate){
        // Any armed alarm is cancelled first, so at most one alarm is pending.
        stopAlarmManager();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // This is a wall-clock wake-up alarm that may also fire while the device is idle. It fires
        // at the current time, or 10000 ms later when immediate is false.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()
                        + (immediate ? 0 : alarmTimeout),
                getAlarmPendingIntent());
        startedAlarmManager = alarmManager;
    }

    private void stopAlarmManager(){
        if (startedAlarmManager != null){
            startedAlarmManager.cancel(getAlarmPendingIntent());
            startedAlarmManager = null;
        }
    }

    @Override
    public void onCreate() {
        Utilities.log("Service.onCreate():isForegroundSet="+isForegroundSet);
        super.onCreate();
        instance = this;
        // In its own process the service starts the Codename One implementation context here, and
        // onDestroy stops it. It also records Play services availability as a display property.
        if (PlatformUtilities.isServiceSeparateProcessNeeded()){
            AndroidImplementation.startContext(this);
            Display.getInstance().setProperty("IncludeGPlayServices", String.valueOf(PlatformUtilities.isPlayServicesAvailable(this)));
        }
    }

    private ServiceLocalSocketInterface getLocalSocketInterface() {
        if (localSocketInterface == null){
            localSocketInterface = new ServiceLocalSocketInterface(this);
        }
        return localSocketInterface;
    }

    public ServiceLocalLocationManager getLocalLocationManager(){
        if (localLocationManager == null){
            localLocationManager = new ServiceLocalLocationManager(this);
        }
        return localLocationManager;
    }

    private void setForegroundInternal(boolean value){
        setForegroundInternal(value, true);
    }

    // onlyIfChanged: skip when the state is unchanged; also (re)arms or stops the alarm
    private void setForegroundInternal(boolean value, boolean onlyIfChanged){
        if (onlyIfChanged && isForegroundSet == value){
            return;
        }
        // alarmNeeded starts as onlyIfChanged. When onlyIfChanged is true the state is already
        // known to differ, so the alarm is always toggled. When it is false, as on a status
        // refresh, the alarm is touched only if the foreground flag actually flips.
        boolean alarmNeeded = onlyIfChanged;
        if (value){
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            // Looks up the "ic_launcher" drawable by name; the id is 0 when there are no
            // resources.
            int id = getResources() == null ? 0 : getResources().getIdentifier("ic_launcher", "drawable",
                    getPackageName());
            Bitmap logo = BitmapFactory.decodeResource(getResources(), id);
            // The decoded bitmap is copied to a mutable ARGB_8888 bitmap so the Canvas can draw on
            // it.
            logo = logo.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(logo);
            int minSide = Math.min(canvas.getHeight(), canvas.getWidth());
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);
            int color = FormImplementation.getStatusColor(foregroundStatus);
            // Alpha is forced to 255, so the dot is opaque whatever alpha getStatusColor returns.
            paint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
            // The dot radius is minSide/4, and its center is inset by the radius plus 3 from the
            // right and bottom edges. For a 192x192 icon the radius is 48 and the center is at
            // (141,141), so the dot ends at 189 and leaves a 3 px margin.
            canvas.drawCircle(canvas.getWidth() - minSide / 4 - 3, canvas.getHeight() - minSide / 4 - 3, minSide / 4, paint);
            Utilities.log("Service.setForegroundInternal(value="+value+"):" +
                    "width=" + canvas.getWidth() +
                    ";height=" + canvas.getHeight() +
                    ";minSide=" + minSide +
                    ";statusCode=" + foregroundStatusCode +
                    ";status=" + foregroundStatus +
                    ";statusText=" + (Utilities.isStringEmpty(foregroundStatusText, false) ? "" : foregroundStatusText) +
                    ";color=" + paint.getColor());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(PlatformUtilities.getApplicationName(this))
                    .setSmallIcon(id)
                    .setLargeIcon(logo)
                    .setContentIntent(launchPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true);
            if (!Utilities.isStringEmpty(foregroundStatusText, false)) {
                builder.setContentText(foregroundStatusText);
            }
            NotificationManager notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The notification channel is applied to the builder before build is called.
            AndroidImplementation.setNotificationChannel(notifManager, builder, this);
            // Calling startForeground again with the same NOTIFICATION_ID replaces the shown
            // notification. That is how a status change redraws it while the service stays in
            // foreground.
            startForeground(NOTIFICATION_ID, builder.build());
            // The alarm is armed only on the transition into foreground.
            if (!isForegroundSet){
                alarmNeeded = true;
            }
        } else {
            // STOP_FOREGROUND_REMOVE needs API 24. Older versions use the boolean overload, and
            // both forms remove the notification.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            if (isForegroundSet){
                alarmNeeded = true;
            }
        }
        // onStartCommand reads this flag to decide whether an arriving alarm intent rearms the
        // alarm.
        isForegroundSet = value;
        if (alarmNeeded) {
            if (value) {
                startAlarmManager(true);
            } else {
                stopAlarmManager();
            }
        }
    }

    /**
     * The new status is stored even when the service is not in foreground, so the next
     * set-foreground request shows it. In foreground the notification is rebuilt with
     * onlyIfChanged false, so it is redrawn even though the foreground state is unchanged.
     */
    private void onForegroundStatusChanged(int statusCode, int status, String statusText){
        // Returns early only when Comparator.compare gives 1 for all three old/new pairs. Any
        // other result stores the new values.
        if (Comparator.compare(foregroundStatusCode, statusCode)==1 &&
                Comparator.compare(foregroundStatus, status)==1 && Comparator.compare(foregroundStatusText, statusText)==1){
            return;
        }
        foregroundStatusCode = statusCode;
        foregroundStatus  = status;
        foregroundStatusText = statusText;
        if (!isForegroundSet){
            return ;
        }
        setForegroundInternal(true, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored apart from the return value.
        if (intent != null){
            String action = intent.getAction();
            Utilities.log("PTNPNH:Service.onStartCommand():action="+ action +
                    ";isForegroundSet=" + isForegroundSet);
            String serverDataListXML;
            ServerDataList serverDataList;
            // Unknown actions do nothing. An empty action skips the switch but still reaches the
            // wake-lock handling below.
            if (!Utilities.isStringEmpty(action, false)){
                MessageNode messageNode;
                switch (action) {
                    case ACTION_SET_FOREGROUND:
                        setForegroundInternal(true);
                        break;
                    case ACTION_UNSET_FOREGROUND:
                        setForegroundInternal(false);
                        break;
                    case ACTION_FOREGROUND_STATUS_CHANGED:
                        onForegroundStatusChanged(intent.getIntExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS_CODE,
                                0),
                                intent.getIntExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS,
                                        1),
                                intent.getStringExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_TEXT));
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.START":
                        // The serverDataList extra is an XML string. It is parsed into a
                        // MessageNode and then into a ServerDataList. A parse exception or a false
                        // result from parse leaves the list null.
                        serverDataListXML = intent.getStringExtra("serverDataList");
                        serverDataList = null;
                        if (!Utilities.isStringEmpty(serverDataListXML, false)) {
                            try {
                                messageNode = PlatformUtilities.parseXML(serverDataListXML.getBytes("UTF-8"), "UTF-8");
                                if (messageNode != null) {
                                    serverDataList = new ServerDataList();
                                    if (!serverDataList.parse(messageNode)) {
                                        serverDataList = null;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // START is the only socket action that creates the interface, and it calls
                        // start even when the list is null. The other socket actions are ignored
                        // until START has run.
                        getLocalSocketInterface().start(serverDataList, null);
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.WRITE":
                        if (localSocketInterface != null) {
                            String message = intent.getStringExtra("message");
                            if (!Utilities.isStringEmpty(message, false)) {
                                localSocketInterface.write(message);
                            }
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.SEND_VALID_MESSAGE_RECEIVED":
                        if (localSocketInterface != null) {
                            localSocketInterface.sendValidMessageReceived();
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.PASS_LOGIN_SUCCESS_VALUE":
                        if (localSocketInterface != null) {
                            localSocketInterface.passLoginSuccessValue(intent.getBooleanExtra("value", false));
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.STOP":
                        if (localSocketInterface != null) {
                            localSocketInterface.stop(intent.getBooleanExtra("isFinal", false));
                            // Dropping the interface after stop means the next START builds a new
                            // one.
                            localSocketInterface = null;
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.START_TRACKING":
                        if (localSocketInterface != null) {
                            localSocketInterface.startTracking(intent.getLongExtra("updateInterval", 0),
                                    intent.getLongExtra("logUpdateInterval", 0));
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Socket.STOP_TRACKING":
                        if (localSocketInterface != null) {
                            localSocketInterface.stopTracking();
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Location.ADD_LISTENER":
                        // Missing extras fall back to priority 1, interval 0, and both flags
                        // false.
                        LocationRequest request = new LocationRequest(
                                intent.getIntExtra("requestPriority", 1),
                                intent.getLongExtra("requestInterval", 0),
                                intent.getBooleanExtra("doSendAll", false),
                                intent.getBooleanExtra("isPassive", false));
                        // Adding a listener, asking for the last location and adding a
                        // provider-state listener create the location manager when needed. Remove,
                        // refresh and stop are ignored when no manager exists.
                        getLocalLocationManager().addListener(request, intent.getStringExtra("listenerName"));
                        break;
                    case "com.garmeza.mobilauto.Service.Location.REMOVE_LISTENER":
                        if (localLocationManager != null) {
                            localLocationManager.removeListener(intent.getStringExtra("listenerName"));
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Location.GET_LAST_LOCATION":
                        getLocalLocationManager().getLastLocationAsync(intent.getStringExtra("uiid"));
                        break;
                    case "com.garmeza.mobilauto.Service.Location.ADD_PROVIDER_STATE_LISTENER":
                        getLocalLocationManager().addProviderStateListener(intent.getStringExtra("listenerName"));
                        break;
                    case "com.garmeza.mobilauto.Service.Location.REMOVE_PROVIDER_STATE_LISTENER":
                        if (localLocationManager != null) {
                            localLocationManager.removeProviderStateListener(intent.getStringExtra("listenerName"));
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Location.REFRESH":
                        if (localLocationManager != null) {
                            localLocationManager.refresh();
                        }
                        break;
                    case "com.garmeza.mobilauto.Service.Location.STOP":
                        if (localLocationManager != null) {
                            localLocationManager.stop();
                            // Dropping the manager means the next creating action builds a fresh
                            // one.
                            localLocationManager = null;
                        }
                        break;
                }
            }
            // This extra marks intents delivered through the wakeful path. completeWakefulIntent
            // is called only after the dispatch above, so the wakeful start covers that work.
            if (intent.hasExtra("androidx.contentpager.content.wakelockid")) {
                Utilities.log("Service.onStartCommand():AlarmBroadcastReceiver");
                AlarmBroadcastReceiver.completeWakefulIntent(intent);
                // The alarm is rearmed 10 s later only when the service is in foreground and the
                // intent is flagged as an alarm. After an unset request, arriving alarms no longer
                // rearm it.
                if (isForegroundSet && intent.hasExtra(EXTRA_IS_ALARM) && intent.getBooleanExtra(EXTRA_IS_ALARM, false)){
                    startAlarmManager(false);
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utilities.log("Service.onTaskRemoved():isForegroundSet="+isForegroundSet);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Utilities.log("Service.onDestroy():isForegroundSet="+isForegroundSet);
        // The alarm is cancelled and foreground dropped before the socket and location work are
        // released. The socket is stopped with true, the same value a STOP intent passes as
        // isFinal. The Codename One context is stopped last, before super.
        stopAlarmManager();
        setForegroundInternal(false);
        instance = null;
        if (localSocketInterface != null) {
            localSocketInterface.stop(true);
            localSocketInterface = null;
        }
        if (localLocationManager != null){
            localLocationManager.stop();
            localLocationManager = null;
        }
        if (PlatformUtilities.isServiceSeparateProcessNeeded()) {
            AndroidImplementation.stopContext(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void setForeground() {
        requestForeground(true);
    }
    public static void unsetForeground() {
        requestForeground(false);
    }
    /**
     * A set request is sent wakeful and an unset request plain; neither is flagged as an alarm.
     */
    private static void requestForeground(boolean value) {
        String action = value ? ACTION_SET_FOREGROUND : ACTION_UNSET_FOREGROUND;
        sendIncomingMessage(action, value);
    }

    public static boolean isStarted() {
        return isStarted;
    }
    public static void start() {
        start(true);
    }
    /**
     * Sends an intent with no action, which only starts the service. The flag is set even if the
     * send fails. onServiceStarted runs only on the transition from not started, so repeated start
     * calls do not repeat it.
     */
    private static void start(boolean wakeful) {
        boolean isStartedBeforeStart = isStarted;
        isStarted = true;
        Intent intent = createIncomingMessageIntent(null);
        sendIncomingMessage(intent, wakeful);
        if (!isStartedBeforeStart){
            getLocationManager().onServiceStarted();
        }
    }
    public static void stop() {
        // The flag is cleared before the context checks, so it reads false even when stopService
        // is never reached. Cleanup happens in onDestroy when the system destroys the service.
        isStarted = false;
        Utilities.log("Service.stop()");
        Intent intent = createIncomingMessageIntent(null);
        if (intent == null) {
            return;
        }
        Context messageContext = getMessageContext();
        if (messageContext == null) {
            return;
        }
        messageContext.stopService(intent);
    }
    /**
     * Sent as a plain, non-wakeful start, which also creates the service if it is not running.
     * onStartCommand reads the three extras with the defaults 0, 1 and null.
     */
    public static void foregroundStatusChanged(int statusCode, int status, String statusText){
        Intent intent = createIncomingMessageIntent(ACTION_FOREGROUND_STATUS_CHANGED);
        if (intent == null) {
            return;
        }
        intent.putExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS_CODE, statusCode);
        intent.putExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_STATUS, status);
        intent.putExtra(ACTION_FOREGROUND_STATUS_CHANGED_EXTRA_TEXT, statusText);
        sendIncomingMessage(intent);
    }

    /**
     * Returns false for any null argument. It picks the same channel as sendOutgoindMessage, so
     * registered receivers get the service's outgoing messages.
     */
    public static boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        if (context == null || receiver == null || filter == null){
            return false;
        }
        if (PlatformUtilities.isServiceSeparateProcessNeeded()){
            context.registerReceiver(receiver, filter);
        } else {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            if (localBroadcastManager == null) {
                return false;
            }
            localBroadcastManager.registerReceiver(receiver, filter);
        }
        return true;
    }

    /**
     * Uses the same channel choice as registerReceiver, so the receiver is removed from the
     * channel it was registered on.
     */
    public static boolean unregisterReceiver(Context context, BroadcastReceiver receiver){
        if (context == null || receiver == null){
            return false;
        }
        if (PlatformUtilities.isServiceSeparateProcessNeeded()){
            context.unregisterReceiver(receiver);
        } else {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            if (localBroadcastManager == null) {
                return false;
            }
            localBroadcastManager.unregisterReceiver(receiver);
        }
        return true;
    }
}
