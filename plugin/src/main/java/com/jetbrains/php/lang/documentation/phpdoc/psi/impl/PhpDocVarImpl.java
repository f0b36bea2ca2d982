package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.scope.PsiScopeProcessor;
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
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocVarImpl extends PhpDocPsiElementImpl implements PhpDocVariable, PsiReference {
  /**
   * An anonymous Event subclass, so this instance can be recognised only by identity.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE = new PsiScopeProcessor.Event() {
  };

  @Nullable
  public Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  public PhpDocVarImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  public String getName() {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      String name = nameNode.getText();
      // "$value" yields "value"; a name without '$' is returned whole.
      return name.charAt(0) == '$' ? name.substring(1) : name;
    }
    return "";
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the dedicated visitPhpDocVariable callback; any other visitor takes the
    // default path.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpDocVariable(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode astNode = getNameNode();
    // Does nothing when there is no name token or the new name equals the current one.
    if (astNode != null && !name.equals(getName())) {

      PhpDocVariable variable =
          PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + name);
      assert variable != null : name; // cant create variable field with this name

      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  public PsiElement handleElementRename(String name) throws IncorrectOperationException {
    final ASTNode astNode = getNameNode();
    // Unlike setName, this replaces the token even when the name is unchanged, as long as a name
    // token exists.
    if (astNode != null) {

      PhpDocVariable variable =
        PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + name);
      assert variable != null : name; // cant create variable field with this name

      astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
    }
    return this;
  }

  @Override
  public PhpDocComment getDocComment() {
    // Reports no doc comment for the variable itself, even though it sits inside one.
    return null;
  }

  @Override
  public void processDocs(Processor<PhpDocComment> docCommentProcessor) {
  }

  @Override
  @NotNull
  public String getFQN() {
    // The root namespace plus the name, so "$x" gives "\x".
    return getNamespaceName() + getName();
  }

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
    return this;
  }

  @NotNull
  public PhpType getType() {
    PhpType type = new PhpType();

    // The type comes only from the nearest enclosing PhpDocTag.
    PhpDocTag parentByCondition = (PhpDocTag)PhpPsiUtil.getParentByCondition(this, PhpDocTag.INSTANCEOF);
    type.add(parentByCondition);

    return type;
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // With strict set to false the search also tests this element, which is never itself a doc
    // comment, so the enclosing comment is returned.
    PhpDocComment docComment = PsiTreeUtil.getParentOfType(this, PhpDocComment.class, false);

    PhpPsiElement phpElement = docComment.getNextPsiSibling();
    // Parameters of the following function are matched by their name without '$', so "@var $a"
    // placed before "function f($a)" resolves to parameter a.
    if (phpElement instanceof Function) {
      Function function = (Function) phpElement;
      for (Parameter parameter : function.getParameters()) {
        String name = parameter.getName();
        if (name.equals(getName())) {
          ResolveResult[] results = {new PhpResolveResult(parameter)};

          return results;
        }
      }
    }

    // Only the first collected declaration is kept, even when several are found.
    Collection<? extends PhpNamedElement> vars = VariableImpl.collectDeclarationsWithExternalRef(this, false);
    if (!vars.isEmpty()) {
      ResolveResult[] results = {new PhpResolveResult(vars.iterator().next())};
      return results;
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  public PsiElement resolve() {
    ResolveResult[] resolveResults = multiResolve(false);
    // Since multiResolve returns zero or one result, this yields the target or null.
    return resolveResults.length == 1 ? resolveResults[0].getElement() : null;
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    // The whole element text is the reference range.
    return new TextRange(0, getTextLength());
  }

  @Nullable
  public ASTNode getNameNode() {
    // The first child token of either name type, or null.
    return getNode().findChildByType(NAME_TOKENS);
  }

  public boolean isWriteAccess() {
    return true;
  }

  public PsiElement getNameIdentifier() {
    // The element itself serves as its name identifier, not just the name token.
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only parameters and variables can match, compared by identity with a fresh resolve.
    return (element instanceof Parameter || element instanceof Variable) && resolve() == element;
  }

  @NotNull
  public Object[] getVariants() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  public boolean isSoft() {
    // A hard reference, so a failure to resolve is not treated as acceptable.
    return false;
  }

  @NotNull
  public String getCanonicalText() {
    return getText();
  }

  /**
   * Same name token kinds that getNameNode searches for.
   */
  private final static TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);
}
