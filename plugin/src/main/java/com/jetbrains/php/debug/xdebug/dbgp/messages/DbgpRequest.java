/*
 * Outgoing DBGP command made of a command name, ordered option pairs and optional encoded data,
 * written on one line with the request id first as option i. Subclasses supply the name and add
 * parameters in their constructors, while setRequestId and setTimeout fill in the id and timeout
 * before sending. The static factories build the common feature_set requests. serialize and
 * toString emit the same order, serialize through writeOption and toString with a fixed " -x
 * value" layout for every option.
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
   * The data goes after a double dash that follows all options, so it always ends the line.
   */
  private static final String DATA_FORMAT = " -- {0}";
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
   * Mutable HashSets shared by every caller, so adding or removing a name changes the grouping for
   * all requests.
   */
  public static final Set<String> STATUS_RESPONSE_SET = new HashSet<String>(Arrays.asList(RUN_REQUEST,
                                                                                          DETACH_REQUEST,
                                                                                          STEP_INTO_REQUEST,
                                                                                          STEP_OUT_REQUEST,
                                                                                          STEP_OVER_REQUEST,
                                                                                          STOP_REQUEST,
                                                                                          STATUS_REQUEST));

  /**
   * Besides property_set and feature_set, this set also holds the stdout and stderr command names.
   */
  public static final Set<String> SET_RESPONSE_SET = new HashSet<String>(Arrays.asList(PROPERTY_SET_REQUEST,
                                                                                       FEATURE_SET_REQUEST,
                                                                                       STDERR_REQUEST,
                                                                                       STDOUT_REQUEST));

  protected static final String PARAMETER_NAME = "n";
  /**
   * Some option letters are reused: redirect target and context id are both c, and depth and
   * breakpoint id are both d, so their meaning depends only on which command carries them.
   */
  protected static final String PARAMETER_REDIRECT_TO = "c";
  protected static final String PARAMETER_VALUE = "v";
  protected static final String PARAMETER_DEPTH = "d";
  protected static final String PARAMETER_CONTEXT_ID = "c";
  protected static final String PARAMETER_PAGE = "p";
  protected static final String PARAMETER_BREAKPOINT_ID = "d";
  protected static final String PARAMETER_LENGTH = "l";
  protected static final String PARAMETER_M = "m";

  /**
   * Sentinel -1 values mark a depth, context or page as not given, while 0 names the current stack
   * depth.
   */
  public static final int NO_STACK_DEPTH = -1;
  public static final int NO_CONTEXT_ID = -1;
  public static final int NO_PAGE = -1;

  public static final int CURRENT_STACK_DEPTH = 0;

  /**
   * Stays -1, with a null callback, until setTimeout is called; the request id likewise stays -1
   * until setRequestId, so serializing earlier writes -1 as the id.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;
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
   * Returns this so it can be chained after construction. On an unsupported encoding any earlier
   * data is kept and no error reaches the caller.
   */
  public DbgpRequest<R> setData(@NotNull String data, @NotNull String encoding) {
    try {
      myData = DbgpUtil.encode(data, encoding);
    }
    catch (UnsupportedEncodingException ignored) {
      // data is left unset for an unsupported encoding
    }
    return this;
  }

  @Override
  public final void serialize(final Writer out) throws IOException {
    out.write(myName);

    writeOption(out, ID_PARAMETER, String.valueOf(getRequestId()));
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
    if (myData != null) {
      out.write(MessageFormat.format(DATA_FORMAT, myData));
    }
  }

  /**
   * Each factory returns a new request with no id yet; int and boolean values go through the
   * matching FeatureSetRequest constructor, and the default max depth is 3.
   */
  @NotNull
  public static FeatureSetRequest setMaxDepth(int value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MAX_DEPTH, value);
  }

  @NotNull
  public static FeatureSetRequest setExtendedProperties() {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_EXTENDED_PROPERTIES, 1);
  }

  @NotNull
  public static FeatureSetRequest setNotifications() {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_NOTIFICATIONS, 1);
  }

  @NotNull
  public static FeatureSetRequest setDefaultMaxDepth() {
    return setMaxDepth(3);
  }

  @NotNull
  public static FeatureSetRequest setShowHidden(boolean value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_SHOW_HIDDEN, value);
  }

  @NotNull
  public static FeatureSetRequest setMultipleSessions(boolean value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MULTIPLE_SESSIONS, value);
  }

  @NotNull
  public static FeatureSetRequest setMaxChildren(int value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MAX_CHILDREN, value);
  }

  /**
   * @return serialized request
   */
  @Override
  public String toString() {
    // For example, a status request with id 7, no parameters and no data prints "status -i 7";
    // with encoded data X it prints "status -i 7 -- X".
    StringBuilder out = new StringBuilder();
    out.append(myName);
    out.append(" ").append("-").append(ID_PARAMETER).append(" ").append(getRequestId());
    for (Pair<String, String> parameter : myParameters) {
      out.append(" ").append("-").append(parameter.getFirst()).append(" ").append(parameter.getSecond());
    }
    if (myData != null) {
      out.append(MessageFormat.format(DATA_FORMAT, myData));
    }
    return out.toString();
  }
}
