/*
 * Maps reveal() called on an ObjectProphecy<T> to T, so a revealed double is typed as the
 * prophesized class. All the work is in complete. Registered under the method key with native
 * signatures intercepted, it receives method-call signatures and resolves their receiver part with
 * PhpType.global. It then reads the type parameter of each ObjectProphecy found there, the
 * parameterised type produced by the other Prophecy providers.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Provides type inference for:
 * * {@code ObjectProphecy::reveal()}.
 */
public class ProphecyRevealTypeProvider implements PhpTypeProvider4 {
  @Override
  public char getKey() {
    return PhpTypeSignatureKey.METHOD.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // The method name follows the last dot and the receiver signature precedes it.
    int dot = expression.lastIndexOf(".");
    String methodName = expression.substring(dot + 1);

    if (PhpLangUtil.equalsMethodNames(methodName, "reveal")) {
      // The first two characters are skipped and the remaining receiver text is resolved globally;
      // e.g. a receiver typed ObjectProphecy<\Foo> makes reveal() give \Foo.
      PhpType classTypeToReveal = PhpType.global(project, expression.substring(2, dot));
      // Each ObjectProphecy<T> found in the receiver type gives T, and these are joined; a
      // reveal() call with none of them gives null, leaving the native type in place.
      return classTypeToReveal.getTypesWithParametrisedParts().stream()
        .filter(t -> PhpType.removeParametrisedType(t).equals(ProphecyProphesizeTypeProvider.OBJECT_PROPHECY_FQN))
        .map(t -> ContainerUtil.getFirstItem(PhpType.getParametrizedParts(t)))
        .filter(Objects::nonNull)
        .map(name -> PhpType.from(name))
        .reduce(PhpType::or)
        .orElse(null);
    }

    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    // Lets complete see ordinary method-call signatures, which carry the method key rather than a
    // key of this provider's own.
    return true;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

}
