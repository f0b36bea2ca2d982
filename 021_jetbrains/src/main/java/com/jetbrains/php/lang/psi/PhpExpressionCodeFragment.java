/*
 * Wraps PHP expression text as a standalone PSI file held in an in-memory virtual file, optionally
 * bound to a context element. Its validity depends on that context, and a caller may force a
 * resolve scope that later lookups read back through getForcedResolveScope. Visitors aimed at PHP
 * get a dedicated hook; any other visitor sees an ordinary file.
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
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Code fragment holding a PHP expression, optionally bound to a context element.
 *
 */
public class PhpExpressionCodeFragment extends PsiFileImpl implements PhpPsiElement, PsiCodeFragment {
  /**
   * Kept apart from the view provider and reported by isPhysical.
   */
  private boolean myPhysical;
  /**
   * May be null; when set, this fragment is valid only while the context stays valid.
   */
  private final PsiElement myContext;
  /**
   * Stays null until forceResolveScope is called, so getForcedResolveScope returns null by
   * default.
   */
  private GlobalSearchScope myResolveScope;

  public PhpExpressionCodeFragment(@NotNull Project project, @NonNls String name, @NotNull CharSequence text,
                               @Nullable PsiElement context, boolean isPhysical) {
    // The text lives in an in-memory file, so no file on disk is needed.
    super(new SingleRootFileViewProvider(PsiManager.getInstance(project), new LightVirtualFile(name, text), isPhysical));
    myPhysical = isPhysical;
    myContext = context;
    ((SingleRootFileViewProvider)getViewProvider()).forceCachedPsi(this);
    // Sets the content element type that getLanguage reads, so getLanguage depends on this call.
    init(TokenType.CODE_FRAGMENT, PhpElementTypes.EXPRESSION_CODE_FRAGMENT);
  }

  @NotNull
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    return children.length > 0 && (children[0] instanceof PhpPsiElement) ? ((PhpPsiElement)children[0]) : null;
  }

  public PhpPsiElement getNextPsiSibling() {
    // A fragment is a tree root, so it has no PSI siblings.
    return null;
  }

  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  public void forceResolveScope(GlobalSearchScope scope) {
    myResolveScope = scope;
  }

  public GlobalSearchScope getForcedResolveScope() {
    return myResolveScope;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return getContentElementType().getLanguage();
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    //push language visitor here
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpExpressionCodeFragment(this);
    } else {
      visitor.visitFile(this);
    }
  }

  public PsiElement getContext() {
    return myContext;
  }

  public boolean isValid() {
    if (!super.isValid()) return false;
    // An edited or deleted context invalidates the fragment even if its own tree is intact.
    if (myContext != null && !myContext.isValid()) return false;
    return true;
  }

  public boolean isPhysical() {
    return myPhysical;
  }
}
