/*
 * Types $this and parent:: written inside a trait as the classes that use the trait. getType signs
 * the trait's FQN with the 'T' key and appends '&' for a parent reference. complete strips the
 * first two characters and calls usingClasses, which finds every non-trait class that uses the
 * trait, including through nested trait use, and for '&' their superclasses. When no such class is
 * found, the trait itself is the result.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpOverriddenTraitMethodTP implements PhpTypeProvider4 {

  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('T');
  private static final String PARENT_SYMBOL = "&";

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only $this or parent written inside a trait is typed; inside a class, or for any other
    // element, null is returned.
    if (element instanceof Variable && PhpLangUtil.isThisReference(element)) {
      PhpClass containingClass = getContainingTrait(element);
      if (containingClass != null) {
        return new PhpType().add(KEY.sign(containingClass.getFQN()));
      }
    }
    else if (element instanceof ClassReference && PhpLangUtil.isParentReference(element)) {
      PhpClass containingClass = getContainingTrait(element);
      if (containingClass != null) {
        String traitSignature = containingClass.getFQN() + PARENT_SYMBOL;
        return new PhpType().add(KEY.sign(traitSignature));
      }
    }

    return null;
  }

  private static @Nullable PhpClass getContainingTrait(PsiElement position) {
    PhpClass containingTrait = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
    return containingTrait != null && containingTrait.isTrait() ? containingTrait : null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    PhpType type = new PhpType();
    // The first two characters, ahead of the trait FQN, are dropped; for example, a parent
    // signature for \A\T reaches usingClasses as '\A\T&'.
    usingClasses(project, expression.substring(2)).forEach(type::add);
    return type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Signatures of this provider are resolved only through complete, never by an index lookup
    // here.
    return Collections.emptySet();
  }

  public static @NotNull Collection<PhpClass> usingClasses(Project project, String traitExpression) {
    boolean parent = traitExpression.endsWith(PARENT_SYMBOL);
    if (parent) {
      traitExpression = traitExpression.substring(0, traitExpression.length() - 1);
    }

    PhpIndex index = PhpIndex.getInstance(project);
    List<PhpClass> traits = ContainerUtil.filterIsInstance(index.getAnyByFQN(traitExpression), PhpClass.class);

    StreamEx<PhpClass> traitUsages = StreamEx.of(traits).flatMap(trait -> traitUsages(trait).stream());
    Collection<PhpClass> res = parent
                               ? traitUsages.flatMap(phpClass -> phpClass.getSuperClasses().stream()).collect(Collectors.toList())
                               : traitUsages.collect(Collectors.toList());

    // With no using class, or no superclass in the '&' case, the trait classes themselves are
    // returned.
    return res.isEmpty() ? traits : res;
  }

  public static Collection<PhpClass> traitUsages(PhpClass trait) {
    // A set is used so that a class reached through several nested trait paths appears once.
    // Traits met on the way are left out, and the processor returns true so that every usage is
    // visited.
    Collection<PhpClass> res = new HashSet<>();
    PhpIndex.getInstance(trait.getProject()).processNestedTraitUsages(trait, null, c -> {
      if (!c.isTrait()) res.add(c);
      return true;
    });
    return res;
  }
}
