// Stand-in for the IDE platform's DynamicBundle: messages of a resource bundle, looked up by key.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.util.ResourceBundle;

public class DynamicBundle {
  private final Class<?> myBundleClass;
  private final String myPathToBundle;

  public DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    myBundleClass = bundleClass;
    myPathToBundle = pathToBundle;
  }

  /** The resource bundle at the path, loaded through the class's loader. */
  public static @NotNull ResourceBundle getBundle(@NotNull String path, @NotNull Class<?> klass) {
    return ResourceBundle.getBundle(path, java.util.Locale.getDefault(), klass.getClassLoader());
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    return CommonBundle.message(ResourceBundle.getBundle(myPathToBundle, java.util.Locale.getDefault(), myBundleClass.getClassLoader()),
                                key, params);
  }
}
