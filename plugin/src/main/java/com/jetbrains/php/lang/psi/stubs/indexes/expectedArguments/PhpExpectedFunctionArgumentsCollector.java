/*
 * Walks PHP control flow and, for each call to the meta function named expectedArguments, records
 * the values expected at one argument position of a target function or constant, keyed by the
 * target's fully qualified name. The first call parameter names the target, the second gives the
 * argument index as literal text, and the rest are values or argumentsSet(...) calls. argumentsSet
 * calls are expanded from the registered-arguments map given at construction, with each stored
 * argument copied to carry the new index. Results are appended to the caller's map, so it
 * accumulates entries across every processed call.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpectedFunctionArgumentsCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {

  public static final String POSSIBLE_ARGUMENTS_NAME = "expectedArguments";
  public static final String ARGUMENTS_SET_FUNCTION_NAME = "argumentsSet";

  /**
   * Output map from target key to expected arguments, mutated in place; each value list is a
   * SmartList created on first use of its key.
   */
  protected final Map<String, Collection<PhpExpectedFunctionArgument>> myMap;
  /**
   * Argument sets by name, only read here; looked up by the string contents of an argumentsSet
   * call's first parameter.
   */
  protected final Map<String, Collection<PhpExpectedFunctionArgument>> myRegisteredArguments;


  PhpExpectedFunctionArgumentsCollector(Map<String, Collection<PhpExpectedFunctionArgument>> map,
                                        Map<String, Collection<PhpExpectedFunctionArgument>> registeredArguments) {
    myMap = map;
    myRegisteredArguments = registeredArguments;
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // Null unless the call is the expectedArguments meta function, and null fails both instanceof
    // checks below, so fqn becomes null.
    PsiElement targetFunctionReference = getMetaFunctionTargetWithName(instruction, POSSIBLE_ARGUMENTS_NAME);
    // The target must be a FunctionReference or a ConstantReference; any other expression is not
    // accepted as a target here.
    String fqn = targetFunctionReference instanceof FunctionReference || targetFunctionReference instanceof ConstantReference
                 ? getFQN(targetFunctionReference) : null;
    // Calls that are not declarations, or whose target has no name, return without delegating to
    // the superclass.
    if (fqn == null) return true;

    PsiElement[] parameters = instruction.getFunctionReference().getParameters();
    // A target, an index and at least one value are required; expectedArguments(\foo(), 0) with
    // only two parameters is ignored.
    if (parameters.length < 3) return true;

    int argumentIndex = getExpectedArgumentIndexValue(parameters[1]);
    // Values start at the third call parameter, and each value's position in this copied array
    // becomes its order.
    Collection<PhpExpectedFunctionArgument> arguments = getExpectedArguments(Arrays.copyOfRange(parameters, 2, parameters.length), argumentIndex);

    // Repeated declarations for one target append rather than replace. An unparsable index still
    // creates the key, with an empty list.
    myMap.computeIfAbsent(fqn, k -> new SmartList<>()).addAll(arguments);
    return super.processPhpCallInstruction(instruction);
  }

  /**
   * Returns the first parameter of a matching meta call, or null for any other call.
   */
  protected PsiElement getMetaFunctionTargetWithName(PhpCallInstruction instruction, String name) {
    FunctionReference ref = instruction.getFunctionReference();
    if (!PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(ref, name)) return null;

    return ref.getParameter(0);
  }

  @Nullable
  static public String getFQN(PsiElement targetFunctionReference) {
    // For a static call such as Foo::bar(), the key is the class FQN, a dot and the method name,
    // giving "\Foo.bar". A class reference that is not a PhpReference falls through to the checks
    // below.
    if (targetFunctionReference instanceof MethodReference) { // static method
      var classReference = ObjectUtils.tryCast(((MethodReference)targetFunctionReference).getClassReference(), PhpReference.class);
      if (classReference != null) {
        return PhpCodeInsightUtil.getImmediateFQN(classReference) + "." + ((MethodReference)targetFunctionReference).getName();
      }
    }
    if (targetFunctionReference instanceof PhpReferenceBase) {
      String fqn = PhpCodeInsightUtil.getImmediateFQN((PhpReferenceBase)targetFunctionReference);
      // Constants are signed with the CONSTANT key so that a constant and a function with the same
      // FQN map to different keys.
      return fqn != null && targetFunctionReference instanceof ConstantReference
             ? PhpTypeSignatureKey.CONSTANT.sign(fqn)
             : fqn;
    }
    return null;
  }

  protected Collection<PhpExpectedFunctionArgument> getExpectedArguments(PsiElement[] parameters, int argumentIndex) {
    // A negative index, from unparsable index text, yields no arguments at all.
    if (argumentIndex < 0) return Collections.emptyList();
    List<PhpExpectedFunctionArgument> expectedFunctionArguments = new ArrayList<>(parameters.length);
    for (int i = 0; i < parameters.length; ++i) {
      // Only function calls are read as argumentsSet references; a call to any other function
      // contributes nothing.
      if (parameters[i] instanceof FunctionReference) {
        expectedFunctionArguments.addAll(getArgumentsFromRegisteredArgumentsSet(argumentIndex, (FunctionReference)parameters[i]));
      }
      else {
        // Other expressions go to the index helper with index, position i as order, and no
        // argument-set name.
        expectedFunctionArguments.addAll(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(parameters[i], argumentIndex, i, null));
      }
    }
    return expectedFunctionArguments;
  }

  private @NotNull Collection<PhpExpectedFunctionArgument> getArgumentsFromRegisteredArgumentsSet(int argumentIndex, FunctionReference argumentsSet) {
    // Only a string-literal first parameter is accepted as the set name; anything else gives an
    // empty result.
    if (PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(argumentsSet, ARGUMENTS_SET_FUNCTION_NAME)) {
      StringLiteralExpression argumentsSetName = ObjectUtils.tryCast(argumentsSet.getParameter(0), StringLiteralExpression.class);
      if (argumentsSetName != null) {
        // Registered sets are stored apart from any position, so each member is copied with the
        // index of this declaration. An unknown name maps to an empty list.
        return ContainerUtil.map(getRegisteredArguments(argumentsSetName.getContents()),
                                 argument -> copyWithIndex(argument, argumentIndex));
      }
    }

    return Collections.emptySet();
  }

  private Collection<PhpExpectedFunctionArgument> getRegisteredArguments(String name) {
    return myRegisteredArguments.getOrDefault(name, Collections.emptyList());
  }

  @NotNull
  public static PhpExpectedFunctionArgument copyWithIndex(@NotNull PhpExpectedFunctionArgument argument, int argumentIndex) {
    // Rebuilds the same concrete type with only the argument index replaced; value, order, set
    // name, flag and attribute origin are carried over. The order is therefore the one stored in
    // the set, not this call's position i.
    return switch (PhpExpectedFunctionArgumentsIndex.getKind(argument)) {
      case CONSTANT -> new PhpExpectedFunctionConstantArgument(argument.getValue(),
                                                               argumentIndex,
                                                               argument.getOrder(),
                                                               argument.getArgumentSet(),
                                                               argument.isFlag(),
                                                               argument.isFromAttribute());
      case CLASS_CONSTANT -> {
        var classConst = (PhpExpectedFunctionClassConstantArgument)argument;
        yield new PhpExpectedFunctionClassConstantArgument(classConst.getClassFqn(),
                                                           classConst.getConstantName(),
                                                           argumentIndex,
                                                           argument.getOrder(),
                                                           argument.getArgumentSet(),
                                                           argument.isFlag(),
                                                           argument.isFromAttribute());
      }
      case CONSTANTS_FROM_CLASS -> {
        var constFromClass = (PhpExpectedFunctionConstantsFromClassArgument)argument;
        yield new PhpExpectedFunctionConstantsFromClassArgument(constFromClass.getValue(),
                                                                argumentIndex,
                                                                argument.getOrder(),
                                                                argument.getArgumentSet(),
                                                                constFromClass.isFlag(),
                                                                argument.isFromAttribute());
      }
      case VALUES_FROM_CONSTANT -> {
        var valuesFromConst = (PhpExpectedFunctionValuesFromConstantArguments)argument;
        yield new PhpExpectedFunctionValuesFromConstantArguments(valuesFromConst.getValue(),
                                                                 argumentIndex,
                                                                 argument.getOrder(),
                                                                 argument.getArgumentSet(),
                                                                 valuesFromConst.isFlag(),
                                                                 valuesFromConst.isFromAttribute());
      }
      // The shared singleton is returned as is, so this kind does not take on the new index.
      case ANY_EXPRESSION -> PhpAnyExpressionArgument.INSTANCE;

      case SCALAR -> {
        var scalar = (PhpExpectedFunctionScalarArgument)argument;
        yield new PhpExpectedFunctionScalarArgument(argument.getValue(),
                                                    argumentIndex,
                                                    argument.getOrder(),
                                                    argument.getArgumentSet(),
                                                    argument.isFlag(),
                                                    scalar.getType(),
                                                    argument.isFromAttribute());
      }
    };
  }

  /**
   * Parses the raw source text, so "1" gives 1, while a variable, an expression such as "1 + 1" or
   * any other non-integer text throws and maps to -1. Text such as "-1" also parses to a negative
   * value and is treated the same way.
   */
  private static int getExpectedArgumentIndexValue(PsiElement expectedArgumentIndex) {
    try {
      return Integer.parseInt(expectedArgumentIndex.getText());
    }
    catch (NumberFormatException ignore) {
      return -1;
    }
  }
}
