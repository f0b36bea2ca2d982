/*
 * Project-level persisted settings that hold a list of Codeception configurations. Each
 * configuration has a tests directory path, a namespace and per-suite namespaces. The platform
 * saves and loads State from codeception.xml. When State holds no configurations,
 * getConfigurations falls back to one default pointing at the tests directory under the project
 * base path. Path lookups run over that effective list. updateConfigurations stores a deduplicated
 * list and then registers any tests directory that is not already a source root as a PSR-4 root.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.phpunit.PhpUnitDirectoriesManager;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestDialog;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.roots.PhpSourceRootTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "Codeception", storages = @Storage("codeception.xml"))
public final class CodeceptionSettingsManager implements PersistentStateComponent<CodeceptionSettingsManager.State> {
  private @NotNull final Project myProject;
  private @NotNull State myState = new State();
  private @NotNull List<Configuration> myDefaultConfigurations;

  public CodeceptionSettingsManager(@NotNull Project project) {
    myProject = project;
    // A null base path becomes "", which concatPaths turns into plain "tests". A base path of
    // "/app" gives "/app/tests".
    myDefaultConfigurations = Collections.singletonList(new Configuration(StringUtil.notNullize(project.getBasePath())));
  }

  public static @NotNull CodeceptionSettingsManager getInstance(@NotNull Project project) {
    return project.getService(CodeceptionSettingsManager.class);
  }

  public @NotNull List<Configuration> getConfigurations() {
    // An empty stored list falls back to the defaults, so this never returns an empty list.
    return !myState.getConfigurations().isEmpty() ? myState.getConfigurations() : myDefaultConfigurations;
  }

  /**
   * Unlike getConfigurations, this returns an empty list rather than the defaults, so callers can
   * tell whether anything is stored.
   */
  public @NotNull List<Configuration> getExistedConfigurations() {
    return !myState.getConfigurations().isEmpty() ? myState.getConfigurations() : ContainerUtil.emptyList();
  }

  public @NotNull List<Configuration> getDefaultConfigurations() {
    return myDefaultConfigurations;
  }

  @TestOnly
  public void setDefaultConfigurations(@NotNull List<Configuration> configurations) {
    myDefaultConfigurations = configurations;
  }

  public boolean hasMatchedConfigurations(@NotNull String path) {
    return getMatchedConfiguration(path) != null;
  }

  public @Nullable Configuration getMatchedConfiguration(@NotNull String path) {
    // Returns the first configuration whose path equals the given one, counting the defaults when
    // nothing is stored, or null if none matches.
    return ContainerUtil.find(getConfigurations(), (configuration) -> configuration.matches(path));
  }

  public void setConfigurations(@NotNull List<Configuration> configurations) {
    myState.setConfigurations(configurations);
  }

  public void updateConfigurations(@NotNull List<Configuration> configurations) {
    // distinct relies on Configuration.equals, so entries that agree on path, namespace and suite
    // namespaces collapse to the first.
    List<Configuration> uniqConfigurations = configurations.stream().distinct().toList();
    setConfigurations(uniqConfigurations);

    // Roots are computed from the deduplicated list after it is stored.
    PhpPsrNamespaceRootDetector.addSourceRoots(myProject, getTestRoots(myProject, uniqConfigurations));
  }

  private static @NotNull List<PhpSourceRootTemplate> getTestRoots(@NotNull Project project, @NotNull List<Configuration> configurations) {
    List<PhpSourceRootTemplate> roots = new ArrayList<>();
    Set<String> filePaths = PhpNewTestDialog.getExistedSourceRootPaths(project);
    for (Configuration configuration : configurations) {
      // Paths that hasDirectoryPath finds among the project's existing source root paths are
      // skipped, so the same root is not added twice.
      if (PhpUnitDirectoriesManager.hasDirectoryPath(filePaths, configuration.getPath())) continue;

      roots.add(PhpSourceRootTemplate.psr4(configuration.getPath(), "", true));
    }
    return roots;
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded state replaces the current one whole, and its list becomes what getConfigurations
    // returns.
    myState = state;
  }

  /**
   * mySuiteNamespaces is public, so it can be changed without going through setSuiteNamespace.
   */
  public static final class Configuration {
    private @NotNull String myPath;
    private @NotNull String myNamespace;
    public final @NotNull Map<String, String> mySuiteNamespaces;
    final static @NotNull String DEFAULT_DIRECTORY = "tests";

    @TestOnly
    public Configuration() {
      this("");
    }

    @ApiStatus.Internal
    public Configuration(@NotNull String configurationDirectory) {
      mySuiteNamespaces = new HashMap<>();
      // An empty directory gives "tests", and "/app" gives "/app/tests".
      myPath = concatPaths(configurationDirectory, DEFAULT_DIRECTORY);
      myNamespace = "";
    }

    public void setPath(@Nullable String path) {
      // A null or empty path resets to the relative "tests". Any other path is normalised by
      // FileUtil.toCanonicalPath.
      myPath = StringUtil.isEmpty(path) ? DEFAULT_DIRECTORY : FileUtil.toCanonicalPath(path);
    }

    public @NotNull String getPath() {
      return myPath;
    }

    public void setNamespace(@Nullable String namespace) {
      // A null namespace is stored as "".
      myNamespace = ObjectUtils.notNull(namespace, "");
    }

    public @NotNull String getNamespace() {
      return myNamespace;
    }

    public void setSuiteNamespace(@NotNull String suite, @NotNull String namespace) {
      mySuiteNamespaces.put(suite, namespace);
    }

    public @Nullable String getSuiteNamespace(@NotNull String suite) {
      return mySuiteNamespaces.get(suite);
    }

    public boolean matches(@NotNull String path) {
      // The whole path is compared with FileUtil.pathsEqual, so a file inside the tests directory
      // does not match it.
      return FileUtil.pathsEqual(myPath, path);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Configuration that = (Configuration)o;
      // All three fields take part in equality, which updateConfigurations uses through distinct
      // and State.equals uses through list comparison.
      return myPath.equals(that.myPath) && myNamespace.equals(that.myNamespace) && mySuiteNamespaces.equals(that.mySuiteNamespaces);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myPath, myNamespace, mySuiteNamespaces);
    }

    static @NotNull String concatPaths(@Nullable String path, @NotNull String directoryName) {
      // (null, "tests") gives "tests", ("/app", "") gives "/app", and ("/app", "tests") gives
      // "/app/tests".
      if (StringUtil.isEmpty(path)) return directoryName;
      return directoryName.isEmpty() ? path : path + '/' + directoryName;
    }
  }

  /**
   * The persisted holder. Two states are equal when their lists match element by element under
   * Configuration.equals.
   */
  static class State {
    private @NotNull List<Configuration> myConfigurations = new ArrayList<>();

    public @NotNull List<Configuration> getConfigurations() {
      return myConfigurations;
    }

    public void setConfigurations(@NotNull List<Configuration> configurations) {
      myConfigurations = configurations;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      State state = (State)o;
      return myConfigurations.equals(state.myConfigurations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myConfigurations);
    }
  }
}
