// Stand-in for the IDE's Debug action with a breakpoint set, for the example host: "debug FILE LINE [COMMAND...]" sets a line
// breakpoint of the first registered line breakpoint type that may stand on that line (counted from 1); "debug FILE
// exception:NAME [COMMAND...]" adds, as the breakpoints dialog's "+" does, a breakpoint of the registered exception breakpoint
// type, NAME typed into the dialog it shows. It runs the configuration that the registered producers make for the file with
// the Debug executor through the runner registered for it. At each stop of the session it prints the stack frames
// (file:line) and the variables of the top frame with their values, then takes the next commands: "eval:EXPR" evaluates
// EXPR with the top frame's evaluator and prints its value, "action:ID[:VARIABLE]" performs the registered action of that
// id there (with the project and, where VARIABLE names a node of the top frame's variables, its children named after a
// '/', that node selected in the variables tree) and prints what it copied or the toggle's new state, "over", "into" and
// "out" step, and with none left it resumes, until the script ends; the script's output and exit code are printed as for
// "run".
package com.intellij.ide.plugins;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class HostDebug {
  private HostDebug() {
  }

  /** Debugs the file with a breakpoint on the line (counted from 1) or on exception:NAME, printing each stop and taking the
   * commands at the stops; gives the exit code. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int debug(@NotNull String path, @NotNull String place, @NotNull List<String> commands, @NotNull ClassLoader loader)
    throws Exception {
    for (String command : commands) {
      if (!command.startsWith("eval:") && !command.startsWith("action:") && !List.of("over", "into", "out").contains(command)) throw new IllegalArgumentException("No command " + command);
    }
    PsiFile psiFile = ExampleHost.openFile(Path.of(path));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Project project = psiFile.getProject();
    VirtualFile file = psiFile.getVirtualFile();
    boolean exception = place.startsWith("exception:");
    int line = exception ? 0 : Integer.parseInt(place);
    XLineBreakpointType lineType = null;
    XBreakpoint<?> added = null;
    for (Element entry : ExampleHost.descriptorEntries(loader, "xdebugger.breakpointType")) {
      Object candidate = ExampleHost.create("xdebugger.breakpointType", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      if (!exception && lineType == null && candidate instanceof XLineBreakpointType type && type.canPutAt(file, line - 1, project)) lineType = type;
      // The "+" menu lists the types by title; the user picks the exception breakpoints.
      if (exception && added == null && !(candidate instanceof XLineBreakpointType) &&
          ((XBreakpointType<?, ?>)candidate).getTitle().toLowerCase(java.util.Locale.ROOT).contains("exception")) {
        DialogWrapper.typedByUser = place.substring("exception:".length());
        added = ((XBreakpointType<?, ?>)candidate).addBreakpoint(project, null);
        DialogWrapper.typedByUser = null;
      }
    }
    if (exception && added == null) throw new IllegalArgumentException("No exception breakpoint could be added for " + place);
    if (!exception && lineType == null) throw new IllegalArgumentException("No line breakpoint can stand on " + path + ":" + line);
    if (!exception) {
      XBreakpointProperties properties = lineType.createBreakpointProperties(file, line - 1);
      XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(lineType, file.getUrl(), line - 1, properties);
    }
    RunnerAndConfigurationSettings settings = HostRun.configuration(new ConfigurationContext(psiFile), loader);
    if (settings == null) throw new IllegalArgumentException("No run configuration can be made from " + path);
    Deque<String> pending = new ArrayDeque<>(commands);
    XSuspendContext[] shown = {null};
    return HostRun.run(settings, DefaultDebugExecutor.getDebugExecutorInstance(), loader, () -> {
      XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
      if (session == null || !session.isSuspended()) return;
      if (shown[0] != session.getSuspendContext()) printStop(shown[0] = session.getSuspendContext());
      while (pending.peek() != null && pending.peek().startsWith("eval:")) evaluate(session, pending.poll().substring("eval:".length()));
      if (pending.peek() != null && pending.peek().startsWith("action:")) {
        // The next commands wait until the user sees whether the action moved the debugger on (the skip list's steps out).
        perform(session, pending.poll().substring("action:".length()), project);
        return;
      }
      String command = pending.poll();
      if ("over".equals(command)) session.stepOver(false);
      else if ("into".equals(command)) session.stepInto();
      else if ("out".equals(command)) session.stepOut();
      else session.resume();
    });
  }

  /** Performs the registered action ID[:VARIABLE] at the stop, as from the debugger tab's toolbar or the variables tree's menu. */
  private static void perform(@NotNull XDebugSession session, @NotNull String step, @NotNull Project project) {
    String[] parts = step.split(":", 2);
    com.intellij.openapi.actionSystem.AnAction action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(parts[0]);
    if (action == null) throw new IllegalArgumentException("No action is registered with the id " + parts[0]);
    com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl node = null;
    nodes: for (String name : parts.length > 1 ? parts[1].split("/") : new String[0]) {
      XStackFrame frame = session.getCurrentStackFrame();
      XValueChildrenList children = children(node == null ? frame::computeChildren : node.getValueContainer()::computeChildren);
      for (int i = 0; i < children.size(); i++) {
        if (!children.getName(i).equals(name)) continue;
        node = new com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl(name, children.getValue(i));
        continue nodes;
      }
      throw new IllegalArgumentException("No variable " + parts[1] + " at the stop");
    }
    com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl selected = node;
    com.intellij.openapi.actionSystem.DataContext dataContext = dataId ->
      com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.is(dataId) ? project
      : com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase.SELECTED_NODE.is(dataId) ? selected : null;
    com.intellij.openapi.actionSystem.AnActionEvent event =
      new com.intellij.openapi.actionSystem.AnActionEvent(dataContext, "DebuggerToolbar", new com.intellij.openapi.actionSystem.Presentation(), true);
    action.update(event);
    if (!event.getPresentation().isEnabled()) {
      System.out.println("  " + parts[0] + " is not available here");
      return;
    }
    Object before = com.intellij.openapi.ide.CopyPasteManager.getInstance().getContents();
    action.actionPerformed(event);
    Object after = com.intellij.openapi.ide.CopyPasteManager.getInstance().getContents();
    if (after != before && after instanceof java.awt.datatransfer.StringSelection copied) {
      try {
        System.out.println("  " + parts[0] + " copied " + copied.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor));
      }
      catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    }
    if (action instanceof com.intellij.openapi.actionSystem.ToggleAction toggle) {
      System.out.println("  " + parts[0] + " is " + (toggle.isSelected(event) ? "on" : "off"));
    }
  }

  /** The children of a frame or value, as the variables tree lists them. */
  private static XValueChildrenList children(@NotNull java.util.function.Consumer<XCompositeNode> container) {
    CompletableFuture<XValueChildrenList> result = new CompletableFuture<>();
    XValueChildrenList children = new XValueChildrenList();
    container.accept(new XCompositeNode() {
      @Override
      public void addChildren(@NotNull XValueChildrenList list, boolean last) {
        for (int i = 0; i < list.size(); i++) children.add(list.getName(i), list.getValue(i));
        if (last) result.complete(children);
      }

      @Override
      public void setErrorMessage(@NotNull String errorMessage) {
        result.completeExceptionally(new IllegalStateException(errorMessage));
      }
    });
    return result.orTimeout(10, TimeUnit.SECONDS).join();
  }

  /** Evaluates the expression as the Evaluate dialog does, with the evaluator of the session's current (top) frame. */
  private static void evaluate(@NotNull XDebugSession session, @NotNull String expression) {
    XStackFrame frame = session.getCurrentStackFrame();
    XDebuggerEvaluator evaluator = frame == null ? null : frame.getEvaluator();
    if (evaluator == null) throw new IllegalStateException("No evaluator at the stop");
    CompletableFuture<XValue> result = new CompletableFuture<>();
    evaluator.evaluate(expression, new XDebuggerEvaluator.XEvaluationCallback() {
      @Override
      public void evaluated(@NotNull XValue value) {
        result.complete(value);
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        result.completeExceptionally(new IllegalStateException(errorMessage));
      }
    }, session.getCurrentPosition());
    try {
      System.out.println("  " + expression + " = " + presentation(result.orTimeout(10, TimeUnit.SECONDS).join()));
    }
    catch (java.util.concurrent.CompletionException e) {
      System.out.println("  " + expression + ": " + e.getCause().getMessage());
    }
  }

  /** Prints the frames of the stop and the variables of its top frame. */
  private static void printStop(XSuspendContext context) {
    XExecutionStack stack = context == null ? null : context.getActiveExecutionStack();
    if (stack == null) return;
    CompletableFuture<List<XStackFrame>> frames = new CompletableFuture<>();
    List<XStackFrame> found = new ArrayList<>();
    stack.computeStackFrames(0, (stackFrames, last) -> {
      found.addAll(stackFrames);
      if (last) frames.complete(found);
    });
    List<XStackFrame> all = frames.orTimeout(10, TimeUnit.SECONDS).join();
    System.out.println("Stopped at " + position(all.isEmpty() ? null : all.get(0).getSourcePosition()));
    for (XStackFrame frame : all) System.out.println("  frame " + position(frame.getSourcePosition()));
    if (all.isEmpty()) return;
    XValueChildrenList list = children(all.get(0)::computeChildren);
    for (int i = 0; i < list.size(); i++) System.out.println("  " + list.getName(i) + " = " + presentation(list.getValue(i)));
  }

  /** The value as the debugger's tree shows it: {type} value (an array or object only its {type}). */
  private static String presentation(@NotNull XValue xValue) {
    CompletableFuture<String> value = new CompletableFuture<>();
    xValue.computePresentation(new XValueNode() {
      @Override
      public void setPresentation(javax.swing.Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
        StringBuilder text = new StringBuilder();
        presentation.renderValue(text::append);
        value.complete(presentation.getType() == null ? text.toString() : ("{" + presentation.getType() + "} " + text).stripTrailing());
      }

      @Override
      public boolean isObsolete() {
        return false;
      }

      @Override
      public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
      }
    }, XValuePlace.TREE);
    return value.orTimeout(10, TimeUnit.SECONDS).join();
  }

  private static String position(XSourcePosition position) {
    return position == null ? "?" : position.getFile().getPath() + ":" + (position.getLine() + 1);
  }
}
