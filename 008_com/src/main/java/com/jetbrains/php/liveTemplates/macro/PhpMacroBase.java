/*
 * Base for PHP live-template macros: it passes name and description to MacroBase and defaults the
 * value to "$a".
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.macro.MacroBase;

import org.jetbrains.annotations.NotNull;

public abstract class PhpMacroBase extends MacroBase {
  public PhpMacroBase(String name, String description) {
    super(name, description);
  }


  @NotNull
  public String getDefaultValue() {
    return "$a";
  }
}
