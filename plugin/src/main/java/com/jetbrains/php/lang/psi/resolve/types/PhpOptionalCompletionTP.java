package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/**
 * Wraps a signature whose completion may fail without harm: what it resolves to is added, and a
 * failure adds nothing instead of an unresolved type.
 */
public class PhpOptionalCompletionTP implements PhpTypeProvider4 {
  public static final PhpCharBasedTypeKey TYPE_KEY = new PhpCharTypeKey('\u0398');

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
    return PhpType.global(project, expression).filterUnknown();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return PhpIndex.getInstance(project).getBySignature(expression, visited, depth + 1);
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }
}
