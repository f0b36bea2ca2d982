package com.jetbrains.php.debug.xdebug.connection;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpOutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StderrRedirectRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutRedirectRequest;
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

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.util.Version;
import com.intellij.util.Consumer;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class XdebugConnection extends PhpDebugConnection<DbgpInputMessage, DbgpOutputMessage> {
  private String mySessionId;
  private String myFileName;
  private Version myEngineVersion;
  private String myPhpVersion;
  private final java.util.concurrent.atomic.AtomicReference<Map<Integer, String>> myContexts = new java.util.concurrent.atomic.AtomicReference<>(null);

  public XdebugConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    super(inputStream, outputStream);
  }

  @Override
  public void init() throws IOException {
    DbgpInputMessage message = myInputReader.read();
    logMessage(message, "<-");
    if (message instanceof InitNotification) {
      InitNotification initNotification = (InitNotification)message;
      mySessionId = initNotification.getSessionId();
      myFileName = initNotification.getFileUri();
      myEngineVersion = Version.parseVersion(initNotification.getEngineVersion());
      myPhpVersion = initNotification.getLanguageVersion();
    }
  }

  /** The PHP version the engine reported on connect, or null when it reported none. */
  @Nullable
  public String getPhpVersion() {
    return myPhpVersion;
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

  @Override
  public void startDetach() {
    XdebugConnectionDetacher detacher = new XdebugConnectionDetacher(this);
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

  @Override
  public void evalBoolean(@NotNull String booleanExpression,
                          @NotNull String encoding,
                          @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback) {
    send(new EvalRequest(booleanExpression, encoding), new DbgpBooleanEvalResponseHandler("UTF-8") {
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
    doEvaluate(getToStringExpression(expression), encoding, callback);
  }

  /** The expression cast to string: "(string)(expression)". */
  @NotNull
  public static String getToStringExpression(@NotNull String expression) {
    return String.format("(string)(%1$s)", expression);
  }

  /** Evaluates the code as it stands and reports its value as a string. */
  public void doEvaluate(@NotNull String code,
                         @NotNull String encoding,
                         @NotNull final PhpDebugProcess.StringEvaluateCallback callback) {
    send(new EvalRequest(code, encoding), new DbgpStringEvalResponseHadler("UTF-8") {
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
  protected void initialize(@NotNull PhpDebugProcess.InitializeCallback callback) {
    setShowHidden(this, callback);
  }

  private static void setShowHidden(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(DbgpRequest.setShowHidden(true), new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        setMaxDepth(connection, callback);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  private static void setMaxDepth(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(DbgpRequest.setMaxDepth(1), new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        setMaxChildren(connection, callback);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"), 
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  private static void setMaxChildren(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(DbgpRequest.setMaxChildren(100), new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        checkStatus(connection, callback);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });

  }

  private static void checkStatus(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StatusRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        switch (message.getStatus()) {
          case BREAK:
            callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                                   PhpBundle.message("xdebug.error.jit.not.supported")); // break status means jit mode is on
            break;
          case STARTING:
            stepInto(connection, callback);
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

  private static void stepInto(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        initialized(connection, callback);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  private static void initialized(XdebugConnection connection, PhpDebugProcess.InitializeCallback callback) {
    callback.initialized(false);
  }

  private static void redirectStderr(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StderrRedirectRequest(), new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        redirectStdout(connection, callback);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }
  
  private static void redirectStdout(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.InitializeCallback callback) {
    connection.send(new StdoutRedirectRequest(), new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        callback.initialized(false);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(PhpBundle.message("debug.zend.error.title.cannot.accept.external.xdebug.connection"),
                               PhpBundle.message("debug.xdebug.error.unsupported.protocol.version"));
      }
    });
  }

  public static class MyInputReader implements InputReader<DbgpInputMessage> {

    private final InputStream myInputStream;

    public MyInputReader(@NotNull InputStream inputStream) {
      myInputStream = inputStream;
    }

    @Override
    @NotNull
    public DbgpInputMessage read() throws IOException {
      return DbgpUtil.readMessage(myInputStream);
    }
  }

  public static class MyOutputWriter implements OutputWriter<DbgpOutputMessage> {

    private final Writer myWriter;

    public MyOutputWriter(@NotNull OutputStream outputStream) {
      Writer writer;
      try {
        writer = new OutputStreamWriter(outputStream, "US-ASCII");
      }
      catch (UnsupportedEncodingException uee) {
        writer = null;
      }

      myWriter = writer;
    }

    @Override
    public void write(DbgpOutputMessage output) throws IOException {
      output.serialize(myWriter);
      // messages are terminated by a NUL byte
      myWriter.write('\u0000');
      myWriter.flush();
    }
  }

  @Nullable
  public Version getEngineVersion() {
    return myEngineVersion;
  }

  /**
   * Context names are asked for once and then served from the cache. Two calls made before the
   * first reply both send a request; the first reply to arrive is cached.
   */
  public void loadContextNames(final Consumer<Map<Integer, String>> onContextNamesLoaded) {
    if (myContexts.get() == null) {
      send(new ContextNamesRequest(), new DbgpResponseHandler<ContextNamesResponse>() {
        @Override
        public void onSuccessResponse(@NotNull ContextNamesResponse message) {
          final Map<Integer, String> contexts = message.getContexts();
          // compareAndSet keeps the first map stored, but each callback still gets the map from
          // its own reply.
          if (myContexts.get() == null) {
            myContexts.compareAndSet(null, contexts);
          }
          onContextNamesLoaded.consume(contexts);
        }
      });
    } else {
      // Cache hit: the consumer runs at once on the calling thread, not later from a response
      // handler.
      onContextNamesLoaded.consume(myContexts.get());
    }
  }

  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    LOG.error("Can not handle debugger response due to wrong response type.\n" +
              "Please, report the issue with attached xdebug log. You can generate it by enabling 'xdebug.remote_log=<path_to_log>' option in php.ini.", e);
  }
}
