/*
 * Lets a PHP debugger value navigate from its runtime variable back to source. Subclasses supply
 * the value data, the debug session and findTargetElement, for which findTargetVariable and
 * findTargetField are helpers. This class turns the found PSI element into an XSourcePosition on
 * the UI thread. computeInlineDebuggerData asks for the "nearest" variant, which moves that
 * position to the closest usage line above the current execution line. The value's PHP type is
 * computed once and cached. It also drives navigation to the type's class declaration, which
 * prefers a class from the same content root or module as the top frame file.
 */
package com.jetbrains.php.debug.common;

import com.intellij.codeInsight.daemon.impl.IdentifierHighlighterPass;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XNavigatable;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNavigatableValue extends PhpValue implements PhpRuntimeVariable {

  /**
   * Filled lazily by getType from calculateType and never reset, so calculateType runs at most
   * once per value; the synchronized getter keeps concurrent callers from computing it twice.
   */
  @Nullable private PhpType myCachedVariableType;

  public abstract void processFullValue(@NotNull PhpEvaluationResultProcessor processor);

  @Nullable
  public abstract Map<String, String> getLoadedChildren();

  @NotNull
  public abstract String getPresentableValue();

  protected abstract boolean isArray();

  protected abstract boolean isObject();

  protected abstract List<String> getChildren(int maxCount);

  protected abstract int getChildrenCount();

  protected abstract XDebugSession getSession();

  public abstract String getShortName();

  @Override
  @NotNull
  public synchronized PhpType getType() {
    if (myCachedVariableType == null) {
      myCachedVariableType = calculateType();
    }
    return myCachedVariableType;
  }

  @NotNull
  protected abstract PhpType calculateType();

  @Override
  @NotNull
  protected XValuePresentation defaultPresentation(@NotNull String value, @Nullable String type) {
    return new PhpCompactValuePresentation(value, type);
  }

  @Override
  public void computeSourcePosition(@NotNull XNavigatable navigatable) {
    computeSourcePosition(navigatable, false);
  }

  /**
   * The work is posted with invokeLater, so the navigatable is answered asynchronously. It
   * receives null when the session, current frame, selected editor, current position or target
   * element is missing. Otherwise it receives the element's offset, and when nearest is true a
   * second call follows with the nearest usage line.
   */
  public void computeSourcePosition(@NotNull XNavigatable navigatable, boolean nearest) {
    ApplicationManager.getApplication().invokeLater(() -> {
      XDebugSession debugSession = getSession();
      if (debugSession != null) {
        XStackFrame stackFrame = debugSession.getCurrentStackFrame();
        if (stackFrame != null) {
          final Project project = debugSession.getProject();
          final XSourcePosition position = debugSession.getCurrentPosition();
          final Editor editor = ((FileEditorManagerImpl)FileEditorManager.getInstance(project)).getSelectedTextEditor(true);
          if (editor != null && position != null) {
            final PsiElement element = findTargetElement(project, position, editor);
            if (element != null) {
              final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
              navigatable.setSourcePosition(XDebuggerUtil.getInstance().createPositionByOffset(virtualFile, element.getTextOffset()));
              if (nearest) {
                // This second call replaces the exact offset; findNearestPosition may return null,
                // in which case the navigatable ends up with null even though an element was
                // found.
                navigatable.setSourcePosition(findNearestPosition(element));
              }
              return;
            }
          }
        }
      }
      navigatable.setSourcePosition(null);
    });
  }

  @NotNull
  @Override
  public ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
    // The callback is handed every position computeSourcePosition delivers with nearest set,
    // possibly twice; YES is returned at once because the data arrives later on the UI thread.
    this.computeSourcePosition(new XNavigatable() {
      @Override
      public void setSourcePosition(@Nullable final XSourcePosition sourcePosition) {
        callback.computed(sourcePosition);
      }
    }, true);

    return ThreeState.YES;
  }

  @Nullable
  protected abstract PsiElement findTargetElement(@NotNull final Project project, @NotNull final XSourcePosition position,
                                                  @NotNull final Editor editor);

  @Nullable
  protected PsiElement findTargetVariable(@NotNull final Project project, @NotNull final XSourcePosition position,
                                          @NotNull final Editor editor, @NotNull String name) {
    final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    // The search only runs when the editor shows the file of the current execution position, since
    // the position's offset is only meaningful within that document.
    if (psiFile != null && psiFile.getVirtualFile().equals(position.getFile())) {
      final ASTNode node = psiFile.getNode().findLeafElementAt(position.getOffset());
      if (node == null) return null;
      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(node.getPsi());
      if (scopeHolder != null) {
        // Debugger names carry a leading "$" that PSI declarations lack, so "$count" is looked up
        // as "count"; the first declaration the set yields is returned.
        Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarationsByScope(scopeHolder, false, StringUtil.trimStart(name, "$"));
        if (!declarations.isEmpty()) {
          return declarations.iterator().next();
        }
      }
    }
    return null;
  }

  @Nullable
  protected PsiElement findTargetField(@NotNull final Project project, @NotNull final XSourcePosition position,
                                       @NotNull final Editor editor, @NotNull String name) {
    final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (psiFile != null && psiFile.getVirtualFile().equals(position.getFile())) {
      final ASTNode node = psiFile.getNode().findLeafElementAt(position.getOffset());
      if (node == null) return null;
      // Climbs from the leaf at the execution offset to the enclosing class; the field lookup is
      // skipped in dumb mode, when indexes are unavailable, and returns null then.
      PhpClass phpClass = PhpPsiUtil.getParentByCondition(node.getPsi(), PhpClass.INSTANCEOF);
      if (phpClass == null) return null;
      return DumbService.isDumb(project) ? null : phpClass.findFieldByName(name, false);
    }
    return null;
  }

  @NotNull
  protected String wrapPresentableValue(@NotNull TypeInfo typeInfo,
                                        @NotNull String value) {
      // Only string values are quoted, so abc becomes "abc" while 42 stays 42.
      return typeInfo.isString() ? "\"" + value + "\"" : value;
  }

  /**
   * Returns a line position, not an offset, on the usage of element closest above the current
   * execution line, using the identifier highlighter's usages and ignoring those overlapping the
   * element itself.
   */
  @Nullable
  private XSourcePosition findNearestPosition(@NotNull PsiElement element) {
    XDebugSession session = getSession();
    if (session != null) {
      XSourcePosition sourcePosition = session.getCurrentPosition();
      final Project project = element.getProject();
      final Editor editor = ((FileEditorManagerImpl)FileEditorManager.getInstance(project)).getSelectedTextEditor(true);
      if (editor != null && sourcePosition != null) {
        final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile != null && psiFile.isValid() && psiFile.getVirtualFile().equals(sourcePosition.getFile()) &&
            !DumbService.isDumb(project)) {
          final Collection<TextRange> usages = IdentifierHighlighterPass.getUsages(element, psiFile, false);
          int line = -1;
          boolean hasLine = false;
          int sourceLine = sourcePosition.getLine();
          TextRange elementRange = element.getTextRange();
          for (TextRange usage : usages) {
            if (!elementRange.intersects(usage)) {
              int usageLine = editor.offsetToLogicalPosition(usage.getStartOffset()).line;
              if (usageLine  > line && usageLine < sourceLine) {
                line = usageLine;
              }
              else if (usageLine == sourceLine) {
                hasLine = true;
              }
            }
          }

          // A usage on the current line takes effect only if some usage above it was also found,
          // in which case the current line wins; with no usage above, the result is null.
          if (line > -1) {
            if (hasLine) {
              line = sourceLine;
            }
            return XDebuggerUtil.getInstance().createPosition(psiFile.getVirtualFile(), line);
          }
        }
      }
    }
    return null;
  }

  /**
   * True only for a single non-primitive type, the same conditions computeTypeSourcePosition
   * checks before looking up a class.
   */
  public boolean canNavigateToTypeSource() {
    Set<String> typeNames = getType().getTypes();
    return typeNames.size() == 1 && !PhpType.isPrimitiveType(typeNames.iterator().next());
  }

  /**
   * Unlike computeSourcePosition, the navigatable is not called at all when the session is null or
   * no class matches the type name.
   */
  public void computeTypeSourcePosition(@NotNull XNavigatable navigatable) {
    ApplicationManager.getApplication().invokeLater(()-> {
      Set<String> typeNames = getType().getTypes();
      if (typeNames.size() != 1) {
        navigatable.setSourcePosition(null);
        return;
      }
      String typeName = typeNames.iterator().next();
      if (PhpType.isPrimitiveType(typeName)) {
        navigatable.setSourcePosition(null);
        return;
      }

      XDebugSession session = getSession();
      if (session != null) {
        Project project = session.getProject();
        XSourcePosition topFramePosition = session.getTopFramePosition();
        // The type name is converted to fully qualified form for the index lookup, and the top
        // frame's file, when known, is used to choose among same-named classes.
        PhpClass phpClass = findClosestClass(project, PhpLangUtil.toFQN(typeName), topFramePosition != null ? topFramePosition.getFile() : null);
        if (phpClass != null) {
          VirtualFile virtualFile = phpClass.getContainingFile().getVirtualFile();
          int textOffset = phpClass.getTextOffset();
          navigatable.setSourcePosition(XDebuggerUtil.getInstance().createPositionByOffset(virtualFile, textOffset));
        }
      }
    });
  }

  /**
   * Several classes can share one FQN, for example copies under different roots. The preference
   * order is a class in the top frame file's content root, then one in its module, else the first
   * the index returns.
   */
  @Nullable
  private static PhpClass findClosestClass(@NotNull Project project,
                                           @NotNull String fqn,
                                           @Nullable VirtualFile topFrameFile) {
    Collection<PhpClass> collection = PhpIndex.getInstance(project).getClassesByFQN(fqn);
    if (collection.isEmpty()) {
      return null;
    }

    if (topFrameFile == null) {
      return collection.iterator().next();
    }

    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();

    VirtualFile topFrameRoot = fileIndex.getContentRootForFile(topFrameFile);
    if (topFrameRoot != null) {
      Optional<PhpClass> classInRoot = collection.stream()
        .filter(clazz -> topFrameRoot.equals(fileIndex.getContentRootForFile(clazz.getContainingFile().getVirtualFile()))).findAny();

      if (classInRoot.isPresent()) {
        return classInRoot.get();
      }
    }

    Module topFrameModule = fileIndex.getModuleForFile(topFrameFile);
    if (topFrameModule != null) {
      Optional<PhpClass> classInModule = collection.stream()
        .filter(clazz -> topFrameModule.equals(fileIndex.getModuleForFile(clazz.getContainingFile().getVirtualFile()))).findAny();

      if (classInModule.isPresent()) {
        return classInModule.get();
      }
    }

    // Fallback when neither the content root nor the module matched, or when the top frame file
    // lies outside the project's roots and modules.
    return collection.iterator().next();
  }
}
