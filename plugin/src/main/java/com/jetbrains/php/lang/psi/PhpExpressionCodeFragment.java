/*
 * Holds a PHP expression typed outside any real file, parsed into an in-memory file tied to an
 * optional context element. The fragment is valid only while both it and its context stay valid.
 * File-level queries that need control flow, scope or predefined variables throw instead of
 * answering. Top-level definitions are always empty. A resolve scope can be forced by the caller
 * and read back.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Map;
import com.intellij.util.containers.MultiMap;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpressionCodeFragment extends PsiFileImpl implements PhpFile, PhpPsiElement, PsiCodeFragment {
  private boolean myPhysical;
  private final PsiElement myContext;
  /**
   * Null until `forceResolveScope` is called, and `getForcedResolveScope` returns null until then.
   */
  private GlobalSearchScope myResolveScope;

  public PhpExpressionCodeFragment(@NotNull Project project, @NonNls String name, @NotNull CharSequence text, @Nullable PsiElement context, boolean isPhysical) {
    // The text lives in a `LightVirtualFile`, so no file on disk backs the fragment.
    super(new SingleRootFileViewProvider(PsiManager.getInstance(project), new LightVirtualFile(name, text), isPhysical));
    myPhysical = isPhysical;
    myContext = context;
    ((SingleRootFileViewProvider)getViewProvider()).forceCachedPsi(this);
    // The content element type chosen here is also the source of `getLanguage`.
    init(TokenType.CODE_FRAGMENT, PhpElementTypes.EXPRESSION_CODE_FRAGMENT);
  }

  @Override
  @NotNull
  public FileType getFileType() {
    PhpFileType type = PhpFileType.INSTANCE;
    return type;
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    if (children.length > 0 && children[0] instanceof PhpPsiElement) {
      // Null when the fragment is empty or starts with a non-PHP element.
      return (PhpPsiElement)children[0];
    }
    return null;
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  public void forceResolveScope(GlobalSearchScope scope) {
    myResolveScope = scope;
  }

  public GlobalSearchScope getForcedResolveScope() {
    return myResolveScope;
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return getContentElementType().getLanguage();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-PHP visitors are sent straight to `visitFile`, with no further dispatch.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpExpressionCodeFragment(this);
    }
    else {
      visitor.visitFile(this);
    }
  }

  @Override
  public PsiElement getContext() {
    return myContext;
  }

  @Override
  public boolean isValid() {
    if (!super.isValid()) return false;
    PsiElement context = getContext();
    // A null context does not make the fragment invalid; only a context that has become invalid
    // does.
    if (context != null && !context.isValid()) return false;
    return true;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }

  @Override
  public MultiMap<String, PhpNamedElement> getTopLevelDefs() {
    // A fragment exposes no definitions, so callers always get an empty map.
    return MultiMap.empty();
  }

  @Override
  public @NotNull String getMainNamespaceName() {
    // A fragment declares nothing, so it stands in no namespace of its own.
    return "";
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    // Callers must not ask a fragment for control flow; it is unsupported and always throws.
    throw new IncorrectOperationException("Operation not supported in: " + getClass());
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    throw new IncorrectOperationException("Operation not supported in: " + getClass());
  }

  @NotNull
  public PhpScope getScope() {
    throw new IncorrectOperationException("Operation not supported in: " + getClass());
  }
}
