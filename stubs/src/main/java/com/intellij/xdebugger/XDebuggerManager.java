// Stand-in for the IDE platform's XDebuggerManager: a project's debug sessions and its breakpoint manager.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one manager per project in a weak map, each with its list of sessions and a current one.
 * start builds the session, lets the starter make its process, hands that process three fresh
 * action groups that are then dropped, and only afterwards lists the session and makes it current.
 * When a session stops it leaves the list, and if it was current, the last session still listed
 * becomes current, or null.
 */
public class XDebuggerManager {
  private static final Map<Project, XDebuggerManager> INSTANCES = new WeakHashMap<>();

  private final Project myProject;
  private final XBreakpointManager myBreakpointManager = new XBreakpointManager();
  private final List<XDebugSessionImpl> mySessions = new ArrayList<>();
  private XDebugSessionImpl myCurrentSession;

  private XDebuggerManager(@NotNull Project project) {
    myProject = project;
  }

  public static synchronized @NotNull XDebuggerManager getInstance(@NotNull Project project) {
    return INSTANCES.computeIfAbsent(project, XDebuggerManager::new);
  }

  public @NotNull XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  public synchronized @Nullable XDebugSession getCurrentSession() {
    return myCurrentSession;
  }

  public synchronized XDebugSession @NotNull [] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  public synchronized @NotNull <T extends XDebugProcess> List<? extends T> getDebugProcesses(@NotNull Class<T> processClass) {
    List<T> result = new ArrayList<>();
    for (XDebugSessionImpl session : mySessions) {
      XDebugProcess process = session.getDebugProcess();
      if (processClass.isInstance(process)) result.add(processClass.cast(process));
    }
    return result;
  }

  /** @param environment the run's ExecutionEnvironment; the stand-in reads nothing from it. */
  public @NotNull XDebugSession startSession(@NotNull Object environment, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    return start(null, null, starter);
  }

  /** @param runner the ProgramRunner and @param environment the ExecutionEnvironment of the run; neither is read here. */
  public @NotNull XDebugSession startSession(@NotNull Object runner, @NotNull Object environment,
                                             @Nullable RunContentDescriptor contentToReuse, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    return start(null, contentToReuse, starter);
  }

  public @NotNull XDebugSession startSessionAndShowTab(@NotNull String sessionName, @Nullable RunContentDescriptor contentToReuse,
                                                       boolean showToolWindowOnSuspendOnly, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    return start(sessionName, contentToReuse, starter);
  }

  /**
   * Here icon and showToolWindowOnSuspendOnly go unused, so this acts as the overload above.
   */
  public @NotNull XDebugSession startSessionAndShowTab(@NotNull String sessionName, @Nullable Icon icon,
                                                       @Nullable RunContentDescriptor contentToReuse,
                                                       boolean showToolWindowOnSuspendOnly, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    return start(sessionName, contentToReuse, starter);
  }

  /** Makes the session, lets the starter make its process, and makes it the current session. */
  private XDebugSession start(@Nullable String sessionName, @Nullable RunContentDescriptor contentToReuse,
                              @NotNull XDebugProcessStarter starter) throws ExecutionException {
    XDebugSessionImpl session = new XDebugSessionImpl(myProject, sessionName, contentToReuse, this::sessionStopped);
    session.init(starter.start(session));
    // As the session's debugger tab is set up: the process adds (and binds) its toolbar actions.
    session.getDebugProcess().registerAdditionalActions(new com.intellij.openapi.actionSystem.DefaultActionGroup(),
                                                        new com.intellij.openapi.actionSystem.DefaultActionGroup(),
                                                        new com.intellij.openapi.actionSystem.DefaultActionGroup());
    synchronized (this) {
      mySessions.add(session);
      myCurrentSession = session;
    }
    return session;
  }

  private synchronized void sessionStopped(@NotNull XDebugSessionImpl session) {
    mySessions.remove(session);
    if (myCurrentSession == session) myCurrentSession = mySessions.isEmpty() ? null : mySessions.get(mySessions.size() - 1);
  }
}
