/*
 * Snapshots a PHP function's current signature at construction and compares it with the edited
 * signature, exposing the outcome as flags and arrays for the change-signature processor. The
 * constructor copies each old parameter's name, type, initializer and by-reference and variadic
 * flags through fillOldValues. It then uses each new parameter's old index, where -1 marks an
 * added parameter, to work out which old parameters are removed or kept. All state is computed
 * once; the getters only read it and return the internal arrays themselves.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeInfo implements ChangeInfo {
  private final Function myMethod;
  private final boolean myIsConstructor;
  private final PhpParameterInfo[] myNewParameterInfo;
  private final String myNewReturnTypeText;
  private final String myNewName;
  private final String myNewVisibility;
  /**
   * Counts only added parameters (old index -1), not the length of the new list.
   */
  private final int myNewParametersCount;
  private int myOldParametersCount;
  private boolean[] myOldIsPassByRef;
  private boolean[] myOldIsVariadic;
  private String[] myOldParameterNames;
  private String[] myOldParameterTypes;
  private String[] myOldParameterInitializers;
  private final String myOldReturnTypeText;
  private boolean myIsParameterNameChanged;
  private boolean myIsParameterTypeChanged;
  private boolean myIsParameterInitializerChanged;
  private boolean myIsParameterPassByRefChanged;
  private boolean myIsParameterVariadicChanged;
  private boolean myIsParameterSetOrOrderChanged;
  private final boolean myIsReturnTypeChanged;
  private final boolean myIsNameChanged;
  private final boolean myIsVisibilityChanged;
  private final boolean myInitializeProperties;
  /**
   * True for each old parameter that no new parameter refers to; indexed by old position.
   */
  private final boolean[] toRemove;
  private final Set<Function> myFunctionsToPropagation;
  /**
   * The complement of toRemove, built with a range check, so an old index outside the old list is
   * skipped here rather than throwing.
   */
  final boolean[] myRemainingParameters;

  /** The last flag is passed by some callers; nothing here reads it. */
  public PhpChangeInfo(@NotNull PhpMethodDescriptor descriptor,
                       @NotNull PhpParameterInfo[] newParameterInfo,
                       @Nullable String newVisibility,
                       @NotNull String newName,
                       @Nullable String returnTypeText,
                       @Nullable Set<Function> functionsToPropagation,
                       boolean initializeProperties,
                       boolean flag) {
    this(descriptor, newParameterInfo, newVisibility, newName, returnTypeText, functionsToPropagation, initializeProperties);
  }

  public PhpChangeInfo(@NotNull PhpMethodDescriptor descriptor,
                       @NotNull PhpParameterInfo[] newParameterInfo,
                       @Nullable String newVisibility,
                       @NotNull String newName,
                       @Nullable String returnTypeText,
                       @Nullable Set<Function> functionsToPropagation,
                       boolean initializeProperties) {

    myMethod = descriptor.getMethod();
    myIsConstructor = descriptor.isConstructor();
    myNewParameterInfo = newParameterInfo;
    myNewName = newName;
    myNewVisibility = newVisibility;
    // For example, old indices [0, -1, 2, -1] give a count of 2.
    myNewParametersCount = countNewValues(newParameterInfo);
    myNewReturnTypeText = returnTypeText;

    // Names are compared with the PHP function-name rule instead of plain equals.
    myIsNameChanged = !PhpLangUtil.equalsFunctionNames(newName, myMethod.getName());

    PsiElement returnType = myMethod.getReturnType();
    // With no old return type, an empty new text means unchanged, while any other text, including
    // null, counts as a change. With an old return type, the new text is compared with the
    // descriptor's rendering of it.
    myIsReturnTypeChanged = (returnType != null || !"".equals(myNewReturnTypeText))
                            && (returnType == null
                                || !StringUtil.equals(returnTypeText, PhpMethodDescriptor.getReturnTypeText(myMethod)));
    // Holds the raw element text, or null when the function declares no return type.
    myOldReturnTypeText = returnType != null ? returnType.getText() : null;

    // Only methods can change visibility; a null new visibility means it is left unchanged.
    myIsVisibilityChanged = myMethod instanceof Method && newVisibility != null && !newVisibility.equals(descriptor.getVisibility());

    Parameter[] oldParameters = myMethod.getParameters();
    // This must run before toRemove is sized, because the size comes from myOldParameterNames.
    fillOldValues(oldParameters);
    toRemove = new boolean[myOldParameterNames.length];
    // Every old parameter starts as removed and is cleared once a new parameter refers to it. For
    // example, with three old parameters and new old indices [2, 0], the result is [false, true,
    // false].
    Arrays.fill(toRemove, true);
    for (PhpParameterInfo it : myNewParameterInfo) {
      if (it.getOldIndex() != -1) {
        toRemove[it.getOldIndex()] = false;
      }
    }

    // Positions are compared pairwise only when the counts match. The first position whose old
    // index differs from i sets the order flag and stops the loop, so the per-parameter flags
    // reflect only the positions before that.
    if (oldParameters.length == newParameterInfo.length) {
      myIsParameterSetOrOrderChanged = false;
      for (int i = 0; i < newParameterInfo.length; i++) {
        PhpParameterInfo parameterInfo = newParameterInfo[i];
        // Reordering (a, b) to (b, a) stops here at i = 0. An added parameter with index -1 also
        // lands here, since -1 never equals i.
        if (i != parameterInfo.getOldIndex()) {
          myIsParameterSetOrOrderChanged = true;
          break;
        }
        if (!parameterInfo.getName().equals(myOldParameterNames[i])) {
          myIsParameterNameChanged = true;
        }

        if (!parameterInfo.getTypeText().equals(myOldParameterTypes[i])) {
          myIsParameterTypeChanged = true;
        }

        // StringUtil.equals treats two null initializers as equal.
        if (!StringUtil.equals(parameterInfo.getInitializer(), myOldParameterInitializers[i])) {
          myIsParameterInitializerChanged = true;
        }

        if (parameterInfo.isPassByRef() != myOldIsPassByRef[i]) {
          myIsParameterPassByRefChanged = true;
        }

        // A variadic change also counts as a set or order change, so callers treat it like a
        // structural change.
        if (parameterInfo.isVariadic() != myOldIsVariadic[i]) {
          myIsParameterVariadicChanged = true;
          myIsParameterSetOrOrderChanged = true;
        }
      }
    }
    else {
      // When the counts differ, only this flag is set and every per-parameter flag stays false.
      myIsParameterSetOrOrderChanged = true;
    }

    // A null set is replaced by an empty one, so the propagation lookups below never see null.
    myFunctionsToPropagation = functionsToPropagation == null ? new THashSet<Function>() : functionsToPropagation;
    myInitializeProperties = initializeProperties;

    myRemainingParameters = new boolean[oldParameters.length];
    for (PhpParameterInfo info : newParameterInfo) {
      // This check skips added parameters (-1) and any out-of-range index.
      if (0 <= info.getOldIndex() && info.getOldIndex() < myRemainingParameters.length) {
        myRemainingParameters[info.getOldIndex()] = true;
      }
    }
  }

  public String getNewReturnTypeText() {
    return myNewReturnTypeText;
  }

  public String getOldReturnTypeText() {
    return myOldReturnTypeText;
  }


  public boolean[] getRemainingParameters() {
    return myRemainingParameters;
  }

  /**
   * Counts new parameters without an old index, meaning the ones being added.
   */
  private static int countNewValues(PhpParameterInfo[] newParameterInfo) {
    int counter = 0;
    for (PhpParameterInfo parameterInfo : newParameterInfo) {
      if (parameterInfo.getOldIndex() == -1) counter++;
    }
    return counter;
  }

  private void fillOldValues(Parameter[] oldParameters) {
    myOldParametersCount = oldParameters.length;
    myOldParameterNames = new String[myOldParametersCount];
    myOldParameterTypes = new String[myOldParametersCount];
    myOldParameterInitializers = new String[myOldParametersCount];
    myOldIsPassByRef = new boolean[myOldParametersCount];
    myOldIsVariadic = new boolean[myOldParametersCount];
    for (int i = 0; i < myOldParametersCount; i++) {
      Parameter parameter = oldParameters[i];
      // A null name becomes an empty string, so name comparisons in the constructor never meet
      // null.
      String oldName = StringUtil.notNullize(parameter.getName());
      myOldParameterNames[i] = oldName;
      myOldParameterTypes[i] = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      myOldParameterInitializers[i] = PhpFunctionCodeGenerator.getInitializer(parameter);
      myOldIsPassByRef[i] = parameter.isPassByRef();
      myOldIsVariadic[i] = parameter.isVariadic();
    }
  }

  public Function getMethod() {
    return myMethod;
  }

  public boolean isConstructor() {
    return myIsConstructor;
  }

  @NotNull
  public PhpParameterInfo[] getNewParameters() {
    return myNewParameterInfo;
  }

  public String getNewName() {
    return myNewName;
  }

  public String getNewVisibility() {
    return myNewVisibility;
  }

  public int getOldParametersCount() {
    return myOldParametersCount;
  }

  public String getOldParameterNames(int i) {
    return myOldParameterNames[i];
  }

  public String getOldParameterTypes(int i) {
    return myOldParameterTypes[i];
  }

  public String getOldParameterInitializers(int i) {
    return myOldParameterInitializers[i];
  }

  public boolean getOldParameterPassByRef(int i) {
    return myOldIsPassByRef[i];
  }

  public boolean getOldParameterVariadic(int i) {
    return myOldIsVariadic[i];
  }

  public boolean isParameterSetOrOrderChanged() {
    return myIsParameterSetOrOrderChanged;
  }

  public boolean isParameterTypesChanged() {
    return myIsParameterTypeChanged;
  }

  public boolean isParameterNamesChanged() {
    return myIsParameterNameChanged;
  }

  public boolean isParameterInitializerChanged() {
    return myIsParameterInitializerChanged;
  }

  /**
   * The set/order flag is not included, so a changed parameter count alone leaves this false.
   */
  public boolean isParametersChanged() {
    return isParameterNamesChanged()
           || isParameterTypesChanged()
           || isParameterInitializerChanged()
           || myIsParameterPassByRefChanged
           || myIsParameterVariadicChanged;
  }

  public boolean isVisibilityChanged() {
    return myIsVisibilityChanged;
  }

  public boolean isNameChanged() {
    return myIsNameChanged;
  }

  public boolean isFunctionToPropagation(Function function) {
    return myFunctionsToPropagation.contains(function);
  }

  public boolean isInitializeProperties() {
    return myInitializeProperties;
  }

  public Set<Function> getFunctionsToPropagation() {
    return myFunctionsToPropagation;
  }

  public int getNewParametersCount() {
    return myNewParametersCount;
  }

  /**
   * This implementation never asks for a delegating copy of the old signature.
   */
  public boolean isGenerateDelegate() {
    return false;
  }

  public boolean isReturnTypeChanged() {
    return myIsReturnTypeChanged;
  }

  public Language getLanguage() {
    return PhpFileType.INSTANCE.getLanguage();
  }

  /**
   * The internal array is returned directly, so changes by a caller are seen by later readers.
   */
  public boolean[] toRemoveParams() {
    return toRemove;
  }
}
