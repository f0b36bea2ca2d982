package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocVarImpl extends PhpDocPsiElementImpl implements PhpDocVariable {
  /**
   * Either token kind counts as the name, and findChildByType returns the first child that matches
   * either one.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  public PhpDocVarImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  @NotNull
  public String getName() {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      String name = nameNode.getText();
      // For example, "$foo" becomes "foo", while an identifier such as "foo" is returned
      // unchanged.
      return (name.charAt(0) == '$' ? name.substring(1) : name);
    }
    // With no name node the name is empty, so getFQN then yields just "\".
    return "";
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpDocVariable(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode astNode = getNameNode();
    // Unlike handleElementRename, this skips the splice when the new name equals the current
    // stripped name.
    if ((astNode != null) && !name.equals(getName())) {
      // The name is passed without '$', which is prepended here, so the parsed dummy comment
      // yields a correctly typed variable token to copy.
      PhpDocVariable variable = PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class,"/** @var $" + name);
      assert variable != null : name;
      // Only the name token is swapped and this element stays in the tree, which is why this is
      // returned.
      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    ASTNode astNode = getNameNode();
    if (astNode != null) {
      // Same splice as setName, but it always runs, even when the name is unchanged.
      PhpDocVariable variable = PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + newElementName);
      assert (variable != null) :  newElementName;
      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  @Override
  public PhpDocComment getDocComment() {
    return null;
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
  }

  @Override
  @NotNull
  public String getFQN() {
    // For example, the name "foo" gives "\foo".
    return this.getNamespaceName() + this.getName();
  }

  @Override
  @NotNull
  public String getNamespaceName() {
    return "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public PsiReference getReference() {
    // The element is its own reference, and getElement and getNameIdentifier also return this.
    return this;
  }

  @Override
  @NotNull
  public PhpType getType() {
    PhpType type = new PhpType();
    // The type comes from the nearest enclosing doc tag, not from whatever the name resolves to.
    type.add(PhpPsiUtil.getParentByCondition(this, PhpDocTag.INSTANCEOF));
    return type;
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(boolean b) {
    // Non-strict lookup, so the search starts at this element; the result is dereferenced
    // directly, so the element must sit inside a doc comment.
    PhpDocComment comment = (PhpDocComment)PsiTreeUtil.getParentOfType(this, PhpDocComment.class, false);
    // The element right after the comment is the one the doc describes.
    PhpPsiElement psiElement = comment.getNextPsiSibling();
    // function param
    if (psiElement instanceof Function) {
      Function function = (Function)psiElement;
      for (Parameter parameter : function.getParameters()) {
        String name = parameter.getName();
        // For example, "@param int $x" above function f($x) resolves to parameter x.
        if (name.equals(this.getName())) {
          ResolveResult[] resolveResults = {new PsiElementResolveResult(parameter)};
          return resolveResults;
        }
      }
    }
    // The fallback keeps only the first collected declaration, so multiResolve never returns more
    // than one result.
    Collection<? extends PhpNamedElement> phpNamedElementList = VariableImpl.collectDeclarationsWithExternalRef(this, false);
    if (!phpNamedElementList.isEmpty()) {
      ResolveResult[] resolveResults = {new PsiElementResolveResult(phpNamedElementList.iterator().next())};
      return resolveResults;
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @Override
  public PsiElement resolve() {
     ResolveResult[] resolveResults = this.multiResolve(false);
     // Because multiResolve yields zero or one result, this returns that element or null.
     if (resolveResults.length == 1) {
       return resolveResults[0].getElement();
     }
    return null;
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    return new TextRange(0, getTextLength());
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NAME_TOKENS);
  }

  public boolean isWriteAccess() {
     return true;
  }

  @Override
  public PsiElement getNameIdentifier() {
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Only parameters and variables qualify, compared by identity, and each call reruns the full
    // resolution.
    if ((element instanceof Parameter || element instanceof Variable) && resolve() == element) {
      return true;
    }
    return false;
  }

  @NotNull
  public Object[] getVariants() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    // Unlike getName, the canonical text keeps the '$'.
    return getText();
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // Limits the use scope to the enclosing function, otherwise the inherited scope applies.
    Function function = (Function)PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
    if (function != null) {
      return new LocalSearchScope(function);
    }
    return super.getUseScope();
  }
}
