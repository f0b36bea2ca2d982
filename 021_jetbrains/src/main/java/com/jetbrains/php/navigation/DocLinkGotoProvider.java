/*
 * Go-to-declaration on a URL token inside a PHP doc comment resolves to that token's grandparent
 * element. Any other element, or one from another language, gives null, meaning no target.
 */
package com.jetbrains.php.navigation;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;

public class DocLinkGotoProvider extends GotoDeclarationHandlerBase {
    @Override
    public PsiElement getGotoDeclarationTarget(PsiElement element, Editor editor) {
        if (element != null && element.getLanguage() == PhpLanguage.INSTANCE) {
            final ASTNode node = element.getNode();
            if (node != null && node.getElementType() == PhpDocTokenTypes.DOC_URL) {
                // The grandparent is returned rather than the URL token, so navigation lands on
                // the enclosing doc element.
                return element.getParent().getParent();
            }
        }

        return null;
    }
}
