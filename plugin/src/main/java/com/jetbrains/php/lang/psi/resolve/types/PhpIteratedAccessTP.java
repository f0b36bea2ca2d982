/*
 * Gives the type of the values a loop gets when it iterates an expression. complete first tries
 * array-style element access with this provider's key. Failing that, it resolves the underlying
 * signature and reads the yield value types recorded for each resolved element, binding a method's
 * class template parameters where it can. getType never creates signatures, and getBySignature
 * defers to the array access code with the iterator value providers.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpIteratedAccessTP extends PhpTypeProviderEx {
  private static final char KEY = '\u9876';
  public static final PhpCharBasedTypeKey TYPE_KEY = new PhpCharTypeKey(KEY);

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    // Arrays and other element accesses are answered first; the generator path below runs only
    // when that gives null.
    final PhpType typeFromArrayAccess = PhpArrayAccessTP.doComplete(expression, project, TYPE_KEY, depth + 1);
    if (typeFromArrayAccess != null) {
      return typeFromArrayAccess;
    }

    PhpType type = new PhpType();
    int numberOfElementSigns = PhpArrayAccessTP.getNumberOfElementSigns(expression, TYPE_KEY);
    // Each leading element sign takes two characters, so with two signs the first four characters
    // are dropped before the rest is resolved.
    final String refSignature = expression.substring(numberOfElementSigns * 2);
    Collection<? extends PhpNamedElement> references = PhpIndex.getInstance(project).getBySignature(refSignature);
    for (PsiElement element : references) {
      for (PhpType phpType : PhpGeneratorsOperandsTypeIndex.getYieldValueTypes(element)) {
        PhpType localType = phpType;
        if (element instanceof Method method) {
          final PhpClass cls = method.getContainingClass();

          if (cls != null) {
            // Template parameters are first bound from how the class was instantiated in
            // refSignature. When that gives nothing, they are taken from a class that extends cls
            // with substituted template arguments.
            Map<String, String> mapping = PhpClassImpl.createGenericMappingFromInstantiation(cls, refSignature);
            if (mapping.isEmpty()) {
              final int dotIdx = refSignature.lastIndexOf('.');
              // dotIdx must lie past the first two characters, so that the class reference between
              // them is non-empty; for example, '#C\Foo.items' gives '\Foo'.
              if (dotIdx > 2) {
                final String classRef = refSignature.substring(2, dotIdx);
                final Set<List<String>> extendedClasses = PhpGenericsBaseExtendedWithGenericTypeProvider.getExtendedClassesToSubstitutedTemplates(PhpIndex.getInstance(project),
                                                                                                                                                 classRef, depth + 1).getOrDefault(cls.getFQN(), Collections.emptySet());
                // Only the first list of substituted templates is used. Templates and candidates
                // are paired by position up to the shorter list, so extra entries on either side
                // are ignored.
                final List<String> candidates = ContainerUtil.getFirstItem(extendedClasses);
                if (candidates != null && !candidates.isEmpty()) {
                  final List<String> templates = new ArrayList<>(PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(cls));

                  for (int i = 0; i < Math.min(templates.size(), candidates.size()); i++) {
                    mapping.put(templates.get(i), candidates.get(i));
                  }
                }
              }
            }

            if (!mapping.isEmpty()) {
              localType = PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(localType, mapping, 0);
            }
          }
        }
        PhpType yieldValueType = localType.global(project);
        PhpType sanitized = yieldValueType
          .filterScalarPrimitives()
          .filterMixed()
          .filter(PhpType.CLASS_STRING)
          .filter(PhpType.NULL);
        // Scalars, mixed, class-string and null are dropped. If nothing known is left, the element
        // contributes mixed rather than a partial type.
        if (!sanitized.hasUnknown() && !sanitized.isEmpty()) {
          type.add(sanitized);
        }
        else {
          type.add(PhpType.MIXED);
        }
      }
    }
    // A value that gives its elements by none of these (no array, iterator or yield: an object's properties) gives mixed.
    return type.isEmpty() && !references.isEmpty() && PhpIndex.getInstance(project).getBySignature(expression).isEmpty() ? PhpType.MIXED : type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    return PhpArrayAccessTP.getBySignature(s, visited, depth, project, TYPE_KEY, PhpIndexImpl.ITERATOR_VALUE_PROVIDERS);
  }
}
