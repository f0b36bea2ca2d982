package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the make-static refactoring is told to do with a method: pass the object, pass the chosen
 * fields, or both. The dialog and the batch settings both answer it.
 */
public interface PhpMakeStaticSettings {
  boolean isPassedByFields();

  boolean isPassedByObject();

  String getObjectName();

  /** The fields to pass as parameters; empty when fields are not passed. */
  PhpMakeStaticParameterInfo[] getSelectedParameterInfos();

  @NotNull
  Method getMethod();

  /** Whether the method body needs an instance (calls on $this, or $this itself). */
  boolean isObjectNeeded();

  /** The instance method calls in the body that need the object. */
  List<MemberReference> getCalls();

  PhpMethodPreprocessedData getData();

  void setData(PhpMethodPreprocessedData data);
}
