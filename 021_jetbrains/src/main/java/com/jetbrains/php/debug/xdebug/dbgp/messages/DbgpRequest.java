/*
 * Base for commands sent to the debugger engine, each typed by the response it expects. A request
 * carries a command name and ordered options from DbgpOutputMessage, plus a transaction id, an
 * optional timeout with a callback, and optional encoded data. The id should be set with
 * setRequestId before serialize, because serialize writes it right after the command name; until
 * then it is -1. Static factories build common feature_set requests.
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

public abstract class DbgpRequest<R extends DbgpResponse> extends DbgpOutputMessage implements Request<R> {
  /**
   * Pattern for the trailing data block: a space, two dashes, a space, then the already encoded
   * data.
   */
  private static final String DATA_FORMAT = " -- {0}";

  /**
   * Option key under which serialize writes the transaction id.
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
   * Command names are collected into two sets, so a command name can be tested for membership in
   * either group.
   */
  public static final Set<String> STATUS_RESPONSE_SET = new HashSet<>(Arrays.asList(RUN_REQUEST, DETACH_REQUEST, STEP_INTO_REQUEST, STEP_OUT_REQUEST, STEP_OVER_REQUEST, STOP_REQUEST, STATUS_REQUEST));
  public static final Set<String> SET_RESPONSE_SET = new HashSet<>(Arrays.asList(PROPERTY_SET_REQUEST, FEATURE_SET_REQUEST, STDERR_REQUEST, STDOUT_REQUEST));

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
   * These are -1 sentinel values for depth, context and page; CURRENT_STACK_DEPTH, by contrast, is
   * 0.
   */
  public static final int NO_STACK_DEPTH = -1;
  public static final int NO_CONTEXT_ID = -1;
  public static final int NO_PAGE = -1;
  public static final int CURRENT_STACK_DEPTH = 0;

  /**
   * The timeout and its callback stay at -1 and null until setTimeout sets both together.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;
  private int myRequestId = -1;
  private String myData;

  public int getRequestId() {
    return myRequestId;
  }

  public void setRequestId(final int requestId) {
    myRequestId = requestId;
  }

  public int getTimeout() {
    return myTimeout;
  }

  public Runnable getOnTimeout() {
    return myOnTimeout;
  }

  public void setTimeout(final int timeout, @NotNull final Runnable onTimeout) {
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }

  protected DbgpRequest(@NotNull final String name) {
    super(name);
  }

  /**
   * Encodes the data with DbgpUtil.encode in the given encoding and returns this request for
   * chaining; serialize appends the encoded text after the options.
   */
  public DbgpRequest<R> setData(@NotNull final String data, @NotNull final String encoding) {
    try {
      myData = DbgpUtil.encode(data, encoding);
    }
    catch (UnsupportedEncodingException e) {
      //do nothing
    }
    return this;
  }

  /**
   * Overrides the base order to put the transaction id first. For request id 5 with option d=12
   * the output is breakpoint_remove -i 5 -d 12, and when data is set the output ends in --
   * followed by the encoded data.
   */
  @Override
  public final void serialize(final Writer out) throws IOException {
    out.write(myName);
    writeOption(out, ID_PARAMETER, String.valueOf(getRequestId()));
    // Options follow in the order they were added.
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
    if (myData != null) {
      out.write(MessageFormat.format(DATA_FORMAT, myData));
    }
  }

  @NotNull
  public static FeatureSetRequest setMaxDepth(final int value) {
    return new FeatureSetRequest("max_depth", value);
  }

  /**
   * Shortcut for a max_depth feature with the value 3.
   */
  @NotNull
  public static FeatureSetRequest setDefaultMaxDepth() {
    return setMaxDepth(3);
  }

  @NotNull
  public static FeatureSetRequest setShowHidden(final boolean value) {
    return new FeatureSetRequest("show_hidden", value);
  }

  @NotNull
  public static FeatureSetRequest setMultipleSessions(boolean value) {
    return new FeatureSetRequest("multiple_sessions", value);
  }

  @NotNull
  public static FeatureSetRequest setMaxChildren(final int value) {
    return new FeatureSetRequest("max_children", value);
  }
}
