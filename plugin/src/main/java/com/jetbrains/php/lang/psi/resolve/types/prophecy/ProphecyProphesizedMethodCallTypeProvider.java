/*
 * Types method calls made on a prophesized object as MethodProphecy, but only when the prophesized
 * class has the method in PhpIndex. It registers under the method key and intercepts native
 * signatures, so complete sees method-call signatures. Those that begin with PROPHECY_PREFIX carry
 * a prophesize payload, whose last signature is the prophesized class. That class and the called
 * method name are re-signed as a method signature and looked up in PhpIndex.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProphecyProphesizedMethodCallTypeProvider implements PhpTypeProvider4 {

  @NotNull private static final PhpType METHOD_PROPHECY = PhpType.from("\\Prophecy\\Prophecy\\MethodProphecy");
  /**
   * Method-signature prefix followed by the prophesize key, marking calls whose receiver is a
   * prophesize payload.
   */
  private static final String PROPHECY_PREFIX = "#M#" + ProphecyProphesizeTypeProvider.KEY.getKey();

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
    if (expression.startsWith(PROPHECY_PREFIX)) {
      // The text after the last dot is the called method name; the text between the prefix and
      // that dot is the payload.
      int lastDot = expression.lastIndexOf('.');
      String prophesizedClassFQN = ContainerUtil.getLastItem(
        PhpParameterBasedTypeProvider.extractSignatures(expression.substring(PROPHECY_PREFIX.length(), lastDot), 0)
      );
      // For payload [A, \Foo] and method bar this gives \Foo.bar, which is signed first as a class
      // and then as a method.
      String name = prophesizedClassFQN + "." + expression.substring(lastDot + 1);
      String prophesizedMethodSignature = PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(name));

      // A method the index does not find for the class gives null rather than MethodProphecy.
      if (prophesizedClassFQN != null && !PhpIndex.getInstance(project).getBySignature(prophesizedMethodSignature).isEmpty()) {
        return METHOD_PROPHECY;
      }
    }

    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

}
