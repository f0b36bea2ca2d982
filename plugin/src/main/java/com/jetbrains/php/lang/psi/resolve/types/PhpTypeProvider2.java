package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * The older form of type provider: getType gives a signature without its "#" and key, which the
 * type engine signs with getKey and later hands back to getBySignature.
 */
public interface PhpTypeProvider2 {
  ExtensionPointName<PhpTypeProvider2> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider2");

  char getKey();

  @Nullable
  String getType(PsiElement element);

  Collection<? extends PhpNamedElement> getBySignature(String expression, Project project);
}
