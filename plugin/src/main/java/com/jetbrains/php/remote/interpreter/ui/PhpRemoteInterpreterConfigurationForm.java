/*
 * Interpreter configuration form that adds a path mappings row for remote interpreters. A label
 * and a RemoteMappingsField share the customizable panel in a one-row, two-column grid. Every
 * change of the interpreter combo box calls onInterpreterChange. It shows the row only for a
 * remote interpreter whose name resolves to an id, and it points the mappings field at that id. In
 * the default project the field is cleared and disabled. The nested interface declares a message
 * bus topic for remote interpreter changes.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.Consumer;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInterpreterBasedConfig;
import com.jetbrains.php.config.PhpInterpreterConfigurationForm;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteInterpreterConfigurationForm extends PhpInterpreterConfigurationForm {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterConfigurationForm");

  /**
   * This field is rebound to a server id each time a valid remote interpreter is selected outside
   * the default project.
   */
  private final RemoteMappingsField myMappingsField;

  public PhpRemoteInterpreterConfigurationForm(@NotNull Project project, @NotNull PhpInterpreterBasedConfig config) {
    super(project, config);

    // The grid holds the label in column 0 and the mappings field in column 1.
    myCustomizablePanel.setLayout(new GridLayoutManager(1, 2));
    JBLabel pathMappingsLabel = new JBLabel(PhpBundle.message("PhpProjectConfigurable.path.mappings"));
    // One constraints object serves both cells. Only its column is advanced before the second add.
    GridConstraints gc = new GridConstraints();
    gc.setUseParentLayout(true);
    gc.setFill(GridConstraints.FILL_BOTH);
    myCustomizablePanel.add(pathMappingsLabel, gc);

    JPanel pathMappingsPanel = new JPanel(new BorderLayout());
    // The consumer receives the reason mappings could not be evaluated. Non-empty reasons are
    // logged at debug level, and null or empty ones are dropped.
    myMappingsField = new RemoteMappingsField(project, "php", new Consumer<String>() {
      @Override
      public void consume(String cause) {
        if (!StringUtil.isEmpty(cause)) {
          LOG.debug("Can not evaluate path mappings for '" + getInterpreterName() + "' due to: " + cause);
        }
      }
    }, this);
    pathMappingsPanel.add(myMappingsField.getField(), BorderLayout.CENTER);
    gc.setColumn(gc.getColumn() + 1);
    myCustomizablePanel.add(pathMappingsPanel, gc);

    myInterpreterComboBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        onInterpreterChange();
      }
    });

    // The default project has no mappings, so the field is cleared and shown disabled with a
    // tooltip. onInterpreterChange later leaves it untouched there.
    if (myProject.isDefault()) {
      myMappingsField.clearAndShowDisabled(PhpBundle.message("PhpProjectConfigurable.path.mappings.default.project.error.tooltip"), null);
    }
  }

  protected void onInterpreterChange() {
    // If no interpreter data is found, the null result fails the instanceof check and the panel is
    // hidden, the same as for a local interpreter.
    PhpSdkAdditionalData sdkData = findSelectedInterpreterData();
    boolean isRemote = sdkData instanceof PhpRemoteSdkAdditionalData;
    if (isRemote) {
      PhpRemoteSdkAdditionalData data = (PhpRemoteSdkAdditionalData)sdkData;
      // The id is looked up by the selected name. A name with no registered id gives an empty or
      // null id, which hides the panel and is logged.
      String interpreterId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(getInterpreterName());
      boolean isValid = !StringUtil.isEmpty(interpreterId);
      showCustomizablePanel(isValid);
      if (isValid) {
        // In the default project the panel is still shown, but the field keeps the disabled state
        // set in the constructor.
        if (!myProject.isDefault()) {
          myMappingsField.updateServerId(interpreterId, data);
        }
        else {
          LOG.debug("Path mappings are not available in default project settings");
        }
      }
      else {
        LOG.debug("Can not find selected interpreter '" + getInterpreterName() + "'");
      }
    }
    else {
      showCustomizablePanel(false);
    }
  }

  /**
   * Told when the project's remote interpreter settings change, so views of its path mappings can
   * refresh.
   */
  public interface PhpRemoteInterpreterChangedListener {
    /**
     * Subscribers register for this topic on a message bus. configChanged carries no arguments.
     */
    Topic<PhpRemoteInterpreterChangedListener> TOPIC =
      Topic.create("PHP remote interpreter changed", PhpRemoteInterpreterChangedListener.class);

    void configChanged();
  }
}
