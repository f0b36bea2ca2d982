/*
 * Wraps the phpdbg input and output streams in a debugger connection. init reads a single first
 * message and takes the script path from it when it is a context-set notification. Each evaluation
 * wraps the expression in a PHP cast, sends it as an evaluate request, and turns the reply into a
 * boolean or a string for the callback. Initializing needs no exchange with the engine, and
 * detaching only sends a quit command.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgProperty;
import com.jetbrains.php.debug.phpdbg.messages.commands.PhpdbgQuitCommand;
import com.jetbrains.php.debug.phpdbg.messages.notifications.PhpdbgContextSetNotification;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgEvaluateRequest;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgEvaluateResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A connection to phpdbg: command lines out, XML elements in. The session id is the one the
 * server registered; the script path comes with the "compile" notification.
 */
public class PhpdbgConnection extends PhpDebugConnection<PhpdbgInputMessage, PhpdbgOutputMessage> {
  private final String mySessionId;
  /**
   * Stays empty unless the first message that init reads is a context-set notification.
   */
  private String myFilePath = "";

  public PhpdbgConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream, String sessionId) {
    super(inputStream, outputStream);
    mySessionId = sessionId;
  }

  @Override
  public void init() throws IOException {
    // Only this one message is read here; if it is of any other kind, it is only logged and the
    // path stays empty.
    PhpdbgInputMessage message = myInputReader.read();
    logMessage(message, "<-");
    if (message instanceof PhpdbgContextSetNotification) {
      myFilePath = ((PhpdbgContextSetNotification)message).getFile();
    }
  }

  @NotNull
  @Override
  protected InputReader<PhpdbgInputMessage> createInputReader(InputStream inputStream) {
    return new PhpdbgInputReader(inputStream);
  }

  @NotNull
  @Override
  protected OutputWriter<PhpdbgOutputMessage> createOutputWriter(OutputStream outputStream) {
    return new PhpdbgOutputWriter(outputStream);
  }

  @NotNull
  @Override
  public String getSessionId() {
    return mySessionId;
  }

  @NotNull
  @Override
  public String getFilePath() {
    return myFilePath;
  }

  @Override
  public void evalBoolean(@NotNull String expression, @NotNull String contextId, @NotNull PhpDebugProcess.BooleanEvaluateCallback callback) {
    // The expression is sent wrapped in a bool cast, so $a > 1 goes out as (bool)($a > 1). A raw
    // value of "true" or "1" counts as true; any other value, including an empty one, counts as
    // false.
    send(new PhpdbgEvaluateRequest("(bool)(" + expression + ")"), new PhpdbgEvaluateResponseHandler() {
      @Override
      public void onEvalSuccess(@NotNull PhpdbgProperty property) {
        callback.evaluated("true".equals(property.getLoadedRawValue()) || "1".equals(property.getLoadedRawValue()));
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        // The error text is dropped, so the callback learns only that evaluation failed.
        callback.errorOccurred();
      }
    });
  }

  @Override
  public void evalString(@NotNull String expression, @NotNull String type, @NotNull PhpDebugProcess.StringEvaluateCallback callback) {
    // The string cast lets the raw value go to the callback unchanged; the type argument is not
    // used.
    send(new PhpdbgEvaluateRequest("(string)(" + expression + ")"), new PhpdbgEvaluateResponseHandler() {
      @Override
      public void onEvalSuccess(@NotNull PhpdbgProperty property) {
        callback.evaluated(property.getLoadedRawValue());
      }

      @Override
      public void onEvalError(@NotNull String errorMessage) {
        callback.errorOccurred();
      }
    });
  }

  @Override
  protected void initialize(@NotNull PhpDebugProcess.InitializeCallback callback) {
    // phpdbg needs no setup exchange, so the callback is told at once.
    callback.initialized();
  }

  @Override
  public void startDetach() {
    // Sent with no response handler, so nothing waits for phpdbg to confirm the quit.
    send(new PhpdbgQuitCommand());
  }

  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    // A reply of the wrong type is only logged; its handler gets no result.
    Logger.getInstance(PhpdbgConnection.class).error("Can not handle debugger response due to wrong response type", e);
  }
}
