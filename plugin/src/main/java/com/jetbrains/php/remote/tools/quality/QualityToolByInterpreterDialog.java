/*
 * Dialog for adding a quality tool configuration bound to a remote PHP interpreter, chosen from a
 * combo box that lists only remote SDKs. Of the given settings, canProcessSetting only accepts
 * those of the configuration class passed to the public constructor, and doValidate rejects a
 * choice that is not remote, that the remote manager cannot run background tools on, or whose
 * interpreter id an existing setting already uses. A static helper picks the local or
 * default-interpreter configuration for a choice that names no remote interpreter.
 */
package com.jetbrains.php.remote.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.deploymentAware.PhpRemoteToolCreateDialog;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;
import com.jetbrains.php.tools.quality.QualityToolType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolByInterpreterDialog<P, S extends P>
  extends PhpRemoteToolCreateDialog<P, S, PhpInterpreterComboBox> {

  private final String myToolName;
  /**
   * Stays null when a subclass uses the protected constructor, in which case canProcessSetting
   * accepts nothing unless overridden.
   */
  private Class<S> myConfigurationClass;

  protected QualityToolByInterpreterDialog(@Nullable Project project,
                                           @NotNull List<P> settings,
                                           @NotNull String toolName) {
    super(project, settings);
    myToolName = toolName;
    setTitle(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.new.settings.dialog.title",
                                        myToolName));
    // init runs in this constructor, before the public constructor assigns myConfigurationClass.
    init();
  }

  /** For a tool without its own dialog: the settings of the given class are the ones bound to an interpreter. */
  public QualityToolByInterpreterDialog(@Nullable Project project, @NotNull List<P> settings, @NotNull String toolName,
                                        @NotNull Class<S> configurationClass, @NotNull QualityToolType<?> qualityToolType) {
    this(project, settings, toolName);
    myConfigurationClass = configurationClass;
  }

  @Override
  protected boolean canProcessSetting(@NotNull P settings) {
    return myConfigurationClass != null && myConfigurationClass.isInstance(settings);
  }

  /**
   * The configuration for a choice that names no interpreter: the default project interpreter's one when that was
   * chosen, else the local one.
   */
  public static <C extends QualityToolConfiguration> @Nullable C getLocalOrDefaultInterpreterConfiguration(@Nullable String interpreterName,
                                                                                                         @Nullable Project project,
                                                                                                         @NotNull QualityToolType<C> qualityToolType) {
    // Without a project there is no configuration manager to ask, so no configuration is returned.
    if (project == null) return null;
    QualityToolConfigurationManager<C> manager = qualityToolType.getConfigurationManager(project);
    // Both branches get or create a configuration, so with a project the result comes from the
    // manager rather than being absent by choice here.
    return QualityToolProjectConfiguration.isByDefaultInterpreter(interpreterName)
           ? manager.getOrCreateByDefaultInterpreterConfiguration() : manager.getOrCreateLocalSettings();
  }

  protected void initComboBox() {
    // The filter restricts the combo box to remote interpreters; registering it with the dialog's
    // disposable releases it when the dialog closes.
    myComboBox = new PhpInterpreterComboBox(myProject, PhpRemoteSdkAdditionalData.getRemoteSdkFilter());
    myComboBox.reset();
    Disposer.register(getDisposable(), myComboBox);
  }

  @Override
  protected String getLabelText() {
    return PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.dialog.label");
  }

  @Nullable
  public String getSelectedInterpreterName() {
    return myComboBox.getSelectedItemName();
  }

  @Nullable
  protected String getInterpreterId(@NotNull S configuration) {
    // Settings that are not QualityToolConfiguration have no interpreter id, and a null id can
    // still match a null selection in the duplicate check below.
    return configuration instanceof QualityToolConfiguration ? ((QualityToolConfiguration)configuration).getInterpreterId() : null;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    final PhpInterpretersManagerImpl interpreterManager = PhpInterpretersManagerImpl.getInstance(myProject);
    // The combo box yields a name; it is turned into an id and then into interpreter data, which
    // is what the checks below compare.
    final String newInterpreterId = interpreterManager.findInterpreterId(myComboBox.getSelectedItemName());
    final PhpSdkAdditionalData interpreterData = interpreterManager.findInterpreterDataById(newInterpreterId);
    // A local interpreter or a name that resolves to no data both fail here, since only remote
    // data passes instanceof.
    if (!(interpreterData instanceof PhpRemoteSdkAdditionalData)) {
      return new ValidationInfo(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.settings.select.server", myToolName), 
                                myComboBox);
    }

    final PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
    // With no remote manager the capability check is skipped and validation goes straight to the
    // duplicate check.
    if (remoteManager != null) {
      if (!remoteManager.canRunBackgroundTool(myProject, interpreterData)) {
        final CredentialsType credentialsType = ((PhpRemoteSdkAdditionalData)interpreterData).getRemoteConnectionType();
        return new ValidationInfo(
          PhpBundle.message("quality.tool.configurable.by.interpreter.selected.is.not.supported", credentialsType.getName(), myToolName),
          myComboBox);
      }
    }
    
    // One configuration per interpreter: with existing settings bound to ids a and b, choosing the
    // interpreter with id b returns the already-exists message, while choosing c passes on to
    // super.doValidate.
    for (S s : mySettings) {
      final String id = getInterpreterId(s);
      if (StringUtil.equals(newInterpreterId, id)) {
        return new ValidationInfo(
          PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.settings.already.exist", myToolName), myComboBox);
      }
    }
    return super.doValidate();
  }
}
