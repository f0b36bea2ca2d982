package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocVarImpl extends PhpDocPsiElementImpl implements PhpDocVariable {

  @Nullable
  public Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  /**
   * Marker event sent to the processor just before processDeclarations stops the scope walk on a
   * doc match. It is a different anonymous instance from PhpDocTagImpl.PHP_DOC_RESOLVE, so a
   * processor that compares events by identity sees the two as different events.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE =
    new PsiScopeProcessor.Event() {
    };

  /**
   * Token types accepted as the name; getNameNode returns the first child that matches either of
   * them.
   */
  private final static TokenSet NAME_TYPES = TokenSet.create(
    PhpDocTokenTypes.DOC_VARIABLE,
    PhpDocTokenTypes.DOC_IDENTIFIER
  );

  public PhpDocVarImpl(ASTNode astNode) {
    super(astNode);
  }

  @NotNull
  public String getName() {
    final ASTNode node = getNameNode();
    if (node != null) {
      final String value = node.getText();
      // Strips one leading '$', so "$foo" gives "foo", while identifier text without '$' is
      // returned unchanged. If there is no name node, the method falls through to return "".
      final String result = (value.charAt(0) == '$') ? value.substring(1) : value;
      if (result != null) {
        return result;
      }
    }
    String defaultValue = "";
    if (defaultValue != null) return defaultValue;
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.getName must not return null");
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.accept must not be null");
    }
    // PHP-aware visitors get the dedicated visitPhpDocVariable callback; any other visitor gets
    // the superclass's generic handling.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpDocVariable(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    if (newName == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.setName " +
        "must not be null");
    }
    final ASTNode node = getNameNode();
    if ((node != null) && (!newName.equals(getName()))) {
      final PhpDocVariable newValue = PhpPsiElementFactory.createFromText(getProject(), PhpDocVariable.class, "/** @var $" + newName);
      assert newValue != null : newName;
      node.getTreeParent().replaceChild(node, newValue.getNameNode());
    }
    return this;
  }

  /**
   * Does the same token swap as setName, but without the equality check, so the name token is
   * rebuilt whenever a name node exists, even if the name is unchanged.
   */
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    ASTNode nameNode = this.getNameNode();
    if (nameNode != null) {
      PhpDocVariable newVariable =
        PhpPsiElementFactory.createFromText(this.getProject(), PhpDocVariable.class, "/** @var $" + newElementName);
      assert newVariable != null : newElementName;
      nameNode.getTreeParent().replaceChild(nameNode, newVariable.getNameNode());
    }
    return this;
  }

  public PhpDocComment getDocComment() {
    return null;
  }

  public PhpDocComment getExtraDoc() {
    return null;
  }

  public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentTypeClass) {
    return PsiTreeUtil.getParentOfType(this, parentTypeClass);
  }

  /**
   * The namespace part is the constant "\", so a "$foo" variable yields "\foo".
   */
  public String getFQN() {
    return this.getNamespaceName() + this.getName();
  }

  @NotNull
  public String getNamespaceName() {
    String v = "\\";
    if (v == null) {
      throw new IllegalStateException(
        "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.getNamespaceName must not return null");
    }
    return v;
  }

  public boolean isDeprecated() {
    return false;
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    if (processor == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl" +
                                         "/PhpDocVarImpl.processDeclarations must not be null");
    }
    //noinspection ConstantConditions
    if (state == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl" +
                                         "/PhpDocVarImpl.processDeclarations must not be null");
    }
    //noinspection ConstantConditions
    if (place == null) {
      throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl" +
                                         "/PhpDocVarImpl.processDeclarations must not be null");
    }

    // attr holds the text of this element's first child and is compared against tag names below.
    // varNode is the first child of phpDocVariable type; without one, the call goes straight to
    // the superclass.
    String attr = getFirstChild().getText();
    PsiElement varNode = findChildByType(PhpDocElementTypes.phpDocVariable);

    if (varNode != null) {
      String value = varNode.getText();
      if (place instanceof Variable) {
        // Drops the first character of the text, so "$foo" matches a Variable named "foo". Only
        // @global and tags starting with @property count here; @var is not accepted in this class.
        if (value.substring(1).equals(((Variable)place).getName())) {
          if ("@global".equals(attr) || attr.startsWith("@property")) {
            processor.handleEvent(PHP_DOC_RESOLVE, this);
            // Returning false ends the scope walk. The processor learns about the match only
            // through the event, not through execute.
            return false;
          }
        }
      }
      else if (place instanceof Method) {
        // For methods, the full child text is compared with the method name, with no '$' removed,
        // and only under a "@method" tag.
        if (value.equals(((Method)place).getName()) && "@method".equals(attr)) {
          processor.handleEvent(PHP_DOC_RESOLVE, this);
          return false;
        }
      }
    }


    return super.processDeclarations(processor, state, lastParent, place);
  }

  public PsiReference getReference() {
    return this;
  }

  @NotNull
  public PhpType getType() {
    final PhpType result = new PhpType();
    // The type is built from the nearest enclosing PhpDocTag, found by walking up the tree, and
    // handed to PhpType.add.
    result.add(this.getParentOfType(PhpDocTag.class));
    if (result == null) {
      throw new IllegalStateException(
        "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.getType must not return null");
    }
    return result;
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean b) {
    // Because strict is false, the search may return this element itself if it is a comment. The
    // comment's next PSI sibling is taken as the documented element.
    final PhpDocComment doc = (PhpDocComment)PsiTreeUtil.getParentOfType(
      this, PhpDocComment.class, false);
    PhpPsiElement next = doc.getNextPsiSibling();
    if (next instanceof Function) {
      // variable in comment @param $var
      for (Parameter parameter : ((Function)next).getParameters()) {
        final String name = parameter.getName();
        if (name.equals(this.getName())) {
          final ResolveResult[] result = {new PhpResolveResult(parameter)};
          if (result != null) return result;
        }
      }
    }
    // variable in comment @var $var
    final Set<? extends PhpNamedElement> variables = VariableImpl.collectDeclarations(this, false, this.getName());
    if (!variables.isEmpty()) {
      final ResolveResult[] result = {new PhpResolveResult(variables.iterator().next())};
      if (result != null) return result;
    }
    else {
      final ResolveResult[] result = new ResolveResult[0];
      if (result != null) return result;
    }
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.multiResolve must not return null");
  }

  public PsiElement resolve() {
    final ResolveResult[] result = multiResolve(false);
    // multiResolve returns zero or one result here, so this yields either that single target or
    // null.
    return result.length == 1 ? result[0].getElement() : null;
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    // The range spans the whole element text, including the leading '$'.
    return new TextRange(0, this.getTextLength());
  }

  @Nullable
  public ASTNode getNameNode() {
    return this.getNode().findChildByType(NAME_TYPES);
  }

  public boolean isWriteAccess() {
    // Every occurrence is reported as a write, whatever tag it sits in.
    return true;
  }

  public PsiElement getNameIdentifier() {
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    if (psiElement == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl" +
        ".bindToElement must not be null");
    }
    // Binding to another element is not supported; after the argument check it throws
    // unconditionally.
    throw new IncorrectOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only Parameter or Variable targets can match, compared by identity with resolve(). Each call
    // runs a full resolution again.
    return (element instanceof Parameter || element instanceof Variable) && this.resolve() == element;
  }

  @NotNull
  public Object[] getVariants() {
    // No completion variants are offered for this reference.
    Object[] result = ArrayUtil.EMPTY_OBJECT_ARRAY;
    if (result == null) {
      throw new IllegalStateException(
        "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.getVariants must not return null");
    }
    return result;
  }

  public boolean isSoft() {
    return false;
  }

  @NotNull
  public String getCanonicalText() {
    // The canonical text is the raw element text, including the '$'.
    String result = getText();
    if (result == null) {
      throw new IllegalStateException(
        "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl.getCanonicalText must not return null");
    }
    return result;
  }
}
