package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A const statement declaring one or more global constants; it may carry attributes.
 */
public interface PhpConstantsList extends PhpAttributesOwner {
  /**
   * The constants the statement declares, in order.
   */
  default @NotNull List<Constant> getConstants() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, Constant.class);
  }
}
