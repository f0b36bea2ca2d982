/*
 * An extension point through which plugins contribute helper scripts that ship as classpath
 * resources. Each provider lists its scripts, and its first script stands for the whole provider.
 */
package com.jetbrains.php.remote;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.ResourceUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpHelperScriptProvider {
  private static final ExtensionPointName<PhpHelperScriptProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.remote.phpHelperScriptProvider");

  @NotNull
  public static List<PhpHelperScriptProvider> getInstances() {
    return EP_NAME.getExtensionList();
  }

  /** The scripts this provider supplies; the first one stands for the provider in the two getters below. */
  public abstract Collection<PhpHelpersScript> getHelperScripts();

  @NotNull
  public URL getHelperScriptResourceUrl() {
    // Calling next() on an empty collection throws NoSuchElementException, so a provider must
    // supply at least one script.
    return getHelperScripts().iterator().next().getResourceUrl();
  }

  @NotNull
  public String getHelperScriptName() {
    return getHelperScripts().iterator().next().getName();
  }

  /** A helper script shipped among the resources of the given class under /scripts/. */
  public static class PhpHelpersScript {
    private final String myName;
    private final Class<?> myResourceClass;

    public PhpHelpersScript(@NotNull String name, @NotNull Class<?> resourceClass) {
      myName = name;
      myResourceClass = resourceClass;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    public URL getResourceUrl() {
      // The leading slash resolves the path from the classpath root of the class's loader rather
      // than from the class's package. The result is null when the script is absent.
      return myResourceClass.getResource("/scripts/" + myName);
    }

    public String loadText() throws IOException {
      URL url = getResourceUrl();
      // A missing resource is turned into a checked IOException instead of failing later on a null
      // URL.
      if (url == null) {
        throw new IOException("Helper script not found: " + myName);
      }
      return ResourceUtil.loadText(url);
    }
  }
}
