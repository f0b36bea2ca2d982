package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A "Class->method" name is sent as separate method and class parameters.
 */
public class ReturnBreakpointSetRequest extends BreakpointSetRequest {
  private static final String ARROW = "->";

  public ReturnBreakpointSetRequest(@NotNull String functionName) {
    // The type t is "return"; the state s is "enabled".
    addParameter("t", "return");

    // For "Class->method" the method is the text after the first arrow and the class the text
    // before it, e.g. "Foo->bar" sends m=bar and a=Foo.
    if (functionName.contains(ARROW)) {
      addParameter("m", StringUtil.substringAfter(functionName, ARROW));
      addParameter("a", functionName.substring(0, functionName.indexOf(ARROW)));
    } else {
      addParameter("m", functionName);
    }

    addParameter("s", "enabled");
  }
}
