// Stand-in for the IDE platform's XDebugSessionImpl: a debug session keeping the state its process sets, with no window.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XDebugSessionImpl implements XDebugSession {
  private final Project myProject;
  private final String mySessionName;
  private RunContentDescriptor myRunContentDescriptor;
  private final Consumer<XDebugSessionImpl> myOnStop;
  private final List<XDebugSessionListener> myListeners = new CopyOnWriteArrayList<>();
  private XDebugProcess myDebugProcess;
  private volatile XSuspendContext mySuspendContext;
  private volatile XStackFrame myCurrentFrame;
  private volatile boolean myStopped;
  private volatile boolean myPauseActionSupported = true;
  private final List<String> myStatesShown = new CopyOnWriteArrayList<>();

  public XDebugSessionImpl(@NotNull Project project, @Nullable String sessionName, @Nullable RunContentDescriptor contentToReuse,
                           @NotNull Consumer<XDebugSessionImpl> onStop) {
    myProject = project;
    mySessionName = sessionName;
    myRunContentDescriptor = contentToReuse;
    myOnStop = onStop;
  }

  /** Takes the process the starter made: the session's tab shows the console the process makes and runs its process; the
   * process hears that the session is set up and gets the breakpoints of the types it handles that are set in the project. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void init(@NotNull XDebugProcess process) {
    myDebugProcess = process;
    if (myRunContentDescriptor == null) {
      com.intellij.execution.ui.ExecutionConsole console = process.createConsole();
      myRunContentDescriptor = new RunContentDescriptor(console instanceof ConsoleView view ? view : null, process.getProcessHandler(), null,
                                                        mySessionName);
    }
    myStatesShown.add(process.getCurrentStateMessage());
    process.sessionInitialized();
    com.intellij.xdebugger.breakpoints.XBreakpoint<?>[] breakpoints =
      com.intellij.xdebugger.XDebuggerManager.getInstance(myProject).getBreakpointManager().getAllBreakpoints();
    for (com.intellij.xdebugger.breakpoints.XBreakpointHandler handler : process.getBreakpointHandlers()) {
      for (com.intellij.xdebugger.breakpoints.XBreakpoint<?> breakpoint : breakpoints) {
        if (breakpoint.isEnabled() && handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) handler.registerBreakpoint(breakpoint);
      }
    }
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull XDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public @Nullable XSuspendContext getSuspendContext() {
    return mySuspendContext;
  }

  @Override
  public @Nullable XStackFrame getCurrentStackFrame() {
    return myCurrentFrame;
  }

  @Override
  public @Nullable XSourcePosition getCurrentPosition() {
    XStackFrame frame = myCurrentFrame;
    return frame == null ? null : frame.getSourcePosition();
  }

  @Override
  public @Nullable XSourcePosition getTopFramePosition() {
    XSuspendContext context = mySuspendContext;
    XExecutionStack stack = context == null ? null : context.getActiveExecutionStack();
    XStackFrame top = stack == null ? null : stack.getTopFrame();
    return top == null ? null : top.getSourcePosition();
  }

  @Override
  public boolean isSuspended() {
    return mySuspendContext != null;
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  public boolean isPauseActionSupported() {
    return myPauseActionSupported;
  }

  @Override
  public void setPauseActionSupported(boolean isSupported) {
    myPauseActionSupported = isSupported;
  }

  @Override
  public void positionReached(@NotNull XSuspendContext suspendContext) {
    mySuspendContext = suspendContext;
    XExecutionStack stack = suspendContext.getActiveExecutionStack();
    myCurrentFrame = stack == null ? null : stack.getTopFrame();
    for (XDebugSessionListener listener : myListeners) listener.sessionPaused();
  }

  /** With no one to show the stop to, a reached breakpoint suspends like a step. */
  @Override
  public boolean breakpointReached(@NotNull XBreakpoint<?> breakpoint, @Nullable String evaluatedLogExpression,
                                   @NotNull XSuspendContext suspendContext) {
    positionReached(suspendContext);
    return true;
  }

  /** Resumes the process; a process that starts halted (before its first line, with no suspend context) starts running. */
  @Override
  public void resume() {
    if (!myStopped) myDebugProcess.resume(leaveStop());
  }

  /** Breakpoints on the way stop the step; muting them for it (ignoreBreakpoints) is not done here. */
  @Override
  public void stepOver(boolean ignoreBreakpoints) {
    if (ignoreBreakpoints) throw new UnsupportedOperationException("Stepping over with the breakpoints muted");
    if (!myStopped) myDebugProcess.startStepOver(leaveStop());
  }

  @Override
  public void stepInto() {
    if (!myStopped) myDebugProcess.startStepInto(leaveStop());
  }

  @Override
  public void stepOut() {
    if (!myStopped) myDebugProcess.startStepOut(leaveStop());
  }

  /** The session runs again; gives the context it was suspended in, which the process's command starts from. */
  private @Nullable XSuspendContext leaveStop() {
    XSuspendContext context = mySuspendContext;
    mySuspendContext = null;
    myCurrentFrame = null;
    for (XDebugSessionListener listener : myListeners) listener.sessionResumed();
    return context;
  }

  @Override
  public void stop() {
    if (myStopped) return;
    myStopped = true;
    mySuspendContext = null;
    myCurrentFrame = null;
    myDebugProcess.stop();
    // As the session's tab stays while the processes its console (or each of a duplex console's two) shows still print, the
    // run ends once they have ended.
    Thread end = new Thread(() -> {
      ConsoleView view = getConsoleView();
      List<ConsoleView> shown = view instanceof com.intellij.execution.console.DuplexConsoleView<?, ?> duplex
                                ? List.of(duplex.getPrimaryConsoleView(), duplex.getSecondaryConsoleView()) : java.util.Collections.singletonList(view);
      for (ConsoleView console : shown) {
        if (console instanceof com.intellij.execution.impl.ConsoleViewImpl impl) impl.waitForProcesses(myDebugProcess.getProcessHandler());
      }
      myDebugProcess.getProcessHandler().destroyProcess();
    }, "debug session end");
    end.setDaemon(true);
    end.start();
    for (XDebugSessionListener listener : myListeners) listener.sessionStopped();
    myOnStop.accept(this);
  }

  @Override
  public void addSessionListener(@NotNull XDebugSessionListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeSessionListener(@NotNull XDebugSessionListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public @NotNull RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  @Override
  public @Nullable ConsoleView getConsoleView() {
    return myRunContentDescriptor.getExecutionConsole();
  }

  /** Redraws the debugger's views; there are none here, but the state text the session's tab shows is kept. */
  @Override
  public void rebuildViews() {
    if (myDebugProcess != null) myStatesShown.add(myDebugProcess.getCurrentStateMessage());
  }

  /** The state texts the session's tab has shown, the first as it opened. */
  public @NotNull List<String> getStatesShown() {
    return myStatesShown;
  }

  /** Shows a breakpoint as verified or invalid in the editor gutter; there is no gutter here. */
  @Override
  public void updateBreakpointPresentation(@NotNull XLineBreakpoint<?> breakpoint, @Nullable Icon icon, @Nullable String errorMessage) {
  }

  /** Shows a balloon in the debugger window; there is none here. */
  @Override
  public void reportMessage(@NotNull String message, @NotNull MessageType type) {
  }
}
