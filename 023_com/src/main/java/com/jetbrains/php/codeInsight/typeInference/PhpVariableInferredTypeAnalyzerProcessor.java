/*
 * Infers the type of one variable from control-flow instructions, adding to the inherited
 * accumulated type. A write to the variable adds the assigned expression's type and stops the
 * search. Conditions and switch cases run through the shared PhpVariableTypeDFAnalyzer and may
 * narrow the type. When the entry point is reached, the scope holder supplies a fallback: the
 * class type for $this, array for GLOBALS and superglobals, a parameter or closure import type, or
 * a variable signature at file level.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns inferred type of variable
 * scopeHolder param is needed for analyze $this and parameters
 */
public class PhpVariableInferredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
  @NotNull
  private final CharSequence myVariableName;


  @NotNull
  private final PhpScopeHolder myScopeHolder;

  public PhpVariableInferredTypeAnalyzerProcessor(
    @NotNull CharSequence variableName,
    @NotNull PhpScopeHolder scopeHolder) {

    myVariableName = variableName;
    myScopeHolder = scopeHolder;
  }

  @Override
  public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
    // Matching uses plain equals on the name, and only writes whose anchor is a Variable count.
    // Any other access returns true.
    if (myVariableName.equals(instruction.getVariableName())) {
      PhpPsiElement curAnchor = instruction.getAnchor();
      if (curAnchor instanceof Variable && (instruction.getAccess().isWrite() || instruction.getAccess().isWriteRef())) {
        return processAccessInstruction(instruction);
      }
    }
    return true;
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    if (PhpLangUtil.isThisReference(myVariableName)) {
      // skip enclosing closures up to the owning method
      PhpScopeHolder curScopeHolder = myScopeHolder;
      // Climbs while the holder is a closure. The loop ends at a method, at a plain function, or
      // at null when a closure has no parent.
      while (!(curScopeHolder instanceof Method) && curScopeHolder instanceof Function && ((Function)curScopeHolder).isClosure()) {
        PsiElement parent = curScopeHolder.getParent();
        curScopeHolder = parent != null ? PhpPsiUtil.getScopeHolder(parent) : null;
      }

      // If no method or containing class is found, $this falls through to the scope checks below.
      if (curScopeHolder instanceof Method) {
        PhpClass aClass = ((Method)curScopeHolder).getContainingClass();
        if (aClass != null) {
          setType(aClass.getType());
          return false;
        }

      }
    } else if(PhpLangUtil.equalsVariableNames("GLOBALS", myVariableName)){
      setType(PhpType.ARRAY);
      return false;
    }

    if (myScopeHolder instanceof PhpFile) {
      if (PhpLangUtil.isSuperGlobal(myVariableName)) {
        setType(PhpType.ARRAY);
        return false;
      }
      // Outside any function no definite type is known, so a VARIABLE signature keyed by the name
      // is recorded instead.
      setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
    } else if (myScopeHolder instanceof Method) {
      Method method = (Method)myScopeHolder;
      // In a non-static method, $this ends the search even if no enclosing class is found.
      if (PhpLangUtil.isThisReference(myVariableName) && !method.isStatic()) {
        PhpClass phpClass = (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
        if (phpClass != null && PhpLangUtil.isThisReference(myVariableName)) {
          setType(phpClass.getType());
        }
        return false;
      }

      PhpType type = getParameterType(method, myVariableName);
      if (type != null) {
        setType(type);
        return false;
      }
    }
    else if (myScopeHolder instanceof Function) {
      Function function = (Function)myScopeHolder;
      PhpType type = getParameterType(function, myVariableName);
      if (type != null) {
        setType(type);
        return false;
      }

      // Closures can bring in outer variables, so that lookup runs only after no parameter
      // matched.
      if (function.isClosure()) {
        PhpType importedVariableType = getImportedVariableType(function, myVariableName);
        if (importedVariableType != null) {
          setType(importedVariableType);
          return false;
        }

      }
    }

    // Returning false here ends the search at the entry point, whether or not a type was found.
    return false;
  }

  @Nullable
  private static PhpType getParameterType(@NotNull Function function, @NotNull CharSequence parameterName) {
    // Returns the type of the first parameter with a matching name. Null means there is no such
    // parameter, which differs from a parameter whose type is empty.
    for (Parameter parameter : function.getParameters()) {
      if (PhpLangUtil.equalsVariableNames(parameterName, parameter.getName())) {
        return parameter.getType();
      }
    }
    return null;
  }

  @Nullable
  private static PhpType getImportedVariableType(@NotNull Function function, @NotNull CharSequence variableName) {
    Collection<Variable> variables = PhpPsiUtil.getUsedVariables(function);
    // Null entries in the used-variables collection are skipped, and the first name match wins.
    for (Variable variable : variables) {
      if (variable != null && PhpLangUtil.equalsVariableNames(variableName, variable.getName())) {
        return variable.getType();
      }
    }
    return null;
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    PsiElement argument = instruction.getSwitchArgument();
    // Handles switch ($var) and switch (true). For example, in switch (true) { case $var
    // instanceof Foo: } the case expression is analyzed as a condition that holds.
    if ((argument instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)argument).getName(), myVariableName)) ||
      (argument instanceof ConstantReference && PhpLangUtil.isTrue((ConstantReference)argument))
      ) {
      return performDataFlowAnalyze(instruction.getCaseArgument(), true);
    }
    return true;
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    return performDataFlowAnalyze(instruction.getCondition(), instruction.getResult());
  }

  private boolean performDataFlowAnalyze(@Nullable PsiElement condition, boolean result) {
    Map<CharSequence, PhpType> typeMap = PhpVariableTypeDFAnalyzer.INSTANCE.performDFA(condition, result);
    // Only a type for this variable counts. A type for which isNotExtendablePrimitiveType is true
    // ends the search; any other narrowed type is kept and the search continues.
    if (typeMap.containsKey(myVariableName)) {
      PhpType type = typeMap.get(myVariableName);
      setType(type);
      return !type.isNotExtendablePrimitiveType(); // if primitive, we need search for other possible types
    }
    return true;
  }
}
