/*
 * Client side of a socket that runs inside Service. Command methods either build an intent with
 * Service.createIncomingMessageIntent, put their arguments on it as extras and hand it to
 * Service.sendIncomingMessage, or pass only an action name; a null intent makes them return false.
 * Connection events come back as broadcasts named in Events.Actions: the object registers itself
 * as a receiver in start(), unregisters in stop(), and onReceive() turns each broadcast back into
 * a call on the StatusForm instance as ISocketListener. Large received messages are read from a
 * shared preferences file instead of the intent.
 */
package com.garmeza.mobilauto.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.garmeza.mobilauto.Application;
import com.garmeza.mobilauto.ApplicationAndroid;
import com.garmeza.mobilauto.Message;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.ServerData;
import com.garmeza.mobilauto.ServerDataList;
import com.garmeza.mobilauto.Service;
import com.garmeza.mobilauto.StatusForm;
import com.garmeza.mobilauto.Utilities;

public class ServicePublicSocketInterface extends BroadcastReceiver implements ISocket
{
    /**
     * Each nested class holds one command's action name and, in Extras, the keys of the values its
     * intent carries.
     */
    public static class Actions
    {
        public static class Start
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.START";
            public static class Extras
            {
                /**
                 * The list travels as XML text built by start() from serverDataList.serialize(),
                 * not as an object.
                 */
                public static final String ServerDataList = "serverDataList";
            }
        }
        public static class Write
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.WRITE";
            public static class Extras
            {
                public static final String Message = "message";
            }
        }
        public static class PassLoginSuccessValue
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.PASS_LOGIN_SUCCESS_VALUE";
            public static class Extras
            {
                public static final String Value = "value";
            }
        }
        public static class SendValidMessageReceived
        {
            public static final String Name = "com.garmeza.mobilauto.Service.SEND_VALID_MESSAGE_RECEIVED";
        }
        public static class StartTracking
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.START_TRACKING";
            public static class Extras
            {
                /**
                 * Both intervals are put as long extras by startTracking().
                 */
                public static final String UpdateInterval = "updateInterval";
                public static final String LogUpdateInterval = "logUpdateInterval";
            }
        }
        public static class StopTracking
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.STOP_TRACKING";
        }
        public static class Stop
        {
            public static final String Name = "com.garmeza.mobilauto.Service.Socket.STOP";
            public static class Extras
            {
                /**
                 * Put as a boolean extra by stop().
                 */
                public static final String IsFinal = "isFinal";
            }
        }
    }
    /**
     * Broadcast action names that this receiver handles; getReceiverIntentFilter() adds all seven,
     * so an event added here must also be added there and in the switch of onReceive() to reach
     * the listener.
     */
    public static class Events
    {
        public static class Actions
        {
            public static class OnConnected
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.CONNECTED";
                public static class Extras
                {
                    public static final String DoShowWarning = "doShowWarning";
                }
            }
            public static class OnMessageReceived
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.MESSAGE_RECEIVED";
                public static class Extras
                {
                    public static final String Message = "message";
                    /**
                     * When IsLarge is true the Message extra is not read; onReceive() takes the
                     * text from the preferences file named by
                     * ServiceLocalSocketInterface.getLargeMessagePreferencesFile() under the key
                     * "message".
                     */
                    public static final String IsLarge = "isLarge";
                    public static final String IsSpecial = "isSpecial";
                }
            }
            public static class OnDisconnected
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.DISCONNECTED";

                public static class Extras
                {
                    public static final String WasConnected = "wasConnected";
                }
            }
            public static class OnConnectionWarning
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.CONNECTION_WARNING";
            }
            public static class OnFailure
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.FAILURE";
            }
            public static class OnServerDataListUpdated
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.SERVER_DATA_LIST_UPDATED";
                public static class Extras
                {
                    /**
                     * List and Data carry text that ServerDataList.parse and ServerData.parse turn
                     * back into objects in onReceive().
                     */
                    public static final String List = "list";
                }
            }
            public static class OnServerDataSetInitial
            {
                public static final String Name = "com.garmeza.mobilauto.Service.SocketListener.SERVER_DATA_SET_INITIAL";
                public static class Extras
                {
                    public static final String Data = "data";
                }
            }
        }
    }

    /**
     * Context the receiver was registered on; it is non-null only while registered, so
     * unregistering uses the same context.
     */
    private Context recieverContext = null;

    public ServicePublicSocketInterface()
    {
    }
    /**
     * Returns false before registering when no intent can be created. The receiver is registered
     * before the Start intent is sent so events raised by starting reach onReceive(); a null list
     * sends Start without the list extra.
     */
    public boolean start(ServerDataList serverDataList, ISocketListener socketListener)
    {
        Intent intent = Service.createIncomingMessageIntent(ServicePublicSocketInterface.Actions.Start.Name);
        if (intent == null)
        {
            return false;
        }

        registerReceiver();
        if (serverDataList != null)
            intent.putExtra(ServicePublicSocketInterface.Actions.Start.Extras.ServerDataList, PlatformUtilities.serializeXML(serverDataList.serialize()));
        return Service.sendIncomingMessage(intent);
    }
    /**
     * A null message returns false; otherwise its serialized text goes through write(String).
     */
    public boolean write(Message message)
    {
        if (message == null)
            return false;

        return write(message.serialize());
    }
    /**
     * Empty text is rejected before anything is logged or sent; accepted text is logged in full.
     */
    public boolean write(String message)
    {
        if (Utilities.isStringEmpty(message, false))
            return false;
        Utilities.log("ServicePublicSocketInterface.write(message=" + message + ")");

        Intent intent = Service.createIncomingMessageIntent(ServicePublicSocketInterface.Actions.Write.Name);
        if (intent == null)
            return false;

        intent.putExtra(ServicePublicSocketInterface.Actions.Write.Extras.Message, message);
        return Service.sendIncomingMessage(intent);
    }
    /**
     * Sends only the action name, with no extras, through the String overload of
     * Service.sendIncomingMessage.
     */
    public boolean sendValidMessageReceived()
    {
        return Service.sendIncomingMessage(ServicePublicSocketInterface.Actions.SendValidMessageReceived.Name);
    }
    public boolean passLoginSuccessValue(boolean value)
    {
        Intent intent = Service.createIncomingMessageIntent(ServicePublicSocketInterface.Actions.PassLoginSuccessValue.Name);
        if (intent == null)
            return false;

        intent.putExtra(ServicePublicSocketInterface.Actions.PassLoginSuccessValue.Extras.Value, value);
        return Service.sendIncomingMessage(intent);
    }
    /**
     * The receiver is removed before the Stop intent is sent, and also when no intent can be
     * created, so broadcasts that arrive after this call are not delivered here.
     */
    public boolean stop(boolean isFinal)
    {
        unregisterReceiver();

        Intent intent = Service.createIncomingMessageIntent(ServicePublicSocketInterface.Actions.Stop.Name);
        if (intent == null)
            return false;

        intent.putExtra(ServicePublicSocketInterface.Actions.Stop.Extras.IsFinal, isFinal);
        return Service.sendIncomingMessage(intent);
    }
    /**
     * The intervals are passed on unchecked.
     */
    public boolean startTracking(long updateInterval, long logUpdateInterval)
    {
        Intent intent = Service.createIncomingMessageIntent(ServicePublicSocketInterface.Actions.StartTracking.Name);
        if (intent == null)
            return false;

        intent.putExtra(ServicePublicSocketInterface.Actions.StartTracking.Extras.UpdateInterval, updateInterval);
        intent.putExtra(ServicePublicSocketInterface.Actions.StartTracking.Extras.LogUpdateInterval, logUpdateInterval);
        return Service.sendIncomingMessage(intent);
    }
    /**
     * Sends only the action name, with no extras.
     */
    public boolean stopTracking()
    {
        return Service.sendIncomingMessage(ServicePublicSocketInterface.Actions.StopTracking.Name);
    }

    private static IntentFilter getReceiverIntentFilter()
    {
        IntentFilter result = new IntentFilter();
        result.addAction(Events.Actions.OnConnected.Name);
        result.addAction(Events.Actions.OnMessageReceived.Name);
        result.addAction(Events.Actions.OnDisconnected.Name);
        result.addAction(Events.Actions.OnConnectionWarning.Name);
        result.addAction(Events.Actions.OnFailure.Name);
        result.addAction(Events.Actions.OnServerDataListUpdated.Name);
        result.addAction(Events.Actions.OnServerDataSetInitial.Name);
        return result;
    }
    /**
     * Unregisters first so a repeated start() leaves one registration. The application context
     * from ApplicationAndroid is preferred, and PlatformUtilities.getContext() is the fallback;
     * with neither, nothing is registered and recieverContext stays null, so a later unregister
     * does nothing.
     */
    private void registerReceiver()
    {
        unregisterReceiver();

        Application application = Application.getInstance();
        if (application instanceof ApplicationAndroid)
        {
            android.app.Application appInstance = ((ApplicationAndroid)application).getApplicationInstance();
            if (appInstance != null)
                recieverContext = appInstance.getApplicationContext();
        }
        if (recieverContext == null)
            recieverContext = PlatformUtilities.getContext();

        if (recieverContext != null)
        {
            Service.registerReceiver(recieverContext, this, getReceiverIntentFilter());
        }
    }
    /**
     * Returns at once when not registered; clearing recieverContext makes a second call a no-op.
     */
    private void unregisterReceiver()
    {
        if (recieverContext == null)
            return;

        Service.unregisterReceiver(recieverContext, this);
        recieverContext = null;
    }
    /**
     * Every event goes to the StatusForm instance; if it is null, onReceive() drops the event.
     */
    private ISocketListener getInternalSocketListener()
    {
        return StatusForm.getInstance();
    }

    /**
     * Broadcasts with a null or empty action are ignored, as are actions that match no case.
     * Boolean extras that are missing read as false.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (Utilities.isStringEmpty(action, false))
            return;
        Utilities.log("PTNPNH:ServicePublicSocketInterface.onReceive():action=" + action);
        switch (action)
        {
            case ServicePublicSocketInterface.Events.Actions.OnConnected.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                {
                    boolean doShowWarning = intent.getBooleanExtra(Events.Actions.OnConnected.Extras.DoShowWarning, false);
                    socketListener.onSocketConnected(doShowWarning);
                }
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnDisconnected.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                {
                    boolean wasConnected = intent.getBooleanExtra(Events.Actions.OnDisconnected.Extras.WasConnected, false);
                    socketListener.onSocketDisconnected(wasConnected);
                }
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnMessageReceived.Name:
            {
                // A large message is read from the shared preferences file instead of the intent
                // extra. The key is removed with a synchronous commit so the same text is not read
                // again by a later event. If the key is missing, message is null.
                String message = "";
                boolean isLarge = intent.getBooleanExtra(Events.Actions.OnMessageReceived.Extras.IsLarge, false);
                if (isLarge)
                {
                    String fileName = ServiceLocalSocketInterface.getLargeMessagePreferencesFile(context);
                    SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                    message = preferences.getString("message", null);
                    preferences.edit().remove("message").commit();
                }
                else
                    message = intent.getStringExtra(Events.Actions.OnMessageReceived.Extras.Message);
                // Logs the message length and then the text; a null message logs length 0.
                Utilities.log("PTNPNH:ServicePublicSocketInterface.onReceive.onSocketMessageReceived(message=" + (message == null ? 0 : message.length()) + "/" + message + ")");
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                {
                    boolean isSpecial = intent.getBooleanExtra(Events.Actions.OnMessageReceived.Extras.IsSpecial, false);
                    socketListener.onSocketMessageReceived(message, isSpecial);
                }
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnConnectionWarning.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                    socketListener.onSocketConnectionWarning();
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnFailure.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                    socketListener.onSocketFailure();
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnServerDataListUpdated.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                {
                    // A list that fails to parse is dropped without calling the listener.
                    ServerDataList serverDataList = new ServerDataList();
                    String listString = intent.getStringExtra(Events.Actions.OnServerDataListUpdated.Extras.List);
                    if (serverDataList.parse(listString))
                        socketListener.onSocketServerDataListUpdated(serverDataList);
                }
                break;
            }
            case ServicePublicSocketInterface.Events.Actions.OnServerDataSetInitial.Name:
            {
                ISocketListener socketListener = getInternalSocketListener();
                if (socketListener != null)
                {
                    // Server data that fails to parse is likewise dropped.
                    ServerData serverData = new ServerData();
                    String dataString = intent.getStringExtra(Events.Actions.OnServerDataSetInitial.Extras.Data);
                    if (serverData.parse(dataString))
                        socketListener.onSocketServerDataSetInitial(serverData);
                }
                break;
            }
        }
    }
}
