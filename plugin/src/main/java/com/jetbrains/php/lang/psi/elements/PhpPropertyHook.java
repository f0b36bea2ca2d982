package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A get or set hook of a property (PHP 8.4).
 */
public interface PhpPropertyHook extends Method {
  @Nullable Field getContainingField();

  boolean isShort();

  Condition<PhpPropertyHook> IS_GET_HOOK = hook -> hook.getHookType() == PhpPropertyHookType.GET;

  @Nullable PhpPropertyHookType getHookType();

  enum PhpPropertyHookType {
    GET("get"), SET("set");

    public final String keyWord;

    PhpPropertyHookType(String keyWord) {
      this.keyWord = keyWord;
    }

    /**
     * The keyword of the hook in code.
     */
    public @NotNull String getKeyWord() {
      return keyWord;
    }
  }

  /**
   * The parameter list of a set hook, or null.
   */
  @Nullable ParameterList getParameterList();
}
