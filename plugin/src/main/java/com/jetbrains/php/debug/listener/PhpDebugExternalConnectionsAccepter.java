/*
 * Toggles the project's listening for incoming debug connections. Starting reads the project debug
 * configuration and, for each engine that may accept external connections, starts its server
 * through a connection manager. It then subscribes this object as status and external-connection
 * listener and records the server in a shared list. The list also serves as the on/off state,
 * since a non-empty list means listening. Stopping unsubscribes from every tracked server and
 * clears the list, while a STOPPED status removes just that server. All list access goes through
 * one lock, and a server that fails to start is reported as a warning notification instead of
 * being thrown.
 */
package com.jetbrains.php.debug.listener;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.xdebug.connection.XdebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerExternalConnectionsProjectManager;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServerConnectionManager;
import com.jetbrains.php.debug.zend.settingsBroadcasting.ZendDebuggerBroadcastingServer;
import com.jetbrains.php.debug.zend.settingsBroadcasting.ZendDebuggerBroadcastingServerConnectionManager;
import com.jetbrains.php.util.connection.ServerConnection;
import com.jetbrains.php.util.connection.ServerConnectionListener;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Coordinates remote connections between currently running IDE instance and client-side processes starting server-to-client remote debugging session.
 *
 * The class is intended to be used from different threads, so it has to be thread-safe.
 *
 * see @link{PhpDebugServer}.
 */
public class PhpDebugExternalConnectionsAccepter implements ServerConnectionListener<ServerConnection>, Disposable
{
    /**
     * Notification group id used by notify for every start failure warning.
     */
    public static final String NOTIFICATION_ID = "PhpDebugListener";

    /**
     * Servers this object is subscribed to; isStarted reports whether it is non-empty, so it must
     * only be read or changed while holding myLock.
     */
    private final List<ServerConnection> myServerConnectionList;
    /**
     * Private monitor guarding myServerConnectionList against concurrent toggles, status callbacks
     * and disposal.
     */
    private final Object myLock;
    private final Project myProject;

    public PhpDebugExternalConnectionsAccepter(@NotNull Project project)
    {
        myServerConnectionList = new ArrayList<ServerConnection>();
        myLock = new Object();
        myProject = project;

        // Registering with the project makes dispose, and therefore stop, run when the project is
        // disposed.
        Disposer.register(project, this);

        // make sure the project-level external connection managers are created
        XdebugExternalConnectionsProjectManager.getInstance(myProject);
        ZendDebuggerExternalConnectionsProjectManager.getInstance(myProject);
    }

    /**
     * Project-level service lookup used by the toolbar action to reach the single accepter for
     * that project.
     */
    public static PhpDebugExternalConnectionsAccepter getInstance(Project project)
    {
        return ServiceManager.getService(project, PhpDebugExternalConnectionsAccepter.class);
    }

    /**
     * The check and the start or stop run under one lock (isStarted re-enters it, which Java
     * monitors allow), so two concurrent toggles cannot both start. The state-changed event is
     * published after the lock is released, so listeners run without holding it.
     */
    public void doSwitch()
    {
        synchronized (myLock) {
            if (isStarted()) {
                stop();
            }
            else {
                start();
            }
        }
        myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC).stateChanged();
    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    private void start()
    {
        // Configuration is read once per start; its flags decide which engines get a server.
        final PhpProjectDebugConfiguration.State debugConfigurationState =
            PhpProjectDebugConfiguration.getInstance(myProject).getState();

        // Each engine is started independently because failures are caught per server, so an
        // Xdebug failure does not stop Zend Debugger from starting.
        if (debugConfigurationState.isXDebugCanAcceptExternalConnections()) {
            final int xDebugPort = debugConfigurationState.getXDebugDebugPort();
            try {
                final PhpDebugServer debugServer =
                        (PhpDebugServer)XdebugServerConnectionManager.getInstance().start(xDebugPort);
                start(debugServer);
            }
            catch (ExecutionException e) {
                // If every server fails, nothing is added to the list, and isStarted stays false
                // after the toggle.
                notify(PhpBundle.message("debug.cannot.start.listening.for.connections.from.0", XdebugExtension.INSTANCE.getName()), e.getMessage());
            }
        }

        if (debugConfigurationState.isZendDebuggerCanAcceptExternalConnections()) {
            final int zendDebuggerPort = debugConfigurationState.getZendDebuggerDebugPort();
            try {
                final PhpDebugServer debugServer =
                        (PhpDebugServer)ZendDebuggerServerConnectionManager.getInstance().start(zendDebuggerPort);
                start(debugServer);
            }
            catch (ExecutionException e) {
                notify(PhpBundle.message("debug.cannot.start.listening.for.connections.from.0", ZendDebuggerExtension.INSTANCE.getName()), e.getMessage());
            }
            // The broadcasting server has its own try, so it starts even if the Zend debug server
            // failed. It is told the debug port: with a debug port of 9000 and a broadcasting port
            // of 9100, the server on 9100 announces 9000.
            try {
                final int settingsBroadcastingPort = debugConfigurationState.getZendDebuggerSettingsBroadcastingPort();
                final int portToTell = zendDebuggerPort;
                final ZendDebuggerBroadcastingServer bServer =
                    ZendDebuggerBroadcastingServerConnectionManager.getInstance().start(settingsBroadcastingPort, portToTell);
                start(bServer);
            }
            catch (ExecutionException e) {
                notify(PhpBundle.message("debug.cannot.start", ZendDebuggerBroadcastingServer.DESCRIPTIVE_NAME), e.getMessage());
            }
        }
    }

