/*
 * Provides the shared base for named PHP elements. Name, namespace and the deprecated or internal
 * flags come from the green stub when one is loaded; otherwise they are read from the AST and the
 * doc comment. getFQN joins getNamespaceName, which is normalised to start and end with a
 * backslash, with getName. The $$$reportNull$$$0 helper turns each failed @NotNull check into an
 * exception.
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
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl<T extends PhpNamedStub> extends PhpTypedElementImpl<T> implements PhpNamedElement {
    public PhpNamedElementImpl(ASTNode node) {
        super(node);
    }

    protected PhpNamedElementImpl(T stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
        // The null check runs right after the super call, which must come first.
        if (nodeType == null) $$$reportNull$$$0(0);
    }

    public ItemPresentation getPresentation() {
        return PhpPresentationUtil.getPresentation(this);
    }

    /**
     * Returns the PSI of the first IDENTIFIER child, or null when the element has no such child.
     */
    public PsiElement getNameIdentifier() {
        ASTNode node = this.getNameNode();
        return node != null ? node.getPsi() : null;
    }

    @Nullable
    public ASTNode getNameNode() {
        return this.getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    @NotNull
    public String getName() {
        // The stub is checked first, so the name can be read without the AST. A null stub name
        // becomes "". Stub names are returned as they are; the prefix is only stripped in the AST
        // branch.
        NamedStub stub = (NamedStub) this.getGreenStub();
        if (stub != null) {
            String str = stub.getName();
            str = str != null ? str : "";
            if (str == null) $$$reportNull$$$0(1);
            return str;
        } else {
            ASTNode nameNode = this.getNameNode();
            if (nameNode != null) {
                String str = nameNode.getText();
                // trimStart removes the prefix only when the text starts with it. For example,
                // "PS_UNRESERVE_PREFIX_list" becomes "list", while "list" is returned unchanged.
                str = StringUtil.trimStart(str, "PS_UNRESERVE_PREFIX_");
                String name = str;
                if (name == null) $$$reportNull$$$0(2);
                return name;
            } else {
                String name = "";
                if (name == null) $$$reportNull$$$0(3);
                return name;
            }
        }
    }

    @NotNull
    public CharSequence getNameCS() {
        // Uses the same lookup order as getName, but the AST branch keeps getChars as a
        // CharSequence instead of building a String.
        NamedStub stub = (NamedStub) this.getGreenStub();
        if (stub != null) {
            String str = stub.getName();
            str = str != null ? str : "";
            if (str == null) $$$reportNull$$$0(4);
            return str;
        } else {
            ASTNode nameNode = this.getNameNode();
            if (nameNode != null) {
                CharSequence str = nameNode.getChars();
                if (StringUtil.startsWith(str, "PS_UNRESERVE_PREFIX_")) {
                    // Cuts the sequence just after the prefix length. For example,
                    // "PS_UNRESERVE_PREFIX_foo" yields "foo".
                    str = str.subSequence("PS_UNRESERVE_PREFIX_".length(), str.length());
                }
                CharSequence charSequence = str;
                if (charSequence == null) $$$reportNull$$$0(5);
                return charSequence;
            } else {
                String name = "";
                if (name == null) $$$reportNull$$$0(6);
                return name;
            }
        }
    }

    /**
     * Reports the start of the name identifier rather than the start of the whole element. The
     * element's own offset is used only when there is no identifier.
     */
    public int getTextOffset() {
        ASTNode nameNode = this.getNameNode();
        if (nameNode != null) {
            return nameNode.getStartOffset();
        }
        return super.getTextOffset();
    }

    @Nullable
    public PhpDocComment getDocComment() {
        return PhpPsiUtil.getDocCommentFor(this);
    }

    /**
     * Calls the processor exactly once, possibly with null, and ignores its boolean result.
     */
    public void processDocs(Processor<PhpDocComment> processor) {
        processor.process(this.getDocComment());
    }

    @NotNull
    public String getFQN() {
        // For example, namespace "\Foo\" with name "Bar" gives "\Foo\Bar". With no namespace the
        // result is "\Bar".
        String str = this.getNamespaceName() + this.getName();
        if (str == null) $$$reportNull$$$0(7);
        return str;
    }

    @NotNull
    public String getNamespaceName() {
        // The containing file must be a PhpFile. The file's main namespace name wins; only when it
        // is null is the nearest PhpNamespace ancestor used, and if there is none, "" is used.
        String name = ((PhpFile) this.getContainingFile()).getMainNamespaceName();
        if (name == null) {
            PhpNamespace namespace = (PhpNamespace) PhpPsiUtil.getParentByCondition(this, true, PhpNamespace.INSTANCEOF);
            name = namespace != null ? namespace.getFQN() : "";
        }
        // Appends a trailing backslash and then adds a leading one if missing. For example, "Foo"
        // becomes "Foo\" and then "\Foo\", while "" becomes "\" and stays "\".
        if (!name.endsWith("\\")) {
            name = name + "\\";
        }
        name = StringUtil.startsWithChar(name, '\\') ? name : "\\" + name;
        if (name == null) $$$reportNull$$$0(8);
        return name;
    }

    public boolean isDeprecated() {
        // Without a stub, any @deprecated tag in the doc comment counts, whatever text follows the
        // tag.
        PhpNamedStub stub = (PhpNamedStub) this.getGreenStub();
        if (stub != null) {
            return stub.isDeprecated();
        }
        PhpDocComment phpDocComment = this.getDocComment();
        if (phpDocComment != null) {
            PsiElement[] tagElements = phpDocComment.getTagElementsByName("@deprecated");
            if (tagElements.length > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isInternal() {
        PhpNamedStub stub = (PhpNamedStub) this.getGreenStub();
        if (stub != null) {
            return stub.isInternal();
        }
        PhpDocComment phpDocComment = this.getDocComment();
        if (phpDocComment != null) {
            // Unlike isDeprecated, an @internal tag counts only when it is a PhpDocTag with an
            // empty value. For example, "@internal some text" does not mark the element as
            // internal.
            for (PsiElement psiElement : phpDocComment.getTagElementsByName("@internal")) {
                if (!(psiElement instanceof PhpDocTag) || !StringUtil.isEmpty(((PhpDocTag) psiElement).getTagValue()))
                    continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Indices 1 to 8 are return-value checks: they name this class and the method, and throw
     * IllegalStateException. Index 0 is the constructor's nodeType argument, which throws
     * IllegalArgumentException naming "<init>". A new check site needs matching cases in all four
     * switches.
     */
    private static void $$$reportNull$$$0(int index) {
        String str;
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                str = "@NotNull method %s.%s must not return null";
                break;
            default:
                str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
        }
        Object[] args = new Object[3];
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                args[0] = "com/jetbrains/php/lang/psi/elements/impl/PhpNamedElementImpl";
                break;
            default:
                args[0] = "nodeType";
                break;
        }
        switch (index) {
            case 1:
            case 2:
            case 3:
                args[1] = "getName";
                break;
            case 4:
            case 5:
            case 6:
                args[1] = "getNameCS";
                break;
            case 7:
                args[1] = "getFQN";
                break;
            case 8:
                args[1] = "getNamespaceName";
                break;
            default:
                args[1] = "com/jetbrains/php/lang/psi/elements/impl/PhpNamedElementImpl";
                break;
        }
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                break;
            default:
                args[2] = "<init>";
                break;
        }
        String message = String.format(str, args);
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                throw new IllegalStateException(message);
        }
        throw new IllegalArgumentException(message);
    }
}
