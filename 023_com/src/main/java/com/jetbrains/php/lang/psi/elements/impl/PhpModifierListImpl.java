/*
 * Answers which modifier keywords a PHP modifier list contains. Each query looks up a direct child
 * token of one keyword type in this element's AST node, and a visitor is sent to the PHP-specific
 * callback when it supports one.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpModifierListImpl extends PhpASTElementImpl implements PhpModifierList {
    public PhpModifierListImpl(ASTNode node) {
        super(node);
    }

    /**
     * A null visitor is rejected with an IllegalArgumentException before any dispatch. A visitor
     * that is not a PhpElementVisitor gets the generic visitElement callback instead.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) $$$reportNull$$$0(0);
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpModifierList(this);
        } else {
            visitor.visitElement(this);
        }
    }

    public boolean hasPublic() {
        // Only direct children are searched, and only presence matters. A repeated keyword still
        // gives true, and the order of keywords has no effect on the result.
        return this.getNode().findChildByType(PhpTokenTypes.kwPUBLIC) != null;
    }

    public boolean hasProtected() {
        return this.getNode().findChildByType(PhpTokenTypes.kwPROTECTED) != null;
    }

    public boolean hasPrivate() {
        return this.getNode().findChildByType(PhpTokenTypes.kwPRIVATE) != null;
    }

    public boolean hasFinal() {
        return this.getNode().findChildByType(PhpTokenTypes.kwFINAL) != null;
    }

    public boolean hasAbstract() {
        return this.getNode().findChildByType(PhpTokenTypes.kwABSTACT) != null;
    }

    public boolean hasStatic() {
        return this.getNode().findChildByType(PhpTokenTypes.kwSTATIC) != null;
    }

    /**
     * The index is not read, because accept is the only caller. The method always throws an
     * IllegalArgumentException that names the visitor parameter of accept.
     */
    private static void $$$reportNull$$$0(int index) {
        String str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        Object[] args = new Object[3];
        args[0] = "visitor";
        args[1] = "com/jetbrains/php/lang/psi/elements/impl/PhpModifierListImpl";
        args[2] = "accept";
        String message = String.format(str, args);
        throw new IllegalArgumentException(message);
    }
}
