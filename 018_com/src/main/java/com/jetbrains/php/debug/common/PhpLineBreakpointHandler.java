/*
 * Keeps PHP line breakpoints in step with a debug engine by mapping each breakpoint's local file
 * to a remote path through the debug process's path mapper. Each tracked breakpoint sits either in
 * a pending set or in a bidirectional map to the id the engine reported, and both collections are
 * guarded by myLock. registerBreakpoint moves a breakpoint into the map only when the engine's
 * callback supplies an id. refresh pushes everything back into the pending set, and
 * registerAllUnregisterBreakpoints then replays registration for a snapshot of it.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bound to PhpLineBreakpointType through the superclass constructor; the type parameter lets
 * subclasses get their own debug process type back from getDebugProcess.
 */
public class PhpLineBreakpointHandler<P extends PhpDebugProcess> extends XBreakpointHandler<XLineBreakpoint<XBreakpointProperties>> {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.common.PhpLineBreakpointHandler");
  
  private final P myDebugProcess;
  /**
   * Set of breakpoints not yet registered in the debugger.
   * Guarded by myLock.
   */
  private final Set<XLineBreakpoint<XBreakpointProperties>> myUnregisteredBreakpoints = new HashSet<XLineBreakpoint<XBreakpointProperties>>();

  /**
   * Bidirectional map Breakpoint => debugger breakpoint id and vice versa.
   * Guarded by myLock.
   */
  protected final BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String> myRegisteredBreakpoints =
    new BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String>();

  /**
   * Single monitor for both collections; the engine callbacks below take it too before touching
   * them.
   */
  private final Object myLock = new Object();

  public PhpLineBreakpointHandler(@NotNull final P debugProcess) {
    super(PhpLineBreakpointType.class);
    myDebugProcess = debugProcess;
  }

  @Override
  public void registerBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
    // Without a path mapper the breakpoint goes into neither collection, so refresh and
    // registerAllUnregisterBreakpoints never retry it.
    if (pathMapper == null) return;

    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    // Same as above: a breakpoint with no source position is not tracked at all.
    if (sourcePosition == null) return;

    String localFileUrl = sourcePosition.getFile().getUrl();
    final String remoteFilePath = pathMapper.getRemoteFilePath(localFileUrl);
    // Unmapped file: the breakpoint is kept pending and shown as invalid, and each
    // registerAllUnregisterBreakpoints call tries the mapping again.
    if (remoteFilePath == null) {
      // defer until path is configured
      LOG.debug(PhpBundle.message("debug.log.cant.register.breakpoint.no.remote", localFileUrl));
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }

      String message = PhpBundle.message("debug.cannot.map.local.file");

      getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, message);
    }
    else if (getDebugProcess().isConnected()) {
      // The breakpoint stays in whatever set it was in until the callback reports an id, so one
      // replayed from the pending set remains pending meanwhile.
      getDebugProcess().registerBreakpoint(remoteFilePath, breakpoint.getLine(), breakpoint.getCondition(),
                                           new PhpDebugProcess.RegisterBreakpointCallback() {
                                             @Override
                                             public void registered(@NotNull String breakpointId) {
                                               // Moving it from the set to the map under one lock
                                               // keeps it in at most one collection at a time.
                                               synchronized (myLock) {
                                                 myUnregisteredBreakpoints.remove(breakpoint);
                                                 myRegisteredBreakpoints.put(breakpoint, breakpointId);
                                               }
                                               onRegistered(breakpoint);
                                             }

                                             @Override
                                             public void errorOccurred(@Nullable final String message) {
                                               // On failure the collections are left untouched, so
                                               // a pending breakpoint is retried on the next
                                               // replay.
                                               getDebugProcess().getSession()
                                                 .updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, message);
                                             }
                                           });
    } else {
      // Mapped but not connected: kept pending with its presentation unchanged.
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }
    }
  }

  /**
   * Subclass hook run after the map is updated and outside the lock; by default it marks the
   * breakpoint verified.
   */
  protected void onRegistered(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_verified_breakpoint, null);
  }

  @Override
  public void unregisterBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint, boolean temporary) {
    final String breakpointId;
    synchronized (myLock) {
      // Pending breakpoints were never sent to the engine, so dropping them locally is enough.
      if (myUnregisteredBreakpoints.remove(breakpoint)) {
        return;
      }

      if (!myDebugProcess.isConnected()) {
        // during disconnect, the breakpoint is only forgotten locally
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }
    }

    synchronized (myLock) {
      // Null when the engine never confirmed this breakpoint, for example while registration is
      // still in flight or after it failed.
      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }

    if (breakpointId == null) {
      return;
    }

    getDebugProcess().unregisterBreakpoint(breakpointId, new PhpDebugProcess.UnregisterBreakpointCallback() {
      @Override
      public void unregistered() {
        synchronized (myLock) {
          // The map entry goes only after the engine confirms; on error it stays, so
          // findBreakpoint can still return it.
          myRegisteredBreakpoints.removeValue(breakpointId);
        }
      }

      @Override
      public void errorOccurred(@Nullable String message) {}
    });
  }

  public P getDebugProcess() {
    synchronized (myLock) {
      return myDebugProcess;
    }
  }

  @Nullable
  public XLineBreakpoint<XBreakpointProperties> findBreakpoint(@NotNull XSourcePosition position) {
    synchronized (myLock) {
      // don't try calculate hash, just use simple iteration instead
      for (XLineBreakpoint<XBreakpointProperties> br : myRegisteredBreakpoints.keySet()) {
        XSourcePosition pos = br.getSourcePosition();
        if (pos != null &&
            position.getFile().getUrl().equalsIgnoreCase(pos.getFile().getUrl()) &&
            position.getLine() == pos.getLine()) {
          return br;
        }
      }
    }

    return null;
  }

  public void refresh() {
    synchronized (myLock) {
      // Forgets every engine id and marks each known breakpoint as plainly set, leaving all of
      // them pending for the next registerAllUnregisterBreakpoints.
      myUnregisteredBreakpoints.addAll(myRegisteredBreakpoints.keySet());
      myRegisteredBreakpoints.clear();

      for (XLineBreakpoint<XBreakpointProperties> breakpoint : myUnregisteredBreakpoints) {
        myDebugProcess.getSession().updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_set_breakpoint, null);
      }
    }
  }

  public void registerAllUnregisterBreakpoints() {
    final List<XLineBreakpoint<XBreakpointProperties>> toRegister;
    synchronized (myLock) {
      // Copy taken under the lock because registerBreakpoint adds to and removes from the set
      // while the loop runs and calls into the debug process without holding the lock.
      toRegister = new ArrayList<XLineBreakpoint<XBreakpointProperties>>(myUnregisteredBreakpoints);
    }
    for (XLineBreakpoint<XBreakpointProperties> bp : toRegister) {
      registerBreakpoint(bp);
    }
  }
}
