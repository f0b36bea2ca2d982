/*
 * Works out the result type of an arithmetic expression from its operands' types, which are packed
 * into one signed signature and resolved later, so getType and getBySignature only return null and
 * all the work happens in complete. encodeBitwiseOperandTypesType builds that signature from each
 * operand's type, signed with KEY. complete splits it back into operands, resolves each one
 * through computeOperandType, and picks string, int or int|string.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArithmeticDeferredTypeProvider implements PhpTypeProvider4 {
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u2207');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);
    List<PhpType> operandTypes =
      ContainerUtil.map(signatures, signature -> computeOperandType(project, signature));

    // Every operand must be plain string once unknown parts are dropped, so string and string give
    // string; if the list is empty, all holds and the result is string too.
    if (ContainerUtil.all(operandTypes, type -> PhpType.STRING.equals(type.filterUnknown()))) {
      return PhpType.STRING;
    }
    // One operand for which isAmbiguous is false and that shares nothing with string, such as int,
    // is enough for int, even when another operand is int|string.
    if (ContainerUtil.exists(operandTypes, operand -> !operand.isAmbiguous() && !PhpType.intersects(operand, PhpType.STRING))) {
      return PhpType.INT;
    }
    // Anything else, operands that are all ambiguous too, falls back to int|string.
    return INT_STRING;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int recursionCheck,
                                                              Project project) {
    return null;
  }

  /**
   * Each operand signature holds the type strings of one operand; they are gathered into a type
   * and resolved project-wide.
   */
  private static PhpType computeOperandType(Project project, String s) {
    PhpType left = new PhpType();
    PhpParameterBasedTypeProvider.extractSignatures(s, 0).forEach(left::add);

    return left.global(project);
  }

  /**
   * The inner wrapTypes packs one operand's type strings and the outer one packs the operand list;
   * complete and computeOperandType unpack these two levels in that order.
   */
  public static @NotNull PhpType encodeBitwiseOperandTypesType(PhpType... types) {
    String wrappedTypes = PhpParameterBasedTypeProvider.wrapTypes(
      ContainerUtil.map(types, type -> PhpParameterBasedTypeProvider.wrapTypes(type.getTypes()))
    );
    return new PhpType().add(KEY.sign(wrappedTypes));
  }

  private static final @NotNull PhpType INT_STRING = PhpType.or(PhpType.INT, PhpType.STRING);
}
