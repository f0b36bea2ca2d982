/*
 * Declares what the introduce-field refactoring reads from the user: the access level, whether the
 * field is static, whether to embed a variable, and where to initialize the field.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public interface PhpIntroduceFieldSettings extends PhpIntroduceBaseSettings {
  PhpModifier.Access getAccess();

  InitPlace getInitPlace();

  boolean isStatic();

  boolean isEmbedVariable();

  enum InitPlace {
    CURRENT_METHOD,
    FIELD_DECLARATION,
    CONSTRUCTOR,
    SET_UP;

    @Nullable
    public static InitPlace fromString(@Nullable String str) {
      if (str != null) {
        // Matching is exact and case-sensitive against each constant's toString. "CONSTRUCTOR"
        // gives CONSTRUCTOR, while "constructor" or an unknown string gives null.
        return StreamEx.of(values()).findFirst(s -> StringUtil.equals(s.toString(), str)).orElse(null);
      }
      return null;
    }
  }
}
