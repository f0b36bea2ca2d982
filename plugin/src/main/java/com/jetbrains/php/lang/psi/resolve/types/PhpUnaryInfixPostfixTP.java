/*
 * Type provider for unary plus and minus and for increment and decrement expressions. Resolved
 * operand types are mapped immediately. Unresolved operand types are signed with the provider key
 * and a trailing operation code, which complete later strips to resolve the operand globally and
 * apply the same mapping. Plus and minus follow the multiplication rules, with minus also negating
 * int ranges. Increment and decrement follow the addition rules.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.Range;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Infers types of unary plus/minus and infix write (increment/decrement) expressions.
 * Unresolved operand types are signed with this provider's key and a trailing code:
 *   '+' for addition
 *   '*' for multiplication
 * and are completed later in {@link #complete(String, Project)}.
 */
public class PhpUnaryInfixPostfixTP implements PhpTypeProvider4 {

  private static final char MULTIPLICATION_CODE = '*';
  private static final char ADDITION_CODE = '+';

  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('∆');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof UnaryExpression) {
      if (PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS)) {
        String text = PhpPsiUtil.getLiteralText(element);
        // A literal operand becomes a single-value range: if text such as -5 is accepted as a
        // bound, the result is \int<-5,-5>.
        if (PhpDocTagParser.isIntRangeBound(text)) {
          return PhpType.createParametrized("\\int", text, text);
        }

        PhpType valueType = PhpType.from(((UnaryExpression)element).getValue());
        if (valueType.isEmpty()) {
          // An operand with no known type may be either number, so the result is float|int.
          return PhpType.FLOAT_INT;
        }
        if (!valueType.hasUnresolved()) {
          PhpType updatedType = getTypeFromInfixIntMultiplication(valueType);
          if (PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)) {
            // Minus negates every int range in the mapped type.
            return updatedType.map(PhpUnaryInfixPostfixTP::invertIntRange);
          }
          else { // +
            return updatedType;
          }
        }
        else {
          // An unresolved operand is deferred: each type is signed with the multiplication code
          // for complete to finish.
          return valueType.map(s -> KEY.sign(s + MULTIPLICATION_CODE));
        }
      }
      else if (PhpPsiUtil.isOfType(element, PhpElementTypes.INFIX_WRITE_EXPRESSION)) {
        // Increment and decrement are typed with the addition rules of the static getType below.
        return getType((UnaryExpression)element);
      }
    }
    return null;
  }

  private static @NotNull String invertIntRange(String type) {
    Range<Integer> bounds = PhpType.getIntRangeBounds(type);
    if (bounds == null) {
      return type;
    }
    // Negating Integer.MIN_VALUE overflows back to itself, so a range starting there widens to
    // plain \int instead of being flipped.
    if (bounds.getFrom() == Integer.MIN_VALUE) {
      return "\\int";
    }
    // Bounds are negated and reordered. For example, \int<2,5> becomes \int<-5,-2>.
    return PhpType.createParametrizedType("\\int",
                                          String.valueOf(Math.min(-bounds.getFrom(), -bounds.getTo())),
                                          String.valueOf(Math.max(-bounds.getFrom(), -bounds.getTo())));
  }

  @Nullable
  public static PhpType getType(@NotNull UnaryExpression element) {
    PhpPsiElement value = element.getValue();

    if (value instanceof PhpTypedElement) {
      PhpType res = new PhpType();
      PhpType phpType = ((PhpTypedElement)value).getType();

      for (String type : phpType.getTypes()) {
        // A null operand becomes int. Resolved types pass through unchanged, and unresolved ones
        // are deferred with the addition code.
        if (PhpType.isNull(type)) {
          res.add(PhpType.INT);
        }
        else if (!PhpType.isUnresolved(type)) {
          res.add(type);
        }
        else {
          // Unresolved signatures with this prefix are dropped rather than deferred.
          if (!type.startsWith("#π")) {
            res.add(KEY.sign(type + PhpUnaryInfixPostfixTP.ADDITION_CODE));
          }
        }
      }
      return createInfixType(res);
    }

    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // The first two characters and the trailing code are removed, leaving the operand's signature.
    // That signature is resolved across the project with unknown types filtered out.
    String ref = expression.substring(2, expression.length() - 1);
    PhpType valueType = new PhpType().add(ref).global(project).filterUnknown();
    char code = expression.charAt(expression.length() - 1);
    if (code == ADDITION_CODE) {
      return getTypeFromInfixAddition(valueType);
    }
    else if (code == MULTIPLICATION_CODE) {
      PhpType type = getTypeFromInfixIntMultiplication(valueType);
      // If nothing resolves and the signature cannot be omitted, the result falls back to
      // float|int.
      return type.isEmpty() && !PhpIndexImpl.incompleteSignatureCanBeOmitted(ref) ? PhpType.FLOAT_INT : type;
    }
    else {
      return null;
    }
  }

  private static PhpType getTypeFromInfixIntMultiplication(PhpType valueType) {
    PhpType r = new PhpType();
    // Parametrised parts are kept, so \int<1,3> survives as is. Any type that is not float, mixed
    // or int, such as \string, becomes plain int.
    for (String type : valueType.getTypesWithParametrisedParts()) {
      if ("\\float".equals(type)) {
        r.add(type);
      }
      else if ("\\mixed".equals(type)) {
        r.add(PhpType.FLOAT_INT);
      }
      else {
        if ("\\int".equals(PhpType.removeParametrisedType(type))) { // plain or parametrised int
          r.add(type);
        }
        else {
          r.add(PhpType.INT);
        }
      }
    }
    return r;
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }

  private static @NotNull PhpType getTypeFromInfixAddition(PhpType valueType) {
    if (valueType.isNullable()) {
      // A nullable operand has null replaced by int. For example, ?string gives string|int.
      return PhpType.or(valueType.filterNull(), PhpType.INT);
    }
    else {
      return createInfixType(valueType);
    }
  }

  private static @NotNull PhpType createInfixType(@NotNull PhpType type) {
    // Adds int when the type is empty or may be a string. For example, \string becomes
    // \string|\int, while \float stays \float.
    return type.isEmpty() || PhpType.intersects(type, PhpType.STRING) ? PhpType.or(type, PhpType.INT) : type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
