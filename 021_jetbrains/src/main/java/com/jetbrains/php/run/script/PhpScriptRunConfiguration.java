/*
 * Holds the settings of a run configuration that runs a single local PHP script, validates them,
 * and turns them into a PhpCommandLineCommand. Settings is the persisted bean, written through XML
 * binding annotations. Its path is converted with PhpConfigurationUtil before serialization and
 * converted back after deserialization. createCommandLineCommand asserts that the path and file
 * exist, so it depends on checkConfiguration having passed first. The parameters string is split
 * into separate arguments with ParametersList.parse.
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
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.run.PhpCommandLineRunConfiguration;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScriptRunConfiguration
  extends PhpCommandLineRunConfiguration<PhpScriptRunConfiguration.Settings> implements LocatableConfiguration {

  /**
   * Empty strings are stored as null by the setters, so an empty field and an unset field persist
   * alike.
   */
  public static class Settings {
    @Nullable
    private String myPath = null;
    private String myScriptParameters = null;

    @NotNull
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Attribute("path")
    @Nullable
    public String getPath() {
      return myPath;
    }

    public void setPath(@Nullable final String path) {
      // nullize turns an empty string, such as a cleared editor field, into null.
      myPath = StringUtil.nullize(path);
    }

    @Attribute("scriptParameters")
    @Nullable
    public String getScriptParameters() {
      return myScriptParameters;
    }

    public void setScriptParameters(@NotNull final String scriptParameters) {
      myScriptParameters = StringUtil.nullize(scriptParameters);
    }

    @NotNull
    @Property(surroundWithTag = false)
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }
  }

  public PhpScriptRunConfiguration(final Project project,
                                   final ConfigurationFactory factory,
                                   final String name) {
    super(project, factory, name);
  }

  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    // Reverses the conversion made in fixSettingsBeforeSerialization, so in memory the path is
    // always the deserialized form.
    settings.setPath(PhpConfigurationUtil.deserializePath(settings.getPath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    settings.setPath(PhpConfigurationUtil.serializePath(settings.getPath()));
  }

  @SuppressWarnings({"unchecked"})
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpScriptRunConfigurationEditor(getProject());
  }

  public void checkConfiguration() throws RuntimeConfigurationException {
    Settings params = getSettings();
    String path = params.getPath();
    // The error names the "file" value whenever PhpRunUtil.findFile cannot resolve the stored
    // path. The command-line settings and interpreter are checked only after the file passes.
    if (PhpRunUtil.findFile(path) == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
    }
    PhpRunUtil.checkCommandLineSettings(params.getCommandLineSettings());
    PhpRunUtil.checkPhpInterpreter(getProject());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  @NotNull
  public PhpCommandLineCommand createCommandLineCommand(@NotNull final Map<String, String> env) throws ExecutionException {
    final PhpCommandLineCommand phpCommandLine = PhpCommandLineCommand.create(getProject());

    Settings settings = getSettings();
    String path = settings.getPath();
    // Relies on checkConfiguration having already resolved the file.
    assert path != null;
    // The stored path is converted to local form before the file system lookup and before being
    // set as the script.
    final String scriptPath = PathUtil.getLocalPath(path);
    VirtualFile script = LocalFileSystem.getInstance().findFileByPath(scriptPath);
    assert script != null;

    phpCommandLine.setScript(scriptPath);
    // Along with the saved command-line settings, the presentable path of the script's parent
    // directory is passed on.
    phpCommandLine.importCommandLineSettings(settings.getCommandLineSettings(), script.getParent().getPresentableUrl());
    // For a debug launch, this env carries the debugger session variables built by
    // PhpScriptDebugRunner.
    phpCommandLine.addEnvs(env);

    String scriptParameters = settings.getScriptParameters();
    // Quoting is respected: a parameters string of -v "a b" yields the two arguments -v and a b.
    // Null parameters become an empty string and add no arguments.
    String[] args = ParametersList.parse(StringUtil.notNullize(scriptParameters));
    for (String arg : args) {
      phpCommandLine.addArgument(arg);
    }
    return phpCommandLine;
  }

  @Override
  protected Filter[] getConsoleMessageFilters(@NotNull final Project project) {
    return PhpExecutionUtil.getConsoleMessageFilters(project);
  }

  public String suggestedName() {
    final String path = getSettings().getPath();
    // For a path such as /srv/app/index.php the name is index.php. A null or empty path gives an
    // empty name.
    return StringUtil.isNotEmpty(path) ? new File(path).getName() : "";
  }
}
