// Stand-in for the IDE platform's XDebugProcess: the language side of a debug session (stepping, breakpoints, console).
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebugProcess {
  private final XDebugSession mySession;
  private ProcessHandler myProcessHandler;

  protected XDebugProcess(@NotNull XDebugSession session) {
    mySession = session;
  }

  public final @NotNull XDebugSession getSession() {
    return mySession;
  }

  public abstract @NotNull XDebuggerEditorsProvider getEditorsProvider();

  public XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    return new XBreakpointHandler<?>[0];
  }

  /** The evaluator of the session's current frame; null while the program runs. */
  public @Nullable XDebuggerEvaluator getEvaluator() {
    XStackFrame frame = mySession.getCurrentStackFrame();
    return frame == null ? null : frame.getEvaluator();
  }

  /** Called once the session has its tab. */
  public void sessionInitialized() {
  }

  public @Nullable XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return null;
  }

  public abstract void startStepOver(@Nullable XSuspendContext context);

  public void startForceStepInto(@Nullable XSuspendContext context) {
    startStepInto(context);
  }

  public abstract void startStepInto(@Nullable XSuspendContext context);

  public abstract void startStepOut(@Nullable XSuspendContext context);

  public abstract void stop();

  public abstract void resume(@Nullable XSuspendContext context);

  public abstract void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context);

  /** Adds the process's own actions to the debugger tool window's toolbars; there is none here. */
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar,
                                        @NotNull DefaultActionGroup settings) {
  }

  public @Nullable XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return null;
  }

  /** The handler the session's run shows; a handler with no OS process unless a subclass gives one. */
  public @NotNull ProcessHandler getProcessHandler() {
    if (myProcessHandler == null) myProcessHandler = new DefaultDebugProcessHandler();
    return myProcessHandler;
  }

  /** The console the session's tab shows; without the IDE there is no tab, so an empty one. */
  public @NotNull ExecutionConsole createConsole() {
    return new ExecutionConsole() {
      @Override
      public javax.swing.JComponent getComponent() {
        return null;
      }

      @Override
      public javax.swing.JComponent getPreferredFocusableComponent() {
        return null;
      }

      @Override
      public void dispose() {
      }
    };
  }

  /** The text the debugger tool window shows while the session is running. */
  public String getCurrentStateMessage() {
    return "Connected";
  }
}
