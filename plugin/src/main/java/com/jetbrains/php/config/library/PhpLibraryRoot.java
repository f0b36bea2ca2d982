/*
 * Extension-point bean that declares a PHP library root from the plugin XML attributes path,
 * runtime and implementation. getProvider builds the provider lazily, once. If an implementation
 * class is named, it is instantiated through the application's pico container. Otherwise a
 * built-in provider resolves path as a classpath resource that must be a directory, and it reports
 * the runtime flag from the same bean.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.AbstractExtensionPointBean;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.Attribute;

import java.net.URL;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class PhpLibraryRoot extends AbstractExtensionPointBean {

  private static final Logger LOG = Logger.getInstance(PhpLibraryRoot.class);

  public static final ExtensionPointName<PhpLibraryRoot> EP_NAME = ExtensionPointName.create("com.jetbrains.php.libraryRoot");

  @Attribute("path")
  public String path;

  @Attribute("runtime")
  public boolean runtime;

  @Attribute("implementation")
  public String implementationClass;

  /**
   * The atomic lazy value runs compute at most once per bean even under concurrent getValue calls,
   * so every getProvider call gets the same provider.
   */
  private final AtomicNotNullLazyValue<PhpLibraryRootProvider> myInstanceHolder = new AtomicNotNullLazyValue<PhpLibraryRootProvider>() {

    @NotNull
    @Override
    protected PhpLibraryRootProvider compute() {
      // With no implementation attribute, the inner provider reads this bean's path and runtime
      // fields directly.
      if (implementationClass == null) {
        return new MyPhpLibraryRootProvider();
      } else {
        try {
          return instantiate(implementationClass, ApplicationManager.getApplication().getPicoContainer());
        }
        catch (ClassNotFoundException e) {
          // The checked exception is rethrown unchecked, so a bad class name fails at the
          // getProvider call instead of being logged.
          throw new RuntimeException(e);
        }
      }
    }
  };

  @NotNull
  public PhpLibraryRootProvider getProvider() {
    return myInstanceHolder.getValue();
  }

  private class MyPhpLibraryRootProvider implements PhpLibraryRootProvider {

    @NotNull
    @Override
    public Stream<VirtualFile> getLibraryRoots(@NotNull Project project) {
      // The resource is looked up first through the loader returned by getLoaderForClass, then
      // through this class's own loader. A path without a leading slash resolves relative to the
      // package of the class used.
      URL url = getLoaderForClass().getResource(path);
      if (url == null) {
        url = PhpLibraryRoot.class.getResource(path);
      }

      if (url != null) {
        VirtualFile root = VfsUtil.findFileByURL(url);
        if (root != null) {
          if (root.isDirectory()) {
            return Stream.of(root);
          } else {
            // A resource that exists but is a file is logged as an error and yields no roots,
            // without reaching the generic error below.
            PhpLibraryRoot.LOG.error("Library root must be a directory", path);
            return Stream.empty();
          }
        }
      }

      // Reached when neither loader finds the resource or the VFS has no file for the URL; the
      // caller gets an empty stream.
      PhpLibraryRoot.LOG.error("Please provide either a valid path or an appropriate implementation", path);
      return Stream.empty();
    }

    @Override
    public boolean isRuntime() {
      return runtime;
    }

  }

}
