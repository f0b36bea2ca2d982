/*
 * Shared base for breakpoint_set commands: the constructor fixes the command name, and the
 * constants give the option keys plus the type and state values that subclasses put into options.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public abstract class BreakpointSetRequest extends DbgpRequest<BreakpointSetResponse> {
  public static final String PARAMETER_TYPE = "t";
  public static final String PARAMETER_FILE_URL = "f";
  public static final String PARAMETER_STATE = "s";
  public static final String PARAMETER_LINE_NUMBER = "n";
  public static final String PARAMETER_CONDITION = "n";

  protected static final String TYPE_LINE = "line";
  protected static final String TYPE_CALL = "call";
  protected static final String TYPE_RETURN = "return";
  protected static final String TYPE_EXCEPTION = "exception";
  protected static final String TYPE_CONDITIONAL = "conditional";
  protected static final String TYPE_WATCH = "watch";

  /**
   * These two strings are also the wire forms that DbgpBreakpointState matches when it reads a
   * state back.
   */
  protected static final String STATE_ENABLED = "enabled";
  protected static final String STATE_DISABLED = "disabled";

  public BreakpointSetRequest() {
    super(BREAKPOINT_SET_REQUEST);
  }
}
