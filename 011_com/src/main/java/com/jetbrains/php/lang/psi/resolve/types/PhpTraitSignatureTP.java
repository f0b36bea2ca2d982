/*
 * Types a special class reference written inside a trait, and later resolves it to the classes
 * that use that trait. getType puts the trait's FQN and the special name into one signature,
 * joined by '.', which class names themselves never contain since they use backslashes.
 * getBySignature splits that signature at the last '.' and resolves the trait through the index.
 * It returns each class that uses the trait, or for a 'parent' name the superclasses of those
 * classes.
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

public final class PhpTraitSignatureTP implements PhpTypeProvider4 {

  public static final char SEPARATOR = '.';

  @Override
  public char getKey() {
    return '\u2020';
  }

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    if (!(e instanceof ClassReference)) return null;

    PhpType result = new PhpType();
    String className = ((ClassReference)e).getFQN();
    // Only special names are handled, and only when written inside a trait; every other reference
    // yields null.
    if (PhpLangUtil.isClassNameSpecial(className)) {
      PhpClass phpClass = PhpPsiUtil.getParentOfClass(e, PhpClass.class);

      if ((phpClass != null) && phpClass.isTrait()) {
        PhpType type = result.add("#" + getKey() + "#C" + phpClass.getFQN() + SEPARATOR + className);
        return type;
      }
    }
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    int separator = expression.lastIndexOf(SEPARATOR);
    if (separator >= 0) {
      String refSignature = expression.substring(0, separator);
      String specialName = expression.substring(separator + 1);
      // Only the part after the last backslash is compared, and case is ignored, so '\parent' and
      // 'PARENT' both count. For 'x.\parent' the prefix 'x' is resolved and each class using the
      // trait is replaced by its superclasses.
      boolean isParent = "parent".equalsIgnoreCase(specialName.substring(specialName.lastIndexOf('\\') + 1));
      PhpIndex index = PhpIndex.getInstance(project);
      Collection<? extends PhpNamedElement> context = index.getBySignature(refSignature);

      Collection<PhpNamedElement> result = context.stream()
        .filter(c -> c instanceof PhpClass && ((PhpClass)c).isTrait())
        .map(c -> index.getTraitUsages((PhpClass)c))
        .flatMap(Collection::stream)
        .flatMap(phpClass -> isParent ? phpClass.getSuperClasses().stream() : Stream.of(phpClass))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

      return result;
    }

    // An expression with no '.' cannot come from getType above, which always adds the separator,
    // so it gives null.
    return null;
  }
}
