/*
 * Models a PHP constant declaration, either a `const` declaration (parent node of type CONSTANTS,
 * reported by is53Const) or a define() call. Several queries read the stub when one is attached
 * and otherwise inspect the syntax tree. A define() name is a string body, so getName and
 * getNamespaceName first drop a surrounding quote pair and then split the text at its last
 * backslash. setName rewrites the name node in place, choosing an identifier or a quoted string by
 * the node's current element type.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantImpl extends PhpNamedElementImpl implements Constant {
  /**
   * Accepts an element whose node type is STATEMENT or CONSTANTS and rejects null elements and
   * elements without a node; getDocComment uses it to find the statement that a doc comment would
   * precede.
   */
  public static final Condition<PsiElement> CONST_STATEMENT_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement psiElement) {
      if (psiElement == null) return false;
      ASTNode node = psiElement.getNode();
      IElementType elementType = node != null ? node.getElementType() : null;
      return elementType == PhpElementTypes.STATEMENT || elementType == PhpElementTypes.CONSTANTS;
    }
  };

  public ConstantImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed instances always pass the DEFINE element type to the superclass.
   */
  public ConstantImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.DEFINE);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getConstantPresentation(this);
  }

  /**
   * For define() calls the name node is the string body of the first argument.
   */
  @Override
  public ASTNode getNameNode() {
    // If there is no first PSI child, the define identifier node itself is returned; if that child
    // has no STRING_BODY node, the result is null.
    ASTNode node = getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    if (node != null && PhpLangUtil.equalsFunctionNames("define", node.getText())) {
      PhpPsiElement firstPsiChild = getFirstPsiChild();
      if (firstPsiChild != null) {
        node = getFirstPsiChild().getNode().findChildByType(StaticScalar.STRING_BODY);
      }
    }
    return node;
  }

  @Override
  @NotNull
  public String getName() {
    String name = super.getName();

    // A leading quote drops the first and last characters, so 'A\B\C' becomes A\B\C, and the text
    // after the last backslash, C, is returned.
    name = name.length() > 0 && (name.charAt(0) == '\'' || name.charAt(0) == '"') ? name.substring(1, name.length() - 1): name;
    int i = name.lastIndexOf('\\');
    String result = i >= 0 ? name.substring(i + 1) : name;
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantImpl", "getName"));
    }
    return result;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    if (name == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "name", "com/jetbrains/php/lang/psi/elements/impl/ConstantImpl", "setName"));
    }
    // Nothing is rewritten when the node is missing or the name is already equal to the current
    // one.
    final ASTNode nameNode = getNameNode();
    if (nameNode != null && !getName().equals(name)) {
      // An identifier is replaced by the name node of a freshly built constant reference, so the
      // new name is parsed the same way an identifier in source would be.
      if (nameNode.getElementType() == PhpTokenTypes.IDENTIFIER) {
        final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
        final ASTNode node = constantReference.getNameNode();
        assert node != null;
        nameNode.getTreeParent().replaceChild(nameNode, node);
      } else {
        // A string name is rebuilt with the same element type; single quotes are used only for
        // STRING_LITERAL_SINGLE_QUOTE, and double quotes otherwise.
        char quote = nameNode.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '\'' : '"';
        final PsiElement newNameElement = PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), quote + name + quote);
        nameNode.getTreeParent().replaceChild(nameNode, newNameElement.getNode());
      }
    }
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "psiElementVisitor", "com/jetbrains/php/lang/psi/elements/impl/ConstantImpl", "accept"));
    }
    // PHP visitors get the constant-specific callback; any other visitor falls back to the
    // superclass behaviour.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpConstant(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.CONSTANT;
  }

  @Override
  @Nullable
  public PhpPsiElement getValue() {
    // For a const declaration the first PSI child is taken as the value; in define('X', 1) the
    // first PSI child is the name argument, so the value is its next sibling.
    return is53Const() ? getFirstPsiChild() : getFirstPsiChild().getNextPsiSibling();
  }

  @Override
  public @Nullable String getValuePresentation() {
    // The green stub is preferred, so the presentation comes from the index data without parsing
    // the file when one exists.
    PhpTypedStub stub = (PhpTypedStub) this.getGreenStub();
    if (stub != null) {
      return ((PhpConstantStub) stub).getValuePresentation();
    }
    return getValuePresentationInternal(getValue());
  }

  /**
   * How a value is shown (completion, documentation): its source text; null without a value.
   */
  public static @Nullable String getValuePresentationInternal(@Nullable PsiElement value) {
    return value == null ? null : value.getText();
  }

  @Override
  public boolean is53Const() {
    // Without a stub, a parent of type CONSTANTS marks a `const` declaration.
    PhpTypedStub stub = (PhpTypedStub) this.getStub();
    if (stub != null) {
      return ((PhpConstantStub) stub).is53Const();
    }
    return PhpPsiUtil.isOfType(getParent(), PhpElementTypes.CONSTANTS);
  }

  @Override
  public boolean isCaseSensitive() {
    PhpTypedStub stub = (PhpTypedStub) this.getStub();
    if (stub != null) {
      return ((PhpConstantStub) stub).isCaseSensitive();
    }

    // `const` declarations are always case sensitive.
    if (is53Const())
      return true;

    // define('X', 1) has fewer than three children and is case sensitive; define('X', 1, TRUE) has
    // a third child whose text matches "true" ignoring case, so it returns false.
    final PsiElement[] children = getChildren();
    if (children.length < 3)
      return true;

    final String lastChild = children[2].getText();

    if (lastChild.equalsIgnoreCase("true")) {
      return false;
    }

    return true;
  }

  @Override
  @NotNull
  public String getNamespaceName() {
    // A const declaration takes its namespace from the superclass.
    if (is53Const()) {
      String result = super.getNamespaceName();
      if (result == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantImpl", "getNamespaceName"));
      }
      return result;
    } else {
      // For define names the namespace comes from the string itself, prefixed by a backslash:
      // 'A\B\C' gives \A\B\ and 'C' gives just \.
      String result  = "\\";
      String s = super.getName();
      s = s.length() > 0 && (s.charAt(0) == '\'' || s.charAt(0) == '"') ? s.substring(1, s.length() - 1) : s;
      int i = s.lastIndexOf('\\');
      if (i >= 0) {
        result += s.substring(0, i + 1);
      }

      if (result == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantImpl", "getNamespaceName"));
      }
      return result;
    }
  }


  /**
   * A declaration is always reported as a write.
   */
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  public PhpDocComment getDocComment() {
    // Walks strictly upward to the nearest STATEMENT or CONSTANTS node, then checks its previous
    // sibling, skipping at most one whitespace, for a doc comment; anything else gives null.
    PsiElement e = PhpPsiUtil.getParentByCondition(this, true, CONST_STATEMENT_CONDITION);
    if (e == null) return null;

    e = e.getPrevSibling();
    if (e instanceof PsiWhiteSpace) e = e.getPrevSibling();
    if (e instanceof PhpDocComment) {
      return (PhpDocComment) e;
    }
    return null;
  }
}
