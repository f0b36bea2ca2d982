/*
 * Tracks PHP line breakpoints for one debug process, translating each local file into a remote
 * path through the process's path mapper before sending it, and showing the outcome through the
 * breakpoint's icon. Each breakpoint is either queued locally or, once the register callback
 * arrives, mapped to the debugger's id. refresh queues every mapped breakpoint again, and
 * registerAllUnregisterBreakpoints resends the queue. A separate map records where the debugger
 * bound breakpoints, keyed by remote path and line. All three collections are guarded by one lock.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLineBreakpointHandler<P extends PhpDebugProcess> extends XBreakpointHandler<XLineBreakpoint<XBreakpointProperties>> {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.common.PhpLineBreakpointHandler");
  private final P myDebugProcess;
  /**
   * Breakpoints that are not currently registered: waiting for a connection, unable to be mapped
   * to a remote path, or queued again by refresh.
   */
  private final Set<XLineBreakpoint<XBreakpointProperties>> myUnregisteredBreakpoints = new HashSet<XLineBreakpoint<XBreakpointProperties>>();
  /**
   * Maps each breakpoint to its debugger id; the reverse lookup serves findBreakpointById and the
   * removal in the unregister callback.
   */
  protected final BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String> myRegisteredBreakpoints = new BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String>();
  private final Object myLock = new Object();
  /**
   * The key is the remote path, a colon and the line, so "/srv/app/index.php" and 12 give
   * "/srv/app/index.php:12", and the value is the breakpoint id. Neither refresh nor unregistering
   * touches this map.
   */
  private final Map<String, String> myResolvedBreakpoints = new HashMap<>();

  public PhpLineBreakpointHandler(@NotNull P debugProcess) {
    super(PhpLineBreakpointType.class);
    myDebugProcess = debugProcess;
  }

  @Override
  public void registerBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    final PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
    // Without a path mapper the breakpoint is dropped without notice: it is not queued, so
    // registerAllUnregisterBreakpoints will not retry it.
    if (pathMapper == null) {
      return;
    }
    final XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    // A breakpoint without a source position is likewise neither sent nor queued.
    if (sourcePosition == null) {
      return;
    }
    String localFileUrl = sourcePosition.getFile().getUrl();
    final String remoteFilePath = pathMapper.getRemoteFilePath(localFileUrl);
    // A file that cannot be mapped gets its breakpoint queued and marked invalid, and a later
    // registerAllUnregisterBreakpoints tries the mapping again.
    if (remoteFilePath == null) {
      LOG.debug(PhpBundle.message("debug.log.cant.register.breakpoint.no.remote", localFileUrl));
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }

      final String message = PhpBundle.message("debug.cannot.map.local.file");
      getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, message);
    }
    else {
      if (getDebugProcess().isConnected()) {
        getDebugProcess().registerBreakpoint(remoteFilePath, breakpoint.getLine(), breakpoint.getCondition(),
          new PhpDebugProcess.RegisterBreakpointCallback() {
            @Override
            public void registered(@NotNull String breakpointId) {
              synchronized (myLock) {
                myUnregisteredBreakpoints.remove(breakpoint);
                // Moving the breakpoint from the queue to the map in one locked step keeps it from
                // ever being in both sets.
                myRegisteredBreakpoints.put(breakpoint, breakpointId);
              }
              // The presentation hook runs after the lock is released.
              onRegistered(breakpoint);
            }

            @Override
            public void errorOccurred(@Nullable String errorMessage) {
              // A failure changes only the icon; the breakpoint stays in whichever set held it, so
              // a queued one is retried by the next registerAllUnregisterBreakpoints.
              getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, errorMessage);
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

  /**
   * Hook run after each successful registration, which by default shows the verified icon; being
   * protected, it can be overridden.
   */
  protected void onRegistered(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_verified_breakpoint, null);
  }

  @Override
  public void unregisterBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint, boolean temporary) {
    final String breakpointId;
    synchronized (myLock) {
      // A queued breakpoint was never sent, so removing it from the queue is enough.
      if (myUnregisteredBreakpoints.remove(breakpoint)) {
        return;
      }
      // With no connection only the local mapping is dropped, and nothing is sent to the debugger.
      if (!myDebugProcess.isConnected()) {
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }

      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }

    // No id means registration is pending or has failed, so there is nothing to remove remotely.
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

      // On failure the mapping stays, so findBreakpointById still returns this breakpoint.
      @Override
      public void errorOccurred(@Nullable String errorMessage) {
      }
    });
  }

  public P getDebugProcess() {
    synchronized (myLock) {
      return myDebugProcess;
    }
  }

  /**
   * Compares file URLs without regard to case and lines exactly, scanning only registered
   * breakpoints and skipping any without a source position; the first match in key-set order is
   * returned.
   */
  @Nullable
  public XLineBreakpoint<XBreakpointProperties> findBreakpoint(@NotNull XSourcePosition sourcePosition) {
    String fileUrl = sourcePosition.getFile().getUrl();
    synchronized (myLock) {
      for (XLineBreakpoint<XBreakpointProperties> registeredBreakpoint : myRegisteredBreakpoints.keySet()) {
        XSourcePosition registeredSourcePosition = registeredBreakpoint.getSourcePosition();
        if (registeredSourcePosition == null) {
          continue;
        }

        if (fileUrl.equalsIgnoreCase(registeredSourcePosition.getFile().getUrl()) && sourcePosition.getLine() == registeredSourcePosition.getLine()) {
          return registeredBreakpoint;
        }
      }
    }
    return null;
  }

  /**
   * Records that the debugger bound the breakpoint with the given id to another line: remoteLine
   * (1-based) of remotePath.
   */
  public void addResolvedBreakpoint(@NotNull String remotePath, int remoteLine, @NotNull String breakpointId) {
    synchronized (myLock) {
      // A later call for the same path and line replaces the earlier id.
      myResolvedBreakpoints.put(remotePath + ":" + remoteLine, breakpointId);
    }
  }

  /**
   * The id of the breakpoint the debugger resolved to remoteLine (1-based) of remotePath, or null.
   */
  @Nullable
  public String findResolvedBreakpoint(@NotNull String remotePath, int remoteLine) {
    synchronized (myLock) {
      // The key must be built exactly as addResolvedBreakpoint builds it, so the path strings have
      // to match character for character.
      return myResolvedBreakpoints.get(remotePath + ":" + remoteLine);
    }
  }

  @Nullable
  public XLineBreakpoint<XBreakpointProperties> findBreakpointById(@NotNull String breakpointId) {
    synchronized (myLock) {
      // If several breakpoints share the id, the first one listed is returned, and null is
      // returned when none match.
      List<XLineBreakpoint<XBreakpointProperties>> breakpoints = myRegisteredBreakpoints.getKeysByValue(breakpointId);
      return breakpoints == null || breakpoints.isEmpty() ? null : breakpoints.get(0);
    }
  }

  public void refresh() {
    synchronized (myLock) {
      myUnregisteredBreakpoints.addAll(myRegisteredBreakpoints.keySet());
      myRegisteredBreakpoints.clear();
      for (XLineBreakpoint<XBreakpointProperties> breakpoint : myUnregisteredBreakpoints) {
        // Resets the icon of every queued breakpoint to the plain set state, including breakpoints
        // queued earlier and marked invalid.
        myDebugProcess.getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_set_breakpoint, null);
      }
    }
  }

  public void registerAllUnregisterBreakpoints() {
    List<XLineBreakpoint<XBreakpointProperties>> breakpoints;
    synchronized (myLock) {
      // The copy is taken under the lock because registration callbacks remove entries from this
      // set while the loop runs outside it.
      breakpoints = new ArrayList<XLineBreakpoint<XBreakpointProperties>>(myUnregisteredBreakpoints);
    }
    for (XLineBreakpoint<XBreakpointProperties> breakpoint : breakpoints) {
      registerBreakpoint(breakpoint);
    }
  }
}
