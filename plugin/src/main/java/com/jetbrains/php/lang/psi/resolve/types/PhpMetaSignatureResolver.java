package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider.PhpPassedArgument;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension that turns a signature stored under its key in the PhpStorm meta type mappings into a type, given the
 * arguments passed at the call.
 */
public interface PhpMetaSignatureResolver {
  ExtensionPointName<PhpMetaSignatureResolver> EP_NAME = ExtensionPointName.create("com.jetbrains.php.metaSignatureResolver");

  /** The key under which this resolver's signatures are stored in the mappings table. */
  @NotNull
  String getKey();

  /** The type signature for the stored signature and the passed arguments, or null when it does not apply. */
  @Nullable
  String getTypeBySignature(@NotNull PhpIndex index, @NotNull String signature, @NotNull Collection<PhpPassedArgument> arguments,
                            int depth);
}
