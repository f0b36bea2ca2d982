/*
 * Holds one debugger's name, optional version and list of extension names. IntelliJ's xmlb
 * annotations serialize it to XML as a debugger_info tag with attributes and nested
 * debug_extension elements.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("debugger_info")
public class PhpDebuggerInfo {
  @NotNull
  private String myDebugger;
  @Nullable
  private String myDebuggerVersion;
  @NotNull
  private List<String> myDebuggerExtension;

  /**
   * Leaves the name unset until setDebugger is called; the extension list starts empty.
   */
  public PhpDebuggerInfo() {
    myDebuggerExtension = new SmartList<>();
  }

  /**
   * Extensions are copied into the object's own list, so later changes to the caller's list are
   * not seen here; a null or empty argument leaves the list empty.
   */
  public PhpDebuggerInfo(@NotNull String debugger, @Nullable String debuggerVersion, @Nullable List<String> debuggerExtension) {
    myDebuggerExtension = new SmartList<>();
    myDebugger = debugger;
    myDebuggerVersion = debuggerVersion;

    // myDebuggerExtension should be mutable list
    if (debuggerExtension != null && !debuggerExtension.isEmpty()) {
      myDebuggerExtension.addAll(debuggerExtension);
    }
  }

  @NotNull
  @Attribute("debugger")
  public String getDebugger() {
    return myDebugger;
  }

  @Attribute("debugger_version")
  @Nullable
  public String getDebuggerVersion() {
    return myDebuggerVersion;
  }

  public void setDebugger(@NotNull String debugger) {
    myDebugger = debugger;
  }

  public void setDebuggerVersion(@Nullable String debuggerVersion) {
    myDebuggerVersion = debuggerVersion;
  }

  /**
   * Returns the stored list itself, so changes made through it change this object; each entry is
   * written as a debug_extension element whose name attribute holds the string.
   */
  @Tag("debug_extensions")
  @AbstractCollection(surroundWithTag = false, elementValueAttribute = "name", elementTag = "debug_extension")
  @NotNull
  public List<String> getDebuggerExtension() {
    return myDebuggerExtension;
  }

  /**
   * Stores the given list as is, replacing the one a constructor created, without copying it.
   */
  public void setDebuggerExtension(@NotNull List<String> debuggerExtension) {
    myDebuggerExtension = debuggerExtension;
  }

  @Override
  public String toString() {
    // Appends the version after a space only when it is non-empty: name "dbg" with version "1.2"
    // gives "dbg 1.2", and with null or "" gives "dbg".
    return myDebugger + (StringUtil.isEmpty(myDebuggerVersion) ? "" : " " + myDebuggerVersion);
  }
}
