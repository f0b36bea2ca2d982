/*
 * Builds keys that identify a PHP expression for data flow states: a variable, a field of a
 * variable, an array element with a literal index, a constant, a call with no side effects, or a
 * cast of one of these. tryCreateInfo picks a variant by PSI type and returns null when no key can
 * be built. It recurses into call arguments, method receivers and cast operands. Each variant
 * gives a textual argument name, an optional base variable name, and predicates over
 * PhpInstruction built from the dependency factories of PhpPreviousDfaAnalyzerProcessor and
 * PhpVariableRangeCheckDfaBasedTypeState. Method and cast variants delegate to the infos they
 * wrap.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpStateArgumentInfo {

  /**
   * Textual key of the expression, built from names, signatures and index text. For example,
   * receiver variable named o with field f gives "o.f".
   */
  @NotNull
  String getArgumentName();

  /**
   * The base variable the expression hangs off, or null for constants and plain function calls.
   */
  @Nullable
  String getVariableName();

  /**
   * Each function tests a control flow instruction for a dependency on this expression. Composite
   * variants pass the flag on to the infos they wrap.
   */
  Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean useStartOfExpression);

  /**
   * Tries to create argument info object for a given psi element. Returns null if creation is impossible.
   */
  @Nullable
  static PhpStateArgumentInfo tryCreateInfo(@Nullable PsiElement argument, boolean useStartOfExpression) {
    if (argument instanceof Variable) {
      return new PhpVariableStateArgumentInfo((Variable)argument);
    }
    else if (argument instanceof FieldReference) {
      // Only a plain variable receiver qualifies; for a chained receiver such as $a->b->c the cast
      // yields null and the method falls through to return null.
      Variable variable = ObjectUtils.tryCast(((FieldReference)argument).getClassReference(), Variable.class);
      String name = ((FieldReference)argument).getName();
      String variableName = variable != null ? variable.getName() : null;
      if (variableName != null && name != null) {
        return new PhpFieldStateArgumentInfo(variableName, name);
      }
    }
    else if (argument instanceof ArrayAccessExpression) {
      Variable variable = ObjectUtils.tryCast(((ArrayAccessExpression)argument).getValue(), Variable.class);
      ArrayIndex index = ((ArrayAccessExpression)argument).getIndex();
      PhpPsiElement indexValue = index != null ? index.getValue() : null;
      // The index must be a number or a string literal, so $a[$i] and $a[] get no info.
      if (variable != null && (PhpPsiUtil.isOfType(indexValue, PhpElementTypes.NUMBER) || indexValue instanceof StringLiteralExpression)) {
        return new PhpArrayStateArgumentInfo(variable.getName(), indexValue);
      }
    }
    else if (argument instanceof ConstantReference || argument instanceof ClassConstantReference &&
                                                      ((ClassConstantReference)argument).getClassReference() instanceof ClassReference) {
      // Class constants qualify only when qualified by a class reference such as Foo::BAR; an
      // empty signature yields null.
      String signature = ((PhpReference)argument).getSignature();
      if (!signature.isEmpty()) {
        return new PhpConstantReferenceArgumentInfo(signature);
      }
    }
    else if (argument instanceof FunctionReference) {
      // Calls get a key only when the start-of-expression flag is set and the side effect detector
      // rules out side effects.
      if (useStartOfExpression && !PhpSideEffectDetector.canContainSideEffect(argument, useStartOfExpression, false, false)) {
        String signature = getFullSignature(argument, 0);
        if (signature != null && !signature.isEmpty()) {
          Collection<PsiElement> arguments = Arrays.asList(((FunctionReference)argument).getParameters());
          // Each argument is keyed by its PSI element and gets its own info, built recursively.
          Map<PsiElement, PhpStateArgumentInfo> argumentsInfosMap =
            ContainerUtil.map2Map(arguments, p -> Pair.create(p, tryCreateInfo(p, useStartOfExpression)));
          // One argument without info that is not a literal or constant rejects the whole call.
          // For example, f($x + 1) gives null while f('a', 1) continues.
          if (containsNonConstantExpressionWithoutInfo(argumentsInfosMap)) {
            return null;
          }
          if (argument instanceof MethodReference) {
            // A method call also needs info for its receiver; if the receiver has none, the result
            // is null.
            PhpStateArgumentInfo classReferenceInfo = tryCreateInfo(((MethodReference)argument).getClassReference(), useStartOfExpression);
            return classReferenceInfo != null ? new PhpMethodStateArgumentInfo(signature, classReferenceInfo, arguments) : null;
          }
          return new PhpFunctionStateArgumentInfo(signature, arguments);
        }
      }
    }
    else if (argument instanceof UnaryExpression) {
      PsiElement operation = ((UnaryExpression)argument).getOperation();
      IElementType operationType = PsiUtilCore.getElementType(operation);
      // Only cast operators qualify; other unary operators such as ! or - give null.
      if (operationType != null && PhpTokenTypes.tsCAST_OPS.contains(operationType)) {
        PhpStateArgumentInfo valueInfo = tryCreateInfo(((UnaryExpression)argument).getValue(), useStartOfExpression);
        if (valueInfo != null) {
          return new PhpTypeCastArgumentInfo(operationType, valueInfo);
        }
      }
    }
    return null;
  }

  @Nullable
  private static String getFullSignature(PsiElement argument, int depth) {
    // Caps recursion on very long method chains at 200 receivers deep.
    if (depth >= 200) {
      return null;
    }
    else if (argument instanceof MethodReference) {
      // Combines the receiver's full signature, ".", and the method name, then signs the result
      // with the METHOD key. For a chain this nests once per call.
      return PhpTypeSignatureKey.METHOD.sign(getFullSignature(((MethodReference)argument).getClassReference(), depth + 1) + "." + ((MethodReference)argument).getName());
    }
    else if (argument instanceof PhpReference) {
      return ((PhpReference)argument).getSignature();
    }
    return null;
  }

  private static boolean containsNonConstantExpressionWithoutInfo(Map<PsiElement, PhpStateArgumentInfo> argumentsInfosMap) {
    // True when some argument has no info and is also not a constant expression.
    return EntryStream.of(argumentsInfosMap).filterKeyValue((k, v) -> v == null && !isConstantExpression(k)).findAny().isPresent();
  }

  /**
   * String and number literals and constant references count as constant even when they have no
   * info of their own.
   */
  private static boolean isConstantExpression(PsiElement key) {
    return key instanceof StringLiteralExpression ||
           PhpPsiUtil.isOfType(key, PhpElementTypes.NUMBER) ||
           key instanceof ConstantReference ||
           key instanceof ClassConstantReference;
  }

  /**
   * Info for a bare variable. Its argument name and variable name are the same string, and its
   * only checker is the dependency on that name.
   */
  class PhpVariableStateArgumentInfo implements PhpStateArgumentInfo {
    @NotNull
    @NlsSafe
    private final String myVariableName;

    public PhpVariableStateArgumentInfo(Variable variable) {
      myVariableName = variable.getName();
    }

    @Override
    public @NotNull String getArgumentName() {
      return myVariableName;
    }

    @Override
    public @Nullable String getVariableName() {
      return getArgumentName();
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      return Collections.singleton(PhpPreviousDfaAnalyzerProcessor.createVariableNameDependency(myVariableName));
    }
  }

  class PhpFieldStateArgumentInfo implements PhpStateArgumentInfo {
    private final String myClassReferenceName;
    private final String myFieldName;

    public PhpFieldStateArgumentInfo(String classReferenceVariableName, String fieldName) {
      myClassReferenceName = classReferenceVariableName;
      myFieldName = fieldName;
    }

    @Override
    public @NotNull String getArgumentName() {
      return myClassReferenceName + "." + myFieldName;
    }

    @Override
    public @Nullable String getVariableName() {
      return myClassReferenceName;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      // Two checkers: one for the receiver variable by name, and one for the field key built from
      // the receiver and the full argument name.
      return Arrays.asList(PhpPreviousDfaAnalyzerProcessor.createVariableNameDependency(myClassReferenceName),
                           PhpVariableRangeCheckDfaBasedTypeState.createFieldNameDependency(myClassReferenceName, getArgumentName()));
    }
  }

  class PhpArrayStateArgumentInfo implements PhpStateArgumentInfo {
    private final String myValueName;
    private final PsiElement myIndex;

    public PhpArrayStateArgumentInfo(String valueName, PsiElement index) {
      myValueName = valueName;
      myIndex = index;
    }

    @Override
    public @NotNull String getArgumentName() {
      // Uses the index's source text, quotes included, so $a['k'] with name a gives "a#'k'", and
      // 'k' and "k" give different keys.
      return myValueName + "#" + myIndex.getText();
    }

    @Override
    public @Nullable String getVariableName() {
      return myValueName;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      return Arrays.asList(PhpPreviousDfaAnalyzerProcessor.createVariableNameDependency(myValueName),
                           PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency(myValueName, getArgumentName()));
    }
  }

  class PhpConstantReferenceArgumentInfo implements PhpStateArgumentInfo {
    private final String mySignature;

    public PhpConstantReferenceArgumentInfo(String signature) {
      mySignature = signature;
    }

    @Override
    public @NotNull String getArgumentName() {
      // Prefixing with "?" keeps constant keys apart from variable names. There is no variable and
      // there are no checkers, so no instruction counts as changing it.
      return "?" + mySignature;
    }

    @Override
    public @Nullable String getVariableName() {
      return null;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      return Collections.emptyList();
    }
  }

  class PhpFunctionStateArgumentInfo implements PhpStateArgumentInfo {
    private final String mySignature;
    /**
     * Holds the argument PSI elements, not infos; infos are rebuilt from them whenever a name or
     * the checkers are needed.
     */
    private final Collection<PsiElement> myInfos;

    public PhpFunctionStateArgumentInfo(String signature, Collection<PsiElement> argumentsInfos) {
      mySignature = signature;
      myInfos = argumentsInfos;
    }

    @Override
    public @NotNull String getArgumentName() {
      // Signature followed by each argument name, joined by "|". For example, signature S with a
      // variable named x and the literal 5 gives "S|x|5".
      return mySignature + "|" + StringUtil.join(myInfos, argument -> PhpFunctionStateArgumentInfo.getName(argument), "|");
    }

    private static String getName(PsiElement argument) {
      // Passes false as the flag, so a nested call in an argument gets no info here and falls back
      // to its raw text.
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(argument, false);
      return info != null ? info.getArgumentName() : argument.getText();
    }

    @Override
    public @Nullable String getVariableName() {
      return null;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      // For each argument that has info, collects its own checkers plus its field and array
      // expansions. Literal and constant arguments contribute nothing.
      return myInfos.stream()
                    .map(argument -> PhpStateArgumentInfo.tryCreateInfo(argument, startOfExpression))
                    .filter(Objects::nonNull)
                    .flatMap(info -> StreamEx.of(info.getStateDependenciesCheckers(startOfExpression)).append(expand(info)))
                    .collect(Collectors.toList());
    }

    /**
     * Adds field and array dependencies keyed on the info's variable name and argument name. The
     * variable name is null for constant and function infos.
     */
    public static StreamEx<Function<PhpInstruction, Boolean>> expand(PhpStateArgumentInfo info) {
      return StreamEx.of(PhpVariableRangeCheckDfaBasedTypeState.createFieldNameDependency(info.getVariableName(), info.getArgumentName()),
                         PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency(info.getVariableName(), info.getArgumentName()));
    }
  }

  class PhpMethodStateArgumentInfo extends PhpFunctionStateArgumentInfo {
    private final PhpStateArgumentInfo myClassArgumentIfo;

    public PhpMethodStateArgumentInfo(String signature, PhpStateArgumentInfo classArgumentIfo, Collection<PsiElement> argumentsInfos) {
      super(signature, argumentsInfos);
      myClassArgumentIfo = classArgumentIfo;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      // Order: the argument checkers, then the receiver's own checkers, then the receiver's field
      // and array expansions.
      return StreamEx.of(super.getStateDependenciesCheckers(startOfExpression))
                     .append(myClassArgumentIfo.getStateDependenciesCheckers(startOfExpression))
                     .append(expand(myClassArgumentIfo))
                     .collect(Collectors.toList());
    }

    @Override
    public @Nullable String getVariableName() {
      return myClassArgumentIfo.getVariableName();
    }

    @Override
    public @NotNull String getArgumentName() {
      // The receiver name comes first. For example, receiver "o" with signature S and no arguments
      // gives "o|S|", because an empty join leaves "S|".
      return myClassArgumentIfo.getArgumentName() + "|" + super.getArgumentName();
    }
  }

  class PhpTypeCastArgumentInfo implements PhpStateArgumentInfo {
    private final IElementType myTokenType;
    private final PhpStateArgumentInfo myValueInfo;

    public PhpTypeCastArgumentInfo(IElementType tokenType, PhpStateArgumentInfo valueInfo) {
      myTokenType = tokenType;
      myValueInfo = valueInfo;
    }

    @Override
    public @NotNull String getArgumentName() {
      // The cast token's debug name is part of the key, so an int cast and a string cast of the
      // same value give different keys.
      return myTokenType.getDebugName() + "|" + myValueInfo.getArgumentName();
    }

    @Override
    public @Nullable String getVariableName() {
      return myValueInfo.getVariableName();
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean startOfExpression) {
      // A cast adds no dependencies of its own; the wrapped value's checkers are used unchanged.
      return myValueInfo.getStateDependenciesCheckers(startOfExpression);
    }
  }
}
