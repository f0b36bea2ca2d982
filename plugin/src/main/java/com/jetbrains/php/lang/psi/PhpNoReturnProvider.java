/*
 * Lets plugins mark PHP calls as never returning through a named extension point. The static
 * helpers ask each registered provider and return true as soon as one claims the reference.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;

public interface PhpNoReturnProvider {
  ExtensionPointName<PhpNoReturnProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.noReturnProvider");

  boolean isCustomNoReturn(@NotNull PhpReference reference);

  /**
   * With no providers registered, both helpers return false; the two overloads differ only in the
   * argument type they pass on.
   */
  static boolean customNoReturn(@NotNull PhpCallableFunction reference) {
    return ContainerUtil.exists(EP_NAME.getExtensionList(), provider -> provider.isCustomNoReturn(reference));
  }

  static boolean customNoReturn(@NotNull FunctionReference reference) {
    return ContainerUtil.exists(EP_NAME.getExtensionList(), provider -> provider.isCustomNoReturn(reference));
  }
}
