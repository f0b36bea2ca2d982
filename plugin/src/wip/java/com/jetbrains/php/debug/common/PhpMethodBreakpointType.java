package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.jetbrains.php.PhpBundle;
import org.jetbrains.annotations.Nullable;

/**
 * Breakpoint on a function or method given by name, not bound to a line.
 */
public class PhpMethodBreakpointType extends XBreakpointType<XBreakpoint<PhpMethodBreakpointProperties>, PhpMethodBreakpointProperties> {
  public PhpMethodBreakpointType() {
    super("php-method", PhpBundle.message("debug.php.method.breakpoint.title"));
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties createProperties() {
    return new PhpMethodBreakpointProperties();
  }

  @Override
  public String getDisplayText(XBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    return breakpoint.getProperties().getDisplayName();
  }
}
