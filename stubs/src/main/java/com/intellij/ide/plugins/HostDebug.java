// Stand-in for the IDE's Debug action with a line breakpoint set in the editor's gutter, for the example host: "debug FILE
// LINE" sets a line breakpoint of the first registered line breakpoint type that may stand on that line (counted from 1),
// and runs the configuration that the registered producers make for the file with the Debug executor through the runner
// registered for it. At each stop of the session it prints the stack frames (file:line) and the variables of the top frame
// with their values, then resumes, until the script ends; the script's output and exit code are printed as for "run".
package com.intellij.ide.plugins;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class HostDebug {
  private HostDebug() {
  }

  /** Debugs the file with a breakpoint on the line (counted from 1), printing each stop; gives the exit code. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int debug(@NotNull String path, int line, @NotNull ClassLoader loader) throws Exception {
    PsiFile psiFile = ExampleHost.openFile(Path.of(path));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Project project = psiFile.getProject();
    VirtualFile file = psiFile.getVirtualFile();
    XLineBreakpointType type = null;
    for (Element entry : ExampleHost.descriptorEntries(loader, "xdebugger.breakpointType")) {
      Object candidate = ExampleHost.create("xdebugger.breakpointType", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      if (type == null && candidate instanceof XLineBreakpointType lineType && lineType.canPutAt(file, line - 1, project)) type = lineType;
    }
    if (type == null) throw new IllegalArgumentException("No line breakpoint can stand on " + path + ":" + line);
    XBreakpointProperties properties = type.createBreakpointProperties(file, line - 1);
    XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(type, file.getUrl(), line - 1, properties);
    RunnerAndConfigurationSettings settings = HostRun.configuration(new ConfigurationContext(psiFile), loader);
    if (settings == null) throw new IllegalArgumentException("No run configuration can be made from " + path);
    return HostRun.run(settings, DefaultDebugExecutor.getDebugExecutorInstance(), loader, () -> {
      XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
      if (session == null || !session.isSuspended()) return;
      printStop(session.getSuspendContext());
      session.resume();
    });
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
    CompletableFuture<XValueChildrenList> variables = new CompletableFuture<>();
    XValueChildrenList children = new XValueChildrenList();
    all.get(0).computeChildren(new XCompositeNode() {
      @Override
      public void addChildren(@NotNull XValueChildrenList list, boolean last) {
        for (int i = 0; i < list.size(); i++) children.add(list.getName(i), list.getValue(i));
        if (last) variables.complete(children);
      }

      @Override
      public void setErrorMessage(@NotNull String errorMessage) {
        variables.completeExceptionally(new IllegalStateException(errorMessage));
      }
    });
    XValueChildrenList list = variables.orTimeout(10, TimeUnit.SECONDS).join();
    for (int i = 0; i < list.size(); i++) {
      CompletableFuture<String> value = new CompletableFuture<>();
      list.getValue(i).computePresentation(new XValueNode() {
        @Override
        public void setPresentation(javax.swing.Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
          StringBuilder text = new StringBuilder();
          presentation.renderValue(text::append);
          value.complete((presentation.getType() == null ? "" : "{" + presentation.getType() + "} ") + text);
        }

        @Override
        public boolean isObsolete() {
          return false;
        }

        @Override
        public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
        }
      }, XValuePlace.TREE);
      System.out.println("  " + list.getName(i) + " = " + value.orTimeout(10, TimeUnit.SECONDS).join());
    }
  }

  private static String position(XSourcePosition position) {
    return position == null ? "?" : position.getFile().getPath() + ":" + (position.getLine() + 1);
  }
}
