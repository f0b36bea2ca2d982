/*
 * Shows the PHP debugger an interpreter has as a label and remembers that debugger's id string.
 * setDebugger matches the given name against two fixed display-name/id pairs. On a match it stores
 * the id and shows the name followed by the version; otherwise it shows a not-installed message.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerLabel extends JBLabel{
  private static final Pair<String, String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"), "php.debugger.XDebug");
  private static final Pair<String, String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"),
                                                                          "php.debugger.ZendDebugger");

  /**
   * Defaults to the XDebug id, so getDebuggerId has a value before any setDebugger call.
   */
  @NotNull
  private String myDebuggerId = xdebugItem.second;

  @NotNull
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebugger(@Nullable String debuggerName, @Nullable String version) {

    final Pair<String, String> configuration = getDebuggerConfiguration(debuggerName);
    if (configuration != null) {
      myDebuggerId = configuration.second;
      // A null version becomes empty, so the text is the name plus a trailing space.
      final String debuggerText = configuration.first + " " + StringUtil.notNullize(version);
      setText(debuggerText);
    }
    else {
      // The id is left unchanged here, so getDebuggerId keeps the last matched id or the XDebug
      // default.
      setText(PhpBundle.message("PhpInterpreterConfigurable.not.installed"));
    }
  }

  /**
   * Compares the name with the localized display names, ignoring case; a null or unknown name
   * yields null.
   */
  private static Pair<String, String> getDebuggerConfiguration(@Nullable String name) {
    if (StringUtil.equalsIgnoreCase(name, xdebugItem.first)) {
      return xdebugItem;
    }
    if (StringUtil.equalsIgnoreCase(name, zendDebuggerItem.first)) {
      return zendDebuggerItem;
    }
    return null;
  }
}
