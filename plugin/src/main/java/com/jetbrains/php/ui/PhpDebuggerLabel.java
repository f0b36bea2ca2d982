/*
 * Label that shows the debugger found for an interpreter together with its version. It also
 * remembers the id of the matching debugger. setDebugger compares the given name, ignoring case,
 * against three localized display names.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerLabel extends JBLabel {
  private static final Pair<String, String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"), "php.debugger.XDebug");
  private static final Pair<String, String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"), "php.debugger.ZendDebugger");
  private static final Pair<String, String> phpdbgItem = Pair.create(PhpBundle.message("debug.phpdbg"), "php.debugger.Phpdbg");

  /**
   * Starts as the XDebug id. An unmatched name leaves it at its previous value.
   */
  @NotNull
  private String myDebuggerId = xdebugItem.second;

  @NotNull
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebugger(@Nullable String name, @Nullable String version) {
    Pair<String, String> debugger = getDebuggerConfiguration(name);
    if (debugger != null) {
      myDebuggerId = debugger.second;
      // For example, the XDebug label with version "2.5.0" gives that label, a space, then
      // "2.5.0". A null version leaves a trailing space.
      String text = debugger.first + " " + StringUtil.notNullize(version);
      setText(text);
    }
    else {
      // A name that matches none of the three labels shows the not-installed text.
      setText(PhpBundle.message("PhpInterpreterConfigurable.not.installed"));
    }
  }

  /**
   * Checks are made in order XDebug, Zend Debugger, phpdbg, and the first match wins.
   */
  private static Pair<String, String> getDebuggerConfiguration(@Nullable String debuggedName) {
    if (StringUtil.equalsIgnoreCase(debuggedName, xdebugItem.first)) {
      return xdebugItem;
    }

    if (StringUtil.equalsIgnoreCase(debuggedName, zendDebuggerItem.first)) {
      return zendDebuggerItem;
    }

    if (StringUtil.equalsIgnoreCase(debuggedName, phpdbgItem.first)) {
      return phpdbgItem;
    }

    return null;
  }
}
