/*
 * PSI element for an include tag that treats the quoted path in its "file" attribute as a file
 * reference. If there is no "file" attribute, the path comes from an unnamed first attribute.
 * getNameElement finds the literal, and getFileName, getNavigationElement, getReferences and
 * getTextOffset all derive from it. When there is no literal, the name is empty, there are no
 * references, and navigation falls back to the tag itself.
 */
package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyFileReferenceSet;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyIncludeTag extends SmartyTag {
    private static final String ourTagName = "include";

    public SmartyIncludeTag(@NotNull final ASTNode node) {
        super(node);
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @NotNull
    @Override
    public String getName() {
        return ourTagName;
    }

    /**
     * Null-tolerant token check. Both a missing element and a missing AST node count as a
     * mismatch.
     */
    private static boolean checkType(PsiElement e, IElementType type) {
        if (e == null) return false;
        ASTNode node = e.getNode();
        if (node == null) return false;
        return node.getElementType() == type;
    }

    /**
     * Accepts a value whose children are exactly a quote, a STRING_LITERAL and a quote, and
     * returns the middle literal. Anything else returns null, including an unquoted value or an
     * expression.
     */
    @Nullable
    private static PsiElement getStringLiteral(PsiElement value) {
        PsiElement child = value.getFirstChild();
        if (!checkType(child, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(child, SmartyTokenTypes.SINGLE_QUOTE)) {
            return null;
        }
        assert child != null;
        child = child.getNextSibling();
        if (!checkType(child, SmartyTokenTypes.STRING_LITERAL)) {
            return null;
        }
        assert child != null;
        child = child.getNextSibling();
        if (!checkType(child, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(child, SmartyTokenTypes.SINGLE_QUOTE)) {
            return null;
        }
        assert child != null;
        // A further sibling after the closing quote means the value is more than one literal, so
        // it is rejected.
        if (child.getNextSibling() != null) {
            return null;
        }
        return value.getFirstChild().getNextSibling();
    }


    @Nullable
    private PsiElement getNameElement() {
        // The named "file" attribute takes precedence over a positional one.
        PsiElement value = getAttributeValue("file");
        if (value == null) {
            for (PsiElement element : getChildren()) {
                if (element instanceof PsiWhiteSpace) continue;
                if (element instanceof SmartyAttribute && StringUtil.isEmpty(((SmartyAttribute)element).getName())) {
                    value = element;
                }
                // Only the first non-whitespace child is examined. If it is not an unnamed
                // attribute, no value is found.
                break;
            }
            if (value == null) return null;
            return getStringLiteral(value);
        }
        return getStringLiteral(value);
    }

    @NotNull
    public String getFileName() {
        PsiElement nameElement = getNameElement();
        if (nameElement != null) {
            String text = nameElement.getText();
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    @NotNull
    public PsiElement getNavigationElement() {
        PsiElement nameElement = getNameElement();
        return nameElement != null ? nameElement : this;
    }

    @NotNull
    public PsiReference[] getReferences() {
        if (!StringUtil.isEmpty(getFileName())) {
            // References are built only for a non-empty path. A null result from the reference set
            // is turned into the empty array.
            FileReference[] references = new SmartyFileReferenceSet(this, null).getAllReferences();
            if (references != null) {
                return references;
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }

    @Override
    public int getTextOffset() {
        // The offset is the start of the path literal when there is one, otherwise the tag's own
        // start, so navigation lands on the file name.
        final PsiElement nameElement = getNavigationElement();
        return nameElement.getTextRange().getStartOffset();
    }
}
