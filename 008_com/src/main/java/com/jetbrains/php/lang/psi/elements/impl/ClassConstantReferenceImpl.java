/*
 * Represents a reference to a PHP class constant and finds the constant it points to. Visitors
 * that know PHP get a dedicated callback, and all others get the generic one. The name is read
 * from a keyword or identifier child, with any leading dollar sign removed. resolveMember walks
 * the given class and its ancestors breadth-first and returns the first matching constant it
 * meets.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {
    /**
     * Keywords are included so that a constant whose name lexes as a keyword still yields a name
     * node.
     */
    private static final TokenSet NAME_TOKENS = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

    public ClassConstantReferenceImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpClassConstantReference(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    @Override
    public String getName() {
        final String name = super.getName();

        // Strip a leading dollar sign from the name
        if (name != null && name.length() > 0 && name.charAt(0) == '$') {
            // For example, "$FOO" becomes "FOO", so it compares equal to a plain constant name.
            return name.substring(1);
        }

        return name;
    }

    @Nullable
    @Override
    public ASTNode getNameNode() {
        return getNode().findChildByType(NAME_TOKENS);
    }

    @Override
    public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
        // The queue gives breadth-first order, so a class's own constants are checked before its
        // superclass and interfaces. The visited set keeps classes reached by several paths, or by
        // a cyclic hierarchy, from being expanded again.
        Queue<PhpClass> toGo = new LinkedList<PhpClass>();
        toGo.add(klass);
        Set<PhpClass> visited = new THashSet<PhpClass>();

        while (toGo.size() > 0) {
            klass = toGo.remove();
            visited.add(klass);

            for (Field field : klass.getOwnFields()) {
                if (field != null) {
                    CharSequence name = field.getNameCS();

                    // A field only matches if it is a constant, so a same-named property is
                    // skipped. The first match ends the whole search.
                    if (PhpLangUtil.equalsClassConstantNames(name, getNameCS()) && field.isConstant()) {
                        return Collections.<PhpNamedElement>singleton(field);
                    }
                }
            }

            // With localOnly set, the search looks only at the starting class's own fields and
            // never queues its ancestors.
            if (localOnly) {
                break;
            }

            PhpClass superClass = klass.getSuperClass();
            if (superClass != null && !visited.contains(superClass)) {
                toGo.add(superClass);
            }

            for (PhpClass phpInterface : klass.getImplementedInterfaces()) {
                if (!visited.contains(phpInterface)) {
                    toGo.add(phpInterface);
                }
            }
        }
        // An empty set means no constant with this name exists anywhere in the walked hierarchy.
        return Collections.emptySet();
    }

    protected PhpTypeSignatureKey getTypeSignatureKey() {
        return PhpTypeSignatureKey.CLASS_CONSTANT;
    }
}
