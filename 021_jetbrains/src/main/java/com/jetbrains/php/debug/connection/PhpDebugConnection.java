/*
 * Runs a two-thread message exchange over a pair of streams for a PHP debug session. Outgoing
 * messages go through send into a blocking queue. processCommands drains that queue on the thread
 * that called connect and writes each message through the OutputWriter. startReading reads on a
 * pooled thread and routes each input first to a per-request ResponseHandler, then to handlers
 * registered by message class. Request ids, handler maps, status and stop flags are shared between
 * threads under myLock, and requests carrying a timeout action get a deadline that an Alarm
 * rechecks until a response clears it or the action fires.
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
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.zend.connection.PhpDebugConnection");

  /**
   * Guards the handler maps, request counter, status and the stopped/disposed flags, which reader,
   * writer, alarm and caller threads all touch.
   */
  protected final Object myLock = new Object();
  private boolean myStoppedReading = false;
  private boolean myStoppedWriting = false;
  private boolean myDisposed = false;

  /**
   * Keyed by request id; each value holds an absolute deadline in epoch milliseconds, set when the
   * request is written.
   */
  protected final TIntObjectHashMap<TimeoutHandler> myTimeoutHandlers = new TIntObjectHashMap<PhpDebugConnection.TimeoutHandler>();
  protected final Alarm myTimeoutAlarm;
  private int myRequestId = 0;
  protected Thread myReadThread;
  protected Thread myWriteThread;
  /**
   * Keyed by request id; handleResponse removes the entry when the matching response arrives, so
   * each handler is called at most once.
   */
  private final TIntObjectHashMap<ResponseHandler<?, ?>> myResponseHandlers = new TIntObjectHashMap<ResponseHandler<?, ?>>();
  /**
   * Several handlers may share one class; handleInput looks up the exact runtime class, so a
   * handler registered for a superclass does not receive subclass instances.
   */
  protected final MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>> myNotificationHandlers =
    new MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>>();
  protected LinkedBlockingQueue<O> myRequests;
  protected InputReader<I> myInputReader;
  protected OutputWriter<O> myOutputWriter;
  private volatile boolean myInitialized = false;

  @NotNull
  protected final EventDispatcher<ConnectionListener> myDispatcher = EventDispatcher.create(ConnectionListener.class);

  private ConnectionStatus myStatus = ConnectionStatus.NOT_CONNECTED;

  public PhpDebugConnection(@NotNull final InputStream inputStream, @NotNull final OutputStream outputStream) {
    // Parented to this connection, so pending timeout checks are dropped when it is disposed.
    myTimeoutAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, this);
    myRequests = new LinkedBlockingQueue<O>();
    // The abstract factories run inside this constructor, before any subclass field initializers,
    // so implementations must not rely on subclass state.
    init(inputStream, outputStream);
  }

  public void addListener(@NotNull ConnectionListener eventListener) {
    // Passing this as parent removes the listener when the connection is disposed.
    myDispatcher.addListener(eventListener, this);
  }

  public void removeListener(@NotNull ConnectionListener eventListener) {
    myDispatcher.removeListener(eventListener);
  }

  public void setStatus(final ConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  /**
   * Re-announces the current status to all listeners, which lets a listener added late react to a
   * state it missed.
   */
  public void updateStatus() {
    synchronized (myLock) {
      setStatus(getStatus());
    }
  }

  @Override
  public void dispose() {
    synchronized (myLock) {
      // A second dispose does nothing; the flag also makes later timeout checks return early.
      if (myDisposed) return;
      myDisposed = true;
    }
    stop();
  }

  private void init(@NotNull final InputStream inputStream,
                    @NotNull final OutputStream outputStream) {
    myInputReader = createInputReader(inputStream);
    myOutputWriter = createOutputWriter(outputStream);
  }

  public abstract void init() throws IOException;

  public void checkTimeout() {
    synchronized (myLock) {
      if (myDisposed) return;
    }
    logEvent("Checking timeout");
    // Expired handlers are collected under the lock but their actions run after it is released, so
    // an action that sends or registers another request does not run while holding myLock.
    final List<TimeoutHandler> timedOut = new ArrayList<TimeoutHandler>();
    synchronized (myLock) {
      final long time = System.currentTimeMillis();
      myTimeoutHandlers.retainEntries(new TIntObjectProcedure<TimeoutHandler>() {
        @Override
        public boolean execute(int a, TimeoutHandler b) {
          if (time > b.myLastTime) {
            timedOut.add(b);
            // Returning false removes the entry from the map, so each timeout action fires once.
            return false;
          }
          return true;
        }
      });
    }
    for (TimeoutHandler handler : timedOut) {
      logEvent("performing timeout action: " + handler.myAction);
      handler.myAction.run();
    }
    // Re-arms for the remaining handlers; when none remain, scheduleTimeoutCheck returns without
    // touching the alarm.
    scheduleTimeoutCheck();
  }

  protected void scheduleTimeoutCheck() {
    synchronized (myLock) {
      if (myDisposed) return;
    }
    Ref<Long> nextTime = Ref.create(Long.MAX_VALUE);
    final Ref<Long> refNextTime = nextTime;
    synchronized (myLock) {
      if (myTimeoutHandlers.isEmpty()) return;
      myTimeoutHandlers.forEachValue(new TObjectProcedure<TimeoutHandler>() {
        @Override
        public boolean execute(TimeoutHandler handler) {
          refNextTime.set(Math.min(refNextTime.get(), handler.myLastTime));
          return true;
        }
      });
    }
    // The extra 100 ms lets the check run after the deadline, since checkTimeout only expires
    // deadlines strictly earlier than now. Example: an earliest deadline at now+500 gives 600; one
    // already 200 ms past gives -100, which takes the immediate path.
    int delay = (int)(nextTime.get() - System.currentTimeMillis() + 100);
    logEvent("schedule timeout check in " + delay + "ms");
    if (delay > 10) {
      // Only one pending check is kept, aimed at the earliest deadline.
      myTimeoutAlarm.cancelAllRequests();
      myTimeoutAlarm.addRequest(new Runnable() {
        @Override
        public void run() {
          checkTimeout();
        }
      }, delay);
    }
    else {
      // Runs the check at once on this thread when the earliest deadline is at most 10 ms away or
      // already past.
      checkTimeout();
    }
  }

  public int getNextRequestId() {
    synchronized (myLock) {
      // Ids start at 0 and rise by one per call across all threads.
      return myRequestId++;
    }
  }

  public void registerTimeoutHandler(int requestId, int timeout, Runnable action) {
    synchronized (myLock) {
      // A timeout of 3000 registered at time T expires once the clock passes T+3000; registering
      // again under the same id replaces the earlier deadline.
      myTimeoutHandlers.put(requestId, new TimeoutHandler(action, System.currentTimeMillis() + timeout));
    }
    scheduleTimeoutCheck();
  }

  private void start() {
    // The calling thread becomes the writer, so connect blocks until writing stops.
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
      if (myStoppedWriting) return;
      myStoppedWriting = true;
    }
    if (myWriteThread != null) {
      // The interrupt wakes the writer from take in processCommands, which ends the write loop.
      myWriteThread.interrupt();
    }
  }

  private void stopReading() {
    synchronized (myLock) {
      if (myStoppedReading) return;
      myStoppedReading = true;
    }
    if (myReadThread != null) {
      myReadThread.interrupt();
    }
  }

  public <R extends Response> void registerResponseHandler(Request<R> request, @NotNull ResponseHandler<R, ?> handler) {
    synchronized (myLock) {
      myResponseHandlers.put(request.getRequestId(), handler);
    }
  }

  public <T extends Message> void registerClassHandler(@NotNull Class<T> aClass, @NotNull final InputHandler<T> handler) {
    synchronized (myLock) {
      myNotificationHandlers.put(aClass, handler);
    }
  }

  protected boolean handleResponse(@NotNull final Response response) {
    final int requestId = response.getRequestId();
    final ResponseHandler responseHandler;
    synchronized (myLock) {
      // Any response, success or error, cancels the request's timeout.
      myTimeoutHandlers.remove(requestId);
      responseHandler = myResponseHandlers.remove(requestId);
    }
    // Returning false makes the reader pass the response on to class handlers through handleInput.
    if (responseHandler == null) return false;
    if (response.isSuccessResponse()) {
      responseHandler.onSuccessResponse(response);
    }
    else {
      responseHandler.onErrorResponse(response);
    }
    return true;
  }


  public <R extends Response, ER extends Response> void send(@NotNull final Request<R> request, @Nullable final ResponseHandler<R, ER> responseHandler) {
    // The handler is registered before the request is queued, so it is in place before the request
    // can be written and answered.
    request.setRequestId(getNextRequestId());
    if (responseHandler != null) {
      registerResponseHandler(request, responseHandler);
    }
    try {
      ((LinkedBlockingQueue)myRequests).put(request);
    }
    catch (InterruptedException ignored) {
      ((LinkedBlockingQueue)myRequests).offer(request);
      // The interrupt flag is restored for the caller after the request is still queued through
      // offer.
      Thread.currentThread().interrupt();
    }
  }

  protected void handleInput(@NotNull I notification) {
    final Collection<InputHandler<? extends Message>> notificationHandlers;
    synchronized (myLock) {
      notificationHandlers = myNotificationHandlers.get(notification.getClass());
    }
    if (notificationHandlers != null) {
      for (InputHandler notificationHandler : notificationHandlers) {
        notificationHandler.onResponse(notification);
      }
    }
  }

  public void send(@NotNull O notification) {
    try {
      myRequests.put(notification);
    }
    catch (InterruptedException e) {
      // On interruption the message is not queued; the failure is only logged.
      LOG.debug("cannot send request", e);
    }
  }

  protected static class TimeoutHandler {
    private final Runnable myAction;
    /**
     * Absolute time in epoch milliseconds, not a duration.
     */
    private final long myLastTime;

    public TimeoutHandler(final Runnable action, final long lastTime) {
      myAction = action;
      myLastTime = lastTime;
    }
  }

  protected void startReading() {
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        // Recorded so stopReading can interrupt this thread.
        myReadThread = Thread.currentThread();
        try {
          while (true) {
            final I message = myInputReader.read();
            logMessage(message, "<-");
            // Responses with a registered handler stop here; other responses and all other
            // messages go to class handlers.
            if (message instanceof Response && handleResponse((Response)message)) {
              continue;
            }
            handleInput(message);
          }
        }
        catch (IOException e) {
          // A read failure also ends the writer, so connect returns and the status becomes
          // DISCONNECTED.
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
        final O request = myRequests.take();
        if (request instanceof Request) {
          // The timeout is registered when the request leaves the queue, so its deadline counts
          // from write time, not from send.
          final Runnable timeoutHandler = ((Request)request).getOnTimeout();
          if (timeoutHandler != null) {
            registerTimeoutHandler(((Request)request).getRequestId(), ((Request)request).getTimeout(), timeoutHandler);
          }
        }
        // Exits the loop when interrupted by stopWriting or by a read failure, or when a write
        // fails; both exceptions end writing without rethrowing.
        myOutputWriter.write(request);
        logMessage(request, "->");
      }
    }
    catch (InterruptedException ignored) {
    }
    catch (IOException ignored) {
    }
    finally {
      logEvent("stop writing");
    }
  }

  public final void log(String message) {
    if (LOG.isDebugEnabled()) {
      // The hash code prefix tells apart lines from different connections.
      LOG.debug(String.valueOf(hashCode()) + "#" + message);
    }
  }

  protected final void logMessage(Object message, String direction) {
    // Keeps only the simple class name: a message of class a.b.Foo sent out logs as "->Foo"
    // followed by its toString.
    log(direction + message.getClass().getName().substring(message.getClass().getName().lastIndexOf(".") + 1) + message.toString());
  }

  public final void logEvent(String message) {
    log("---" + message);
  }

  /**
   * Blocks the caller for the whole session; listeners see CONNECTED before reading and writing
   * begin.
   */
  public void connect() {
    setStatus(ConnectionStatus.CONNECTED);
    log("----connection started");
    start();
    log("----connection stopped");
    setStatus(ConnectionStatus.DISCONNECTED);
  }

  @NotNull
  protected abstract InputReader<I> createInputReader(InputStream inputStream);

  @NotNull
  protected abstract OutputWriter<O> createOutputWriter(OutputStream outputStream);

  @NotNull
  public abstract String getSessionId();

  @NotNull
  public abstract String getFilePath();

  public abstract void evalBoolean(@NotNull final String expression,
                                   @NotNull final String contextId,
                                   @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback);

  public abstract void evalString(@NotNull final String expression,
                                  @NotNull final String type,
                                  @NotNull final PhpDebugProcess.StringEvaluateCallback callback);

  public final void initializeConnection(@NotNull final PhpDebugProcess.InitializeCallback callback) {
    // The first call runs initialize; every later call reports success at once without calling
    // initialize again.
    if (myInitialized) {
      callback.initialized();
      return;
    }
    myInitialized = true;
    initialize(callback);
  }

  protected abstract void initialize(@NotNull final PhpDebugProcess.InitializeCallback callback);

  public abstract void startDetach();

}
