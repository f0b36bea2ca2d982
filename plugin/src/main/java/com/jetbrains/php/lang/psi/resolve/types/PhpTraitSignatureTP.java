/*
 * Type provider that lets a special class name written inside a trait resolve against the classes
 * that use that trait. getType encodes the enclosing trait's FQN and the special name into one
 * signature. getBySignature splits that signature back, resolves the trait through the index, and
 * expands it to its using classes, or to their superclasses when the name is parent.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class PhpTraitSignatureTP implements PhpTypeProvider3 {
  @Override
  public char getKey() {
    return '†';
  }

  /**
   * The separator sits between the trait signature and the special name. Splitting relies on it
   * being the last such character in the expression.
   */
  public static final char SEPARATOR = '.';

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    if (e instanceof ClassReference) {
      PhpType result = new PhpType();
      String className = ((ClassReference)e).getFQN();

      // Only special names inside a trait are signed. For trait \A\T and special name N, the
      // result is "#", the key, "#C\A\T", ".", N.
      if (PhpLangUtil.isClassNameSpecial(className)) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(e, PhpClass.class);
        if (phpClass != null && phpClass.isTrait()) {
          PhpType type = result.add("#" + getKey() + "#C" + phpClass.getFQN() + SEPARATOR + className);

          return type;
        }
      }
    }

    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Example: "#C\A\T.parent" gives refSignature "#C\A\T" and specialName "parent".
    int separator = expression.lastIndexOf(SEPARATOR);

    if (separator >= 0) {
      String refSignature = expression.substring(0, separator);
      String specialName = expression.substring(separator + 1);
      // Only the segment after the last backslash is compared, case-insensitively, so both
      // "parent" and "\A\PARENT" count as parent.
      boolean isParent = "parent".equalsIgnoreCase(specialName.substring(specialName.lastIndexOf('\\') + 1));
      PhpIndex index = PhpIndex.getInstance(project);
      Collection<? extends PhpNamedElement> context = index.getBySignature(refSignature);
      // Each trait found is replaced by every class using it, or for parent by their superclasses,
      // so null is dropped; non-trait matches contribute nothing.
      Collection<PhpNamedElement> result = context.stream()
        .filter(c -> c instanceof PhpClass && ((PhpClass)c).isTrait())
        .map(c -> index.getTraitUsages((PhpClass)c))
        .flatMap(Collection::stream)
        .flatMap(phpClass -> isParent ? phpClass.getSuperClasses().stream() : Stream.of(phpClass)).filter(Objects::nonNull).collect(Collectors.toList());
      return result;
    }

    // An expression without the separator did not come from getType here, so there is nothing to
    // resolve.
    return null;
  }
}
