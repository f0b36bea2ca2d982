package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;

import org.jetbrains.annotations.NotNull;

/**
 * Documentation of a class alias: the alias shows the documentation of the class it stands for,
 * or its own when the original can't be found.
 */
public class PhpClassAliasDocSource extends PhpClassDocSource {
  public PhpClassAliasDocSource(@NotNull PhpClassAlias alias, boolean isGenerationForRenderedDoc) {
    super(originalOf(alias), isGenerationForRenderedDoc);
  }

  @NotNull
  private static PhpClass originalOf(@NotNull PhpClassAlias alias) {
    PhpClass original = alias.getOriginal();
    return original != null ? original : alias;
  }
}
