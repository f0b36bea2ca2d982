/*
 * Records a PHP change-signature request for one function and works out which aspects of its
 * signature differ. The constructor first copies the function's current parameters into parallel
 * arrays indexed by old position: names, type declaration strings, initializers, by-ref and
 * variadic flags. It then compares those arrays with the requested parameter list to set the
 * change flags. Callers read these flags, plus the old values by old index, to decide what to
 * rewrite in declarations and call sites.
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
  private PhpParameterInfo[] myNewParameterInfo;
  private final String myNewName;
  private final String myNewVisibility;

  /**
   * Number of requested parameters whose old index is -1, that is, newly added ones, not the
   * length of the new list.
   */
  private final int myNewParametersCount;

  /**
   * The old-value arrays below all have this length and are indexed by the parameter's old
   * position.
   */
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
  /**
   * Set when the parameter counts differ, when any entry's old index differs from its position, or
   * when a variadic flag differs.
   */
  private boolean myIsParameterSetOrOrderChanged;

  private final boolean myIsNameChanged;
  private final boolean myIsVisibilityChanged;
  private final boolean myInitializeProperties;

  /**
   * Never null after construction, because a null argument is replaced by an empty set.
   */
  private Set<Function> myFunctionsToPropagation;

  public PhpChangeInfo(@NotNull PhpMethodDescriptor descriptor, @NotNull PhpParameterInfo[] newParameterInfo,
                       @Nullable String newVisibility, @NotNull String newName,
                       @Nullable Set<Function> functionsToPropagation, boolean initializeProperties) {
    myMethod = descriptor.getMethod();
    myIsConstructor = descriptor.isConstructor();

    myNewParameterInfo = newParameterInfo;
    myNewName = newName;
    myNewVisibility = newVisibility;

    myNewParametersCount = PhpChangeInfo.countNewValues(newParameterInfo);
    // Uses PhpLangUtil's function-name comparison rather than plain String.equals.
    myIsNameChanged = !PhpLangUtil.equalsFunctionNames(newName, myMethod.getName());
    // Only a Method with a non-null requested visibility can report a change; for plain functions
    // or a null visibility the flag is false.
    myIsVisibilityChanged = myMethod instanceof Method && newVisibility != null ? !newVisibility.equals(((Method) myMethod).getAccess().toString()) : false;

    final Parameter[] oldParameters = myMethod.getParameters();
    // Must run before the comparison loop, which reads the old arrays it fills.
    fillOldValues(oldParameters);

    // Per-parameter flags are computed only when the counts match; otherwise only the set/order
    // flag is raised.
    if (oldParameters.length == newParameterInfo.length) {
      myIsParameterSetOrOrderChanged = false;
      for (int i = 0; i < newParameterInfo.length; i++) {
        PhpParameterInfo parameterInfo = newParameterInfo[i];
        // For old (a, b) and new (b, a), position 0 carries old index 1, so the set/order flag is
        // set and the loop stops; flags for positions not yet reached stay false.
        if (i != parameterInfo.getOldIndex()) {
          myIsParameterSetOrOrderChanged = true;
          break;
        }

        // The newly added parameter must have information about its old positions as -1
        if (!parameterInfo.getName().equals(myOldParameterNames[i])) myIsParameterNameChanged = true;
        if (!parameterInfo.getTypeText().equals(myOldParameterTypes[i])) myIsParameterTypeChanged = true;
        // StringUtil.equals accepts nulls, so a parameter with no initializer on either side
        // counts as unchanged.
        if (!StringUtil.equals(parameterInfo.getInitializer(), myOldParameterInitializers[i])) myIsParameterInitializerChanged = true;
        if (parameterInfo.isPassByRef() != myOldIsPassByRef[i]) myIsParameterPassByRefChanged = true;
        if (parameterInfo.isVariadic() != myOldIsVariadic[i]) {
          myIsParameterVariadicChanged = true;
          // A variadic change also counts as a set/order change, so callers handle it like a
          // reordering.
          myIsParameterSetOrOrderChanged = true;
        }
      }
    }
    else {
      myIsParameterSetOrOrderChanged = true;
    }

    myFunctionsToPropagation = (functionsToPropagation == null) ? new THashSet<>() : functionsToPropagation;
    myInitializeProperties = initializeProperties;
  }

  /**
   * For old indices {0, -1, 1, -1} this returns 2.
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

      // A null parameter name is stored as an empty string, so the name comparison in the
      // constructor never dereferences null.
      String oldName = StringUtil.notNullize(parameter.getName());
      myOldParameterNames[i] = oldName;

      myOldParameterTypes[i] = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      myOldParameterInitializers[i] = PhpFunctionCodeGenerator.getInitializer(parameter);

      myOldIsPassByRef[i] = parameter.isPassByRef();
      myOldIsVariadic[i] = parameter.isVariadic();
    }
  }

  @Override
  public Language getLanguage() {
    return PhpFileType.INSTANCE.getLanguage();
  }

  @Override
  public boolean isGenerateDelegate() {
    // Always false, so no delegate is requested.
    return false;
  }

  @Override
  public Function getMethod() {
    return myMethod;
  }

  public boolean isConstructor() {
    return myIsConstructor;
  }

  @NotNull
  @Override
  public PhpParameterInfo[] getNewParameters() {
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
   * Indexed by old position, from 0 to getOldParametersCount() - 1; any other index throws
   * ArrayIndexOutOfBoundsException.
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

  public boolean isReturnTypeChanged() {
    // Always false, since return types are not tracked here.
    return false;
  }

  public boolean isParameterNamesChanged() {
    return myIsParameterNameChanged;
  }

  public boolean isParameterInitializerChanged() {
    return myIsParameterInitializerChanged;
  }

  /**
   * Leaves out the set/order flag, so a pure reordering gives false here and shows only through
   * isParameterSetOrOrderChanged().
   */
  public boolean isParametersChanged() {
    return isParameterNamesChanged() || isParameterTypesChanged() || isParameterInitializerChanged() || myIsParameterPassByRefChanged ||
           myIsParameterVariadicChanged;
  }

  public boolean isVisibilityChanged() {
    return myIsVisibilityChanged;
  }

  @Override
  public boolean isNameChanged() {
    return myIsNameChanged;
  }

  public boolean isFunctionToPropagation(Function function) {
    return myFunctionsToPropagation.contains(function);
  }

  public boolean isInitializeProperties() {
    return myInitializeProperties;
  }

  /**
   * Returns the stored set itself, which is the caller's own set when one was passed in.
   */
  public Set<Function> getFunctionsToPropagation() {
    return myFunctionsToPropagation;
  }

  public int getNewParametersCount() {
    return myNewParametersCount;
  }
}
