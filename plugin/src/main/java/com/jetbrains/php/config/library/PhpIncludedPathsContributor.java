package com.jetbrains.php.config.library;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Adds roots to the project's include paths besides those the user configured.
 */
public interface PhpIncludedPathsContributor {
  ExtensionPointName<PhpIncludedPathsContributor> EP_NAME = ExtensionPointName.create("com.jetbrains.php.includedPathsContributor");

  @NotNull
  Collection<VirtualFile> getRoots(@NotNull Project project);
}