    /**
     * Only detaches this object from each tracked server and forgets it. It takes the lock itself
     * because dispose calls it outside doSwitch.
     */
    private void stop()
    {
        synchronized (myLock) {
            for (ServerConnection serverConnection : myServerConnectionList) {
                serverConnection.removeListener(this);
                // External-connection listeners are registered through type-specific methods, so
                // they are removed per type; other connection types only lose the status listener.
                if (serverConnection instanceof PhpDebugServer) {
                    ((PhpDebugServer) serverConnection).unregisterExternalConnectionListener(this);
                }
                else if (serverConnection instanceof ZendDebuggerBroadcastingServer) {
                    ((ZendDebuggerBroadcastingServer) serverConnection).unregisterExternalConnectionListener(this);
                }
            }
            // After clearing, isStarted returns false.
            myServerConnectionList.clear();
        }
    }

    /**
     * Only called from start() while doSwitch holds myLock. The server is recorded after both
     * subscriptions, so stop can later undo both.
     */
    @SuppressWarnings({"AssignmentToStaticFieldFromInstanceMethod", "ThrowableInstanceNeverThrown"})
    private void start(@NotNull PhpDebugServer debugServer) throws ExecutionException
    {
        debugServer.addListener(this, myProject);
        debugServer.registerExternalConnectionListener(this);
        myServerConnectionList.add(debugServer);
    }

    /**
     * Same subscribe-then-record sequence as for a debug server, so stop can find it and
     * unregister it by its type.
     */
    private void start(@NotNull final ZendDebuggerBroadcastingServer broadcastingServer) throws ExecutionException
    {
        broadcastingServer.addListener(this, myProject);
        broadcastingServer.registerExternalConnectionListener(this);
        myServerConnectionList.add(broadcastingServer);
    }

    /**
     * True while at least one server is still tracked.
     */
    public boolean isStarted()
    {
        synchronized (myLock) {
            return myServerConnectionList.size() != 0;
        }
    }

    @Override
    public void statusChanged(@NotNull ServerConnection serverConnection, @NotNull ServerConnectionStatus serverConnectionStatus)
    {
        // Status callbacks can arrive on other threads, hence the lock. When the last tracked
        // server stops, isStarted becomes false without a state-changed event being published.
        synchronized (myLock) {
            switch (serverConnectionStatus) {
                // Only STOPPED drops the server from the tracked list; a server that reports
                // STARTED stays tracked. Removing a server that is not tracked does nothing.
                case STARTED:
                    break;
                case STOPPED:
                    myServerConnectionList.remove(serverConnection);
            }
        }
    }

    /**
     * Called through the Disposer registration made in the constructor.
     */
    @Override
    public void dispose()
    {
        stop();
    }

    /**
     * Shows a warning notification in this project, with the given text as title and the message
     * as body.
     */
    protected void notify(@NotNull String instance, @NotNull String message)
    {
        Notifications.Bus.notify(
                new Notification(NOTIFICATION_ID, instance, message, NotificationType.WARNING),
                myProject
        );
    }

    public Project getProject()
    {
        return myProject;
    }

    /**
     * Published after each doSwitch so subscribers can re-read isStarted.
     */
    public interface StateChangedListener
    {
        Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);

        void stateChanged();
    }
}
