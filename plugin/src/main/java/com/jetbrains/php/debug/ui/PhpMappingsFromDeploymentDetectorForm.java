package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpPathMappingsConverter;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the local file of a debugged remote script through the path mappings of a deployment
 * server: the user picks a project and one of its deployment servers that maps the script, and the
 * server's mappings become the debug server's path mappings.
 */
public class PhpMappingsFromDeploymentDetectorForm {
  protected final JPanel myMainPanel = new JPanel(new BorderLayout());
  /** Grid rows 0 and 1 hold the project and the server; subclasses add theirs below. */
  protected final JPanel myConfigurationPanel = new JPanel(new GridBagLayout());
  protected final WebServerCombo myWebServerCombo = new WebServerCombo(false, -1, false);
  private final JComboBox<Project> myProjectCombo;
  private final JBLabel myLocalFileLabel = new JBLabel();
  private final String myRemoteFilePath;
  private final NullableConsumer<VirtualFile> mySelectedFileProcessor;
  private final ChangeListener myServerListener = e -> updateLocalFile(getRemoteFilePath());
  private volatile VirtualFile mySelectedFile;

  public PhpMappingsFromDeploymentDetectorForm(@NotNull String remoteFilePath, @NotNull List<Project> projects,
                                               @NotNull NullableConsumer<VirtualFile> selectedFileProcessor) {
    assert !projects.isEmpty();
    myRemoteFilePath = remoteFilePath;
    mySelectedFileProcessor = selectedFileProcessor;
    myProjectCombo = new JComboBox<>(projects.toArray(new Project[0]));
    myProjectCombo.addActionListener(e -> selectSuitableServer());

    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(0, 0, 5, 5);
    gc.anchor = GridBagConstraints.WEST;
    gc.gridx = 0;
    gc.gridy = 0;
    myConfigurationPanel.add(new JBLabel(PhpBundle.message("debug.server.detect.from.deployment.project.label")), gc);
    gc.gridy = 1;
    myConfigurationPanel.add(new JBLabel(PhpBundle.message("debug.server.detect.from.deployment.server.label")), gc);
    gc.gridx = 1;
    gc.gridy = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1;
    myConfigurationPanel.add(myProjectCombo, gc);
    gc.gridy = 1;
    myConfigurationPanel.add(myWebServerCombo, gc);

    myMainPanel.add(myConfigurationPanel, BorderLayout.NORTH);
    myMainPanel.add(myLocalFileLabel, BorderLayout.CENTER);
    myWebServerCombo.addChangeListener(myServerListener);
    selectSuitableServer();
  }

  /**
   * Offers the first deployment server of the selected project that the filter accepts; with none,
   * the form shows createMessage() instead of a local file.
   */
  private void selectSuitableServer() {
    Project project = getSelectedProject();
    myWebServerCombo.setProject(project);
    WebServerConfig.RemotePath remoteFilePath = getRemoteFilePath();
    WebServerConfig suitable = null;
    if (remoteFilePath != null) {
      Condition<WebServerConfig> filter = createWebServerFilter(remoteFilePath);
      for (WebServerConfig server : WebServersConfigManager.getInstance(project).getServers(false)) {
        if (filter.value(server)) {
          suitable = server;
          break;
        }
      }
    }
    if (suitable == null) {
      JBLabel message = createMessage();
      myLocalFileLabel.setText(message.getText());
      myLocalFileLabel.setIcon(message.getIcon());
      myLocalFileLabel.setToolTipText(message.getToolTipText());
    }
    myWebServerCombo.reset(suitable == null ? null : Pair.create(suitable.getId(), suitable.getName()));
    updateLocalFile(remoteFilePath);
  }

  /** The server path to look up; the detector looks up the debugged script as it is. */
  @Nullable
  protected WebServerConfig.RemotePath getRemoteFilePath() {
    return new WebServerConfig.RemotePath(myRemoteFilePath);
  }

  /** Looks the path up through the selected server's mappings and reports the local file found, or null. */
  protected void updateLocalFile(@Nullable WebServerConfig.RemotePath remotePath) {
    WebServerConfig server = myWebServerCombo.getSelectedServer();
    VirtualFile file = remotePath == null || server == null
                       ? null
                       : PhpPathMappingsConverter.findLocalFile(remotePath, server, PublishConfig.getInstance(getSelectedProject()));
    mySelectedFile = file;
    if (file != null) {
      myLocalFileLabel.setText(PhpBundle.message("debug.server.detect.from.deployment.local.file", file.getPresentableUrl()));
      myLocalFileLabel.setIcon(null);
      myLocalFileLabel.setToolTipText(null);
    }
    else {
      JBLabel message = createMessage();
      myLocalFileLabel.setText(message.getText());
      myLocalFileLabel.setIcon(message.getIcon());
      myLocalFileLabel.setToolTipText(message.getToolTipText());
    }
    mySelectedFileProcessor.consume(file);
  }

  @NotNull
  protected JBLabel createMessage() {
    return new JBLabel(PhpBundle.message("debug.server.detect.from.deployment.no.suitable.server"));
  }

  /** Accepts the deployment servers whose path mappings lead the remote path to an existing local file. */
  @NotNull
  protected Condition<WebServerConfig> createWebServerFilter(@NotNull WebServerConfig.RemotePath remoteFilePath) {
    PublishConfig publishConfig = PublishConfig.getInstance(getSelectedProject());
    return server -> PhpPathMappingsConverter.findLocalFile(remoteFilePath, server, publishConfig) != null;
  }

  /** The selected server's mappings as debug server path mappings; null when no server is selected. */
  @Nullable
  protected List<PathMappingSettings.PathMapping> getPathMappings() {
    WebServerConfig server = myWebServerCombo.getSelectedServer();
    return server == null ? null : PhpPathMappingsConverter.getMappings(getSelectedProject(), server, "");
  }

  @NotNull
  public Project getSelectedProject() {
    Project project = (Project)myProjectCombo.getSelectedItem();
    assert project != null;
    return project;
  }

  @Nullable
  public VirtualFile getSelectedFile() {
    return mySelectedFile;
  }

  public boolean isValid() {
    return mySelectedFile != null;
  }

  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  public void disposeUI() {
    myWebServerCombo.dispose();
  }
}
