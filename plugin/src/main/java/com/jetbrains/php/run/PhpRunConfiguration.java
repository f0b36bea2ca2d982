/*
 * Holds a run configuration's settings object of type S, moves it to and from XML, and starts PHP
 * processes from command settings. The constructor fills the settings through createSettings.
 * readExternal deserializes into that same object and then lets subclasses adjust it.
 * writeExternal instead serializes a copy made by an XML round trip, so
 * fixSettingsBeforeSerialization can change fields without touching the live settings. clone
 * copies state the same way, and createProcessHandler validates a command, then returns a remote
 * handler for remote interpreters or a local killable one that uses the project's default charset.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.nio.charset.Charset;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRunConfiguration<S> extends LocatableConfigurationBase implements PhpRunConfigurationHolder<S> {

  /**
   * Drops fields still at their default values, so stored XML holds only changed settings;
   * writeExternal and cloneSettings both use it.
   */
  protected static final SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();

  /**
   * Set in the constructor and replaced only inside clone; getSettings hands out this same
   * instance, so callers edit it in place.
   */
  private S mySettings;

  protected PhpRunConfiguration(Project project, ConfigurationFactory configurationFactory, String name) {
    super(project, configurationFactory, name);
    // The abstract createSettings runs here, during the superclass constructor and before subclass
    // field initializers, so implementations must not rely on subclass fields.
    mySettings = createSettings();
  }

  @Override
  @NotNull
  public PhpRunConfiguration<S> getRunConfiguration() {
    return this;
  }

  @NotNull
  @Override
  public final S getSettings() {
    return mySettings;
  }

  @NotNull
  protected abstract S createSettings();

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    S settings = getSettings();
    // Because writeExternal leaves out default-valued fields, values already in the settings
    // object stand in for whatever the element lacks.
    XmlSerializer.deserializeInto(settings, element);
    fixSettingsAfterDeserialization(settings);
  }

  /**
   * Hook run after every readExternal, including the one inside clone; the default does nothing.
   */
  protected void fixSettingsAfterDeserialization(@NotNull S settings) {
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Serializing a copy lets fixSettingsBeforeSerialization rewrite fields for storage while the
    // configuration keeps using its unchanged settings.
    S settings = cloneSettings();
    fixSettingsBeforeSerialization(settings);
    XmlSerializer.serializeInto(settings, element, FILTER);
  }

  /**
   * Receives only the copy from cloneSettings, so changes here shape what is stored, not what
   * runs.
   */
  protected void fixSettingsBeforeSerialization(@NotNull S settings) {
  }

  /**
   * Whether a run shows details of what it does beyond the process output; test runs turn it off.
   */
  protected boolean showVerboseOutput() {
    return true;
  }

  /**
   * Shortcut with no pseudo-terminal and a command line built from the command.
   */
  public ProcessHandler createProcessHandler(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    return createProcessHandler(project, command, false, null);
  }

  /**
   * Runs a command line already built from the command (and maybe patched since); null builds it here.
   */
  public ProcessHandler createProcessHandler(@NotNull Project project, @NotNull PhpCommandSettings command, boolean withPty,
                                             @Nullable GeneralCommandLine preparedCommandLine) throws ExecutionException {
    return createProcessHandler(project, command, withPty, false, preparedCommandLine);
  }

  // Static form for callers without a configuration (Rector); the fourth argument is not read here.
  public static ProcessHandler createProcessHandler(@NotNull Project project, @NotNull PhpCommandSettings command, boolean withPty,
                                                    boolean unused, @Nullable GeneralCommandLine preparedCommandLine) throws ExecutionException {
    try {
      // Validation runs before any command line is built, so an invalid command fails first; its
      // ExecutionException is rewrapped below like the others.
      command.validateAndNotify(project);
      GeneralCommandLine commandLine = preparedCommandLine != null ? preparedCommandLine : command.createGeneralCommandLine(withPty);
      // Remote runs go to the remote interpreter manager with the interpreter's extra data and
      // path mappings; a null manager is reported as an ExecutionException asking to enable remote
      // support.
      if (command.isRemote()) {
        PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
        if (manager == null) {
          throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        }
        PhpSdkAdditionalData data = command.getAdditionalData();
        assert data != null;
        return manager.getRemoteProcessHandler(project, command.getAdditionalData(), commandLine, command.getAdditionalMappings());
      }
      // Local output is decoded with the project's default encoding rather than the handler's own
      // choice.
      return new KillableColoredProcessHandler(commandLine) {
        @Override
        public Charset getCharset() {
          return EncodingProjectManager.getInstance(project).getDefaultCharset();
        }
      };
    }
    catch (ExecutionException e) {
      // Every ExecutionException raised in the try block leaves as
      // PhpEditInterpreterExecutionException with the same message and the original as cause.
      throw new PhpEditInterpreterExecutionException(project, e.getMessage(), e);
    }
  }

  @Override
  public final RunConfiguration clone() {
    // The copy then gets its own settings object, filled by writing this configuration to a
    // temporary element and reading it back, so later edits to one do not reach the other.
    final PhpRunConfiguration clone = (PhpRunConfiguration)super.clone();
    try {
      Element element = new Element("tmp");
      writeExternal(element);
      clone.mySettings = createSettings();
      clone.readExternal(element);
      return clone;
    }
    catch (WriteExternalException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds an independent settings copy by an XML round trip; fields skipped by the filter because
   * they are at their defaults come back from createSettings.
   */
  private S cloneSettings() {
    Element element = new Element("tmp");
    XmlSerializer.serializeInto(getSettings(), element, FILTER);
    S settings = createSettings();
    XmlSerializer.deserializeInto(settings, element);
    return settings;
  }
}
