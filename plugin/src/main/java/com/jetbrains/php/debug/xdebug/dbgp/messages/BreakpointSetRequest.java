/*
 * Abstract base for breakpoint_set commands: it fixes the command name and holds the option keys
 * that subclasses add as parameters. Each such command's answer is typed as BreakpointSetResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

abstract public class BreakpointSetRequest extends DbgpRequest<BreakpointSetResponse> {
  public static final String PARAMETER_TYPE = "t";
  public static final String PARAMETER_FILE_URL = "f";
  public static final String PARAMETER_STATE = "s";
  public static final String PARAMETER_LINE_NUMBER = "n";
  public static final String PARAMETER_CONDITION = "n";
  public static final String PARAMETER_EXCEPTION = "x";

  /**
   * These are type and state values for the t and s options.
   */
  protected static final String TYPE_LINE = "line";
  protected static final String TYPE_CALL = "call";
  protected static final String TYPE_RETURN = "return";
  protected static final String TYPE_EXCEPTION = "exception";
  protected static final String TYPE_CONDITIONAL = "conditional";
  protected static final String TYPE_WATCH = "watch";
  protected static final String STATE_ENABLED = "enabled";
  protected static final String STATE_DISABLED = "disabled";

  public BreakpointSetRequest() {
    super(BREAKPOINT_SET_REQUEST);
  }
}
