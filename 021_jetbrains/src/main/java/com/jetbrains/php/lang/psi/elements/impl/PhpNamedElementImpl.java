/*
 * Base for named PHP elements backed by either a syntax node or a stub. The name comes from the
 * stub when one exists, otherwise from the IDENTIFIER child. getFQN joins it to a prefix built
 * from the enclosing namespace, and deprecation uses the same stub-first order. Doc comments are
 * taken from the preceding sibling, or from the sibling before an enclosing group statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl extends PhpTypedElementImpl implements PhpNamedElement {
    public PhpNamedElementImpl(ASTNode node) {
        super(node);
    }

    protected PhpNamedElementImpl(PhpTypedStub stub, @NotNull IStubElementType subStubKind) {
        super(stub, subStubKind);
    }

    public ItemPresentation getPresentation() {
        return PhpPresentationUtil.getPresentation(this);
    }

    public PsiElement getNameIdentifier() {
        ASTNode node = getNameNode();
        return node != null ? node.getPsi() : null;
    }

    @Nullable
    public ASTNode getNameNode() {
        // Only a direct IDENTIFIER child counts; without one the name is empty and getTextOffset
        // falls back to the element's own offset.
        return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    @NotNull
    public String getName() {
        NamedStub stub = (NamedStub)getStub();
        String result;

        // A stub name is used as stored, and a null stub name becomes empty. From source, a
        // leading PS_UNRESERVE_PREFIX_ is removed once, so PS_UNRESERVE_PREFIX_list yields list.
        if (stub != null) {
            result = stub.getName();
            result = result != null ? result : "";
            if (result != null) return result;
        }
        else {
            ASTNode nameNode = getNameNode();
            if (nameNode != null) {
                result = nameNode.getText();
                if (result.startsWith("PS_UNRESERVE_PREFIX_")) {
                  String prefix = "PS_UNRESERVE_PREFIX_";
                  result = result.substring(prefix.length());
                }
                if (result != null) return result;
            }
            else {
                result = "";
                if (result != null) return result;
            }
        }


        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamedElementImpl.getName must not return null");
    }

    @NotNull
    public CharSequence getNameCS() {
        // Follows the same rules as getName but returns the node's characters without building a
        // String, so both methods must change together to keep names consistent.
        NamedStub stub = (NamedStub)getStub();
        CharSequence result;

        if (stub != null) {
            result = stub.getName();
            result = result != null ? result : "";
            if (result != null) return result;
        }
        else {
            ASTNode nameNode = getNameNode();
            if (nameNode != null) {
                result = nameNode.getChars();
                if (StringUtil.startsWith(result, "PS_UNRESERVE_PREFIX_")) {
                  String prefix = "PS_UNRESERVE_PREFIX_";
                  result = result.subSequence(prefix.length(), result.length());
                }
                if (result != null) return result;
            }
            else {
                result = "";
                if (result != null) return result;
            }
        }

        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamedElementImpl.getNameCS must not return null");
    }

    /**
     * Uses the name's offset so navigation lands on the identifier rather than on the element's
     * start.
     */
    public int getTextOffset() {
        ASTNode nameNode = getNameNode();
        if (nameNode != null) return nameNode.getStartOffset();
        return super.getTextOffset();
    }

    @Nullable
    public PhpDocComment getDocComment() {
        return getDocCommentFor(this);
    }

    @Nullable
    public PhpDocComment getExtraDoc() {
        return null;
    }

    /**
     * Checks only the immediately preceding PSI sibling. If that is not a doc comment and the
     * parent is a GroupStatement, the sibling before that group is tried, one level up only.
     */
    @Nullable
    static PhpDocComment getDocCommentFor(PhpPsiElement element) {
        PhpDocComment result = null;
        PhpPsiElement prevSibling = element.getPrevPsiSibling();
        if (prevSibling instanceof PhpDocComment) {
            result = (PhpDocComment)prevSibling;
        }
        else {
            PsiElement fileScope = element.getParent();
            if (fileScope instanceof GroupStatement) {
                PhpPsiElement groupPrevSibling = ((GroupStatement)fileScope).getPrevPsiSibling();
                if (groupPrevSibling instanceof PhpDocComment) result = (PhpDocComment)groupPrevSibling;
            }
        }
        return result;
    }

    @Nullable
    public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentType) {
        return getStubOrPsiParentOfType(parentType);
    }

    public String getFQN() {
        // The namespace prefix always begins and ends with a backslash, so Foo outside any
        // namespace becomes \Foo.
        return getNamespaceName() + getName();
    }

    @NotNull
    public String getNamespaceName() {
        PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getParentByCondition(this, true, PhpNamespace.INSTANCEOF);
        String name = namespace != null ? namespace.getFQN(): "";
        name = name != null ? name : "";
        // A namespace FQN of A\B gains a trailing then a leading backslash, giving \A\B\, while an
        // empty name becomes a single backslash.
        if (!name.endsWith("\\")) {
            name += "\\";
        }
        if (!StringUtil.startsWithChar(name, '\\')) {
            name = "\\" + name;
        }
        if (name != null) return name;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamedElementImpl.getNamespaceName must not return null");
    }

    public boolean isDeprecated() {
        // With a stub, its stored flag decides without parsing the doc comment; otherwise one or
        // more @deprecated tags in the doc comment mark the element deprecated.
        if (getStub() != null) {
            return ((PhpTypedStub)getStub()).isDeprecated();
        }
        PhpDocComment docComment = getDocComment();
        if (docComment != null) {
            final PsiElement[] fieldTags = docComment.getTagElementsByName("@deprecated");
            if (fieldTags.length > 0)
                return true;
        }
        return false;
    }
}
