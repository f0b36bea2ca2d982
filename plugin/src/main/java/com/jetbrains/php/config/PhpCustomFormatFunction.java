/*
 * A settings bean written as one XML element with four attributes; the public fields and
 * no-argument constructor let the serializer fill it, and equals and hashCode compare all four
 * fields, so stored lists of these compare by value.
 */
package com.jetbrains.php.config;

import com.intellij.util.xmlb.annotations.Attribute;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A user-named function or method that takes a printf-like format string: its namespace, its class (null for a
 * function), its name and the index of the format parameter.
 */
public class PhpCustomFormatFunction {
  /**
   * Defaults to a single backslash, the root namespace; the dialog always stores it ending in a
   * backslash, such as \ns\.
   */
  @Attribute("namespace")
  public String myNamespaceName = "\\";
  /**
   * Null for a plain function; isMethod tests only this field.
   */
  @Attribute("class")
  public String myClassName;
  @Attribute("function")
  public String myFunctionName = "";
  /**
   * The dialog lets the user pick it from 0 to 99.
   */
  @Attribute("formatParameterIndex")
  public int myFormatParameterIndex;

  public PhpCustomFormatFunction() {
  }

  public PhpCustomFormatFunction(@NotNull String namespaceName, @Nullable String className, @NotNull String functionName,
                                 int formatParameterIndex) {
    myNamespaceName = namespaceName;
    myClassName = className;
    myFunctionName = functionName;
    myFormatParameterIndex = formatParameterIndex;
  }

  public @NotNull String getNamespaceName() {
    return myNamespaceName;
  }

  public @Nullable String getClassName() {
    return myClassName;
  }

  public @NotNull String getFunctionName() {
    return myFunctionName;
  }

  public int getFormatParameterIndex() {
    return myFormatParameterIndex;
  }

  public boolean isMethod() {
    return myClassName != null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpCustomFormatFunction that)) return false;
    return myFormatParameterIndex == that.myFormatParameterIndex &&
           Objects.equals(myNamespaceName, that.myNamespaceName) &&
           Objects.equals(myClassName, that.myClassName) &&
           Objects.equals(myFunctionName, that.myFunctionName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myNamespaceName, myClassName, myFunctionName, myFormatParameterIndex);
  }
}
