/*
 * Runs the IDE side of an Xdebug DBGp session over a pair of streams. init reads the engine's
 * first message and keeps its session id, file URI and engine version. initialize then runs a
 * configurator, and when it finishes it sends a status request and a step-into before reporting
 * success or error to the callback. MyOutputWriter serializes outgoing messages as UTF-8 and
 * MyInputReader parses incoming ones through DbgpUtil. Context names are cached in an atomic
 * reference after the first reply, and eval requests wrap the PhpDebugProcess callbacks in
 * response handlers.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.util.Version;
import com.intellij.util.Consumer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepIntoRequest;
import com.jetbrains.php.debug.xdebug.debugger.XdebugConnectionDetacher;
import com.jetbrains.php.debug.xdebug.handlers.DbgpBooleanEvalResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpStringEvalResponseHadler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugConnection extends PhpDebugConnection<DbgpInputMessage, DbgpOutputMessage> {
  /**
   * Charset of the output writer; the eval response handlers are built with it as well.
   */
  private static final String CHARSET_ENCODE = "UTF-8";

  private String mySessionId;
  private String myFileName;
  private Version myEngineVersion;
  /**
   * Null until a context_names reply arrives; afterwards holds the map from the first reply that
   * stored it.
   */
  private final AtomicReference<Map<Integer, String>> myContexts = new AtomicReference<>(null);

  /**
   * The fields are assigned after super returns. The empty strings and the null version remain
   * until init reads an InitNotification.
   */
  public XdebugConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    super(inputStream, outputStream);
    mySessionId = "";
    myFileName = "";
    myEngineVersion = null;
  }

  @Override
  public void init() throws IOException {
    // Blocks until one message is parsed; under DBGp the engine's first message on a new
    // connection is its init packet.
    DbgpInputMessage message = myInputReader.read();
    logMessage(message, "<-");

    // Any other message type leaves the session id, file path and version at their constructor
    // values.
    if (message instanceof InitNotification) {
      InitNotification initNotification = (InitNotification)message;
      mySessionId = initNotification.getSessionId();
      myFileName = initNotification.getFileUri();
      // getEngineVersion returns whatever this parse yields, so callers must handle null.
      myEngineVersion = Version.parseVersion(initNotification.getEngineVersion());
    }
  }

  @Nullable
  public Version getEngineVersion() {
    return myEngineVersion;
  }

  @Override
  @NotNull
  public String getSessionId() {
    return mySessionId;
  }

  @Override
  @NotNull
  public String getFilePath() {
    return myFileName;
  }

  /**
   * If a map is cached, calls the consumer with it at once. Otherwise it sends a context_names
   * request and calls the consumer from the response handler, so the consumer may run later on
   * another thread.
   */
  public void loadContextNames(final Consumer<Map<Integer, String>> onContextNamesLoaded) {
    if (myContexts.get() == null) {
      send(new ContextNamesRequest(), new DbgpResponseHandler<ContextNamesResponse>() {
        @Override
        public void onSuccessResponse(@NotNull ContextNamesResponse message) {
          final Map<Integer, String> contexts = message.getContexts();
          // When two requests were in flight, compareAndSet keeps whichever reply lands first.
          // Each consumer still receives the map from its own reply.
          if (myContexts.get() == null) {
            myContexts.compareAndSet(null, contexts);
          }
          onContextNamesLoaded.consume(contexts);
        }
      });
    } else {
      onContextNamesLoaded.consume(myContexts.get());
    }
  }

  @Override
  public void startDetach() {
    final XdebugConnectionDetacher detacher = new XdebugConnectionDetacher(this);
    detacher.init();
  }

  @NotNull
  @Override
  protected InputReader<DbgpInputMessage> createInputReader(InputStream in) {
    return new MyInputReader(in);
  }

  @NotNull
  @Override
  protected OutputWriter<DbgpOutputMessage> createOutputWriter(OutputStream out) {
    return new MyOutputWriter(out);
  }

  /**
   * Reads are delegated to DbgpUtil, which must return one complete parsed message per call.
   */
  public static class MyInputReader implements InputReader<DbgpInputMessage> {
    private final InputStream myInputStream;

    public MyInputReader(@NotNull InputStream inputStream) {
      myInputStream = inputStream;
    }

    @NotNull
    @Override
    public DbgpInputMessage read() throws IOException {
      return DbgpUtil.readMessage(myInputStream);
    }
  }

  public static class MyOutputWriter implements OutputWriter<DbgpOutputMessage> {
    private final Writer myWriter;

    public MyOutputWriter(@NotNull OutputStream outputStream) {
      Writer outputStreamWriter = null;
      try {
        outputStreamWriter = new OutputStreamWriter(outputStream, CHARSET_ENCODE);
      }
      catch (UnsupportedEncodingException e) {
        //ignore
      }
      myWriter = outputStreamWriter;
    }

    @Override
    public void write(DbgpOutputMessage output) throws IOException {
      output.serialize(myWriter);
      // A NUL character ends each command, as DBGp requires. The flush pushes it out at once, so
      // the engine acts on the command without waiting for more data.
      myWriter.write(0);
      myWriter.flush();
    }
  }

  @Override
  public void evalBoolean(@NotNull String booleanExpression,
                          @NotNull String encoding,
                          @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback) {
    // The callback's evaluated receives the boolean the handler extracts; any eval error reaches
    // errorOccurred without its message text.
    send(new EvalRequest(booleanExpression, encoding), new DbgpBooleanEvalResponseHandler(CHARSET_ENCODE) {
      @Override
      public void onEval(boolean value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        callback.errorOccurred();
      }
    });
  }

  @Override
  public void evalString(@NotNull String expression,
                         @NotNull String encoding,
                         @NotNull final PhpDebugProcess.StringEvaluateCallback callback) {
    // Wraps the expression in a PHP string cast so the engine returns a string. For example, $a +
    // 1 becomes (string)($a + 1), and the inner parentheses make the cast cover the whole
    // expression.
    final String castedExpression = String.format("(string)(%1$s)", expression);
    send(new EvalRequest(castedExpression, encoding), new DbgpStringEvalResponseHadler(CHARSET_ENCODE) {
      @Override
      public void onEval(@NotNull String value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        callback.errorOccurred();
      }
    });
  }

  @Override
  protected void initialize(@NotNull final PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    // The configurator is picked by whether the connection is external. Its completion callback
    // starts checkStatus, so status and step_into are sent only after configuration has finished.
    XdebugConnectionConfigurator.create(isExternalConnection).configure(this, () -> checkStatus(this, callback));
  }

  private static void checkStatus(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StatusRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        // STARTING means the script has not begun, so step_into stops on its first line and
        // initialized receives false. BREAK means the engine is already paused, so initialized
        // receives true. Any other status fails initialization with the same messages as an error
        // reply.
        switch (message.getStatus()) {
          case STARTING:
            stepInto(connection, callback, false);
            break;
          case BREAK:
            stepInto(connection, callback, true);
            break;
          default:
            callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                                   PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
            break;
        }
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  private static void stepInto(@NotNull final XdebugConnection connection,
                               @NotNull final PhpDebugProcess.InitializeCallback callback,
                               final boolean isJitMode) {
    connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        // The content of the step_into reply is not inspected; any success reply completes
        // initialization.
        callback.initialized(isJitMode);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    LOG.error("Can not handle debugger response due to wrong response type.\n" +
              "Please, report the issue with attached xdebug log. You can generate it by enabling 'xdebug.remote_log=<path_to_log>' option in php.ini.", e);
  }
}
