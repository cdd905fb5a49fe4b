/*
 * Runs all XMPP work one task at a time through a queue. Each public request first queues
 * connection setup, account creation and login, then its own task. Every task advances the queue
 * by calling runNextTask, either at once or from the listener that receives the matching reply. A
 * 6 second timeout runnable is posted with each submitted task and removed when the queue moves
 * on. Account credentials are random UUIDs, registered once and kept in SharedPreferences. While
 * the reconnect thread is active, outgoing requests are dropped, and keepConnected decides whether
 * queueDisconnect closes the connection after a request.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * XmppManager interfaces with the backend services over XMPP: connection,
 * user and application registration, location updates and statistics.
 */
class XmppManager {
    /**
     * ConnectTask calls onConnected after a fresh login, onReconnected when the connection is
     * already authenticated, and onConnectionError when login throws.
     */
    interface ConnectionCallback {
        void onConnected();
        void onConnectionError(Exception e);
        void onReconnected();
    }
    
    /**
     * Null until the first InitConnectionTask; replaced by a new object each time that task finds
     * it not connected.
     */
    XMPPConnection connection;

    /**
     * Loaded from preferences at construction and replaced by new UUIDs after a successful account
     * registration.
     */
    private String username;
    private String password;

    private ConnectionCallback callback;
    private String appVersion;
    private String userAgent;

    /**
     * Also serves as the lock for taskRunning and pendingTask.
     */
    List<Runnable> taskQueue = new ArrayList<Runnable>();
    /**
     * True from the moment a task is submitted until runNextTask; while it is true, new tasks wait
     * in taskQueue.
     */
    private boolean taskRunning = false;
    Future<?> pendingTask;
    private MainService.TaskRunner taskRunner;
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so this object has
     * to be created on a thread that has one.
     */
    private Handler mainHandler = new Handler();

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    
    Context context;
    
    // Set by resume(), cleared by releaseConnection(). While this is true,
    // queueDisconnect() keeps the connection open.
    boolean keepConnected = false;
    
    /**
     * Created but not started here; ensureReconnectThread starts a thread.
     */
    Thread reconnectThread = new ReconnectThread();
    /**
     * Guards every read and replacement of reconnectThread.
     */
    Object threadLock = new Object();

