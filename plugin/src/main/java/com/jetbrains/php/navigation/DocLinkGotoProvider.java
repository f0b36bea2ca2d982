/*
 * Makes go-to-declaration on a URL token inside a PHP doc comment jump to an enclosing element.
 */
package com.jetbrains.php.navigation;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;

import org.jetbrains.annotations.Nullable;

public class DocLinkGotoProvider extends GotoDeclarationHandlerBase {
    public PsiElement getGotoDeclarationTarget(@Nullable final PsiElement psiElement, Editor editor) {
        // Returning null for anything other than a PHP element, a node-less element or a non-URL
        // token means this handler offers no target.
        if (psiElement != null && psiElement.getLanguage() == PhpLanguage.INSTANCE) {
        	ASTNode node = psiElement.getNode();
        	if (node != null) {
            	final IElementType elementType = node.getElementType();
            	if (elementType == PhpDocTokenTypes.DOC_URL) {
            		// The target is the URL token's grandparent, two PSI levels up.
            		return psiElement.getParent().getParent();
            	}
        	}
        }
        return null;
    }
}
