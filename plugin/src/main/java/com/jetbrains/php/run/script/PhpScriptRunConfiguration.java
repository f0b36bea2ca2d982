/*
 * Run configuration for a single PHP script. Settings holds the script path, a raw parameter
 * string and shared command-line settings. The path is converted on load and save, and validated
 * before running. fillCommandSettings and createCommandLineCommand both set the script, import the
 * command-line settings with the script's parent directory as the default working directory, add
 * the given environment, and split the parameter string into arguments. The path is also exposed
 * to refactoring so it can be updated when the file changes.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.filters.Filter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpCommandLineRunConfiguration;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationSettings;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.PhpCommandLineCommand;

public class PhpScriptRunConfiguration extends PhpCommandLineRunConfiguration<PhpScriptRunConfiguration.Settings>
  implements LocatableConfiguration {
  public PhpScriptRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull final Settings settings) {
    // Turns the stored form back into a usable path; this must mirror the serialization below.
    settings.setPath(PhpConfigurationUtil.deserializePath(settings.getPath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull final Settings settings) {
    // Inverse of the conversion done after deserialization.
    settings.setPath(PhpConfigurationUtil.serializePath(settings.getPath()));
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpScriptRunConfigurationEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings params = getSettings();
    final String path = params.getPath();
    // A path that findFile cannot resolve raises an error rather than a warning, so the
    // configuration cannot run.
    if (PhpRunUtil.findFile(path) == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
    }
    PhpRunUtil.checkCommandLineSettings(getProject(), params.getCommandLineSettings());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public void fillCommandSettings(@NotNull final Map<String, String> env, @NotNull final PhpCommandSettings command)
    throws ExecutionException {
    final Settings settings = getSettings();
    final String path = settings.getPath();
    // Relies on a path having been set; the assert is checked only when assertions are enabled.
    assert path != null;
    // Default working directory is the script's parent, e.g. "/app/bin/run.php" gives "/app/bin".
    final String defaultWorkingDir = PathUtil.getParentPath(path);
    command.setScript(path, true);
    command.importCommandLineSettings(settings.getCommandLineSettings(), defaultWorkingDir);
    command.addEnvs(env);

    final String scriptParameters = settings.getScriptParameters();
    // ParametersList.parse splits on whitespace and honours quotes, so -v "a b" yields two
    // arguments, -v and a b; a null string becomes empty and adds no arguments.
    for (String arg : ParametersList.parse(StringUtil.notNullize(scriptParameters))) {
      command.addArgument(arg);
    }
  }

  @Override
  protected Filter[] getConsoleMessageFilters(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    return PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper);
  }

  public static class Settings implements PhpRunConfigurationSettings {
    /**
     * Null means no script chosen; setPath stores an empty string as null too.
     */
    private String myPath = null;
    private String myScriptParameters = null;
    /**
     * Starts as a fresh instance so getCommandLineSettings can be declared not-null.
     */
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Attribute("path")
    @Nullable
    public String getPath() {
      return myPath;
    }

    public void setPath(@Nullable final String path) {
      // nullize turns "" into null, so getPath never returns an empty string.
      myPath = StringUtil.nullize(path);
    }

    @Attribute("scriptParameters")
    @Nullable
    public String getScriptParameters() {
      return myScriptParameters;
    }

    public void setScriptParameters(@NotNull final String scriptParameters) {
      // Same normalization as the path: an empty parameter string is stored as null.
      myScriptParameters = StringUtil.nullize(scriptParameters);
    }

    /**
     * Without a surrounding tag, the command-line settings' fields are serialized inline in this
     * configuration's element.
     */
    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull final PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }

    @Nullable
    @Override
    public String getWorkingDirectory() {
      // The working directory lives only in the command-line settings, so both accessors read and
      // write that one value.
      return myCommandLineSettings.getWorkingDirectory();
    }

    @Override
    public void setWorkingDirectory(@NotNull final String workingDirectory) {
      myCommandLineSettings.setWorkingDirectory(workingDirectory);
    }
  }

  @Override
  public String suggestedName() {
    final String path = getSettings().getPath();
    // Example: "/app/bin/run.php" suggests "run.php"; a missing path suggests an empty name.
    return StringUtil.isNotEmpty(path) ? PathUtil.getFileName(path) : "";
  }

  @Override
  @NotNull
  protected List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> getPathsToUpdate() {
    // Extends the parent's list rather than replacing it, so inherited paths are still updated.
    final List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> toUpdate = super.getPathsToUpdate();
    toUpdate.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      @Nullable
      public String getValue() {
        return getSettings().getPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        // Goes through setPath, so an empty new value clears the path to null.
        getSettings().setPath(newValue);
      }
    });
    return toUpdate;
  }

  @Override
  @NotNull
  public PhpCommandLineCommand createCommandLineCommand(@NotNull final Map<String, String> env) throws ExecutionException {
    final PhpCommandLineCommand phpCommandLine = PhpCommandLineCommand.create(getProject());

    Settings settings = getSettings();
    String path = settings.getPath();
    assert path != null;
    // Converted to a local path first, because the lookup below uses the local file system.
    final String scriptPath = PathUtil.getLocalPath(path);
    VirtualFile script = LocalFileSystem.getInstance().findFileByPath(scriptPath);
    // The script must exist on disk; this is checked only when assertions are enabled.
    assert script != null;

    phpCommandLine.setScript(scriptPath);
    // Unlike fillCommandSettings, the default working directory comes from the resolved file's
    // parent, in its presentable form.
    phpCommandLine.importCommandLineSettings(settings.getCommandLineSettings(), script.getParent().getPresentableUrl());
    phpCommandLine.addEnvs(env);

    String scriptParameters = settings.getScriptParameters();
    // Same quoted splitting as in fillCommandSettings; a null string gives no arguments.
    String[] args = ParametersList.parse(StringUtil.notNullize(scriptParameters));
    for (String arg : args) {
      phpCommandLine.addArgument(arg);
    }
    return phpCommandLine;
  }
}
