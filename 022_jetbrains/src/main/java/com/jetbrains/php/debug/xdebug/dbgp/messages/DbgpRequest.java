/*
 * Base of outgoing DBGP commands: a subclass passes the command name, adds option parameters and
 * may attach a data payload. Serialize then writes the name, the transaction id option, each
 * parameter in the order added, and the encoded payload after a double dash. The request id,
 * timeout and timeout callback are plain fields for the connection layer to set and read. Static
 * factories build feature_set requests for common features.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.connection.Request;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

abstract public class DbgpRequest<R extends DbgpResponse> extends DbgpOutputMessage implements Request<R> {
  /**
   * The payload is passed as a format argument, not as part of the pattern, so quotes or braces
   * inside it are written as they are.
   */
  private static final String DATA_FORMAT = " -- {0}";
  /**
   * Option key for the transaction id, which is written before all other parameters.
   */
  private static final String ID_PARAMETER = "i";

  public static final String RUN_REQUEST = "run";
  public static final String DETACH_REQUEST = "detach";
  public static final String STEP_INTO_REQUEST = "step_into";
  public static final String STEP_OUT_REQUEST = "step_out";
  public static final String STEP_OVER_REQUEST = "step_over";
  public static final String STOP_REQUEST = "stop";
  public static final String STATUS_REQUEST = "status";
  public static final String EVAL_REQUEST = "eval";
  public static final String GET_STACK_REQUEST = "stack_get";
  public static final String CONTEXT_NAMES_REQUEST = "context_names";
  public static final String PROPERTY_VALUE_REQUEST = "property_value";
  public static final String BREAKPOINT_REMOVE_REQUEST = "breakpoint_remove";
  protected static final String BREAK_REQUEST = "break";
  public static final String BREAKPOINT_SET_REQUEST = "breakpoint_set";
  public static final String FEATURE_SET_REQUEST = "feature_set";
  public static final String PROPERTY_SET_REQUEST = "property_set";
  public static final String CONTEXT_GET_REQUEST = "context_get";
  public static final String FEATURE_GET_REQUEST = "feature_get";
  public static final String STDOUT_REQUEST = "stdout";
  public static final String PROPERTY_GET_REQUEST = "property_get";

  public static final String STDERR_REQUEST = "stderr";

  /**
   * Membership set of the run, detach, three step, stop and status command names.
   */
  public static final Set<String> STATUS_RESPONSE_SET = new HashSet<String>(Arrays
                                                                              .asList(RUN_REQUEST, DETACH_REQUEST, STEP_INTO_REQUEST, STEP_OUT_REQUEST, STEP_OVER_REQUEST,
                                                                                      STOP_REQUEST,
                                                                                      STATUS_REQUEST));

  public static final Set<String> SET_RESPONSE_SET = new HashSet<String>(Arrays
                                                                           .asList(PROPERTY_SET_REQUEST, FEATURE_SET_REQUEST, STDERR_REQUEST, STDOUT_REQUEST));

  protected static final String PARAMETER_NAME = "n";
  protected static final String PARAMETER_REDIRECT_TO = "c";
  protected static final String PARAMETER_VALUE = "v";
  protected static final String PARAMETER_DEPTH = "d";
  protected static final String PARAMETER_CONTEXT_ID = "c";
  protected static final String PARAMETER_PAGE = "p";
  protected static final String PARAMETER_BREAKPOINT_ID = "d";
  protected static final String PARAMETER_LENGTH = "l";
  protected static final String PARAMETER_M = "m";

  /**
   * Sentinels of -1 for depth, context id and page, kept distinct from CURRENT_STACK_DEPTH, which
   * is 0.
   */
  public static final int NO_STACK_DEPTH = -1;
  public static final int NO_CONTEXT_ID = -1;
  public static final int NO_PAGE = -1;
  public static final int CURRENT_STACK_DEPTH = 0;

  /**
   * Stays -1, with a null callback, until setTimeout is called.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;
  /**
   * Stays -1 until setRequestId runs; serialize writes whatever id is set at that moment, so the
   * id must be assigned before serialization.
   */
  private int myRequestId = -1;
  private String myData;

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  @Override
  public void setRequestId(int requestId) {
    myRequestId = requestId;
  }

  @Override
  public int getTimeout() {
    return myTimeout;
  }

  @Override
  public Runnable getOnTimeout() {
    return myOnTimeout;
  }

  @Override
  public void setTimeout(int timeout, @NotNull Runnable onTimeout) {
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }

  protected DbgpRequest(@NotNull String name) {
    super(name);
  }

  /**
   * Stores the payload as converted by DbgpUtil.encode with the given encoding. If that encoding
   * is unsupported, the exception is swallowed and any earlier payload is kept, or none. Returns
   * this for chaining.
   */
  public DbgpRequest<R> setData(@NotNull String data, @NotNull String encoding) {
    try {
      myData = DbgpUtil.encode(data, encoding);
    }
    catch (UnsupportedEncodingException ignored) {
    }
    return this;
  }

  @Override
  final public void serialize(Writer out) throws IOException {
    out.write(myName);
    writeOption(out, ID_PARAMETER, String.valueOf(getRequestId()));
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
    if (myData != null) {
      out.write(MessageFormat.format(DATA_FORMAT, myData));
    }
  }

  @NotNull
  public static FeatureSetRequest setMaxDepth(int value) {
    return new FeatureSetRequest("max_depth", value);
  }

  @NotNull
  public static FeatureSetRequest setDefaultMaxDepth() {
    // Uses a default depth of 3, passed through setMaxDepth.
    return setMaxDepth(3);
  }

  @NotNull
  public static FeatureSetRequest setShowHidden(boolean value) {
    return new FeatureSetRequest("show_hidden", value);
  }

  @NotNull
  public static FeatureSetRequest setMultipleSessions(boolean value) {
    return new FeatureSetRequest("multiple_sessions", value);
  }

  @NotNull
  public static FeatureSetRequest setMaxChildren(int value) {
    return new FeatureSetRequest("max_children", value);
  }
}
