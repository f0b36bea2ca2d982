/*
 * Sets an enabled breakpoint of type return on the given function.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ReturnBreakpointSetRequest extends BreakpointSetRequest {
  private static final String ARROW = "->";

  public ReturnBreakpointSetRequest(@NotNull String functionName) {
    super();
    addParameter("t", "return");

    // For a name such as A->b, the text after the first arrow goes in m and the text before it
    // goes in a; otherwise the whole name goes in m.
    if (functionName.contains(ARROW)) {
      addParameter("m", StringUtil.substringAfter(functionName, ARROW));
      addParameter("a", functionName.substring(0, functionName.indexOf(ARROW)));
    }
    else {
      addParameter("m", functionName);
    }
    addParameter("s", "enabled");
  }
}
