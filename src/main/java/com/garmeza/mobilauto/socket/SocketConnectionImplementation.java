/*
 * Runs one client TCP connection on its own thread. run opens the socket through connect, then
 * polls every half second to enforce two timeouts and to send a "#" keep-alive, and closes the
 * connection when the loop ends. Outgoing text goes out as UTF-8 bytes, preceded by a ten-digit
 * zero-padded length unless Defaults marks the message special. The receive timestamp set through
 * setLastReceivedMessageDateTime drives every check in run. The parent dispatcher hears of
 * connect, timeout and disconnect events. setServerData has to be called before start, because
 * connect refuses an invalid host and port.
 */
package com.garmeza.mobilauto.socket;

import android.os.Looper;

import com.garmeza.mobilauto.Defaults;
import com.garmeza.mobilauto.Message;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.ServerData;
import com.garmeza.mobilauto.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnectionImplementation extends Thread {
    /**
     * These counters are static, so they add up across every instance of this class.
     */
    public static int BytesWriteAmount = 0;
    public static int BytesReadAmount = 0;
    public static int ConnectTimes = 0;
    private Socket connection;
    private OutputStream outputStream;
    private InputStreamImplementation inputStream;
    private boolean connected = false;
    private ServerData serverData = new ServerData();
    /**
     * Zero means nothing has been received since connect, and run uses this to tell the
     * first-reply timeout apart from the idle timeout.
     */
    protected long lastReceivedMessageDate = 0;
    protected long lastSentInfoMessageDate = 0;
    protected long connectedDateTime = 0;
    /**
     * This is 25000 ms, or 30000 ms when PlatformUtilities.isServiceNeeded() is true at class
     * load.
     */
    protected static final long waitMessageTimeout = 25000 + (PlatformUtilities.isServiceNeeded() ? 5000 : 0);
    private static final long infoMessageSendInterval = 15000;
    /**
     * Poll interval of the run loop in ms, so timeouts and keep-alives are checked no more often
     * than this.
     */
    private long threadSleepTime = 500;
    private SocketConnectionDispatcher parentDispatcher = null;

    public SocketConnectionImplementation(SocketConnectionDispatcher parent) {
        super();
        parentDispatcher = parent;
        connected = false;
    }

    protected SocketConnectionDispatcher getDispatcher(){
        return parentDispatcher;
    }

    public boolean writeInfoMsg(){
        lastSentInfoMessageDate = Utilities.getNowDateLong();
        return write("#");
    }

    protected boolean write(final String data) {
        // On the main thread the same write is repeated on a new thread, because Android forbids
        // network I/O there. The caller gets true at once, before the result is known.
        if (Looper.myLooper() == Looper.getMainLooper() || Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    write(data);
                }
            }).start();
            return true;
        }
        Utilities.log("SocketConnectionImplementation.write(data=" + data + ")");
        if (Utilities.isStringEmpty(data, false)) {
            return false;
        }
        try {
            if (!isConnected() || outputStream == null)
                return false;
            try {
                //данные преобразуем в массив байт, чтобы кирилица корректно передавалась
                byte[] strData;
                try{
                    strData = data.getBytes("UTF-8");
                } catch (Exception ew){
                    // Falls back to the platform default charset.
                    strData = data.getBytes();
                }
                //перед пакетом передаем его длину (10 цифр), чтобы потом не нарезалось
                String strLength = null;
                // Example: "hello" is 5 bytes, so the prefix is "0000000005" and the wire carries
                // "0000000005hello".
                if (!Defaults.isMessageSpecial(data)) {
                    strLength = Integer.toString(strData.length);
                    while (strLength.length() < 10) {
                        strLength = "0" + strLength;
                    }
                }
                // One writer at a time, so a prefix and its payload stay together.
                synchronized (this) {
                    // strLength stays null for special messages, so only the payload is written.
                    if (!Utilities.isStringEmpty(strLength, false)) outputStream.write(strLength.getBytes());
                    outputStream.write(strData);
                    outputStream.flush();
                    // Only payload bytes are counted, not the length prefix.
                    BytesWriteAmount += strData.length;
                }
                return true;
            } catch (IOException e) {
                Utilities.log("SocketConnectionImplementation.write(connection=" + getServerData().toString() + "):IOException=" + e.getMessage());
                closeConnection();
            } catch (Exception e) {
                Utilities.log("SocketConnectionImplementation.write(connection=" + getServerData().toString() + "):Exception=" + e.getMessage());
                closeConnection();
            }
        } catch (Exception e1){
            Utilities.log("SocketConnectionImplementation.OUTER:write(connection=" + getServerData().toString() + "):Exception=" + e1.getMessage());
            closeConnection();
        }
        return false;
    }

    public boolean write(Message message) {
        if (message == null) return false;
        return write(message.serialize());
    }

    public void run() {
        // On failure connect has already called closeConnection, so the dispatcher has been told.
        if (!connect())
            return;
        while (true) {
            try {
                if (super.isInterrupted() || !isConnected()) {
                    break;
                }
                long now = Utilities.getNowDateLong();
                //если не дождались ответа на соединение дольше таймаута диспетчера, то таймаут и закрываем соединение
                if (lastReceivedMessageDate == 0 && connectedDateTime != 0 && parentDispatcher != null && parentDispatcher.getTimeOut() != 0 && now - connectedDateTime > parentDispatcher.getTimeOut()) {
                    Utilities.log("SocketConnectionImplementation.run():connectedDateTime=" + connectedDateTime);
                    parentDispatcher.onSocketTimeout(this);
                    closeConnection();
                }
                //если ответ не пришел дольше waitMessageTimeout после предыдущего сообщения, то таймаут и закрываем соединение
                if(connection != null && waitMessageTimeout > 0
                        && lastReceivedMessageDate != 0 && now - lastReceivedMessageDate > waitMessageTimeout){
                    // Example: last message at t with a 25000 limit, so this fires on the first
                    // poll after t+25000.
                    Utilities.log("SocketConnectionImplementation.run():waitMessageTimeout=" + waitMessageTimeout);
                    if(parentDispatcher != null) parentDispatcher.onSocketTimeout(this);
                    closeConnection();
                }
                //если связь есть, то раз в 15 сек. посылаем #
                if(lastReceivedMessageDate != 0
                        && now - lastSentInfoMessageDate > infoMessageSendInterval
                        && now - lastReceivedMessageDate > infoMessageSendInterval
                        ) {
                    // A keep-alive goes out only when both the last send and the last receive are
                    // more than 15 s old, so incoming traffic postpones it. writeInfoMsg stamps
                    // the send time first, so the next one waits another 15 s.
                    writeInfoMsg();
                }
                // A false result from Utilities.threadSleep ends the loop.
                if (threadSleepTime > 0 && !Utilities.threadSleep(threadSleepTime)) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        Utilities.log("SocketConnectionImplementation.run():END:thread:" + toString() + ";isStopped=" + isInterrupted() + ";isConnected=" + isConnected());
        // This runs even if a timeout already closed the connection, so onSocketDisconnected can
        // be called twice for one connection.
        closeConnection();
    }

    //закрываю потоки и сообщаю диспетчеру об отключении
    private void closeConnection() {
        // Non-short-circuit | makes both streams close even when the first call returns true.
        if (closeInputStream() | closeOutputStream() | connection != null) {
            Utilities.log("SocketConnectionImplementation.closeConnection(connection=" + getServerData().toString() + ")");
            if (connection != null) {
                try {connection.close();} catch (Exception e) {}
                connection = null;
            }
        }

        try{
            // The dispatcher is told on every call, even if nothing was open. Its exceptions are
            // swallowed so connected is still reset.
            if(parentDispatcher != null) parentDispatcher.onSocketDisconnected(SocketConnectionImplementation.this);
        } catch (Exception ew){

        }

        connected = false;
    }

    public boolean isConnected() {
        // The connected flag lets closeConnection mark the link down whatever the socket reports.
        return (connection != null && connected && connection.isConnected() && !connection.isClosed());
    }

    /**
     * Returns true only when neither the close nor shutdownInput threw, including when both are
     * null. The field is cleared in every case.
     */
    private boolean closeInputStream() {
        boolean result = false;
        boolean closed = false;
        try {
            if (inputStream != null)
                inputStream.close();
            closed = true;
        } catch (Exception e) {
        }
        try {
            if (connection != null)
                connection.shutdownInput();
            result = closed;
        } catch (Exception e) {
        }
        inputStream = null;
        return result;
    }

    /**
     * Same result rule as closeInputStream, for the output side.
     */
    private boolean closeOutputStream() {
        boolean result = false;
        boolean closed = false;
        try {
            if (outputStream != null)
                outputStream.close();
            closed = true;
        } catch (Exception e) {
        }
        try {
            if (connection != null)
                connection.shutdownOutput();
            result = closed;
        } catch (Exception e) {
        }
        outputStream = null;
        return result;
    }

    private boolean connect() {
        connected = false;
        if (getServerData() == null || !ServerData.isValid(getServerData().getHost(), getServerData().getPort()))
            return false;
        try {
            //сбрасываю время последнего сообщения для нового соединения
            lastReceivedMessageDate = 0;
            Utilities.log("SocketConnectionImplementation.connect(connection=" + getServerData().toString() + ")");
            // Counted before the attempt, so failed attempts are included.
            ConnectTimes += 1;
            // This constructor blocks until the connection is made or fails, with no timeout of
            // its own.
            connection = new Socket(serverData.getHost(), serverData.getPort());
            if (connection != null) {
                outputStream = connection.getOutputStream();
                inputStream = new InputStreamImplementation(this, connection);
                inputStream.open(null);
                // connected is set only after both streams exist, so write returns false until
                // then.
                connected = true;
                connectedDateTime = Utilities.getNowDateLong();
                if(parentDispatcher != null) parentDispatcher.onSocketConnected(SocketConnectionImplementation.this);
                return true;
            }
        } catch (IOException e) {
            Utilities.log("SocketConnectionImplementation.connect(connection=" + getServerData().toString() + "):IOException=" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Utilities.log("SocketConnectionImplementation.connect(connection=" + getServerData().toString() + "):Exception=" + e.getMessage());
            e.printStackTrace();
        }
        // Every failure path clears partial state and reports a disconnect.
        closeConnection();
        return false;
    }

    public boolean setServerData(ServerData data) {
        // Null or invalid input clears the stored server data, so a later connect returns false.
        if (data == null) {
            serverData.clear();
            return false;
        }
        return setServerData(data.getHost(), data.getPort());
    }

    public ServerData getServerData() {
        return serverData;
    }

    public boolean setServerData(String host, int port) {
        if (!ServerData.isValid(host, port)) {
            serverData.clear();
            return false;
        }
        serverData.setHost(host);
        serverData.setPort(port);
        return true;
    }

    /**
     * All three checks in run read this value. Passing zero puts the connection back into the
     * first-reply wait.
     */
    protected void setLastReceivedMessageDateTime(long dateTime) {
        lastReceivedMessageDate = dateTime;
    }
}
