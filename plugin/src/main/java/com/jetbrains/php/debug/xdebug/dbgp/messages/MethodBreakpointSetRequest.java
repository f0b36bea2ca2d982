package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Sets a breakpoint on entering a function. A method is given as "Class::method": the engine takes
 * the method name and the class apart.
 */
public class MethodBreakpointSetRequest extends BreakpointSetRequest {
  public MethodBreakpointSetRequest(@NotNull final String functionFqn) {
    super();
    addParameter(PARAMETER_TYPE, TYPE_CALL);
    int separator = functionFqn.indexOf("::");
    if (separator >= 0) {
      addParameter(PARAMETER_M, functionFqn.substring(separator + 2));
      addParameter("a", functionFqn.substring(0, separator));
    }
    else {
      addParameter(PARAMETER_M, functionFqn);
    }
  }
}
