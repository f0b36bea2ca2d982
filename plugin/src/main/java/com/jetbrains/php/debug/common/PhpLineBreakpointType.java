/*
 * Decides on which lines a plain PHP line breakpoint may be placed, and lets a running
 * PhpDebugProcess add popup actions to it. canPutAt first treats template files and files matching
 * a non-default PHP association, using isAssociatedWithPhpFileType and isEmptyLine. It then falls
 * back to real PHP files and PHP scratches, and in both cases the final answer comes from the base
 * class's findPhpPsiElementByCondition.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.template.PhpTemplateLanguagePathMapper;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLineBreakpointType extends PhpLineBreakpointTypeBase<XBreakpointProperties> {
  public static final PhpLineBreakpointType INSTANCE = new PhpLineBreakpointType();

  /**
   * Resolves the type registered through the breakpoint extension point and fails if none is
   * found; findBreakpointAtLine uses this rather than INSTANCE.
   */
  public static @NotNull PhpLineBreakpointType getInstance() {
    return XBreakpointType.EXTENSION_POINT_NAME.findExtensionOrFail(PhpLineBreakpointType.class);
  }

  public static @Nullable XLineBreakpoint<XBreakpointProperties> findBreakpointAtLine(@NotNull Project project,
                                                                                      @NotNull VirtualFile file,
                                                                                      int line) {
    // Runs inside a read action, so callers need not hold the read lock; returns null when no
    // breakpoint of this type is on that line of the file.
    return ReadAction.compute(() -> XDebuggerManager.getInstance(project).getBreakpointManager().findBreakpointAtLine(getInstance(), file, line));
  }

  private PhpLineBreakpointType() {
    super("php", PhpBundle.message("debug.php.line.breakpoint.title"), new PhpDebuggerEditorsProvider());
  }

  /**
   * True only when the file has an extension other than the PHP default one and its name is
   * accepted by one of the patterns associated with the PHP file type. A file with no extension or
   * with the default extension returns false, so ordinary PHP files skip the first branch of
   * canPutAt.
   */
  private static boolean isAssociatedWithPhpFileType(@NotNull VirtualFile file) {
    List<FileNameMatcher> extensions = FileTypeManager.getInstance().getAssociations(PhpFileType.INSTANCE);
    String fileExt = file.getExtension();
    String name = file.getName();
    if (fileExt == null || fileExt.equals(PhpFileType.INSTANCE.getDefaultExtension())) {
      return false;
    }

    for (FileNameMatcher ext : extensions) {
      if (ext.acceptsCharSequence(name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A file with no document counts as empty. The visitor returns false at the first element that
   * is not whitespace, which ends the walk, so a line that holds only whitespace or no elements at
   * all counts as empty.
   */
  private static boolean isEmptyLine(@NotNull VirtualFile file, Project project, int line) {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) {
      return true;
    }
    Ref<Boolean> nonWhiteSpace = new Ref<>(false);
    XDebuggerUtil.getInstance().iterateLine(project, document, line, element -> {
      if (!(element instanceof PsiWhiteSpace)) {
        nonWhiteSpace.set(true);
        return false;
      }
      return true;
    });
    return !nonWhiteSpace.get();
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    // In template or associated files, any non-empty line is accepted at once; an empty line is
    // examined further only when the file is also a real PHP file or a scratch.
    if (PhpTemplateLanguagePathMapper.isTemplateFile(file) || isAssociatedWithPhpFileType(file)) {
      if (!isEmptyLine(file, project, line)) {
        return true;
      }
      if (!FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE) && !PhpRunUtil.isPhpScratch(project, file)) {
        return false;
      }

      // The first condition accepts every element. The second matches declarations of functions
      // that are not methods of anonymous classes, interfaces or traits, which is the test
      // PhpLineMethodBreakpointType accepts with. Each cast to Function runs only after
      // isFunctionDeclaration returned true, because && short-circuits.
      return findPhpPsiElementByCondition(file,
                                          line,
                                          project,
                                          element -> true,
                                          element -> isFunctionDeclaration(element) && !isMethodOfAnonymousClass(((Function)element.getParent())) &&
                                                     !isMethodInInterface(((Function)element.getParent())) &&
                                                     !isMethodInTrait(((Function)element.getParent()))) != null;
    }
    else if (FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE) || PhpRunUtil.isPhpScratch(project, file)) {
      // Real PHP files and scratches that were not handled above go through the same element
      // search.
      return findPhpPsiElementByCondition(file,
                                          line,
                                          project,
                                          element -> true,
                                          element -> isFunctionDeclaration(element) && !isMethodOfAnonymousClass(((Function)element.getParent())) &&
                                                     !isMethodInInterface(((Function)element.getParent())) &&
                                                     !isMethodInTrait(((Function)element.getParent()))) != null;
    }
    return false;
  }

  @Override
  public String getBreakpointsDialogHelpTopic() {
    return "reference.dialogs.breakpoints";
  }

  @Override
  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint,
                                                                @Nullable XDebugSession currentSession) {
    // Actions come from the debug process only while a session is running and the breakpoint has a
    // resolved position; otherwise the superclass defaults are returned.
    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    if (currentSession != null && sourcePosition != null) {
      XDebugProcess debugProcess = currentSession.getDebugProcess();
      if (debugProcess instanceof PhpDebugProcess) {
        return ((PhpDebugProcess)debugProcess).getAdditionalBreakpointPopupMenuActions(breakpoint);
      }
    }
    return super.getAdditionalPopupMenuActions(breakpoint, currentSession);
  }
}
