package com.jetbrains.php.remote;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Extension point for plugins that supply a PHP helper script, given as a resource URL and the
 * script's name.
 */
public abstract class PhpHelperScriptProvider {
  private static final ExtensionPointName<PhpHelperScriptProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.remote.phpHelperScriptProvider");

  @NotNull
  public static PhpHelperScriptProvider[] getInstances() {
    return EP_NAME.getExtensions();
  }

  @NotNull
  public abstract URL getHelperScriptResourceUrl();

  @NotNull
  public abstract String getHelperScriptName();
}
