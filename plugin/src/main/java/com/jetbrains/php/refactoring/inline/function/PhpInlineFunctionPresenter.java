package com.jetbrains.php.refactoring.inline.function;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

/**
 * Texts that name the function being inlined in messages of the Inline Function refactoring.
 */
public final class PhpInlineFunctionPresenter {
  private PhpInlineFunctionPresenter() {
  }

  /** "method Foo::bar" or "function bar"; capitalized ("Method ...") to start a sentence or label. */
  @NotNull
  public static String getElementDescription(@NotNull Function function, boolean capitalize) {
    String kind = function instanceof Method ? "method" : "function";
    String name = function.getName();
    if (function instanceof Method) {
      PhpClass containingClass = ((Method)function).getContainingClass();
      if (containingClass != null) name = containingClass.getName() + "::" + name;
    }
    return (capitalize ? StringUtil.capitalize(kind) : kind) + " " + name;
  }
}
