/*
 * Lets the user pick a deployment server and a local directory, runs PhpRemoteDebugValidation
 * against them, and shows each returned message as a label with an icon in a scrolling information
 * panel. The constructor fills both inputs from the PhpServer's stored deployment server id and
 * validation directory, then calls init(), which builds the north panel (the inputs) and the
 * center panel (the messages). The Validate action writes the chosen server id and directory back
 * to the PhpServer before it validates. Messages are gathered in myWarningLabels and then copied
 * into myWarningPanel on the event thread, and this copy is skipped once dispose has run.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEnvironmentValidationDialog extends DialogWrapper {
  /**
   * One fixed key for every instance, so every instance of this dialog shares the same remembered
   * size and position.
   */
  @NonNls private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.config.servers.PhpEnvironmentValidationDialog#";
  @NonNls private static final String HELP_ID = "reference.settings.php.servers.validate";
  private WebServerCombo myWebServerCombo;
  private TextFieldWithHistoryWithBrowseButton myPathToScriptCombobox;
  private JPanel myWarningPanel;
  private ValidateAction myValidateAction;
  /**
   * Each update clears this list and refills it, then updateWarningPanel rebuilds the panel from
   * it.
   */
  private List<JLabel> myWarningLabels = new ArrayList<JLabel>();

  public PhpEnvironmentValidationDialog(@NotNull Component parent, @NotNull final Project project,
                                        @NotNull PhpServer server, @NotNull String debuggerId) {
    super(parent, false);
    myProject = project;
    myDebuggerId = debuggerId;
    myServer = server;
    setTitle(PhpBundle.message("PhpServerConfigurable.remote.environment.validation.title"));
    myValidateAction = new ValidateAction();
    myWebServerCombo = new WebServerCombo(false, -1, false);
    // Fixes the preferred width at 200 pixels and keeps the combo's own preferred height.
    myWebServerCombo.setPreferredSize(new Dimension(200, myWebServerCombo.getPreferredSize().height));
    myWebServerCombo.setProject(myProject);
    String deploymentId = server.getDeploymentServerId();
    WebServerConfig deploymentServer = WebServersConfigManager.getInstance().findServer(deploymentId);
    // If the stored id does not match a configured server, reset gets null and no server is
    // preselected, so the center panel starts with the choose-server prompt.
    myWebServerCombo.reset(deploymentServer == null ? null : Pair.create(deploymentId, deploymentServer.getName()));

    myPathToScriptCombobox = new TextFieldWithHistoryWithBrowseButton();
    String title = PhpBundle.message("PhpServerConfigurable.remote.environment.validation.chose.path.to.script");
    String description = PhpBundle.message("PhpServerConfigurable.remote.environment.validation.chose.path.to.script.description");
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
    final TextFieldWithHistory textFieldComponent = myPathToScriptCombobox.getChildComponent();
    // Browsing accepts one folder only, and the chosen path is added to the history so it shows up
    // in the dropdown.
    ComponentWithBrowseButton.BrowseFolderActionListener<TextFieldWithHistory> browseListener =
      new ComponentWithBrowseButton.BrowseFolderActionListener<TextFieldWithHistory>(title, description, myPathToScriptCombobox, project,
                                                                                          descriptor,
                                                                                          TextComponentAccessor.TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT) {
        @Override
        protected void onFileChosen(@NotNull VirtualFile chosenFile) {
          super.onFileChosen(chosenFile);
          textFieldComponent.addCurrentTextToHistory();
        }
      };
    myPathToScriptCombobox.addBrowseFolderListener(project, browseListener);
    // Completion on the typed text uses the same single-folder descriptor as the browse button.
    FileChooserFactory.getInstance().installFileCompletion(textFieldComponent.getTextEditor(), descriptor, true, project);
    String validationDir = server.getValidationDirectory();
    // An empty or whitespace-only stored directory falls back to the project base directory, or to
    // "" if the project has none.
    if (StringUtil.isEmptyOrSpaces(validationDir))  {
      VirtualFile baseDir = project.getBaseDir();
      validationDir = baseDir == null ? "" : baseDir.getPresentableUrl();
    }
    textFieldComponent.setText(validationDir);
    textFieldComponent.addCurrentTextToHistory();

    // The path field is disposed with the dialog, while the server combo is disposed explicitly in
    // dispose().
    Disposer.register(getDisposable(), myPathToScriptCombobox);
    // Must stay last, because init() calls createNorthPanel and createCenterPanel, and both use
    // the components created above.
    init();
  }

  @Override
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myWebServerCombo;
  }
  private Project myProject;
  private PhpServer myServer;
  private String myDebuggerId;

  /**
   * If the typed path is not a directory, the messages are replaced by a single error and myServer
   * is left unchanged. If no server is selected, the choose-server prompt is shown.
   */
  protected void doValidateAction() {
    VirtualFile directory = PhpRunUtil.findDirectory(myPathToScriptCombobox.getChildComponent().getText());
    if (directory == null) {
      myWarningLabels.clear();
      JBLabel label = new JBLabel(PhpBundle.message("PhpServerConfigurable.remote.environment.validation.invalid.path.to.script"));
      label.setIcon(com.intellij.util.ui.UIUtil.getBalloonErrorIcon());
      myWarningLabels.add(label);
      updateWarningPanel();
      return;
    }
    WebServerConfig server = myWebServerCombo.getSelectedServer();
    if (server != null) {
      // The choice is stored before validation runs, so it is kept even if validation is
      // cancelled.
      myServer.setDeploymentServerId(server.getId());
      myServer.setValidationDirectory(directory.getPresentableUrl());
      try {
        // One label is built for each returned message, in the order returned.
        List<PhpDebugValidationMessage> validate = PhpRemoteDebugValidation.validate(myProject, server.getId(), myDebuggerId, directory, myWarningPanel);
        myWarningLabels.clear();
        for (PhpDebugValidationMessage message: validate) {
          JLabel label = new JBLabel(message.getText());
          label.setIcon(getIconForWarning(message));
          myWarningLabels.add(label);
        }
        updateWarningPanel();
      } catch (ProcessCanceledException ignored) {}
    }
    else {
      resetWarnings();
    }
  }

  @NotNull
  private static Icon getIconForWarning(@NotNull PhpDebugValidationMessage message) {
    // FAIL gets the error icon, ERROR gets the warning icon, and any other type gets the
    // information icon.
    switch (message.getType()) {
      case FAIL: return com.intellij.util.ui.UIUtil.getBalloonErrorIcon();
      case ERROR: return UIUtil.getBalloonWarningIcon();
      default: return UIUtil.getBalloonInformationIcon();
    }
  }

  private void resetWarnings() {
    myWarningLabels.clear();
    JLabel label = new JBLabel(PhpBundle.message("PhpServerConfigurable.remote.environment.validation.choose.server"));
    label.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabels.add(label);
    updateWarningPanel();
  }

  /**
   * Set in dispose and read by updateWarningPanel, so an update that arrives after closing does
   * not touch the panel.
   */
  private boolean myDisposed = false;

  private void updateWarningPanel() {
    // The rebuild runs on the event dispatch thread, and a caller on another thread waits until it
    // has finished.
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        if (myDisposed) return;
        myWarningPanel.removeAll();
        for (JLabel label: myWarningLabels) {
          myWarningPanel.add(label);
        }
        // Refreshes the panel so the newly added labels are shown.
        myWarningPanel.updateUI();
      }
    });
  }

  @Override
  @Nullable
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP));
    JPanel webServerPanel = new JPanel(new BorderLayout());
    JLabel webServerLabel = new JBLabel(PhpBundle.message("PhpServerConfigurable.remote.environment.validation.deployment.server"));
    webServerLabel.setLabelFor(myWebServerCombo);
    webServerPanel.add(webServerLabel, BorderLayout.NORTH);
    webServerPanel.add(myWebServerCombo, BorderLayout.CENTER);
    panel.add(webServerPanel);

    JPanel pathToScriptPanel = new JPanel(new BorderLayout());
    JLabel pathToScriptLabel = new JBLabel(PhpBundle.message("PhpServerConfigurable.remote.environment.validation.path.to.script"));
    pathToScriptLabel.setLabelFor(myPathToScriptCombobox);
    pathToScriptPanel.add(pathToScriptLabel, BorderLayout.NORTH);
    pathToScriptPanel.add(myPathToScriptCombobox, BorderLayout.CENTER);
    panel.add(pathToScriptPanel);

    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // myWarningPanel exists only after this runs, and updateWarningPanel depends on it, so no
    // update may happen before init().
    myWarningPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP));
    Border titledBorder = IdeBorderFactory.createTitledBorder("Information", false);
    Border emptyBorder = IdeBorderFactory.createEmptyBorder(0, 5, 5, 5);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    myWarningPanel.setBorder(border);
    // With no server preselected, the panel opens with the prompt to choose one.
    if (myWebServerCombo.getSelectedServer() == null) {
      resetWarnings();
    }
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myWarningPanel, true);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    panel.add(scrollPane, BorderLayout.CENTER);
    // Fixes the preferred size of the center area at 530 by 170 pixels.
    panel.setPreferredSize(new Dimension(530, 170));
    return panel;
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Override
  @NotNull
  protected Action[] createActions() {
    List<Action> actions = new ArrayList<Action>();
    actions.add(myValidateAction);
    actions.add(getCancelAction());
    actions.add(getHelpAction());
    // On macOS the order becomes Help, Cancel, Validate.
    if (SystemInfo.isMac) {
      Collections.reverse(actions);
    }
    return actions.toArray(new Action[actions.size()]);
  }

  @Override
  protected void dispose() {
    // Set before the parent disposes, so any pending panel update is skipped.
    myDisposed = true;
    super.dispose();
    Disposer.dispose(myWebServerCombo);
  }

  private class ValidateAction extends AbstractAction {
    public ValidateAction() {
      putValue(NAME, PhpBundle.message("PhpServerConfigurable.remote.environment.validation.dialog.button"));
      // Marks Validate as the dialog's default button.
      putValue(DEFAULT_ACTION, Boolean.valueOf(true));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doValidateAction();
    }
  }
}
