package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The method a method breakpoint stops in: the fully qualified name of its class, empty for a
 * function outside any class, and the method (or function) name. Persisted as the attributes
 * "class" and "method".
 */
public class PhpMethodBreakpointProperties extends XBreakpointProperties<PhpMethodBreakpointProperties> {
  private String myClassFqn = "";
  private String myMethodName = "";

  public PhpMethodBreakpointProperties() {
  }

  public PhpMethodBreakpointProperties(@NotNull String classFqn, @NotNull String methodName) {
    myClassFqn = classFqn;
    myMethodName = methodName;
  }

  @Attribute("class")
  public String getClassFqn() {
    return myClassFqn;
  }

  public void setClassFqn(String classFqn) {
    myClassFqn = classFqn;
  }

  @Attribute("method")
  public String getMethodName() {
    return myMethodName;
  }

  public void setMethodName(String methodName) {
    myMethodName = methodName;
  }

  /**
   * The name the debugger engine knows the method by: "Class::method" for a method, the function
   * name alone for a function.
   */
  public @NotNull String getFunctionFqn() {
    String method = StringUtil.notNullize(myMethodName);
    return StringUtil.isEmpty(myClassFqn) ? method : myClassFqn + "::" + method;
  }

  /**
   * The same as the engine's name, but without the leading namespace separator.
   */
  public @NotNull String getDisplayName() {
    String fqn = getFunctionFqn();
    return fqn.startsWith("\\") ? fqn.substring(1) : fqn;
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpMethodBreakpointProperties state) {
    myClassFqn = state.myClassFqn;
    myMethodName = state.myMethodName;
  }
}
