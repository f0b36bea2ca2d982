// Stand-in for the IDE platform's AbstractExtensionPointBean: an extension bean that creates the classes it names.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;
import org.picocontainer.PicoContainer;

public abstract class AbstractExtensionPointBean {
  /** The loader of the plug-in that declared the bean (here: the bean's own). */
  public @NotNull ClassLoader getLoaderForClass() {
    return getClass().getClassLoader();
  }

  /** Loads the named class with the bean's loader and creates it through its no-argument constructor. */
  @SuppressWarnings("unchecked")
  public @NotNull <T> T instantiate(@NotNull String className, @NotNull PicoContainer container) throws ClassNotFoundException {
    Class<?> aClass = Class.forName(className, true, getLoaderForClass());
    try {
      return (T)aClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
