/*
 * Base for PHP run configurations, holding a settings object of type S that subclasses create and
 * that is stored through XmlSerializer in the configuration's JDOM element. readExternal fills the
 * existing settings and then lets a subclass repair them. writeExternal serializes a copy, so the
 * subclass hook may alter values without touching the live settings. clone round-trips through XML
 * so the copy gets its own settings object. createProcessHandler validates a command and starts
 * it, either locally or through the remote interpreter manager.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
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

public abstract class PhpRunConfiguration<S> extends RunConfigurationBase {
  /**
   * Leaves out fields equal to their defaults, so only changed values reach the stored XML.
   */
  protected static final SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();

  private S mySettings;

  protected PhpRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
    // Called from this constructor, so a subclass's createSettings runs before that subclass's own
    // field initializers and must not depend on them.
    mySettings = createSettings();
  }

  @NotNull public final S getSettings() {
    return mySettings;
  }

  @NotNull
  protected abstract S createSettings();

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    final S settings = getSettings();
    // Deserializing into the existing object means fields absent from the element keep their
    // current values.
    XmlSerializer.deserializeInto(settings, element);
    fixSettingsAfterDeserialization(settings);
  }

  protected void fixSettingsAfterDeserialization(@NotNull S settings) {
  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    // A copy is serialized so that fixSettingsBeforeSerialization can rewrite values for storage
    // while the live settings stay as they are.
    final S settings = cloneSettings();
    fixSettingsBeforeSerialization(settings);
    XmlSerializer.serializeInto(settings, element, FILTER);
  }

  protected void fixSettingsBeforeSerialization(@NotNull S settings) {
  }

  public ProcessHandler createProcessHandler(@NotNull final Project project,
                                             @NotNull final PhpCommandSettings command) throws ExecutionException {
    // Validation comes before the command line is built, so an invalid command stops here rather
    // than starting a process.
    command.validateAndNotify(project);
    GeneralCommandLine commandLine = command.createGeneralCommandLine();

    ProcessHandler processHandler;
    if (command.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      // A null manager means remote execution can't run, and the run ends with an
      // ExecutionException instead of a NullPointerException.
      if (remoteInterpreterManager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      PhpSdkAdditionalData data = command.getAdditionalData();
      assert data != null;
      processHandler = remoteInterpreterManager.getRemoteProcessHandler(project, command.getAdditionalData(), commandLine);
    }
    else {
      // Output of the local process is decoded with the project's default encoding instead of the
      // handler's own charset.
      processHandler =
        new KillableColoredProcessHandler(commandLine.createProcess(), commandLine.getCommandLineString()) {
          @Override
          public Charset getCharset() {
            return EncodingProjectManager.getInstance(project).getDefaultCharset();
          }
        };
    }

    return processHandler;
  }

  @Override
  public final RunConfiguration clone() {
    // super.clone is shallow and would share mySettings with this configuration, so the settings
    // are rebuilt below.
    final PhpRunConfiguration clone = (PhpRunConfiguration)super.clone();
    try {
      final Element element = new Element("tmp");
      writeExternal(element);

      // The fresh settings object must be in place before readExternal, because readExternal
      // deserializes into the clone's getSettings().
      clone.mySettings = createSettings();
      clone.readExternal(element);

      return clone;
    }
    catch (WriteExternalException e) {
      // clone can't declare these checked exceptions, so they are rethrown unchecked.
      throw new RuntimeException(e);
    }
    catch (InvalidDataException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the settings by serializing them with FILTER and reading them into a fresh object;
   * values skipped as defaults come back from createSettings' defaults, and fields XmlSerializer
   * doesn't handle keep those defaults too.
   */
  private S cloneSettings() {
    final Element element = new Element("tmp");
    XmlSerializer.serializeInto(getSettings(), element, FILTER);

    final S s = createSettings();
    XmlSerializer.deserializeInto(s, element);
    return s;
  }

}
