/*
 * Declares an extension point for type providers: each has a char key, may compute a PhpType for a
 * PSI element, and maps a signature string to named elements using visited signatures, level and
 * project.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface PhpTypeProvider3 {

    ExtensionPointName<PhpTypeProvider3> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider3");

    char getKey();

    @Nullable PhpType getType(PsiElement e);

    Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int level, Project project);

}
