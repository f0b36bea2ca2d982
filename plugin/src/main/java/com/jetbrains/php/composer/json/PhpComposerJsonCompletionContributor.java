package com.jetbrains.php.composer.json;

import com.jetbrains.php.composer.ComposerCreateProjectForm;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Completion in composer.json. Only its package versions provider is here: the Symfony wizard asks it
 * for the versions a package has.
 */
public final class PhpComposerJsonCompletionContributor {
  private PhpComposerJsonCompletionContributor() {
  }

  public static final class PhpComposerPackageVersionsProvider {
    private PhpComposerPackageVersionsProvider() {
    }

    /** The versions Packagist lists for the package; none when they can't be read. */
    public static @NotNull List<String> fetchPackageVersions(@NotNull String packageName) {
      return ComposerCreateProjectForm.getPackageVersions(packageName);
    }
  }
}
