/*
 * Stores and reads Composer command-line options per command in a PropertiesComponent. The key is
 * the command name, plus the canonical path of a file when one is given. Each Command holds its
 * key name, whether it requires a file and a project, and its default options. Callers must pass a
 * file and a project exactly when the command requires them. Reads fall back to the command's
 * default. ADD_DEPENDENCY can also take one-time options from ComposerDataService, which a read
 * saves and then clears.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerOptionsManager {
  public enum Command {
    ADD_DEPENDENCY("addDependency", true, true, "--no-progress --no-interaction --ansi"),
    CREATE_PROJECT("install", false, false, "--no-progress --no-interaction --ansi"),
    DUMP_AUTOLOAD("dumpAutoload", true, true, "--no-progress --no-interaction --ansi --verbose"),
    VALIDATE("validate", true, true, "--no-interaction --ansi --verbose --no-check-publish --with-dependencies");

    private final String myName;
    private final boolean myNeedsConfig;
    private final boolean myNeedsProject;
    /**
     * This is returned when nothing is stored, and a write compares against it to decide whether
     * anything needs storing.
     */
    @NotNull private final String myDefaultValue;

    Command(String name, boolean needsConfig, boolean needsProject, @NotNull String defaultValue) {
      myName = name;
      myNeedsConfig = needsConfig;
      myNeedsProject = needsProject;
      myDefaultValue = defaultValue;
    }

    public String getName() {
      return myName;
    }

    public boolean needsConfig() {
      return myNeedsConfig;
    }

    public boolean needsProject() {
      return myNeedsProject;
    }

    @NotNull
    public String getDefaultValue() {
      return myDefaultValue;
    }
  }

  /**
   * These constants are for actions that pass options directly, such as install and licenses, and
   * never go through the stored per-command values.
   */
  @NonNls public static final String DEFAULT_COMMAND_LINE_OPTIONS = "--no-interaction --ansi";
  @NonNls public static final String DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS = "--no-interaction --ansi --verbose";

  private ComposerOptionsManager() {
  }

  @NotNull
  public static String getCommandLineOptions(@Nullable Project project, @NotNull Command command, @Nullable VirtualFile composerJsonParent) {
    checkNecessaryDataProvided(command, composerJsonParent, project);
    if (command == Command.ADD_DEPENDENCY) {
      // Pending options from the data service are persisted once and then cleared
      ComposerDataService dataService = ComposerDataService.getInstance(project);
      // A null result means nothing is pending, so control falls through to the stored value.
      String result = dataService.getAddDependencyCommandLineOptions();
      if (result != null) {
        setCommandLineOptions(project, Command.ADD_DEPENDENCY, composerJsonParent, result);
        dataService.setAddDependencyCommandLineOptions(null);
        return result;
      }
    }
    // For example, VALIDATE with nothing stored yields "--no-interaction --ansi --verbose
    // --no-check-publish --with-dependencies".
    return getProperties(project).getValue(getKey(command, composerJsonParent), command.getDefaultValue());
  }

  private static String getKey(@NotNull Command command, @Nullable VirtualFile composerJson) {
    // A file with canonical path /work/app and VALIDATE give the key "validate /work/app".
    // CREATE_PROJECT, which takes no file, gives just "install".
    return command.getName() + (composerJson == null? StringUtil.EMPTY : " " + composerJson.getCanonicalPath());
  }

  private static void checkNecessaryDataProvided(@NotNull Command command, @Nullable VirtualFile composerJson, @Nullable Project project) {
    // These checks run only with assertions enabled. They demand equality, so CREATE_PROJECT needs
    // both values null and every other command needs both non-null.
    assert command.needsConfig() == (composerJson != null);
    assert command.needsProject() == (project != null);
  }

  public static void setCommandLineOptions(@Nullable Project project, @NotNull Command command, @Nullable VirtualFile composerJsonParent,
                                           @Nullable String options) {
    checkNecessaryDataProvided(command, composerJsonParent, project);

    String resultToSave;
    // Both storing the exact default and storing an empty string (nullize turns "" into null)
    // leave null to save, so later reads return the default.
    if (command.getDefaultValue().equals(options)) {
      resultToSave = null;
    }
    else {
      resultToSave = StringUtil.nullize(options);
    }
    PropertiesComponent instance = getProperties(project);
    // Passing the default to setValue lets the component drop the key instead of keeping a copy
    // equal to the default.
    instance.setValue(getKey(command, composerJsonParent), resultToSave, command.myDefaultValue);
  }

  @NotNull
  private static PropertiesComponent getProperties(@Nullable Project project) {
    // With a null project the application-level component is used, so CREATE_PROJECT options are
    // shared by all projects. The other commands are kept per project.
    return project == null ? PropertiesComponent.getInstance() : PropertiesComponent.getInstance(project);
  }
}
