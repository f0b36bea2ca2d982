package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan of the method body found before the make-static dialog opens: the fields it reads
 * (one parameter candidate each), the instance calls and the uses of $this.
 */
public class PhpMethodPreprocessedData {
  private final List<PhpMakeStaticParameterInfo> myParameterInfo = new ArrayList<>();
  private final List<MemberReference> myMethodReferences = new ArrayList<>();
  private final List<Variable> myVariables = new ArrayList<>();

  public PhpMakeStaticParameterInfo[] getParameterInfo() {
    return myParameterInfo.toArray(new PhpMakeStaticParameterInfo[0]);
  }

  public void addParameterInfo(PhpMakeStaticParameterInfo info) {
    myParameterInfo.add(info);
  }

  public List<MemberReference> getMethodReferences() {
    return myMethodReferences;
  }

  public List<Variable> getVariables() {
    return myVariables;
  }

  /** An instance is needed as soon as the body calls an instance method or uses $this. */
  public boolean isObjectIsNeeded() {
    return !myMethodReferences.isEmpty() || !myVariables.isEmpty();
  }
}
