/*
 * Tracks, under one lock, the breakpoints of one type that still wait to be sent and the
 * debugger-side ids of those the debugger confirmed, kept as a two-way map. Subclasses send
 * breakpoints in registerBreakpoint, and registerAllUnregisterBreakpoints re-sends every waiting
 * one. unregisterBreakpoint either drops a breakpoint locally or asks the debug process to remove
 * it by id.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the breakpoints of one type that wait for a connection and the ids of those the debugger
 * confirmed; subclasses send them in registerBreakpoint.
 */
public abstract class PhpAbstractBreakpointHandler<P extends XBreakpointProperties, B extends XBreakpoint<P>, D extends PhpDebugProcess>
  extends XBreakpointHandler<B> {
  /**
   * Guards both collections, including the removal made later in the unregister callback.
   */
  protected final Object myLock = new Object();
  protected final Set<B> myUnregisteredBreakpoints = new HashSet<>();
  /**
   * Breakpoint to debugger id; the reverse lookup lets the callback remove an entry knowing only
   * the id.
   */
  protected final BidirectionalMap<B, String> myRegisteredBreakpoints = new BidirectionalMap<>();
  protected final Logger myLog;
  private final D myDebugProcess;

  protected PhpAbstractBreakpointHandler(@NotNull D debugProcess, @NotNull Class<? extends XBreakpointType<B, ?>> breakpointTypeClass,
                                         @NotNull Logger log) {
    super(breakpointTypeClass);
    myDebugProcess = debugProcess;
    myLog = log;
  }

  public @NotNull D getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public void unregisterBreakpoint(@NotNull B breakpoint, boolean temporary) {
    final String breakpointId;
    synchronized (myLock) {
      // A breakpoint still waiting was never sent, so taking it out of the waiting set is all that
      // is needed.
      if (myUnregisteredBreakpoints.remove(breakpoint)) return;
      // With no connection there is no debugger to ask, so the confirmed entry is just forgotten
      // here.
      if (!myDebugProcess.isConnected()) {
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }
      // The id is read under the lock but the request below is sent outside it, so the lock is not
      // held while the debug process works.
      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }
    // Not confirmed yet: nothing to remove on the debugger's side.
    if (breakpointId == null) return;
    myDebugProcess.unregisterBreakpoint(breakpointId, new PhpDebugProcess.UnregisterBreakpointCallback() {
      @Override
      public void unregistered() {
        synchronized (myLock) {
          // The mapping is removed only once the debugger confirms; on error it stays and only a
          // warning is logged.
          myRegisteredBreakpoints.removeValue(breakpointId);
        }
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
        myLog.warn("Can't unregister breakpoint: " + errorMessage);
      }
    });
  }

  /** Sends every waiting breakpoint; a copy is iterated because registering changes the set. */
  public void registerAllUnregisterBreakpoints() {
    List<B> breakpoints;
    synchronized (myLock) {
      breakpoints = new ArrayList<>(myUnregisteredBreakpoints);
    }
    for (B breakpoint : breakpoints) {
      registerBreakpoint(breakpoint);
    }
  }
}
