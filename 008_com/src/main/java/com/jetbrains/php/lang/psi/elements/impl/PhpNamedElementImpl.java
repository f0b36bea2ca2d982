/*
 * Base behaviour for named PHP PSI elements: the name comes from the stub when one is attached,
 * otherwise from the IDENTIFIER child of the AST node. The fully qualified name is built by
 * joining the enclosing namespace prefix to that name. The deprecated and internal flags come from
 * the stub when one is attached, otherwise from the doc comment's tags. The text offset points at
 * the identifier, so navigation lands on the name rather than the element start.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl extends PhpTypedElementImpl implements PhpNamedElement {
  public PhpNamedElementImpl(ASTNode astNode) {
    super(astNode);
  }

  protected PhpNamedElementImpl(PhpTypedStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getPresentation(this);
  }

  public PsiElement getNameIdentifier() {
    final ASTNode node = getNameNode();
    return node != null ? node.getPsi() : null;
  }

  @Nullable
  public ASTNode getNameNode() {
    // Only direct children of the node are searched, and null is returned when there is no
    // IDENTIFIER token.
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @NotNull
  public String getName() {
    // The stub is preferred so the name can be read without the AST; a stub holding a null name
    // yields "", so the result is never null.
    final NamedStub stub = getStub();
    if (stub != null) {
      final String s = stub.getName();
      return s == null ? "" : s;
    }
    else {
      final ASTNode nameNode = getNameNode();
      if (nameNode != null) {
        String result = nameNode.getText();
        // Only the AST path strips this prefix; for example, an identifier
        // "PS_UNRESERVE_PREFIX_list" yields "list".
        if (result.startsWith("PS_UNRESERVE_PREFIX_")) {
          result = result.substring("PS_UNRESERVE_PREFIX_".length());
        }
        return result;
      }
    }

    return "";
  }

  @NotNull
  public CharSequence getNameCS() {
    final NamedStub stub = getStub();
    if (stub != null) {
      final String s = stub.getName();
      return s == null ? "" : s;
    }
    else {
      final ASTNode nameNode = getNameNode();
      if (nameNode != null) {
        // The logic matches getName, but it works on the node's chars and returns a CharSequence
        // instead of calling getText.
        CharSequence chars = nameNode.getChars();

        if (StringUtil.startsWith(chars, "PS_UNRESERVE_PREFIX_")) {
          chars = chars.subSequence("PS_UNRESERVE_PREFIX_".length(), chars.length());
        }

        return chars;
      }
    }

    return "";
  }

  @Override
  public int getTextOffset() {
    final ASTNode nameNode = getNameNode();
    // With no identifier, the offset falls back to the element's own start.
    return nameNode != null ? nameNode.getStartOffset() : super.getTextOffset();
  }


  @Nullable
  public PhpDocComment getDocComment() {
    return PhpPsiUtil.getDocCommentFor(this);
  }

  public void processDocs(Processor<PhpDocComment> processor) {
    // The processor is called once, even when the doc comment is null, and its return value is
    // ignored.
    processor.process(getDocComment());
  }

  @NotNull
  public String getFQN() {
    // getNamespaceName always ends with a backslash, so a namespace "\A\B" and a name "Foo" give
    // "\A\B\Foo".
    return getNamespaceName() + getName();
  }

  @NotNull
  public String getNamespaceName() {
    final PhpNamespace namespace = PhpPsiUtil.getParentByCondition(this, true, PhpNamespace.INSTANCEOF);
    String prefix = namespace != null ? namespace.getFQN() : "";
    // Both steps normalise the prefix to start and end with a backslash: "A\B" becomes "A\B\" and
    // then "\A\B\"; with no namespace, "" becomes "\", which already starts with a backslash.
    if (!prefix.endsWith("\\")) prefix = prefix + "\\";
    if (!StringUtil.startsWithChar(prefix, '\\')) prefix = "\\" + prefix;

    return prefix;
  }

  public boolean isDeprecated() {
    final PhpTypedStub stub = getStub();
    if (stub != null) {
      return stub.isDeprecated();
    }
    final PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      // Any @deprecated tag counts, whatever text follows it.
      final PsiElement[] annotations = docComment.getTagElementsByName("@deprecated");
      return annotations.length > 0;
    }
    return false;
  }

  public boolean isInternal() {
    final PhpTypedStub stub = getStub();
    if (stub != null) {
      return stub.isInternal();
    }
    final PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      final PsiElement[] annotations = docComment.getTagElementsByName("@internal");
      return annotations.length > 0;
    }
    return false;
  }
}
