/*
 * Runs a debugger protocol connection on two loops. The thread that calls connect becomes the
 * writer: it drains a blocking queue of outgoing messages into an OutputWriter. A pooled thread
 * reads messages from an InputReader. Replies are matched by request id to the response handlers
 * registered through send, and all other input goes to handlers registered for its message class.
 * When a request with a timeout action is written, its deadline is recorded, and a shared-thread
 * alarm later runs the expired actions. Flags, handler maps, the id counter and the status are
 * guarded by one lock, and subclasses supply the reader, the writer and the protocol operations.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.MultiValuesMap;
import com.intellij.openapi.util.Ref;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.debug.common.PhpDebugProcess;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;
import gnu.trove.TObjectProcedure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugConnection<I extends InputMessage, O extends OutputMessage> implements Disposable {

  protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.connection.PhpDebugConnection");

  /**
   * Guards the stop and dispose flags, both handler maps, the request counter and the status;
   * listeners, handlers and timeout actions are always invoked after it is released.
   */
  protected final Object myLock = new Object();

  /**
   * Set once, by stopReading or by the read loop itself on exit, so each thread is interrupted at
   * most once.
   */
  private boolean myStoppedReading = false;
  private boolean myStoppedWriting = false;
  private boolean myDisposed = false;

  /**
   * Keyed by request id; an entry leaves either when handleResponse sees the reply or when
   * checkTimeout finds it expired.
   */
  protected final TIntObjectHashMap<TimeoutHandler> myTimeoutHandlers = new TIntObjectHashMap<TimeoutHandler>();
  /**
   * Created with this connection as parent, so the alarm is disposed together with it.
   */
  protected final Alarm myTimeoutAlarm;
  /**
   * Pre-incremented in getNextRequestId, so the first id handed out is 1.
   */
  private int myRequestId = 0;

  protected Thread myReadThread;
  protected Thread myWriteThread;

  /**
   * Entries are removed when their reply arrives, so each handler fires at most once.
   */
  private final TIntObjectHashMap<ResponseHandler<?, ?>> myResponseHandlers = new TIntObjectHashMap<ResponseHandler<?, ?>>();
  /**
   * Several handlers may share a class; lookup uses the message's exact runtime class, so a
   * handler for a supertype is not reached.
   */
  protected final MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>> myNotificationHandlers =
    new MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>>();
  protected LinkedBlockingQueue<O> myRequests;
  protected InputReader<I> myInputReader;
  protected OutputWriter<O> myOutputWriter;
  private volatile boolean myInitialized = false;

  protected final EventDispatcher<ConnectionListener> myDispatcher = EventDispatcher.create(ConnectionListener.class);

  private ConnectionStatus myStatus = ConnectionStatus.NOT_CONNECTED;

  public PhpDebugConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    // init calls the abstract factories while the subclass constructor has not run yet, so
    // implementations must not rely on their own instance fields.
    myTimeoutAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, this);
    myRequests = new LinkedBlockingQueue<O>();
    init(inputStream, outputStream);
  }

  public void addListener(@NotNull ConnectionListener listener) {
    // Registered with this connection as parent disposable, so the listener is dropped on dispose.
    myDispatcher.addListener(listener, this);
  }

  public void removeListener(@NotNull ConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }

  public void setStatus(ConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    // Listeners are notified outside the lock.
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  /**
   * Re-broadcasts the current status without changing it.
   */
  public void updateStatus() {
    myDispatcher.getMulticaster().statusChanged(this, getStatus());
  }

  public void dispose() {
    synchronized (myLock) {
      // Makes repeated dispose calls no-ops, so stop runs only from the first.
      if (myDisposed) {
        return;
      }
      myDisposed = true;
    }
    stop();
  }

  private void init(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    myInputReader = createInputReader(inputStream);
    myOutputWriter = createOutputWriter(outputStream);
  }

  @NotNull
  protected abstract InputReader<I> createInputReader(InputStream inputStream);

  @NotNull
  protected abstract OutputWriter<O> createOutputWriter(OutputStream outputStream);

  public abstract void init() throws IOException;

  @NotNull
  public abstract String getSessionId();

  @NotNull
  public abstract String getFilePath();

  public abstract void evalBoolean(@NotNull String expression,
                                   @NotNull String frame,
                                   @NotNull PhpDebugProcess.BooleanEvaluateCallback callback);

  public abstract void evalString(@NotNull String expression,
                                  @NotNull String frame,
                                  @NotNull PhpDebugProcess.StringEvaluateCallback callback);

  /**
   * Only the first call runs initialize; every later call reports initialized(false) at once.
   */
  final public void initializeConnection(@NotNull final PhpDebugProcess.InitializeCallback callback) {
    if (myInitialized) {
      callback.initialized(false);
    }
    else {
      myInitialized = true;
      initialize(callback);
    }
  }

  protected abstract void initialize(@NotNull PhpDebugProcess.InitializeCallback callback);

  public void checkTimeout() {
    synchronized (myLock) {
      if (myDisposed) {
        return;
      }
    }
    logEvent("Checking timeout");
    final List<TimeoutHandler> timedOut = new ArrayList<TimeoutHandler>();
    synchronized (myLock) {
      final long time = System.currentTimeMillis();
      // Expired handlers are collected under the lock but run after it is released; retainEntries
      // drops each entry for which execute returns false.
      myTimeoutHandlers.retainEntries(new TIntObjectProcedure<TimeoutHandler>() {
        @Override
        public boolean execute(int key, TimeoutHandler handler) {
          // Strictly after the deadline; an entry due exactly now survives until the next check.
          if (time > handler.myLastTime) {
            timedOut.add(handler);
            return false;
          }
          else {
            return true;
          }
        }
      });
    }
    for(TimeoutHandler handler : timedOut) {
      logEvent("performing timeout action: " + handler.myAction);
      handler.myAction.run();
    }
    // Re-arms the alarm for whatever handlers remain; with none left, nothing is scheduled.
    scheduleTimeoutCheck();
  }

  protected void scheduleTimeoutCheck() {
    synchronized (myLock) {
      if (myDisposed) {
        return;
      }
    }
    final Ref<Long> nextTime = Ref.create(Long.MAX_VALUE);
    synchronized (myLock) {
      if (myTimeoutHandlers.isEmpty()) {
        return;
      }
      myTimeoutHandlers.forEachValue(new TObjectProcedure<TimeoutHandler>() {
        @Override
        public boolean execute(TimeoutHandler handler) {
          nextTime.set(Math.min(nextTime.get(), handler.myLastTime));
          return true;
        }
      });
    }
    // The 100 ms margin ensures the earliest deadline has strictly passed when the check runs: a
    // deadline 5000 ms away gives a 5100 ms delay. A deadline already more than 90 ms past gives
    // 10 or less, so the check runs immediately instead.
    final int delay = (int)(nextTime.get() - System.currentTimeMillis() + 100);
    logEvent("schedule timeout check in " + delay + "ms");
    if (delay > 10) {
      // Keeps a single pending check, aimed at the earliest deadline.
      myTimeoutAlarm.cancelAllRequests();
      myTimeoutAlarm.addRequest(new Runnable() {
        @Override
        public void run() {
          checkTimeout();
        }
      }, delay);
    }
    else {
      checkTimeout();
    }
  }

  public int getNextRequestId() {
    synchronized (myLock) {
      return ++myRequestId;
    }
  }

  public void registerTimeoutHandler(int requestId, int timeout, Runnable onTimeout) {
    synchronized (myLock) {
      // The deadline is absolute, now plus timeout ms, and replaces any earlier entry for the same
      // id.
      myTimeoutHandlers.put(requestId, new TimeoutHandler(onTimeout, System.currentTimeMillis() + timeout));
    }
    scheduleTimeoutCheck();
  }

  private void start() {
    // processCommands blocks until writing stops, so start, and thus connect, returns only then.
    myWriteThread = Thread.currentThread();
    startReading();
    processCommands();
  }

  public void stop() {
    stopReading();
    stopWriting();
  }

  private void stopWriting() {
    synchronized (myLock) {
      if (myStoppedWriting) {
        return;
      }
      myStoppedWriting = true;
    }
    // Null if connect was never called.
    if (myWriteThread != null) {
      myWriteThread.interrupt();
    }
  }

  private void stopReading() {
    synchronized (myLock) {
      if (myStoppedReading) {
        return;
      }
      myStoppedReading = true;
    }
    if (myReadThread != null) {
      myReadThread.interrupt();
    }
  }

  /**
   * The request must already carry its id; send assigns it first.
   */
  public <R extends Response> void registerResponseHandler(Request<R> request, @NotNull ResponseHandler<R, ?> handler) {
    synchronized (myLock) {
      myResponseHandlers.put(request.getRequestId(), handler);
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends Message> void registerClassHandler(@NotNull Class<T> aClass, @NotNull InputHandler<T> handler) {
    synchronized (myLock) {
      myNotificationHandlers.put(aClass, handler);
    }
  }

  @SuppressWarnings("unchecked")
  protected boolean handleResponse(@NotNull Response response) {
    final int requestId = response.getRequestId();
    ResponseHandler responseHandler;
    synchronized (myLock) {
      // A reply cancels its timeout even when no response handler is registered.
      myTimeoutHandlers.remove(requestId);
      responseHandler = (ResponseHandler)myResponseHandlers.remove(requestId);
    }
    if (responseHandler == null) {
      // False lets the read loop pass the message on to the class handlers.
      return false;
    }
    if (response.isSuccessResponse()) {
      try {
        responseHandler.onSuccessResponse(response);
      } catch (ClassCastException e) {
        // Only a ClassCastException from a success handler is handed to the subclass; exceptions
        // from error handlers propagate.
        handleClassCastException(e);
      }
    }
    else {
      responseHandler.onErrorResponse(response);
    }
    return true;
  }

  protected abstract void handleClassCastException(@NotNull ClassCastException e);

  public <R extends Response, ER extends Response> void send(@NotNull Request<R> request, @Nullable ResponseHandler<R, ER> responseHandler) {
    // The timeout is registered later, in processCommands, so it counts from the moment of
    // writing, not of queuing.
    request.setRequestId(getNextRequestId());
    if (responseHandler != null) {
      registerResponseHandler(request, responseHandler);
    }
    try {
      myRequests.put((O)request);
    }
    catch (InterruptedException e) {
      return;
    }
  }

  @SuppressWarnings("unchecked")
  protected void handleInput(@NotNull I notification) {
    Collection<InputHandler<? extends Message>> notificationHandlers;
    synchronized (myLock) {
      notificationHandlers = (Collection<InputHandler<? extends Message>>)myNotificationHandlers.get(notification.getClass());
    }
    // A message with no handler for its class is ignored.
    if (notificationHandlers != null) {
      for (InputHandler<?> notificationHandler : notificationHandlers) {
        ((InputHandler<I>)notificationHandler).onResponse(notification);
      }
    }
  }

  /**
   * Queued as is: no id is assigned and no response handler is registered.
   */
  public void send(@NotNull O notification) {
    try {
      myRequests.put(notification);
    }
    catch (InterruptedException e) {
      LOG.debug("cannot send request", e);
    }
  }

  public abstract void startDetach();

  protected void startReading() {
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        myReadThread = Thread.currentThread();
        try {
          while (true) {
            // Blocks until a full message arrives; an IOException ends the loop.
            final I message = myInputReader.read();
            logMessage(message, "<-");
            if (message instanceof Response) {
              // A response without a registered handler falls through to the class handlers.
              if (handleResponse((Response)message)) {
                continue;
              }
            }
            handleInput(message);
          }
        }
        catch (IOException e) {
          // A read failure also interrupts the writer, so connect returns.
          myWriteThread.interrupt();
          logEvent(e.getMessage());
        }
        finally {
          logEvent("stop reading");
          synchronized (myLock) {
            myStoppedReading = true;
          }
        }
      }
    });
  }

  protected void processCommands() {
    try {
      while (true) {
        O request = myRequests.take();
        if (request instanceof Request) {
          final Runnable onTimeout = ((Request<?>)request).getOnTimeout();
          if (onTimeout != null) {
            // Registered just before writing, so the deadline starts when the request goes out.
            registerTimeoutHandler(((Request<?>)request).getRequestId(), ((Request<?>)request).getTimeout(), onTimeout);
          }
        }
        myOutputWriter.write(request);
        logMessage(request, "->");
      }
    }
    catch (InterruptedException ignored) {
      logEvent("stop writing");
    }
    catch (IOException e) {
      logEvent("stop writing");
    }
    catch (Throwable e) {
      logEvent("stop writing");
      // Anything else is logged and rethrown.
      throw e;
    }
  }

  public final void log(String text) {
    StringBuilder builder = new StringBuilder();
    // The hash code prefix tells apart lines from different connections in a shared log.
    builder.append(hashCode()).append("#").append(text);
    if (LOG.isDebugEnabled()) LOG.debug(builder.toString());
  }

  protected final void logMessage(Object output, String marker) {
  }

  public final void logEvent(String text) {
    log("---" + text);
  }

  /**
   * Blocks for the connection's whole life: CONNECTED while both loops run, DISCONNECTED once
   * writing stops.
   */
  public void connect() {
    setStatus(ConnectionStatus.CONNECTED);
    log("----connection started");
    start();
    log("----connection stopped");
    setStatus(ConnectionStatus.DISCONNECTED);
  }

  /**
   * Pairs a timeout action with its absolute deadline in epoch milliseconds.
   */
  protected static class TimeoutHandler {
    private final Runnable myAction;
    private final long myLastTime;

    public TimeoutHandler(Runnable action, long lastTime) {
      myAction = action;
      myLastTime = lastTime;
    }
  }
}
