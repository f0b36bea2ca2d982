/*
 * Sends PHP method breakpoints to the debug process and tracks which ones the debug process has
 * registered. A breakpoint without a method name is ignored. While the process is connected,
 * registration is asynchronous, and the success callback moves the breakpoint from the
 * unregistered set into the registered map and records it in the validator. While disconnected,
 * the breakpoint is only added to the unregistered set.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodBreakpointRegistrationHandler<DebugProcess extends PhpDebugProcess,
  Breakpoint extends XBreakpoint<PhpMethodBreakpointProperties>>
  extends PhpAbstractBreakpointHandler<PhpMethodBreakpointProperties, Breakpoint, DebugProcess> {
  /**
   * Receives each breakpoint that the debug process confirms, inside the same locked block that
   * updates the maps.
   */
  final @NotNull PhpMethodBreakpointValidator myRegisteredBreakpointsValidator;

  protected PhpMethodBreakpointRegistrationHandler(@NotNull DebugProcess debugProcess,
                                                   @NotNull PhpMethodBreakpointValidator validator,
                                                   Class<? extends XBreakpointType<Breakpoint, ?>> breakPointTypeClass) {
    super(debugProcess, breakPointTypeClass, Logger.getInstance(PhpMethodBreakpointRegistrationHandler.class));

    myRegisteredBreakpointsValidator = validator;
  }

  @Override
  public void registerBreakpoint(final @NotNull Breakpoint breakpoint) {
    final var properties = breakpoint.getProperties();
    // A null or empty method name means the breakpoint is neither sent nor added to the
    // unregistered set.
    if (StringUtil.isEmpty(properties.getMethodName())) {
      return;
    }
    if (getDebugProcess().isConnected()) {
      getDebugProcess().registerMethodBreakpoint(properties, new PhpDebugProcess.RegisterBreakpointCallback() {
        @Override
        public void registered(@NotNull String breakpointId) {
          // Both collections and the validator change inside one block under myLock, so other code
          // holding that lock sees all three updates together.
          synchronized (myLock) {
            myUnregisteredBreakpoints.remove(breakpoint);
            myRegisteredBreakpoints.put(breakpoint, breakpointId);
            myRegisteredBreakpointsValidator.addBreakpoint(breakpoint);
          }
          // The icon update runs outside the lock and only for line breakpoints, because
          // updateBreakpointPresentation takes an XLineBreakpoint.
          if (breakpoint instanceof XLineBreakpoint) {
            onRegistered(breakpoint);
          }
        }

        @Override
        public void errorOccurred(@Nullable String errorMessage) {
          // A failure is only logged; neither collection is changed.
          myLog.warn("Can't register breakpoint: " + errorMessage);
        }
      });
    }
    else {
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }
    }
  }

  private void onRegistered(Breakpoint breakpoint) {
    getDebugProcess().getSession().updateBreakpointPresentation((XLineBreakpoint)breakpoint, AllIcons.Debugger.Db_verified_method_breakpoint, null);
  }
}
