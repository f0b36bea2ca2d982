/*
 * Base class for one debugger connection over a pair of streams, with separate read and write
 * loops. connect() starts the read loop on a pooled thread and runs the write loop on the calling
 * thread. send() queues outgoing messages, which are written in order. Incoming messages are
 * matched by request id to response handlers, or dispatched by exact class to notification
 * handlers. Each request can carry a timeout whose deadline sits in a map, and an alarm fires for
 * the earliest deadline. dispose() stops both loops once by interrupting their threads. Subclasses
 * supply the protocol reader and writer, init(), the session id and the initialization step.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugConnection<I extends InputMessage, O extends OutputMessage> implements Disposable {

  protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.connection.PhpDebugConnection");
  /**
   * Guards the stop and dispose flags, the handler maps and the status.
   */
  protected final Object myLock = new Object();
  private boolean myStoppedReading = false;
  private boolean myStoppedWriting = false;
  private boolean myDisposed = false;
  /**
   * Request id to absolute deadline in milliseconds plus action; an entry leaves when its response
   * arrives or when it fires.
   */
  protected final TIntObjectHashMap<TimeoutHandler> myTimeoutHandlers = new TIntObjectHashMap<TimeoutHandler>();
  protected final Alarm myTimeoutAlarm;
  private final AtomicInteger myRequestId = new AtomicInteger(0);
  protected Thread myReadThread;
  protected Thread myWriteThread;
  private final TIntObjectHashMap<ResponseHandler<?, ?>> myResponseHandlers = new TIntObjectHashMap<ResponseHandler<?, ?>>();
  protected final MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>> myNotificationHandlers =
    new MultiValuesMap<Class<? extends Message>, InputHandler<? extends Message>>();
  protected LinkedBlockingQueue<O> myRequests;
  protected InputReader<I> myInputReader;
  protected OutputWriter<O> myOutputWriter;
  /**
   * Set by the first initializeConnection call of any overload; later calls report false.
   */
  private volatile boolean myInitialized = false;
  protected final EventDispatcher<ConnectionListener> myDispatcher = EventDispatcher.create(ConnectionListener.class);
  private ConnectionStatus myStatus = ConnectionStatus.NOT_CONNECTED;

  public PhpDebugConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    // Parented to this connection, so disposing the connection also disposes the alarm.
    myTimeoutAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, this);
    myRequests = new LinkedBlockingQueue<O>();

    // Called from the constructor, so subclass overrides of createInputReader and
    // createOutputWriter run before the subclass constructor body and can rely only on their
    // arguments.
    init(inputStream, outputStream);
  }

  public void addListener(@NotNull ConnectionListener listener) {
    myDispatcher.addListener(listener);
  }

  public void removeListener(@NotNull ConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }

  public void setStatus(final ConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    // Listeners are notified outside myLock.
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ConnectionStatus getStatus() {
    final ConnectionStatus myStatus;
    synchronized (myLock) {
      myStatus = this.myStatus;
    }
    return myStatus;
  }

  /**
   * This re-fires the current status to listeners, outside myLock as in a direct setStatus call.
   */
  public void updateStatus() {
    myDispatcher.getMulticaster().statusChanged(this, getStatus());
  }

  public void dispose() {
    synchronized (myLock) {
      // The flag makes dispose idempotent; a second call returns without stopping again.
      if (myDisposed) return;
      myDisposed = true;
    }
    stop();
  }

  private void init(@NotNull InputStream inputStream, @NotNull  OutputStream outputStream) {
    myInputReader = createInputReader(inputStream);
    myOutputWriter = createOutputWriter(outputStream);
  }

  public abstract void init() throws IOException;

  public void checkTimeout() {
    synchronized (myLock) {
      if (myDisposed) return;
    }
    logEvent("Checking timeout");
    final List<TimeoutHandler> timedOut = new ArrayList<TimeoutHandler>();
    synchronized (myLock) {
      final long time = System.currentTimeMillis();
      // Returning false drops the entry, so expired handlers are collected and removed in one
      // pass. Example: a deadline of 1000 at time 1001 fires, while at time 1000 it is kept
      // because the comparison is strict.
      myTimeoutHandlers.retainEntries(new TIntObjectProcedure<TimeoutHandler>() {
        public boolean execute(int a, TimeoutHandler b) {
          if (time > b.myLastTime) {
            timedOut.add(b);
            return false;
          }
          return true;
        }
      });
    }
    // Actions run outside myLock, so they may call back into the connection.
    for (TimeoutHandler handler : timedOut) {
      logEvent("performing timeout action: " + handler.myAction);
      handler.myAction.run();
    }
    // Reschedules for whatever deadlines remain.
    scheduleTimeoutCheck();
  }

  protected void scheduleTimeoutCheck() {
    synchronized (myLock) {
      if (myDisposed) return;
    }
    final Ref<Long> nextTime = Ref.create(Long.MAX_VALUE);
    synchronized (myLock) {
      // With no pending deadlines, no alarm is scheduled; the chain resumes when
      // registerTimeoutHandler adds one.
      if (myTimeoutHandlers.isEmpty()) return;
      myTimeoutHandlers.forEachValue(new TObjectProcedure<TimeoutHandler>() {
        public boolean execute(TimeoutHandler handler) {
          nextTime.set(Math.min(nextTime.get(), handler.myLastTime));
          return true;
        }
      });
    }

    // check slightly after the earliest deadline
    final int delay = (int)(nextTime.get() - System.currentTimeMillis() + 100);
    logEvent("schedule timeout check in " + delay + "ms");
    // Example: earliest deadline 5000 at time 4950 gives a delay of 150 and an alarm; a delay of
    // 10 or less means the deadline passed at least 90 ms ago, so the immediate check removes it.
    // Cancelling first keeps a single pending alarm.
    if (delay > 10) {
      myTimeoutAlarm.cancelAllRequests();
      myTimeoutAlarm.addRequest(new Runnable() {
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
    // incrementAndGet from 0, so the first id is 1.
    return myRequestId.incrementAndGet();
  }

  public void registerTimeoutHandler(int requestId, int timeout, Runnable onTimeout) {
    synchronized (myLock) {
      // Deadline is now plus the timeout; registering the same request id again replaces the
      // earlier entry.
      myTimeoutHandlers.put(requestId, new TimeoutHandler(onTimeout, System.currentTimeMillis() + timeout));
    }
    scheduleTimeoutCheck();
  }

  private void start() {
    // The caller's thread becomes the write thread before reading starts, so the reader can
    // interrupt it on failure; processCommands blocks until interrupted or an IO error occurs.
    myWriteThread = Thread.currentThread();
    startReading();
    processCommands();
  }

  public void stop() {
    // Each flag is set under myLock, so each thread is interrupted at most once; a thread that was
    // never recorded is skipped.
    stopReading();
    stopWriting();
  }

  private void stopWriting() {
    synchronized (myLock) {
      if (myStoppedWriting) return;
      myStoppedWriting = true;
    }
    if (myWriteThread != null) {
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

  public <T extends Message> void registerClassHandler(@NotNull Class<T> aClass, @NotNull InputHandler<T> handler) {
    synchronized (myLock) {
      myNotificationHandlers.put(aClass, handler);
    }
  }

  protected boolean handleResponse(@NotNull Response response) {
    final int requestId = response.getRequestId();
    final ResponseHandler responseHandler;
    synchronized (myLock) {
      // Cancelling the timeout and taking the handler in one locked step means a response handler
      // runs at most once.
      myTimeoutHandlers.remove(requestId);
      responseHandler = myResponseHandlers.remove(requestId);
    }
    if (responseHandler != null) {
      if (response.isSuccessResponse()) {
        try {
          responseHandler.onSuccessResponse(response);
        }
        catch (ClassCastException e) {
          handleClassCastException(e);
        }
      }
      else {
        responseHandler.onErrorResponse(response);
      }
      // True tells the read loop the message was consumed and needs no class dispatch.
      return true;
    }
    return false;
  }

  protected abstract void handleClassCastException(@NotNull ClassCastException e);

  public <R extends Response, ER extends Response> void send(@NotNull Request<R> request, @Nullable ResponseHandler<R,ER> responseHandler) {
    // The id is set first, so the handler is keyed by this request's id.
    request.setRequestId(getNextRequestId());
    if (responseHandler != null) {
      registerResponseHandler(request, responseHandler);
    }
    try {
      myRequests.put((O)request);
    }
    catch (InterruptedException ignored) {
      // On interrupt, the request is still queued through offer, which succeeds on this unbounded
      // queue, and the interrupt flag is then restored.
      myRequests.offer((O)request);
      Thread.currentThread().interrupt();
    }
  }

  protected void handleInput(@NotNull I notification) {
    Collection<InputHandler<? extends Message>> notificationHandlers;
    synchronized (myLock) {
      // Lookup uses the exact runtime class, so handlers registered for a supertype do not match.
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
      LOG.debug("cannot send request", e);
    }
  }

  public abstract void startDetach();

  protected static class TimeoutHandler {
    private final Runnable myAction;
    private final long myLastTime;

    public TimeoutHandler(Runnable action, long lastTime) {
      myAction = action;
      myLastTime = lastTime;
    }
  }

  protected void startReading() {
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {

      public void run() {
        // Recorded so stopReading can interrupt this pooled thread.
        myReadThread = Thread.currentThread();
        try {
          while (true) {
            I message = myInputReader.read();
            logMessage(message, "<-");
            // Responses with no registered handler fall through to class dispatch.
            if (message instanceof Response && handleResponse((Response)message)) {
              continue;
            }
            handleInput(message);
          }
        }
        catch (IOException e) {
          // A read failure interrupts the writer, so processCommands exits and connect() returns;
          // myWriteThread is set in start() before reading begins.
          myWriteThread.interrupt();
          logEvent(e.getMessage());
        }
        finally {
          logEvent("stop reading");
          synchronized (myLock) {
            // Marks reading as stopped, so a later stopReading does not interrupt the pooled
            // thread after it has moved on.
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
          // The timeout is registered when the request is taken for writing, so its deadline
          // counts from dequeue time, not from send().
          Runnable onTimeout = ((Request)request).getOnTimeout();
          if (onTimeout != null) {
            registerTimeoutHandler(((Request)request).getRequestId(), ((Request)request).getTimeout(), onTimeout);
          }
        }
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

  public final void log(String text) {
    final StringBuilder builder = new StringBuilder();
    // The hash code prefix tells the lines of concurrent connections apart in the log.
    builder.append(hashCode());
    builder.append("#").append(text);

    if (LOG.isDebugEnabled()) {
      LOG.debug(builder.toString());
    }
  }

  /**
   * Empty body, so individual messages are not logged.
   */
  protected final void logMessage(Object message, String direction) {
  }

  public final void logEvent(String text) {
    log("---" + text);
  }

  public void connect() {

    // Status goes CONNECTED, then blocks in start() until the write loop ends, then DISCONNECTED.
    setStatus(ConnectionStatus.CONNECTED);
    log("----connection started");
    start();
    log("----connection stopped");
    setStatus(ConnectionStatus.DISCONNECTED);
  }


  @NotNull protected abstract InputReader<I> createInputReader(InputStream inputStream);
  @NotNull protected abstract OutputWriter<O> createOutputWriter(OutputStream outputStream);
  @NotNull public abstract String getSessionId();

  @NotNull public abstract String getFilePath();
  public abstract void evalBoolean(@NotNull String expression, @NotNull String frameId, @NotNull PhpDebugProcess.BooleanEvaluateCallback callback);
  public abstract void evalString(@NotNull String expression, @NotNull String frameId, @NotNull PhpDebugProcess.StringEvaluateCallback callback);

  public final void initializeConnection(@NotNull final PhpDebugProcess.InitializeCallback callback) {
    // A repeat call gets initialized(false) and never reaches initialize.
    if (myInitialized) {
      callback.initialized(false);
    }
    else {
      myInitialized = true;
      initialize(callback);
    }
  }

  protected abstract void initialize(@NotNull PhpDebugProcess.InitializeCallback callback);

  public final void initializeConnection(@NotNull PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    // Always passes false for printErrorOutput.
    initializeConnection(callback, false, isExternalConnection);
  }

  /**
   * As initializeConnection(callback), telling the connection whether the debugger reached the IDE
   * on its own (an external connection) rather than for a session the IDE started.
   */
  public final void initializeConnection(@NotNull PhpDebugProcess.InitializeCallback callback, boolean printErrorOutput,
                                         boolean isExternalConnection) {
    // Shares myInitialized with the single-argument overload, so only the first call across all
    // overloads initializes.
    if (myInitialized) {
      callback.initialized(false);
    }
    else {
      myInitialized = true;
      initialize(callback, isExternalConnection);
    }
  }

  /**
   * By default isExternalConnection is ignored.
   */
  protected void initialize(@NotNull PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    initialize(callback);
  }
}
