/*
 * Defines the "php" line breakpoint type. It decides which lines accept a breakpoint, supplies the
 * editors provider for its breakpoints, and forwards popup actions to a running PHP debug process.
 * canPutAt allows a line only in a file of the PHP file type with a loadable document, and only
 * when at least one element on that line lies inside a PHP PSI element. Whitespace and anything
 * inside a comment are ignored. Breakpoints of this type carry no properties of their own.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLineBreakpointType extends XLineBreakpointType<XBreakpointProperties> {
  /**
   * getInstance returns the instance registered with the breakpoint type extension point rather
   * than this field.
   */
  public static final PhpLineBreakpointType INSTANCE = new PhpLineBreakpointType();

  private final XDebuggerEditorsProvider myEditorsProvider = new PhpDebuggerEditorsProvider();

  @NotNull
  public static PhpLineBreakpointType getInstance() {
    return EXTENSION_POINT_NAME.findExtension(PhpLineBreakpointType.class);
  }

  @Nullable
  public static XLineBreakpoint<XBreakpointProperties> findBreakpointAtLine(@NotNull Project project,
                                                                            @NotNull VirtualFile file,
                                                                            int line) {
    // Delegates to the project's breakpoint manager, restricted to this type.
    XBreakpointManager breakpointManager = XDebuggerManager.getInstance(project).getBreakpointManager();
    //noinspection unchecked
    return breakpointManager.findBreakpointAtLine(PhpLineBreakpointType.getInstance(), file, line);
  }

  protected PhpLineBreakpointType() {
    super("php", PhpBundle.message("debug.php.line.breakpoint.title"));
  }

  public XBreakpointProperties createBreakpointProperties(@NotNull VirtualFile file, int line) {
    // Returns null for every file and line: this type has no custom properties.
    return null;
  }

  @Override
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint,
                                                     @NotNull Project project) {
    return myEditorsProvider;
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    if (!PhpFileType.INSTANCE.equals(file.getFileType())) {
      return false;
    }

    // With no document for the file, no breakpoint can be placed.
    Document document = FileDocumentManager.getInstance().getDocument(file);
    return document != null && containsPhpElement(document, line, project);
  }

  private static boolean containsPhpElement(@NotNull final Document document,
                                            final int line,
                                            @NotNull final Project project) {
    // Held in a Ref so the anonymous processor can set it.
    final Ref<Boolean> result = Ref.create(false);
    XDebuggerUtil.getInstance().iterateLine(project, document, line, new Processor<PsiElement>() {
      @Override
      public boolean process(PsiElement element) {
        // getParentOfType with strict false also tests the element itself, so a comment token or
        // anything nested in one is skipped.
        if (element instanceof PsiWhiteSpace || PsiTreeUtil.getParentOfType(element, PsiComment.class, false) != null) {
          return true;
        }

        // The first element inside PHP code settles the answer and stops the scan; a line holding
        // only spaces and a // comment ends with false.
        if (PsiTreeUtil.getParentOfType(element, PhpPsiElement.class, false) != null) {
          result.set(true);
          return false;
        }

        // Any other element does not decide the result, so the scan moves on.
        return true;
      }
    });
    return result.get();
  }

  @Override
  public String getBreakpointsDialogHelpTopic() {
    return "reference.dialogs.breakpoints";
  }

  @Override
  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint,
                                                                @Nullable XDebugSession session) {
    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    // Extra actions come only from a session running a PHP debug process and only for a breakpoint
    // with a source position; otherwise the default list is used.
    if (session != null && sourcePosition != null) {
      XDebugProcess debugProcess = session.getDebugProcess();
      if (debugProcess instanceof PhpDebugProcess) {
        return ((PhpDebugProcess)debugProcess).getAdditionalBreakpointPopupMenuActions(breakpoint);
      }
    }

    return super.getAdditionalPopupMenuActions(breakpoint, session);
  }
}
