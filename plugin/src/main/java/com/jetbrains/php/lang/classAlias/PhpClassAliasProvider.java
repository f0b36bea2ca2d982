package com.jetbrains.php.lang.classAlias;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A call that declares a class alias (PHP's class_alias, or a framework's own alias registration):
 * how to spot one in a file, and which alias and which original class it names. The alias indexes
 * ask every provider; a provider's version is part of their version.
 */
public interface PhpClassAliasProvider {
  ExtensionPointName<PhpClassAliasProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.classAliasProvider");

  /** class_alias first, then the providers that other parts register. */
  PhpClassAliasProvider[] PROVIDERS = Holder.providers();

  int getVersion();

  /** Text a file must contain for it to hold such a declaration at all. */
  CharSequence getSearchString();

  boolean isClassAliasDeclaration(@NotNull FunctionReference reference);

  @Nullable String getAliasFqn(@NotNull FunctionReference reference);

  @Nullable String getOriginalFqn(@NotNull FunctionReference reference);

  /** The node holding the alias name, renamed when the alias is. */
  @Nullable ASTNode getNameNode(@NotNull FunctionReference reference);

  void setName(@NotNull ASTNode nameNode, @NotNull String newName, @NotNull Project project);

  final class Holder {
    private Holder() {
    }

    private static PhpClassAliasProvider[] providers() {
      List<PhpClassAliasProvider> providers = new ArrayList<>();
      providers.add(new PhpClassAliasProviderImpl());
      Collections.addAll(providers, EP_NAME.getExtensions());
      return providers.toArray(new PhpClassAliasProvider[0]);
    }
  }
}
