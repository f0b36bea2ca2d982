// Stand-in for the IDE platform's DynamicBundle: messages of a resource bundle, looked up by key.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.util.ResourceBundle;
import java.util.function.Supplier;

public class DynamicBundle {
  private final Class<?> myBundleClass;
  private final String myPathToBundle;

  public DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    myBundleClass = bundleClass;
    myPathToBundle = pathToBundle;
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    return CommonBundle.message(ResourceBundle.getBundle(myPathToBundle, java.util.Locale.getDefault(), myBundleClass.getClassLoader()),
                                key, params);
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }

  // The bundle at a path written with '/' or '.', loaded through the class's loader.
  public static @NotNull ResourceBundle getBundle(@NotNull String path, @NotNull Class<?> requestor) {
    return ResourceBundle.getBundle(path.replace('/', '.'), java.util.Locale.getDefault(), requestor.getClassLoader());
  }
}
