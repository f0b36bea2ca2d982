package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The method breakpoints the debugger confirmed, looked up by the function name a stop reports.
 */
public class PhpMethodBreakpointValidator {
  private final List<XBreakpoint<PhpMethodBreakpointProperties>> myBreakpoints = new CopyOnWriteArrayList<>();

  public void addBreakpoint(XBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    myBreakpoints.add(breakpoint);
  }

  /** An enabled breakpoint on the function the engine names, e.g. "\A\B->f", "A\B::f" or "f". */
  public @Nullable XBreakpoint<PhpMethodBreakpointProperties> findMethodBreakpoint(@Nullable String functionName) {
    if (functionName == null) return null;
    String name = normalize(functionName);
    for (XBreakpoint<PhpMethodBreakpointProperties> breakpoint : myBreakpoints) {
      if (breakpoint.isEnabled() && name.equals(normalize(breakpoint.getProperties().getFunctionFqn()))) {
        return breakpoint;
      }
    }
    return null;
  }

  /** Like findMethodBreakpoint, but only line method breakpoints on the given (0-based) line. */
  public @Nullable XBreakpoint<PhpMethodBreakpointProperties> findMethodBreakpointOnLine(@Nullable String functionName, int line) {
    if (functionName == null) return null;
    String name = normalize(functionName);
    for (XBreakpoint<PhpMethodBreakpointProperties> breakpoint : myBreakpoints) {
      if (breakpoint.isEnabled() && breakpoint instanceof XLineBreakpoint && ((XLineBreakpoint<?>)breakpoint).getLine() == line &&
          name.equals(normalize(breakpoint.getProperties().getFunctionFqn()))) {
        return breakpoint;
      }
    }
    return null;
  }

  private static String normalize(String name) {
    String result = name.replace("->", "::");
    return result.startsWith("\\") ? result.substring(1) : result;
  }
}
