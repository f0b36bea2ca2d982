/*
 * Tracks PHP line breakpoints for one debug process. Each breakpoint's local file is mapped to a
 * remote path and sent to the debug process. Breakpoints that cannot be sent yet wait in a pending
 * set; confirmed ones sit in a bidirectional map keyed to the id the process returned.
 * Registration is asynchronous: its callback moves the breakpoint from pending to registered,
 * marks it verified and may check, once per remote path, that the remote file exists. refresh puts
 * every registered breakpoint back into pending, and registerAllUnregisterBreakpoints resends the
 * pending ones. Both collections and the file-exists cache are guarded by myLock.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.ui.DebuggerIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLineBreakpointHandler<P extends PhpDebugProcess> extends XBreakpointHandler<XLineBreakpoint<XBreakpointProperties>> {
  private static final Logger LOG = Logger.getInstance(PhpLineBreakpointHandler.class);
  /**
   * Keyed by remote file path and filled only by the evaluation callback, so a path that already
   * has an answer is not evaluated again.
   */
  private final Map<String, Boolean> myFileExistsCache = new HashMap<String, Boolean>();
  private final P myDebugProcess;
  /**
   * Breakpoints waiting to be sent: unmapped files, breakpoints added while disconnected, and
   * those reset by refresh; only the registered callback takes one out and moves it to
   * myRegisteredBreakpoints.
   */
  private final Set<XLineBreakpoint<XBreakpointProperties>> myUnregisteredBreakpoints = new HashSet<XLineBreakpoint<XBreakpointProperties>>();
  // map from breakpoint to the id it was registered under
  protected final BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String> myRegisteredBreakpoints
    = new BidirectionalMap<XLineBreakpoint<XBreakpointProperties>, String>();

  /**
   * Guards the two breakpoint collections and the file cache, which debugger callbacks and IDE
   * calls touch from different threads.
   */
  private final Object myLock = new Object();

  public PhpLineBreakpointHandler(@NotNull P debugProcess) {
    super(PhpLineBreakpointType.class);

    myDebugProcess = debugProcess;
  }

  @Override
  public void registerBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    // Without a path mapper the breakpoint goes into neither collection, so
    // registerAllUnregisterBreakpoints will not retry it.
    PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
    if (pathMapper == null) {
      return;
    }

    final XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    if (sourcePosition == null) {
      return;
    }
    String localFileUrl = sourcePosition.getFile().getUrl();
    String remoteFilePath = pathMapper.getRemoteFilePath(localFileUrl);
    // An unmapped file stays pending so a later registerAllUnregisterBreakpoints retries it, and
    // it is shown as invalid meanwhile.
    if (remoteFilePath == null) {
      LOG.debug(PhpBundle.message("debug.log.cant.register.breakpoint.no.remote", localFileUrl));
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }
      String errorMessage = PhpBundle.message("debug.cannot.map.local.file");
      getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, DebuggerIcons.INVALID_BREAKPOINT_ICON, errorMessage);
    }
    else if (getDebugProcess().isConnected()) {
      getDebugProcess().registerBreakpoint(remoteFilePath, breakpoint.getLine(), breakpoint.getCondition(),
                                           new PhpDebugProcess.RegisterBreakpointCallback() {
                                             @Override
                                             public void registered(@NotNull String breakpointId) {
                                               synchronized (myLock) {
                                                 // Removal and insertion share one locked block, so
                                                 // no other thread sees the breakpoint in both
                                                 // collections.
                                                 myUnregisteredBreakpoints.remove(breakpoint);
                                                 myRegisteredBreakpoints.put(breakpoint, breakpointId);
                                               }
                                               // Called outside the lock because it updates the
                                               // session and may start an evaluation.
                                               onRegistered(breakpoint);
                                             }

                                             @Override
                                             public void errorOccurred(@Nullable String errorMessage) {
                                               // The collections are left as they were: a
                                               // breakpoint resent from the pending set stays
                                               // pending.
                                               getDebugProcess().getSession()
                                                 .updateBreakpointPresentation(breakpoint, DebuggerIcons.INVALID_BREAKPOINT_ICON, errorMessage);
                                             }
                                           });
    }
    else {
      // While disconnected the breakpoint is only queued; its icon is left as it is.
      synchronized (myLock) {
        myUnregisteredBreakpoints.add(breakpoint);
      }
    }
  }

  /**
   * Overridable hook run after the debug process confirms a breakpoint; the existence check runs
   * only when the project's debug settings enable it.
   */
  protected void onRegistered(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    getDebugProcess().getSession().updateBreakpointPresentation(breakpoint, DebuggerIcons.VERIFIED_BREAKPOINT_ICON, null);
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(getDebugProcess().getSession().getProject()).getState();
    if (state.isRemoteValidateBreakpointsWithFileExists()) {
      checkRemoteFileExists(breakpoint);
    }
  }

  @Override
  public void unregisterBreakpoint(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint, boolean temporary) {
    synchronized (myLock) {
      // A pending breakpoint was never sent, so dropping it locally is all that is needed.
      if (myUnregisteredBreakpoints.remove(breakpoint)) {
        return;
      }

      // With no connection there is nothing to tell the remote side, so the id is simply
      // forgotten.
      if (!myDebugProcess.isConnected()) {
        myRegisteredBreakpoints.remove(breakpoint);
        return;
      }
    }

    String breakpointId;
    synchronized (myLock) {
      breakpointId = myRegisteredBreakpoints.get(breakpoint);
    }

    if (breakpointId == null) { // breakpoint can't be registered if we don't have correct mappings
      return;
    }

    // The id mapping is removed only when the debug process confirms; on error the breakpoint
    // stays registered.
    getDebugProcess().unregisterBreakpoint(breakpointId, new PhpDebugProcess.UnregisterBreakpointCallback() {
      @Override
      public void unregistered() {
        synchronized (myLock) {
          myRegisteredBreakpoints.removeValue(breakpointId);
        }
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
      }
    });
  }

  @SuppressWarnings("unchecked")
  public P getDebugProcess() {
    synchronized (myLock) {
      return (P)myDebugProcess;
    }
  }

  @Nullable
  public XLineBreakpoint<XBreakpointProperties> findBreakpoint(@NotNull final XSourcePosition sourcePosition) {
    synchronized (myLock) {
      for (XLineBreakpoint<XBreakpointProperties> breakpoint : myRegisteredBreakpoints.keySet()) {
        XSourcePosition breakpointSourcePosition = breakpoint.getSourcePosition();
        if (breakpointSourcePosition != null &&
            sourcePosition.getFile().getUrl().equalsIgnoreCase(breakpointSourcePosition.getFile().getUrl()) &&
            sourcePosition.getLine() == breakpointSourcePosition.getLine()) {
          return breakpoint;
        }
      }

      return null;
    }
  }

  /**
   * Sends nothing to the debug process: the ids are discarded and every pending breakpoint,
   * including ones earlier shown as invalid, is reset to the enabled icon until it is registered
   * again.
   */
  public void refresh() {
    synchronized (myLock) {
      myUnregisteredBreakpoints.addAll(myRegisteredBreakpoints.keySet());
      myRegisteredBreakpoints.clear();
      for (XLineBreakpoint<XBreakpointProperties> breakpoint : myUnregisteredBreakpoints) {
        myDebugProcess.getSession().updateBreakpointPresentation(breakpoint, DebuggerIcons.ENABLED_BREAKPOINT_ICON, null);
      }
    }
  }

  public void registerAllUnregisterBreakpoints() {
    ArrayList<XLineBreakpoint<XBreakpointProperties>> toRegister;
    synchronized (myLock) {
      // The set is copied under the lock and iterated outside it, because the registered callback
      // removes entries from the live set.
      toRegister = new ArrayList<XLineBreakpoint<XBreakpointProperties>>(myUnregisteredBreakpoints);
    }
    for (XLineBreakpoint<XBreakpointProperties> breakpoint : toRegister) {
      registerBreakpoint(breakpoint);
    }
  }

  private void checkRemoteFileExists(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
    if (pathMapper == null) {
      return;
    }

    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    // The breakpoint was just registered, which needed both a source position and a remote path
    // mapping.
    assert sourcePosition != null;

    final String remoteFilePath = pathMapper.getRemoteFilePath(sourcePosition.getFile());
    assert remoteFilePath != null;

    Boolean fileExistsCachedValue;
    synchronized (myLock) {
      fileExistsCachedValue = myFileExistsCache.get(remoteFilePath);
    }
    if (fileExistsCachedValue == null) {
      // On a cache miss the debug process evaluates a PHP file-exists expression for the
      // normalized remote path; the answer is cached before the breakpoint is checked.
      getDebugProcess()
        .evalBoolean(PhpDebugUtil.getFileExistsExpression(PhpPathMapper.normalizePath(remoteFilePath)), new PhpDebugProcess.BooleanEvaluateCallback() {
          @Override
          public void evaluated(boolean fileExists) {
            synchronized (myLock) {
              myFileExistsCache.put(remoteFilePath, fileExists);
            }
            checkRemoteFileExists(breakpoint, remoteFilePath, fileExists);
          }

          @Override
          public void errorOccurred() {
          }
        });
    }
    else {
      checkRemoteFileExists(breakpoint, remoteFilePath, fileExistsCachedValue);
    }
  }

  private void checkRemoteFileExists(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint,
                                     @NotNull String remoteFilePath,
                                     boolean fileExists) {
    if (!fileExists) {
      boolean updatePresentation;
      synchronized (myLock) {
        // The answer may arrive after the breakpoint was unregistered or cleared by refresh, so
        // the warning is shown only if it is still registered.
        updatePresentation = myRegisteredBreakpoints.containsKey(breakpoint);
      }
      if (updatePresentation) {
        getDebugProcess().getSession()
          .updateBreakpointPresentation(breakpoint, DebuggerIcons.VERIFIED_WARNING_BREAKPOINT_ICON,
                                        PhpBundle.message("debug.remote.file.is.not.exists", remoteFilePath));
      }
    }
  }
}
