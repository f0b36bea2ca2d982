/*
 * Wraps a PHP named element as a member chooser entry showing its name and icon.
 * getParentNodeDelegate climbs the tree to the nearest enclosing named element and wraps that as
 * the parent. Properties and methods declared inside a doc comment instead take the class found by
 * findCommentClass among the comment's following siblings.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.PsiElementMemberChooserObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.Nullable;

public class PhpNamedElementNode extends PsiElementMemberChooserObject implements ClassMember {

    private static final Logger LOG = Logger.getInstance("#" + PhpNamedElementNode.class.getName());

    public PhpNamedElementNode(PhpNamedElement m) {
        super(m, m.getName(), m.getIcon());
    }

    @Override
    public MemberChooserObject getParentNodeDelegate() {
        final PsiElement element = getPsiElement();
        PsiElement parent = element.getParent();
        // The climb stops at the first named ancestor. A doc comment met on the way only matters
        // for doc-declared properties and methods.
        while ((parent != null) && (!(parent instanceof PhpNamedElement))) {
            if (parent instanceof PhpDocComment) {
                // doc-declared members belong to the class following the comment
                if (element instanceof PhpDocProperty || element instanceof PhpDocMethod) {
                    final PhpClass klass = findCommentClass((PhpDocComment) parent);
                    // With no class after the comment, the node is returned as its own parent.
                    return klass != null ? new PhpNamedElementNode(klass) : this;
                }
            }
            parent = parent.getParent();
        }

        // No named ancestor up to the top of the tree is logged as an error and yields no parent.
        if (parent == null) {
            LOG.error("Named element parent not found for: " + element.toString());
            return null;
        }

        return new PhpNamedElementNode((PhpNamedElement) parent);
    }

    @Nullable
    private static PhpClass findCommentClass(final PhpDocComment comment) {
        // Only later siblings at the same level are checked, so a class nested inside some other
        // element is not found.
        PsiElement nextElement = comment.getNextSibling();
        while (nextElement != null) {
            if (nextElement instanceof PhpClass) {
                return (PhpClass) nextElement;
            }

            nextElement = nextElement.getNextSibling();
        }
        return null;
    }
}