    public XmppManager(Context context, ConnectionCallback connectionCallbackListener, MainService.TaskRunner taskRunner) {
        this.context = context;
        this.callback = connectionCallbackListener;
        this.taskRunner = taskRunner;

        preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The fields are still null at this point, so missing preferences leave them null;
        // hasCredentials checks the preferences, not these fields.
        username = preferences.getString("XMPP_USERNAME", username);
        password = preferences.getString("XMPP_PASSWORD", password);
        // Kept as the version when the client package is not installed; userAgent is built from
        // whichever value results.
        appVersion = "2.0.0";
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo("com.ralnevan.android.client", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        userAgent = "Sampleco Android Client " + appVersion;
    }
    
    /**
     * Builds a new connection only when none is connected, with SASL and compression turned off.
     * An XMPPException from connect is swallowed and the IQ providers are then not registered, but
     * the queue still moves on, so later tasks have to check the connection state themselves.
     */
    private class InitConnectionTask implements Runnable {
        @Override
        public void run() {
            if (!isConnected()) {

                ConnectionConfiguration connConfig = new ConnectionConfiguration(
                        "xmpp.sampleco.example", 5222);
                connConfig.setSASLAuthenticationEnabled(false);
                connConfig.setCompressionEnabled(false);
                connection = new XMPPConnection(connConfig);

                try{
                connection.connect();

                /* Register the IQ providers. */
                ProviderManager pm = 
                    ProviderManager.getInstance();
                // Providers are keyed by element name and namespace, so replies arrive parsed as
                // these packet types; the reply filters in the send methods match on those types.
                pm.addIQProvider("registration", "ralnevan:iq:registration",
                        new RegistrationIQProvider());
                pm.addIQProvider("locationupdate", "ralnevan:iq:locationupdate", new LocationUpdateIQProvider());
                pm.addIQProvider("notification", "ralnevan:iq:notification", new NotificationIQProvider());
                pm.addIQProvider("notificationstatistics", "ralnevan:iq:notificationstatistics", new NotificationStatisticsProvider());
                pm.addIQProvider("devicestatistics", "ralnevan:iq:devicestatistics", DeviceStatisticsIq.class);
                }
                catch(XMPPException e){
                }
                
                
                runNextTask();
            }
            else {
                runNextTask();
            }
        }
    }

    /**
     * Runs only when no credentials are stored. It sends an in-band Registration IQ with a random
     * UUID username and password and waits for the reply with the same packet id. Only a RESULT
     * stores the pair; an ERROR, 409 included, stores nothing, so a later run tries again with new
     * UUIDs. The queue moves on only when a reply arrives or something else calls runNextTask.
     */
    private class RegisterUserTask implements Runnable {
        @Override
        public void run() {
            if (!hasCredentials()){
            	final String newUsername = UUID.randomUUID().toString();
                final String newPassword = UUID.randomUUID().toString();

            	Registration iq = new Registration();

            	AndFilter filter = new AndFilter(
                        new PacketIDFilter(iq.getPacketID()),
                        new PacketTypeFilter(IQ.class));

                final PacketListener packetListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                        if (packet instanceof IQ) {
                            IQ iq = (IQ) packet;

                            if (iq.getType() == IQ.Type.ERROR) {
                                if (iq.getError().toString().contains("409")) {
                                }
                            } else if (iq.getType() == IQ.Type.RESULT) {
                                // Committed before the fields change; the ConnectTask queued after
                                // this task then logs in with the new pair.
                                preferencesEditor.putString("XMPP_USERNAME", newUsername);
                                preferencesEditor.putString("XMPP_PASSWORD", newPassword);
                                preferencesEditor.commit();
                                
                                username = newUsername;
                                password = newPassword;
                            }

                            // Removed after the first matching reply, so the listener fires once.
                            connection.removePacketListener(this);
                            runNextTask();
                            
                        }
                    }
                };

                // Added before sending so a fast reply cannot arrive with no listener in place.
                connection.addPacketListener(packetListener, filter);
                
                iq.setType(IQ.Type.SET);
                iq.setTo("xmpp.sampleco.example");

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", newUsername);
                params.put("password", newPassword);

                iq.setAttributes(params);
                connection.sendPacket(iq);
                
            }
            else {
                runNextTask();
            }
        }
    }

    /**
     * Posted 6000 ms after each task is submitted and removed in runNextTask.
     */
    private Runnable queueTimeoutRunnable = new CancelTask(this);

    /**
     * Sleeps, then queues a connect and login, over and over until interrupted. The interrupted
     * flag is checked under threadLock before each sleep, and that path returns quietly. An
     * interrupt during the sleep throws instead and posts reconnectionFailed to the main handler;
     * stop() can trigger this.
     */
    private class ReconnectThread extends Thread {
        /**
         * Seconds by attempt: attempts 0–7 wait 10, 8–13 wait 60, 14–20 wait 300, and 21 or more
         * wait 600; e.g. attemptCount 8 passes > 7 and waits 60.
         */
        private int getReconnectDelay() {
            return (attemptCount > 20) ? 600 :
                    (attemptCount > 13) ? 300 :
                    (attemptCount > 7) ? 60 :
                        10;
        }

        /**
         * Each thread instance counts from zero, so a thread started by ensureReconnectThread
         * begins again at 10 seconds.
         */
        private int attemptCount = 0;
        /**
         * Captures the value connectionListener holds when this thread object is constructed.
         */
        private ConnectionListener listener = connectionListener;

        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (threadLock) {
                        if (isInterrupted()) {
                            return;
                        }
                    }

                    // Seconds converted to milliseconds, e.g. 10 becomes 10000.
                    Thread.sleep(1000 * getReconnectDelay());
                    // This only queues work and does not wait for it, so attempts keep being
                    // queued once per delay whatever the earlier ones did.
                    connectAndRun(connectionCallbackHandler, connectionListener);
                    ++attemptCount;
                }
            } catch (final InterruptedException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.reconnectionFailed(e);
                    }
                });
            }
        }
    }
    
    /**
     * Queues init, registration and login in that order. Each task re-checks the state and passes
     * straight on when its step is already done, so calling this on a live, authenticated
     * connection costs three quick hops ending in onReconnected.
     */
    private void connectAndRun(ConnectionCallback callback, ConnectionListener connectionListener) {
        queueRegistration();
        enqueueTask(new ConnectTask(callback, connectionListener));
    }

    /**
     * Queues a drop of the connection behind the pending work, then a fresh connect, registration
     * and login as connectAndRun does.
     */
    void disconnect(ConnectionCallback callback, ConnectionListener connectionListener) {
        // stop() runs inside the queue here, behind the pending work, and also interrupts the
        // reconnect thread; the task advances the queue itself afterwards.
        enqueueTask(new Runnable() {
            @Override
            public void run() {
                stop();
                runNextTask();
            }
        });
        connectAndRun(callback, connectionListener);
    }

    /**
     * Queues the task behind a reconnect that, like resume(), restores the notification listener
     * and ends the reconnect thread that dropping the connection started.
     */
    void ensureReconnect(Runnable task) {
        // The task is queued after the ConnectTask, so it runs once login has been attempted.
        connectAndRun(connectionCallbackHandler, connectionListener);
        enqueueTask(task);
    }

    /**
     * Logs in when the connection is not authenticated and notifies both the manager-wide callback
     * and the per-call one. Only the success path and the already-authenticated path call
     * runNextTask; the exception paths only notify.
     */
    private class ConnectTask implements Runnable {
        private ConnectionCallback connectionCallback;
        private ConnectionListener listener;

        public ConnectTask(ConnectionCallback connectionCallback, ConnectionListener connectionListener) {
            this.connectionCallback = connectionCallback;
            this.listener = connectionListener;
        }

        @Override
        public void run() {
            if (!isAuthenticated()) {
                try {
                    // Logs in with the current username and password fields, under the resource
                    // SamplecoClient.
                    connection.login(username, password, "SamplecoClient");

                    if (listener != null) {
                        connection.addConnectionListener(listener);
                    }
                    if (callback != null) {
                        callback.onConnected();
                    }
                    if (connectionCallback != null) {
                        connectionCallback.onConnected();
                    }

                    runNextTask();
                }
                catch (XMPPException e) {
                    String message = e.getMessage();
                    if (message != null) {
                        // A 401 means the stored account was rejected: the preferences are cleared
                        // and init plus registration are queued, so the next RegisterUserTask
                        // creates a new account. The username and password fields keep the old
                        // values until that succeeds.
                        if (message.contains("401")) {
                            clearCredentials();
                            queueRegistration();
                        }
                    }

                    if (callback != null) {
                        callback.onConnectionError(e);
                    }
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionError(e);
                    }
                }
                catch(Exception e){
                    if (callback != null) {
                        callback.onConnectionError(e);
                    }
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionError(e);
                    }
                }
            }
            else {
                if (listener != null) {
                    connection.addConnectionListener(listener);
                }
                if (callback != null) {
                    callback.onReconnected();
                }
                if (connectionCallback != null) {
                    connectionCallback.onReconnected();
                }
                
                runNextTask();
            }
        }
    }

    /**
     * Ends the current task: it clears the running flag and the timeout, then submits the head of
     * the queue and posts a new 6 second timeout. A task must call this once when it is done; a
     * second call would start the next task while another could still be waiting for a reply.
     */
    final void runNextTask() {
        synchronized(taskQueue) {
            taskRunning = false;
            mainHandler.removeCallbacks(queueTimeoutRunnable);
            pendingTask = null;

            if (!taskQueue.isEmpty()) {
                Runnable nextTask = taskQueue.get(0);
                taskQueue.remove(0);
                taskRunning = true;
                pendingTask = taskRunner.submit(nextTask);
                mainHandler.postDelayed(queueTimeoutRunnable, 6000L);
            }
        }
    }

    /**
     * Submits the task at once only when nothing is running and nothing is waiting; otherwise it
     * is appended, which keeps the FIFO order.
     */
    private void enqueueTask(Runnable task) {
        synchronized(taskQueue) {
            if ((taskQueue.isEmpty()) && (!taskRunning)) {
                taskRunning = true;
                pendingTask = taskRunner.submit(task);
                mainHandler.postDelayed(queueTimeoutRunnable, 6000L);
            }
            else {
                taskQueue.add(task);
            }
        }
    }

    /**
     * Connected only; isAuthenticated also requires a completed login.
     */
    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    private void queueInitConnection() {
        enqueueTask(new InitConnectionTask());
    }

    private void queueRegistration() {
        queueInitConnection();
        enqueueTask(new RegisterUserTask());
    }

    /**
     * Checks the preferences, which clearCredentials empties, rather than the in-memory fields.
     */
    private boolean hasCredentials() {
        return preferences.contains("XMPP_USERNAME") &&
        preferences.contains("XMPP_PASSWORD");
    }

    private void clearCredentials() {
        preferencesEditor.remove("XMPP_USERNAME");
        preferencesEditor.remove("XMPP_PASSWORD");
        preferencesEditor.commit();
    }

    final boolean isAuthenticated() {
        return (connection != null &&
                connection.isConnected() &&
                connection.isAuthenticated());
    }

    /**
     * A Java Thread cannot be started twice, so a dead or interrupted thread is replaced by a new
     * instance and started.
     */
    final void ensureReconnectThread() {
        synchronized (threadLock) {
            if (!reconnectThread.isAlive() || reconnectThread.isInterrupted()) {
                reconnectThread = new ReconnectThread();
                reconnectThread.start();
            }
        }
    }

    ConnectionListener connectionListener =
        new XmppConnectionListener(this);

    private PacketListener notificationPacketListener =
        new NotificationPacketListener(this);

    ConnectionCallback connectionCallbackHandler =
        new XmppListener(this);

    /**
     * errorCode 4504 is reported here when the device is offline.
     */
    public interface SdkAppRegistrationCompletedListener { 
        void onRegistrationCompleted(String cpId, String userKey,
                String deviceId, boolean success, int errorCode, String longerMsg);
    }
    
    public interface SendDeviceStatisticsListener {
        void onSuccess();
    }

    /**
     * Sets keepConnected, so queueDisconnect() will not drop this connection after each request.
     */
    public void resume() {
        // queueDisconnect reads this flag when its task runs, not when it is queued, so setting it
        // here also keeps the connection open through disconnects that are already queued.
        keepConnected = true;
        connectAndRun(connectionCallbackHandler, connectionListener);
    }

    /**
     * Sends a device statistics packet via XMPP.
     */
    public void sendDeviceStatistics(final DeviceStatistics stats, final SendDeviceStatisticsListener listener) {
        // While the reconnect thread is active, the statistics are dropped and the listener is not
        // called.
        synchronized (threadLock) {
            if (reconnectThread.isAlive() && !reconnectThread.isInterrupted()) {
                return;
            }
        }

        // With null arguments, only the manager-wide callback hears the result of the connect.
        connectAndRun(null, null);
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // If login did not succeed, nothing is sent, the listener is not called and the
                // queue moves on.
                if (isAuthenticated()) {
                    IQ iq = new DeviceStatisticsIq(stats);

                    AndFilter filter = new AndFilter(
                            new PacketIDFilter(iq.getPacketID()),
                            new PacketTypeFilter(DeviceStatisticsIq.class));

                    final PacketListener packetListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet) {
                            if (packet instanceof DeviceStatisticsIq) {

                                connection.removePacketListener(this);
                                // The disconnect is queued while this task still counts as
                                // running, so it waits behind all work queued before it.
                                queueDisconnect();
                                runNextTask();
                                
                                if (listener != null) {
                                    // onSuccess runs after the queue has already moved on.
                                    listener.onSuccess();
                                }                                
                            }
                        }
                    };

                    iq.setTo("stats.xmpp.sampleco.example");

                    connection.addPacketListener(packetListener, filter);
                    connection.sendPacket(iq);
                }
                else {
                    runNextTask();
                }
            }
        };
        enqueueTask(task);
    }
    
    /**
     * Sends a location update via XMPP.
     * @param listener Handler for callback when response is received.
     */
    public void sendLocationUpdate(final String locationData, final String ralnevanHash, final MainService.ResponseListener listener) {
        // While the reconnect thread is active, the update is dropped and the listener never hears
        // back.
        synchronized (threadLock) {
            if (reconnectThread.isAlive() && !reconnectThread.isInterrupted()) {
                return;
            }
        }

        connectAndRun(null, null);
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    // The packet carries the app version and user agent worked out in the
                    // constructor.
                    IQ iq = new LocationUpdatePacket(locationData, appVersion, userAgent, ralnevanHash);

                    AndFilter filter = new AndFilter(
                            new PacketIDFilter(iq.getPacketID()),
                            new PacketTypeFilter(LocationUpdatePacket.class));

                    final PacketListener packetListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet) {
                            if (packet instanceof LocationUpdatePacket) {
                                String requestId = ((LocationUpdatePacket) packet).getRequestId();

                                /* Pass the requestId to listener */
                                if (listener != null) {
                                    // The listener gets the server's request id before the
                                    // disconnect is queued and the queue advances.
                                    listener.onServerResponse(requestId);
                                }

                                connection.removePacketListener(this);
                                queueDisconnect();
                                runNextTask();
                            }
                        }
                    };

                    iq.setTo("locationupdate.xmpp.sampleco.example");

                    connection.addPacketListener(packetListener, filter);
                    connection.sendPacket(iq);
                }
                else {
                    runNextTask();
                }
            }
        };
        enqueueTask(task);
    }

    /**
     * Sends registration request to the server.
     * @param cpId Content Provider ID
     * @param userKey User key for identification
     * @param deviceId Device ID
     */
    public void registerUserKey(final String cpId,
            final String userKey, final String deviceId, boolean force,
            final SdkAppRegistrationCompletedListener listener,
            final ConnectionCallback connectionCallback) { 
        // While the reconnect thread is active, registration fails at once with code 4504 and
        // nothing is queued.
        boolean disconnected = false;
        synchronized (threadLock) {
            if (reconnectThread.isAlive() && !reconnectThread.isInterrupted()) {
                disconnected = true;
            }
        }

        if (disconnected) {
            if (listener != null) {
                listener.onRegistrationCompleted(cpId, userKey,
                        deviceId, false, 4504, 
                        "Could not register the user key because the device is offline");
            }
            return;
        }

        // The caller's connectionCallback goes to ConnectTask, so the caller sees the login
        // outcome; no connection listener is added.
        connectAndRun(connectionCallback, null);

        // Built now, outside the queue, so its packet id is fixed for the filter; it is sent later
        // by the queued task.
        IQ iq = new RegistrationResponse(cpId, userKey, deviceId, force);

        final AndFilter filter = new AndFilter(
                new PacketIDFilter(iq.getPacketID()),
                new PacketTypeFilter(RegistrationResponse.class));

        final PacketListener packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof RegistrationResponse) {
                    RegistrationResponse response = (RegistrationResponse) packet;

                    boolean success = response.isSuccess();
                    int errorCode = response.getErrorCode();
                    String longerMsg = response.getLongerMsg();                    
                    // Pass the success to listener
                    if (listener != null) {
                        listener.onRegistrationCompleted(cpId, userKey,
                                deviceId, success, errorCode, longerMsg);
                    }                    

                    connection.removePacketListener(this);
                    queueDisconnect();
                    runNextTask();
                }
            }
        };

        enqueueTask(new Runnable() {
            @Override
            public void run() {
                // If the queued login failed, the listener gets the same offline 4504 result as
                // the reconnect-thread case.
                if (isAuthenticated()) {
                    iq.setTo("registration.xmpp.sampleco.example");
                    connection.addPacketListener(packetListener, filter);
                    connection.sendPacket(iq);
                }
                else {
                    if (listener != null) {
                        listener.onRegistrationCompleted(cpId, userKey,
                                deviceId, false, 4504, 
                                "Could not register the user key because the device is offline");
                    }                    
                    runNextTask();
                }
            }
        });
    }

    /**
     * Sends the notification statistics via XMPP.
     * @param notificationRecords the list of notification records
     */    
    public void sendNotificationStatistics(final List<NotificationRecord> notificationRecords) {
        synchronized (threadLock) {
            if (reconnectThread.isAlive() && !reconnectThread.isInterrupted()) {
                return;
            }
        }
        
        // The list must be non-null. An empty list queues nothing, not even a connect.
        final int numberOfNotifications = notificationRecords.size();

        if (numberOfNotifications > 0){
            connectAndRun(null, null);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (isAuthenticated()) {

                        final IQ iq = new NotificationStatisticsIq(notificationRecords);

                        final AndFilter filter = new AndFilter(
                                new PacketIDFilter(iq.getPacketID()),
                                new PacketTypeFilter(NotificationStatisticsIq.class));

                        final PacketListener packetListener = new PacketListener() {
                            @Override
                            public void processPacket(Packet packet) {
                                if (packet instanceof NotificationStatisticsIq) {

                                    connection.removePacketListener(this);
                                    queueDisconnect();
                                    runNextTask();
                                }
                            }
                        };

                        iq.setTo("stats.xmpp.sampleco.example");

                        connection.addPacketListener(packetListener, filter);
                        connection.sendPacket(iq);
                    }
                    else {
                        runNextTask();
                    }
                }
            };
            enqueueTask(task);
        }
    }
    
    /**
     * Builds an empty RESULT reply to a GET or SET IQ with the same packet id and with from and to
     * swapped; e.g. id x1 sent from a to b gets a reply from b to a with id x1. RESULT and ERROR
     * packets are rejected with IllegalArgumentException.
     */
    static NotificationIq toIqResponse(IQ origIq){
        if (origIq.getType() == IQ.Type.GET 
                || origIq.getType() == IQ.Type.SET) {
                NotificationIq notificationIQ = new NotificationIq();
                notificationIQ.setType(IQ.Type.RESULT);
                notificationIQ.setPacketID(origIq.getPacketID());
                notificationIQ.setFrom(origIq.getTo());
                notificationIQ.setTo(origIq.getFrom());
                return notificationIQ;
            }
            else {
                throw new IllegalArgumentException("IQ must be of type 'set' or 'get'. Original IQ: " + origIq.toXML());
            }
    }

    /**
     * Queued behind pending work, so it disconnects only after earlier requests have finished.
     * When keepConnected is true the connection stays open for incoming notifications.
     */
    public void queueDisconnect() {
        enqueueTask(new Runnable() {
            @Override
            public void run() {
                // When the connection is already closed or keepConnected is true, the task only
                // advances the queue.
                if (connection != null) {
                    // Stop receiving packets, even notifications
                    if (connection.isConnected() && !keepConnected) {
                        connection.removePacketListener(notificationPacketListener);
                        connection.disconnect();
                    }

                }
                runNextTask();
            }
        });
    }
    /**
     * Clears keepConnected and then queues a disconnect.
     */
    public void releaseConnection() {
        keepConnected = false;
        queueDisconnect();
    }
    
    /**
     * Needs an existing connection. It matches every NotificationIq whatever its packet id;
     * queueDisconnect and stop remove it again.
     */
    public void addNotificationListener() {
       PacketTypeFilter filter = new PacketTypeFilter(NotificationIq.class);
       connection.addPacketListener(notificationPacketListener, filter);
    }

    /**
     * Runs at once on the caller's thread, not through the queue. Interrupting a sleeping
     * reconnect thread makes it post reconnectionFailed. The task queue and keepConnected are left
     * as they are.
     */
    public void stop() {
        // Interrupt reconnect thread
        synchronized (threadLock) {
            if (reconnectThread.isAlive()) {
                reconnectThread.interrupt();
            }
        }
        
        if (connection != null && connection.isConnected()) {
            connection.removePacketListener(notificationPacketListener);
            connection.disconnect();
        }
    }
}
