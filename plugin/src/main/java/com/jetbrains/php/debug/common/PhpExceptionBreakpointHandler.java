/*
 * Tracks PHP exception breakpoints for one debug process, keeping each one either queued locally
 * or mapped to the id the debugger returned. registerBreakpoint sends a breakpoint when the
 * process is connected and queues it otherwise, and the success callback moves it from the queue
 * into the map. refresh moves every mapped breakpoint back into the queue, and
 * registerAllUnregisterBreakpoints resends the queue, so calling them in that order registers
 * everything again. Both collections are read and changed only under one lock, because callbacks
 * and IDE calls both update them.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExceptionBreakpointHandler<P extends PhpDebugProcess>
    extends XBreakpointHandler<XBreakpoint<PhpExceptionBreakpointProperties>> {

  protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.common.PhpExceptionBreakpointHandler");
  private final P myDebugProcess;
  /**
   * Maps each breakpoint to its debugger-side id; the reverse direction lets the unregister
   * callback drop an entry knowing only the id. A breakpoint whose registration is pending or
   * failed has no entry here.
   */
  protected final BidirectionalMap<XBreakpoint<PhpExceptionBreakpointProperties>, String> myRegisteredBreakpoints = new BidirectionalMap<XBreakpoint<PhpExceptionBreakpointProperties>, String>();
  /**
   * Breakpoints that are not registered with the debugger, either because the process was not
   * connected or because refresh moved them here; registerAllUnregisterBreakpoints resends them.
   */
  private final Set<XBreakpoint<PhpExceptionBreakpointProperties>> myUnregisteredBreakpoints = new HashSet<XBreakpoint<PhpExceptionBreakpointProperties>>();
  private final Object myLock = new Object();

  protected PhpExceptionBreakpointHandler(@NotNull P debugProcess) {
    super(PhpExceptionBreakpointType.class);
    myDebugProcess = debugProcess;
  }

  public P getDebugProcess() {
    synchronized (myLock) {
      return myDebugProcess;
    }
  }

  @Override
  public void registerBreakpoint(@NotNull final XBreakpoint<PhpExceptionBreakpointProperties> breakpoint) {
    PhpExceptionBreakpointProperties breakpointProperties = breakpoint.getProperties();
    final String breakpointExceptionName = breakpointProperties.getExceptionName();
    // A breakpoint with no exception name is neither sent nor queued, so a later
    // registerAllUnregisterBreakpoints will not pick it up.
    if (StringUtil.isEmpty(breakpointExceptionName)) {
      // Just ignore it
      return;
    }
    else {
      if (getDebugProcess().isConnected()) {
        // The map gets an entry only when the debugger replies with an id, and the same locked
        // step removes the breakpoint from the queue, so it is never in both sets.
        getDebugProcess().registerExceptionBreakpoint(breakpointExceptionName, new PhpDebugProcess.RegisterBreakpointCallback() {
          @Override
          public void registered(@NotNull String breakpointId) {
            synchronized (myLock) {
              myUnregisteredBreakpoints.remove(breakpoint);
              myRegisteredBreakpoints.put(breakpoint, breakpointId);
            }
          }

          @Override
          public void errorOccurred(@Nullable String errorMessage) {
            // On failure neither collection changes, so a breakpoint queued earlier stays queued
            // and the next registerAllUnregisterBreakpoints tries it again.
            LOG.warn("Can't register breakpoint: " + errorMessage);
          }
        });
      }
      else {
        synchronized (myLock) {
          myUnregisteredBreakpoints.add(breakpoint);
        }
      }
    }
  }

  @Override
  public void unregisterBreakpoint(@NotNull XBreakpoint<PhpExceptionBreakpointProperties> breakpoint, boolean temporary) {
    final String breakpointId;
    synchronized (myLock) {
      // A queued breakpoint was never registered remotely, so dropping it from the queue is all
      // that is needed.
      if (myUnregisteredBreakpoints.remove(breakpoint)) {
        return;
      }
      // With no connection there is nothing to tell the debugger, so only the local mapping is
      // forgotten.
      if (!myDebugProcess.isConnected()) {
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }
      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }

    // No id means registration is still pending or has failed, so there is no remote breakpoint to
    // remove.
    if (breakpointId == null) {
      return;
    }
    getDebugProcess().unregisterBreakpoint(breakpointId, new PhpDebugProcess.UnregisterBreakpointCallback() {
      @Override
      public void unregistered() {
        synchronized (myLock) {
          // Removes by value because only the id is captured here; the entry stays until the
          // debugger confirms the removal.
          myRegisteredBreakpoints.removeValue(breakpointId);
        }
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
        LOG.warn("Can't unregister breakpoint: " + errorMessage);
      }
    });
  }

  /**
   * Searches registered breakpoints only, comparing exception names without regard to case, and
   * returns the first match in key-set order; queued breakpoints are never found.
   */
  @Nullable
  public XBreakpoint<PhpExceptionBreakpointProperties> findBreakpoint(String exceptionName) {
    synchronized (myLock) {
      for (XBreakpoint<PhpExceptionBreakpointProperties> registeredBreakpoint : myRegisteredBreakpoints.keySet()) {
        final PhpExceptionBreakpointProperties breakpointProperties = registeredBreakpoint.getProperties();
        final String breakpointExceptionName = breakpointProperties.getExceptionName();

        if (StringUtil.equalsIgnoreCase(breakpointExceptionName, exceptionName)) {
          return registeredBreakpoint;
        }
      }
    }
    return null;
  }

  public void refresh() {
    synchronized (myLock) {
      // Discards every debugger-side id and queues the breakpoints again, so the next
      // registerAllUnregisterBreakpoints sends them anew.
      myUnregisteredBreakpoints.addAll(myRegisteredBreakpoints.keySet());
      myRegisteredBreakpoints.clear();
    }
  }

  public void registerAllUnregisterBreakpoints() {
    List<XBreakpoint<PhpExceptionBreakpointProperties>> breakpoints;
    synchronized (myLock) {
      // The copy is taken under the lock because registration callbacks remove entries from this
      // set, and iterating the live set could fail if a callback ran during the loop.
      breakpoints = new ArrayList<XBreakpoint<PhpExceptionBreakpointProperties>>(myUnregisteredBreakpoints);
    }
    for (XBreakpoint<PhpExceptionBreakpointProperties> breakpoint : breakpoints) {
      registerBreakpoint(breakpoint);
    }
  }
}
