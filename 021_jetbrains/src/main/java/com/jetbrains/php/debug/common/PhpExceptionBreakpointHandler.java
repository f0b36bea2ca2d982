/*
 * Keeps exception breakpoints in step with a PHP debug process. When the process is connected,
 * each breakpoint with a name is sent to it; otherwise the breakpoint is parked to be sent later.
 * Two collections guarded by one lock hold the state: a bidirectional map from each confirmed
 * breakpoint to the id the process returned, and a set of breakpoints still waiting to be sent.
 * Registering and unregistering finish asynchronously in callbacks, which change the map only on
 * success and just log a warning on error. Calling refresh and then
 * registerAllUnregisterBreakpoints resends every known breakpoint.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExceptionBreakpointHandler<P extends PhpDebugProcess> extends XBreakpointHandler<XBreakpoint<PhpExceptionBreakpointProperties>> {
  protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.common.PhpExceptionBreakpointHandler");

  private final P myDebugProcess;
  /**
   * Keyed both ways so the unregistration callback can drop an entry knowing only its id, through
   * removeValue.
   */
  protected final BidirectionalMap<XBreakpoint<PhpExceptionBreakpointProperties>, String> myRegisteredBreakpoints = new BidirectionalMap<XBreakpoint<PhpExceptionBreakpointProperties>, String>();
  /**
   * Breakpoints accepted but not yet confirmed by the process; an entry leaves only on
   * confirmation, on refresh-driven resend, or on unregistration.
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
    final PhpExceptionBreakpointProperties properties = breakpoint.getProperties();

    // A null or empty name is neither sent nor parked, so a later unregisterBreakpoint finds it
    // nowhere and stops at the null id check.
    if (StringUtil.isEmpty(properties.getExceptionName())) {
      // don't need to register anything
      return;
    }

    if (getDebugProcess().isConnected()) {
      getDebugProcess().registerExceptionBreakpoint(properties.getExceptionName(), new PhpDebugProcess.RegisterBreakpointCallback() {
        @Override
        public void registered(@NotNull String breakpointId) {
          // Success moves the breakpoint from the waiting set into the map; on error it stays in
          // the set, so a failed attempt is retried by the next registerAllUnregisterBreakpoints.
          synchronized (myLock) {
            myUnregisteredBreakpoints.remove(breakpoint);
            myRegisteredBreakpoints.put(breakpoint, breakpointId);
          }
        }

        @Override
        public void errorOccurred(@Nullable String error) {
          LOG.warn("Can't register breakpoint: " + error);
        }
      });
    }
    else {
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }
    }
  }

  @Override
  public void unregisterBreakpoint(@NotNull XBreakpoint<PhpExceptionBreakpointProperties> breakpoint, boolean temporary) {
    synchronized (myLock) {
      // Never sent, so there is nothing to remove on the process side.
      if (myUnregisteredBreakpoints.remove(breakpoint)) {
        return;
      }

      // With no connection the process cannot be told, so only the local id is forgotten.
      if (!myDebugProcess.isConnected()) {
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }
    }

    // The remote call below runs outside the lock; the map entry remains until the unregistered
    // callback removes it by id.
    final String breakpointId;
    synchronized (myLock) {
      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }
    // No id means registration was never confirmed, for example it is still pending or it failed.
    if (breakpointId == null) {
      return;
    }

    getDebugProcess().unregisterBreakpoint(breakpointId, new PhpDebugProcess.UnregisterBreakpointCallback() {
      @Override
      public void unregistered() {
        synchronized (myLock) {
          myRegisteredBreakpoints.removeValue(breakpointId);
        }
      }

      @Override
      public void errorOccurred(@Nullable String error) {
        LOG.warn("Can't unregister breakpoint: " + error);
      }
    });
  }

  /**
   * Searches only confirmed breakpoints, comparing names case-insensitively; the first match in
   * map order wins, and waiting breakpoints are never found.
   */
  @Nullable public XBreakpoint<PhpExceptionBreakpointProperties> findBreakpoint(String name) {
    synchronized (myLock) {
      for (XBreakpoint<PhpExceptionBreakpointProperties> breakpoint : myRegisteredBreakpoints.keySet()) {
        final PhpExceptionBreakpointProperties properties = breakpoint.getProperties();
        if (StringUtil.equalsIgnoreCase(properties.getExceptionName(), name)) {
          return breakpoint;
        }
      }
    }

    return null;
  }

  public void refresh() {
    synchronized (myLock) {
      // Every confirmed breakpoint becomes unsent again and loses its id; for example, two
      // registered entries become two waiting entries and the map becomes empty.
      myUnregisteredBreakpoints.addAll(myRegisteredBreakpoints.keySet());
      myRegisteredBreakpoints.clear();
    }
  }

  public void registerAllUnregisterBreakpoints() {
    final ArrayList<XBreakpoint<PhpExceptionBreakpointProperties>> toRegister;
    synchronized (myLock) {
      // A snapshot lets the loop run without the lock while success callbacks remove entries from
      // the set; if still disconnected, each breakpoint is simply added back.
      toRegister = new ArrayList<XBreakpoint<PhpExceptionBreakpointProperties>>(myUnregisteredBreakpoints);
    }
    for (XBreakpoint<PhpExceptionBreakpointProperties> breakpoint : toRegister) {
      registerBreakpoint(breakpoint);
    }
  }
}
