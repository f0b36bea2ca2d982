/*
 * Completes the type of values produced by iterating an expression. complete first tries
 * PhpArrayAccessTP.doComplete with this provider's key. Only when that returns null does it
 * resolve the inner signature and union the yield value types that PhpGeneratorsOperandsTypeIndex
 * records for each resolved element. getBySignature delegates to PhpArrayAccessTP with the
 * iterator value providers.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class PhpIteratedAccessTP implements PhpTypeProvider4 {
  private static final char KEY = '\u9876';

  public static final PhpTypeKey TYPE_KEY = new PhpCharBasedTypeKey() {
    @Override
    public char getKey() {
      return KEY;
    }
  };

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String s, Project project) {
    PhpType type = PhpArrayAccessTP.doComplete(s, project, TYPE_KEY);
    if (type != null) return type;

    type = new PhpType();
    int deep = PhpArrayAccessTP.getNumberOfElementSigns(s, TYPE_KEY);

    // Each leading element sign takes two characters, so deep * 2 characters are cut to reach the
    // iterated expression's signature.
    String subExpr = s.substring(deep * 2);

    Collection<? extends PhpNamedElement> elements = PhpIndex.getInstance(project).getBySignature(subExpr);
    for (PsiElement element : elements) {
      for (PhpType phpType : PhpGeneratorsOperandsTypeIndex.getYieldValueTypes(element)) {
        PhpType globalType = phpType.global(project);
        // An unknown or empty yield type also adds mixed, so an untyped yield still contributes a
        // type.
        if (globalType.hasUnknown() || globalType.isEmpty()) type.add(PhpType.MIXED);
        type.add(globalType);
      }
    }

    return type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String signature,
                                                              Set<String> visited,
                                                              int recursionLevel,
                                                              Project project) {
    return PhpArrayAccessTP.getBySignature(signature, visited, recursionLevel, project, TYPE_KEY, PhpIndexImpl.ITERATOR_VALUE_PROVIDERS);
  }
}
