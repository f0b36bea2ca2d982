/*
 * Checks the library root extension bean, which can produce its provider in two ways. It either
 * instantiates the provider class it names, or builds its own provider from a path and a runtime
 * flag. Providers are asked for roots through getLibraryRoots with a proxy project whose every
 * method returns null.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class PhpLibraryRootTest {
  /**
   * A dynamic proxy implementing Project whose every call returns null, so these tests need no
   * running project.
   */
  private final Project project = (Project)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Project.class},
                                                                  (proxy, method, args) -> null);

  /**
   * Overrides only isRuntime, so getLibraryRoots comes from the interface's own behaviour, checked
   * below.
   */
  public static class Provider implements PhpLibraryRootProvider {
    @Override
    public boolean isRuntime() {
      return true;
    }
  }

  @Test
  void providerIsTheNamedClassCreatedOnce() {
    PhpLibraryRoot bean = new PhpLibraryRoot();
    bean.implementationClass = Provider.class.getName();
    PhpLibraryRootProvider provider = bean.getProvider();
    assertInstanceOf(Provider.class, provider);
    // The second getProvider returns the same instance, so the named class is instantiated once
    // per bean and then kept.
    assertSame(provider, bean.getProvider());
    // the deprecated single root is empty by default, and so is the stream built from it
    assertEquals(0, provider.getLibraryRoots(project).count());
  }

  @Test
  void pathGivesItsDirectoryAndNothingForAFile() {
    PhpLibraryRoot directory = new PhpLibraryRoot();
    // With no implementationClass set, the bean's path gives the root: "/messages" names a
    // directory, found here under the name "messages".
    directory.path = "/messages";
    directory.runtime = true;
    List<VirtualFile> roots = directory.getProvider().getLibraryRoots(project).collect(Collectors.toList());
    assertEquals(1, roots.size());
    assertEquals("messages", roots.get(0).getName());
    // The bean's runtime flag is carried to the provider it builds.
    assertTrue(directory.getProvider().isRuntime());

    PhpLibraryRoot file = new PhpLibraryRoot();
    file.path = "/messages/PhpFrontBackBundle.properties";
    // A path to a file, not a directory, gives no root at all.
    assertEquals(0, file.getProvider().getLibraryRoots(project).count());
  }
}
