package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps the signature of a function or constant named without a qualifier inside a namespace: PHP takes the
 * namespaced one where it exists and falls back to the global one of the same name.
 */
public class PhpPotentialGlobalEntryTP implements PhpTypeProvider4 {
  public static final PhpCharBasedTypeKey TYPE_KEY = new PhpCharTypeKey('\u0393');

  @Override
  public char getKey() {
    return TYPE_KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    Collection<? extends PhpNamedElement> elements = PhpIndex.getInstance(project).getBySignature(expression);
    return PhpType.global(project, elements.isEmpty() ? getGlobalSignature(expression) : expression);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    Collection<? extends PhpNamedElement> elements = index.getBySignature(expression, visited, depth + 1);
    return elements.isEmpty() ? index.getBySignature(getGlobalSignature(expression), visited, depth + 1) : elements;
  }

  /**
   * The signature of the global entry of the same short name: "#F\ns\foo" gives "#F\foo".
   */
  private static String getGlobalSignature(String signature) {
    if (signature.length() < 2 || signature.charAt(0) != '#') return signature;
    String name = signature.substring(2);
    return signature.substring(0, 2) + "\\" + name.substring(name.lastIndexOf('\\') + 1);
  }
}
