/*
 * Describes one PHP change-signature request and the flags a refactoring reads from it. The
 * constructor does all the work. It snapshots the target function's current parameters through
 * fillOldValues, then walks the requested parameter list once and sets flags for changed names,
 * types, default values, pass-by-reference and variadic markers, set or order. Every getter after
 * that only reads what the constructor stored. The requested parameter array and the propagation
 * set are kept as given, not copied.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeInfo implements ChangeInfo {
  private final Function myMethod;
  private final boolean myIsConstructor;
  /**
   * Entries whose old index is -1 are parameters that the old signature does not have.
   */
  private PhpParameterInfo[] myNewParameterInfo;
  private final String myNewName;
  private final String myNewVisibility;
  /**
   * Counts only added parameters, so a list with old indices [0, -1, 1, -1] gives 2, not 4.
   */
  private final int myNewParametersCount;

  private int myOldParametersCount;
  private boolean[] myOldIsPassByRef;
  private boolean[] myOldIsVariadic;
  private String[] myOldParameterNames;
  private String[] myOldParameterTypes;
  private String[] myOldParameterInitializers;

  private boolean myIsParameterNameChanged;
  private boolean myIsParameterTypeChanged;
  private boolean myIsParameterInitializerChanged;
  private boolean myIsParameterPassByRefChanged;
  private boolean myIsParameterVariadicChanged;
  private boolean myIsParameterSetOrOrderChanged;

  private final boolean myIsNameChanged;
  private final boolean myIsVisibilityChanged;
  private final boolean myInitializeProperties;

  private Set<Function> myFunctionsToPropagation;

  public PhpChangeInfo(@NotNull PhpMethodDescriptor methodDescriptor,
                       @NotNull PhpParameterInfo[] parameterInfo,
                       @Nullable String newVisibility,
                       @NotNull String newName,
                       @Nullable Set<Function> functionsToPropagation,
                       boolean initializeProperties) {
    myMethod = methodDescriptor.getMethod();
    myIsConstructor = methodDescriptor.isConstructor();
    myNewParameterInfo = parameterInfo;
    myNewName = newName;
    myNewVisibility = newVisibility;
    myNewParametersCount = countNewValues(parameterInfo);

    myIsNameChanged = !PhpLangUtil.equalsFunctionNames(newName, myMethod.getName());
    // Only methods carry visibility, so for a plain function this flag stays false whatever
    // visibility was requested.
    myIsVisibilityChanged = (myMethod instanceof Method) && !newVisibility.equals(methodDescriptor.getVisibility());

    Parameter[] oldParametres = myMethod.getParameters();
    fillOldValues(oldParametres);

    // first compare the count, then each parameter in turn
    if (oldParametres.length == parameterInfo.length) {
      myIsParameterSetOrOrderChanged = false;
      for (int i = 0; i < parameterInfo.length; i++) {
        PhpParameterInfo info = parameterInfo[i];
        if (i != info.getOldIndex()) {
          myIsParameterSetOrOrderChanged = true;
          break;
        }

        if (!info.getName().equals(myOldParameterNames[i])) {
          myIsParameterNameChanged = true;
        }
        if (!info.getTypeText().equals(myOldParameterTypes[i])) {
          myIsParameterTypeChanged = true;
        }
        // StringUtil.equals accepts null on either side, so two missing default values compare
        // equal.
        if (!StringUtil.equals(info.getInitializer(), myOldParameterInitializers[i])) {
          myIsParameterInitializerChanged = true;
        }
        if (info.isPassByRef() != myOldIsPassByRef[i]) {
          myIsParameterPassByRefChanged = true;
        }
        // A variadic change also raises the set/order flag, so code that checks only that flag
        // still treats it as a structural change.
        if (info.isVariadic() != myOldIsVariadic[i]) {
          myIsParameterVariadicChanged = true;
          myIsParameterSetOrOrderChanged = true;
        }
      }
    }
    else {
      // When the lengths differ, the per-parameter flags all stay false, so isParametersChanged
      // can return false even though parameters were added or removed.
      myIsParameterSetOrOrderChanged = true;
    }
    // Null is replaced by an empty set, so isFunctionToPropagation and getFunctionsToPropagation
    // never see null.
    myFunctionsToPropagation = functionsToPropagation == null ? new THashSet<>() : functionsToPropagation;
    myInitializeProperties = initializeProperties;
  }

  /**
   * Return types are not tracked by this change info, so this is constantly false.
   */
  public boolean isReturnTypeChanged() {
    return false;
  }

  private static int countNewValues(PhpParameterInfo[] parameterInfo) {
    int counter = 0;
    for (PhpParameterInfo info : parameterInfo) {
      // -1 is the old-index marker for a parameter that did not exist before.
      if (info.getOldIndex() == -1) counter++;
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
      final Parameter parameter = oldParameters[i];
      // notNullize keeps a null PSI name out of the name array, because the constructor calls
      // equals on the new name against it.
      String oldName = StringUtil.notNullize(parameter.getName());

      myOldParameterNames[i] = oldName;
      // Types and default values are stored as declaration text, so later comparisons are plain
      // string comparisons.
      myOldParameterTypes[i] = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      myOldParameterInitializers[i] = PhpFunctionCodeGenerator.getInitializer(parameter);
      myOldIsPassByRef[i] = parameter.isPassByRef();
      myOldIsVariadic[i] = parameter.isVariadic();
    }
  }

  @Override
  public Function getMethod() {
    return myMethod;
  }

  public boolean isConstructor() {
    return myIsConstructor;
  }

  public boolean isGenerateDelegate() {
    return false;
  }

  @Override
  public PhpParameterInfo @NotNull [] getNewParameters() {
    return myNewParameterInfo;
  }

  @Override
  public String getNewName() {
    return myNewName;
  }

  public String getNewVisibility() {
    return myNewVisibility;
  }

  public int getOldParametersCount() {
    return myOldParametersCount;
  }

  /**
   * Indexes in these getters are old parameter positions, from 0 to getOldParametersCount() - 1.
   * Any other value throws ArrayIndexOutOfBoundsException.
   */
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
   * The set/order flag is left out here, so callers must check isParameterSetOrOrderChanged as
   * well to catch added, removed or reordered parameters.
   */
  public boolean isParametersChanged() {
    return isParameterNamesChanged() ||
      isParameterTypesChanged() ||
      isParameterInitializerChanged() ||
      myIsParameterPassByRefChanged ||
      myIsParameterVariadicChanged;
  }

  public boolean isVisibilityChanged() {
    return myIsVisibilityChanged;
  }

  @Override
  public boolean isNameChanged() {
    return myIsNameChanged;
  }

  @Override
  public Language getLanguage() {
    return PhpFileType.INSTANCE.getLanguage();
  }

  public boolean isFunctionToPropagation(Function function) {
    return myFunctionsToPropagation.contains(function);
  }

  public boolean isInitializeProperties() {
    return myInitializeProperties;
  }

  /**
   * Returns the stored set itself, so anything a caller adds to it also changes what
   * isFunctionToPropagation reports.
   */
  public Set<Function> getFunctionsToPropagation() {
    return myFunctionsToPropagation;
  }

  public int getNewParametersCount() {
    return myNewParametersCount;
  }
}
