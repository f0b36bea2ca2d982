/*
 * Implements the general PhpDoc tag element, which can be backed either by a parsed syntax node or
 * by a stub from the index. Name and type reads prefer the green stub when one is loaded, so they
 * are answered without parsing the comment, and otherwise scan the node's children. Static helpers
 * let other code test whether a tag sits inside braces and compute the type of a parenthesized
 * declaration, using the same union-or-intersection rule that getType uses.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTagImpl extends PhpTypedElementImpl<PhpDocTagStub> implements PhpDocTag {
  /**
   * An inline tag is written inside braces, as in {@see Foo}: the element before it is the opening brace.
   */
  public static boolean isInline(@NotNull PhpDocTag tag) {
    // Walks backwards over whitespace only; any other element before the tag, or no element at
    // all, means the tag is not inline.
    com.intellij.psi.PsiElement prev = tag.getPrevSibling();
    while (prev instanceof com.intellij.psi.PsiWhiteSpace) prev = prev.getPrevSibling();
    return prev != null && prev.getNode() != null && prev.getNode().getElementType() == PhpDocTokenTypes.DOC_LBRACE;
  }

  /**
   * The type of a parenthesized declaration such as (Foo|Bar)[]: the union of the types inside, or their intersection when
   * they are joined by "&" ((A&B)|null).
   */
  @NotNull
  public static PhpType getTypeFromDeclaration(@NotNull com.intellij.psi.PsiElement declaration) {
    PhpType type = new PhpType();
    // Goes over every direct child, not only PSI children, and adds the type of each PhpDocType
    // into one PhpType, so a declaration with no type children gives an empty type.
    for (com.intellij.psi.PsiElement child = declaration.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocType) type.add(((PhpDocType)child).getType());
    }
    // Only an ampersand among the direct children turns the collected types into an intersection;
    // one found deeper in the tree does not count.
    return com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl.updateTypeWithIntersection(
      type, declaration.getNode().findChildByType(PhpDocTokenTypes.DOC_AMPERSAND) != null);
  }

    public PhpDocTagImpl(ASTNode node) {
        super(node);
    }

    public PhpDocTagImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    @Override
    protected void accept(@NotNull PhpElementVisitor visitor) {
        visitor.visitPhpDocTag(this);
    }

    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpDocTokenTypes.DOC_TAG_NAME);
    }

    @NotNull
    public String getName() {
        // A green stub is present when the element was built from the index, and its stored name
        // avoids loading the tree; without it the name is the DOC_TAG_NAME token's text, or empty
        // if the tag has no such token.
        PhpDocTagStub stub = getGreenStub();
        if (stub != null) {
            return stub.getName();
        }

        final ASTNode nameNode = getNameNode();
        return nameNode != null ? nameNode.getText() : "";
    }

    @NotNull
    public CharSequence getNameCS() {
        PhpDocTagStub stub = getGreenStub();
        if (stub != null) {
            return stub.getName();
        }

        final ASTNode nameNode = getNameNode();
        return nameNode != null ? nameNode.getChars() : "";
    }

    @Override
    @NotNull
    public PhpType getType() {
        // The stub's stored type is returned as it is, so the child scan below only runs for
        // elements backed by a syntax tree.
        PhpDocTagStub stub = getGreenStub();
        if (stub != null) {
            return stub.getType();
        }

        PhpType type = new PhpType();

        // Every PhpDocType child adds to one type, so a tag with no type children ends up with an
        // empty PhpType.
        for (PhpPsiElement child = getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
            if (child instanceof PhpDocType) {
                type.add(((PhpDocType) child).getType());
            }
        }

        // Types joined by "&" (@param \Countable&\Traversable $items) are one intersection type.
        return com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl.updateTypeWithIntersection(
          type, getNode().findChildByType(PhpDocTokenTypes.DOC_AMPERSAND) != null);
    }

    @Override
    @NotNull
    public String getTagValue() {
        return PhpDocUtil.getTagValue(this);
    }

    /** The value a generics doc tag keeps: its template name, or its class with the type arguments. */
    public @Nullable String getCustomTagValue() {
        // Delegates to the generics stub provider, which decides the kept value; the result may be
        // null.
        return PhpGenericsTemplatesCustomDocTagValueStubProvider.getCustomTagValue(this);
    }
}
