/*
 * Titles a namespace entry with the concatenated source text of the namespace's leading children,
 * trimmed, stopping at the first GroupStatement child. All other documentation parts are inherited
 * from the named-element source.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceDocSource extends PhpNamedElementDocSource {
    private PhpNamespace myNamespace;

    public PhpNamespaceDocSource(PhpNamespace element) {
        super(element);
        myNamespace = element;
    }

    @Override
    @NotNull
    public String getTitle() {
        StringBuilder titleBuf = new StringBuilder();
        // The loop also ends after the last child, so a namespace without a GroupStatement is
        // titled with all its text.
        for (PsiElement childElement = myNamespace.getFirstChild();
             childElement != null && !(childElement instanceof GroupStatement);
             childElement = childElement.getNextSibling()) {
            titleBuf.append(childElement.getText());
        }
        String s = titleBuf.toString().trim();
        return s;
    }
}
