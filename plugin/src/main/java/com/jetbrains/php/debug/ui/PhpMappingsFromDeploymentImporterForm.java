/*
 * A form that takes a deployment root typed by the user, strips it from a full remote file path,
 * and hands the remaining relative path to the inherited local-file lookup. Each edit to the root
 * field restarts a 200 ms alarm. When the alarm fires, updateLocalFilePath computes the remainder
 * and stores it in a volatile field, which getRemoteFilePath returns, and then calls
 * updateLocalFile with it. Path mappings are built from the selected server and the same root
 * text. disposeUI detaches the listener, sets a flag that blocks further scheduling, and disposes
 * the alarm.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpPathMappingsConverter;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMappingsFromDeploymentImporterForm extends PhpMappingsFromDeploymentDetectorForm {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.ui.PhpMappingsFromDeploymentImporterForm");

  private final JTextField myDeploymentRootField;
  private final DocumentAdapter myPathTextFieldListener;
  /**
   * Null when the root field is empty or the computed remainder is empty. It is written by
   * updateLocalFilePath and read through getRemoteFilePath.
   */
  private volatile WebServerConfig.RemotePath myRelativeRemotePath;
  @NotNull private final Alarm myReloadAlarm;

  /**
   * Set only by disposeUI; once it is true, scheduleInfoComputation ignores every later edit.
   */
  private boolean myDisposed = false;

  public PhpMappingsFromDeploymentImporterForm(@NotNull final String remoteFilePath, @NotNull List<Project> projects,
                                               @NotNull NullableConsumer<VirtualFile> selectedFileProcessor) {
    super(remoteFilePath, projects, selectedFileProcessor);

    myReloadAlarm = new Alarm();
    // addComponentRequest below ties each request to this component, so the activation component
    // is set before any request can be queued.
    myReloadAlarm.setActivationComponent(myMainPanel);
    GridBagConstraints gc;

    myDeploymentRootField = new JTextField();
    gc = new GridBagConstraints();
    gc.insets = new Insets(0, 0, 0, 5);
    gc.gridx = 0;
    // Row 2 of the configuration panel: the label goes in column 0 and the text field in column 1
    // of the same row.
    gc.gridy = 2;
    final JBLabel label = new JBLabel();
    label.setText(PhpBundle.message("debug.server.import.from.deployment.deployment.root.label"));
    label.setLabelFor(myDeploymentRootField);
    myConfigurationPanel.add(label, gc);

    myPathTextFieldListener = new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        // The remote path captured here is the full path from the constructor, and every
        // recomputation strips the current root from it.
        scheduleInfoComputation(remoteFilePath);
      }
    };
    myDeploymentRootField.getDocument().addDocumentListener(myPathTextFieldListener);
    // The same constraints object is reused, so only the insets, column and fill change: the field
    // stays on row 2 and stretches horizontally.
    gc.insets = new Insets(0, 0, 0, 0);
    gc.gridx = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    myConfigurationPanel.add(myDeploymentRootField, gc);
  }

  @Nullable
  @Override
  protected WebServerConfig.RemotePath getRemoteFilePath() {
    return myRelativeRemotePath;
  }

  private void scheduleInfoComputation(@NotNull final String remotePath) {
    if (myDisposed) return;
    // restart the delay on every edit so only the last change triggers an update
    myReloadAlarm.cancelAllRequests();
    // Runs updateLocalFilePath after a 200 ms delay on the alarm.
    myReloadAlarm.addComponentRequest(new Runnable() {
      @Override
      public void run() {
        updateLocalFilePath(remotePath);
      }
    }, 200);
  }

  public void updateLocalFilePath(@NotNull final String remotePath) {
    final String pathToRoot = getPathToDeploymentRoot();
    // An empty root field skips the remainder computation and clears the relative path to null.
    if (StringUtil.isNotEmpty(pathToRoot)) {
      final String relative = PhpPathMappingsConverter.getPathRemainder(remotePath, pathToRoot, true);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Update local file path, deployment root: " + pathToRoot + ", full path: " + remotePath + ", relative: " + relative);
      }
      myRelativeRemotePath = StringUtil.isEmpty(relative) ? null : new WebServerConfig.RemotePath(relative);
    }
    else {
      myRelativeRemotePath = null;
    }
    // Called even when the path is null, so the inherited lookup also sees the cleared state.
    updateLocalFile(myRelativeRemotePath);
  }

  @NotNull
  @Override
  protected JBLabel createMessage() {
    final JBLabel label = new JBLabel();
    label.setText(PhpBundle.message("debug.server.import.from.deployment.no.deployment.configurations.message"));
    label.setIcon(UIUtil.getBalloonWarningIcon());
    label.setToolTipText(PhpBundle.message("debug.server.import.from.deployment.no.deployment.configurations.tooltip"));
    return label;
  }

  @NotNull
  @Override
  protected Condition<WebServerConfig> createWebServerFilter(@NotNull WebServerConfig.RemotePath remoteFilePath) {
    // Accepts every server, whatever the remote path.
    return Condition.TRUE;
  }

  @NotNull
  private String getPathToDeploymentRoot() {
    // Guards the case where this runs before the constructor has assigned the field; an empty root
    // is returned then.
    return StringUtil.notNullize(myDeploymentRootField == null ? "" : myDeploymentRootField.getText());
  }

  @Nullable
  @Override
  protected List<PathMappingSettings.PathMapping> getPathMappings() {
    final WebServerConfig webConfig = myWebServerCombo.getSelectedServer();
    // With no server selected, a warning is logged and null is returned instead of mappings.
    if (webConfig == null) {
      LOG.warn(PhpBundle.message("debug.server.can.not.detect.path.mappings.from.deployment"));
      return null;
    }
    return PhpPathMappingsConverter.getMappings(getSelectedProject(), webConfig, getPathToDeploymentRoot());
  }

  @Override
  public void disposeUI() {
    super.disposeUI();
    // The listener is removed and the flag set before the alarm is disposed, so later edits cannot
    // queue requests on a disposed alarm.
    myDeploymentRootField.getDocument().removeDocumentListener(myPathTextFieldListener);
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }
}
