/*
 * Holds the exception class name for one exception breakpoint and acts as its own persisted state,
 * with the name stored under the "name" attribute. getState hands out this very object and
 * loadState copies over only the name. The no-argument constructor leaves the name null, which the
 * handler treats as nothing to register.
 */
package com.jetbrains.php.debug.common;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExceptionBreakpointProperties extends XBreakpointProperties<PhpExceptionBreakpointProperties> {
  private String myExceptionName;

  public PhpExceptionBreakpointProperties() {
  }

  public PhpExceptionBreakpointProperties(@NotNull String name) {
    myExceptionName = name;
  }

  @Attribute("name")
  public String getExceptionName() {
    return myExceptionName;
  }

  public void setExceptionName(String exceptionName) {
    myExceptionName = exceptionName;
  }

  @Nullable
  @Override
  public PhpExceptionBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(PhpExceptionBreakpointProperties state) {
    myExceptionName = state.myExceptionName;
  }
}
