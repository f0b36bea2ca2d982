/*
 * Provides copy-reference support for PHP named elements. Their FQNs are turned into strings with
 * "::" separators, and a pasted FQN is resolved back to a class only when exactly one class
 * matches.
 */
package com.jetbrains.php.navigation;

import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

public class PhpQualifiedNameProvider implements QualifiedNameProvider {
    public PsiElement adjustElementToCopy(PsiElement element) {
        return element instanceof PhpNamedElement ? element : null;
    }

    public String getQualifiedName(PsiElement element) {
        // Every "." in the FQN becomes "::", so "A.b" yields "A::b"; any non-PHP named element
        // gives null.
        return element instanceof PhpNamedElement ? ((PhpNamedElement) element).getFQN().replace(".", "::") : null;
    }

    public PsiElement qualifiedNameToElement(String fqn, Project project) {
        Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);
        // Zero matches or several ambiguous matches both give null.
        return classes.size() == 1 ? classes.iterator().next() : null;
    }

    public void insertQualifiedName(String fqn, PsiElement element, Editor editor, Project project) {
        // The FQN is inserted at the caret exactly as given; element and project are not used.
        EditorModificationUtil.insertStringAtCaret(editor, fqn);
    }
}
