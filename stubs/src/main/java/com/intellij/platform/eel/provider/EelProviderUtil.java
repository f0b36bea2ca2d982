// Stand-in for the IDE platform's EelProviderUtil: finds the environment of a project or path (always the local machine here).
package com.intellij.platform.eel.provider;

import com.intellij.openapi.project.Project;
import com.intellij.platform.eel.EelDescriptor;
import com.intellij.platform.eel.EelOsFamily;

import java.nio.file.Path;

public final class EelProviderUtil {
  private static final EelDescriptor LOCAL = () ->
    System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? EelOsFamily.Windows : EelOsFamily.Posix;

  private EelProviderUtil() {
  }

  public static EelDescriptor getEelDescriptor(Project project) {
    return LOCAL;
  }

  public static EelDescriptor getEelDescriptor(Path path) {
    return LOCAL;
  }
}
