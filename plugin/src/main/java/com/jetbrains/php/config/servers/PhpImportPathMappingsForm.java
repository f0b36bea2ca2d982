/*
 * Builds a PhpServer from a chosen deployment configuration and shows it in an embedded
 * PhpServerConfigurableForm preview. The host and port come from the deployment URL, and the path
 * mappings come from that deployment's mappings resolved against a root path. Edits to the path
 * field, a change in the server combo and clicks on the radio buttons all call
 * scheduleInfoComputation. That call waits 200 ms on an Alarm, then runs updateImportedSettings.
 * updateImportedSettings validates the choice, writes the result into the single myServer
 * instance, refreshes the preview and sets which labels and fields are visible. disposeUIResources
 * sets a flag so that nothing is scheduled after disposal.
 */
package com.jetbrains.php.config.servers;

import com.intellij.DynamicBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.UriUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportPathMappingsForm {

  /**
   * Used when the deployment URL gives no port, or gives one that Integer.parseInt rejects.
   */
  public static final int DEFAULT_PORT = 80;

  private final PhpServerConfigurableForm myConfigurableForm;
  private final ActionListener myDeploymentTypeListener;
  WebServerCombo myWebServerCombo;
  JTextField myPathToRootTextField;
  private JPanel myMainPanel;
  private JPanel myPreviewPanel;
  private JBLabel myDeploymentLabel;
  private JBLabel myAbsolutePathDescriptionLabel;
  private JBLabel myPathToDeploymentRootLabel;
  private JBLabel myPathToMountedRootLabel;
  private JRadioButton myLocalRadioButton;
  JRadioButton myMountedRadioButton;
  JPanel myDeploymentTypePanel;
  private final DocumentAdapter myPathTextFieldListener;
  private final Project myProject;
  /**
   * A single server object that is updated in place on every import. The preview form edits this
   * same object, and getServer hands it out.
   */
  private final PhpServer myServer;
  /**
   * Debounces recomputation so that a burst of keystrokes or selection changes causes only one
   * import.
   */
  private final @NotNull Alarm myReloadAlarm;
  /**
   * Set by disposeUIResources so that late listener events stop scheduling work on the disposed
   * alarm.
   */
  private boolean myDisposed = false;

  public PhpImportPathMappingsForm(@NotNull Project project) {
    myProject = project;
    // Must come first: every component field used below, including the combo, is created inside
    // setupUI.
    setupUI();

    myServer = new PhpServer();
    myServer.setUsePathMappings(true);

    myDeploymentLabel.setLabelFor(myWebServerCombo);

    myReloadAlarm = new Alarm();
    // Ties the alarm's component requests to the main panel, which scheduleInfoComputation relies
    // on through addComponentRequest.
    myReloadAlarm.setActivationComponent(myMainPanel);

    myPathTextFieldListener = new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent event) {
        scheduleInfoComputation();
      }
    };

    myPreviewPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("debug.server.import.configuration.preview.border.title")));

    // The preview form is built around myServer, so each later reset() shows whatever
    // importConfiguration last wrote into it.
    myConfigurableForm = new PhpServerConfigurableForm(myProject, myServer, false);
    myPreviewPanel.add(myConfigurableForm.createComponent(), BorderLayout.CENTER);

    myPathToDeploymentRootLabel.setText(PhpBundle.message("debug.server.import.configuration.path.to.remote.root"));
    myPathToDeploymentRootLabel.setToolTipText(PhpBundle.message("debug.server.import.configuration.path.to.remote.root.sftp.tooltip"));
    myPathToDeploymentRootLabel.setLabelFor(myPathToRootTextField);
    myPathToMountedRootLabel.setText(PhpBundle.message("debug.server.import.configuration.path.to.remote.root.mounted.label"));
    myPathToMountedRootLabel.setToolTipText(PhpBundle.message("debug.server.import.configuration.path.to.remote.root.mounted.tooltip"));
    // Initially only the deployment-root label is shown; updateRemotePathTextField later switches
    // between the two labels according to the access type.
    myPathToMountedRootLabel.setVisible(false);
    myPathToMountedRootLabel.setLabelFor(myPathToRootTextField);

    myDeploymentTypePanel.setVisible(false);
    myAbsolutePathDescriptionLabel.setVisible(false);

    myPathToRootTextField.getDocument().addDocumentListener(myPathTextFieldListener);

    // The Local/Mounted choice matters only for MOUNT access, so its panel is shown only when the
    // selected element is a server with that access type. A group or an empty selection hides it.
    myWebServerCombo.addChangeListener(new Runnable() {
      @Override
      public void run() {
        Pair<WebServerGroupingWrap, WebServerConfig> selected = myWebServerCombo.getSelectedElement();
        final WebServerConfig selectedServer = selected.second;
        if (selectedServer != null && selectedServer.getFileTransferConfig().getAccessType() == AccessType.MOUNT) {
          myDeploymentTypePanel.setVisible(true);
        }
        else {
          myDeploymentTypePanel.setVisible(false);
        }
        scheduleInfoComputation();
      }
    });

    myDeploymentTypeListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        scheduleInfoComputation();
      }
    };

    myMountedRadioButton.addActionListener(myDeploymentTypeListener);
    myLocalRadioButton.addActionListener(myDeploymentTypeListener);

    // Runs one synchronous update so the dialog opens with a filled preview or a validation
    // message, instead of waiting for the first edit.
    myConfigurableForm.reset();
    updateImportedSettings();
  }

  /**
   * Each call cancels any pending request and queues a new one 200 ms out. For example, typing
   * five characters 50 ms apart yields a single updateImportedSettings run, 200 ms after the last
   * keystroke.
   */
  final void scheduleInfoComputation() {
    if (myDisposed) {
      return;
    }
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addComponentRequest(() -> updateImportedSettings(), 200);
  }

  /**
   * For a MOUNT server with Local selected, the server's mounted folder is used and the text field
   * is ignored. In every other case the text typed by the user is the root.
   */
  private @NotNull String getPathToRoot() {
    final WebServerConfig server = myWebServerCombo.getSelectedServer();
    if (server != null && server.getFileTransferConfig().getAccessType() == AccessType.MOUNT && myLocalRadioButton.isSelected()) {
      return server.getFileTransferConfig().getMountedFolder();
    }
    return myPathToRootTextField.getText();
  }

  public void updateImportedSettings() {
    // Validates the selection, imports the settings into myServer, then refreshes the UI. If
    // validation fails, only a warning is shown and myServer keeps its previous values.
    final Pair<WebServerGroupingWrap, WebServerConfig> selected = myWebServerCombo.getSelectedElement();
    final String pathToRoot = getPathToRoot();
    final WebServerConfig server = selected.second;
    final String result = validate(selected, server, pathToRoot);
    if (StringUtil.isNotEmpty(result)) {
      // The UI update is wrapped so that it runs on the event thread, and the caller waits when it
      // is on another thread.
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> myConfigurableForm.showMessage(result, UIUtil.getBalloonWarningIcon()));
      return;
    }

    assert server != null;
    // Both parts are trimmed before joining, so stray spaces in the field or in the deployment's
    // root folder do not end up in the mappings.
    String fullPathToRoot = DeploymentPathUtils.join(pathToRoot.trim(), server.getFileTransferConfig().getRootFolder().trim());
    importConfiguration(server, fullPathToRoot);
    // reset() must run after importConfiguration so that the preview reads the freshly imported
    // host, port and mappings. The preview's own validation error is then shown with the error
    // icon.
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      myConfigurableForm.reset();
      final String validateResult = myConfigurableForm.validate();
      if (StringUtil.isNotEmpty(validateResult)) {
        myConfigurableForm.showMessage(validateResult, UIUtil.getBalloonErrorIcon());
      }
      updateRemotePathTextField(server, fullPathToRoot);
    });
  }

  /**
   * Adjusts the labels and the enabled state of the path field to the access type, and passes the
   * resolved full root path as a hint.
   */
  private void updateRemotePathTextField(final @NotNull WebServerConfig webServerConfig, final @NotNull String fullPathToRoot) {
    final AccessType accessType = webServerConfig.getFileTransferConfig().getAccessType();
    switch (accessType) {
      case MOUNT:
        myPathToDeploymentRootLabel.setVisible(false);
        // With Local selected, the path comes from the mounted folder, so passing null disables
        // the text field and hides the hint.
        if (myLocalRadioButton.isSelected()) {
          myPathToMountedRootLabel.setVisible(false);
          updateAbsolutePathTextField(null);
        }
        else {
          myPathToMountedRootLabel.setVisible(true);
          // With Mounted selected, the hint shows the local mounted folder next to the full remote
          // root.
          String localPath = webServerConfig.getFileTransferConfig().getMountedFolder().trim();
          final String message = PhpBundle.message("debug.server.import.configuration.path.to.remote.root.mounted", localPath, fullPathToRoot);
          updateAbsolutePathTextField(message);
        }
        break;
      case FTP:
      case SFTP:
      case FTPS:
        myPathToMountedRootLabel.setVisible(false);
        myPathToDeploymentRootLabel.setVisible(true);
        updateAbsolutePathTextField(PhpBundle.message("debug.server.import.configuration.path.to.remote.root.sftp", fullPathToRoot));
        break;
      default:
        // Any other access type gets no hint, and the path field is disabled.
        updateAbsolutePathTextField(null);
        break;
    }
  }

  /**
   * A null or empty text both disables the path field and hides the description label. Any other
   * text enables the field and shows the text under it.
   */
  private void updateAbsolutePathTextField(@Nullable @Nls String text) {
    if (StringUtil.isEmpty(text)) {
      myPathToRootTextField.setEnabled(false);
      myAbsolutePathDescriptionLabel.setVisible(false);
    }
    else {
      myPathToRootTextField.setEnabled(true);
      myAbsolutePathDescriptionLabel.setVisible(true);
      myAbsolutePathDescriptionLabel.setText(text);
    }
  }

  /**
   * Returns null when a server is selected. With no server, the message depends on whether a group
   * (first of the pair) is selected: a group asks for a server, and nothing at all asks for a
   * deployment configuration.
   */
  private static @Nullable String validate(Pair<WebServerGroupingWrap, WebServerConfig> selected,
                                           @Nullable WebServerConfig server,
                                           final @NotNull String pathToRoot) {
    if (server == null) {
      return selected.first == null
             ? "Please, select deployment configuration to import settings"
             : "Please, select a server to import settings, not a group";
    }
    return null;
  }

  private void importConfiguration(@NotNull final WebServerConfig webServerConfig, @NotNull final String pathToDeploymentRoot) {
    myServer.setDeploymentServerId(webServerConfig.getId());
    myServer.setName(webServerConfig.getName());
    final String url = webServerConfig.getUrl();
    final Couple<String> split = UriUtil.splitScheme(url);
    final String simplifiedUrl = split.getSecond().trim();
    String[] path = simplifiedUrl.split(":");
    if (path.length < 3) {
      myServer.setHost(path[0].trim());
      myServer.setPort(parsePort(path.length == 2 ? path[1] : null));
    }
    else {
      int startHost = simplifiedUrl.indexOf("[");
      int endHost = startHost >= 0 ? simplifiedUrl.indexOf("]", startHost) : -1;
      if (startHost != -1 && endHost != -1) {
        myServer.setHost(simplifiedUrl.substring(startHost + 1, endHost));
        myServer.setPort(parsePort(endHost + 2 < simplifiedUrl.length() ? simplifiedUrl.substring(endHost + 2) : null));
      }
      else {
        // Without brackets, a colon-rich string cannot be split safely, so the whole string
        // becomes the host and the port falls back to 80.
        myServer.setHost(simplifiedUrl);
        myServer.setPort(DEFAULT_PORT);
      }
    }

    String pathToRoot = pathToDeploymentRoot;
    // Removes exactly one trailing separator, "/srv/www/" becomes "/srv/www", so the joins in
    // getMappings don't start from a root ending in a separator.
    if (pathToRoot.endsWith("/") || pathToRoot.endsWith("\\")) {
      pathToRoot = pathToRoot.substring(0, pathToRoot.length() - 1);
    }
    List<PathMappingSettings.PathMapping> pathMappings = getMappings(myProject, webServerConfig, pathToRoot);
    // Path mappings are switched off when the deployment yields no usable mapping.
    myServer.setUsePathMappings(!pathMappings.isEmpty());
    myServer.setMappings(pathMappings);
  }

  /**
   * Returns 80 for a null, empty or non-numeric input, for example "abc". Any value
   * Integer.parseInt accepts is returned as is.
   */
  private static int parsePort(@Nullable String path) {
    if (StringUtil.isNotEmpty(path)) {
      try {
        return Integer.parseInt(path);
      }
      catch (NumberFormatException ignored) {
      }
    }
    return DEFAULT_PORT;
  }

  private static @NotNull List<PathMappingSettings.PathMapping> getMappings(@NotNull Project project,
                                                                            @NotNull WebServerConfig webConfig,
                                                                            @NotNull String fullPathToRoot) {
    // Reads the deployment mappings stored for this server id in the project's publish
    // configuration. Each local path is mapped to the remote root joined with that mapping's
    // deploy path.
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(webConfig.getId());
    final List<PathMappingSettings.PathMapping> pathMappings = new ArrayList<>(mappings.size());
    for (final DeploymentPathMapping mapping : mappings) {
      // Mappings with an empty local or deploy path are dropped, so the result can be shorter than
      // the source list, or empty.
      if (!StringUtil.isEmpty(mapping.getLocalPath()) && !StringUtil.isEmpty(mapping.getDeployPath())) {
        pathMappings.add(new PathMappingSettings.PathMapping(mapping.getLocalPath(),
                                                             DeploymentPathUtils.join(fullPathToRoot, mapping.getDeployPath())));
      }
    }
    return pathMappings;
  }

  public PhpServer getServer() {
    // Returns the live instance that the form keeps mutating, not a snapshot.
    return myServer;
  }

  protected @NotNull JComponent createComponent() {
    return myMainPanel;
  }

  private void createUIComponents() {
    // Called from setupUI before any layout code, because the combo must exist when panel1 adds
    // it. The width is fixed at 200 while the combo's own preferred height is kept.
    myWebServerCombo = new WebServerCombo(false, -1, false, false);
    myWebServerCombo.setPreferredSize(new Dimension(200, myWebServerCombo.getPreferredSize().height));
    myWebServerCombo.setProject(myProject);
    // Starts the combo from resetToServerOrGroup(null).
    myWebServerCombo.resetToServerOrGroup(null);
  }

  public void disposeUIResources() {
    // The flag is set before the alarm is disposed, and the listeners are detached first, so no
    // new request can reach the alarm during or after disposal.
    Disposer.dispose(myWebServerCombo);
    myPathToRootTextField.getDocument().removeDocumentListener(myPathTextFieldListener);
    myMountedRadioButton.removeActionListener(myDeploymentTypeListener);
    myLocalRadioButton.removeActionListener(myDeploymentTypeListener);
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }

  /**
   * Builds the layout. A two-row root holds the main panel above a vertical spacer. The main
   * panel's rows are the controls (panel1), the description label and the preview. panel1 holds
   * the label, combo and radio panel on its first row and the root-path labels and text field on
   * its second.
   */
  private void setupUI() {
    createUIComponents();
    final JPanel rootPanel = new JPanel();
    rootPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(myMainPanel,
                  new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myPreviewPanel = new JPanel();
    myPreviewPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myPreviewPanel,
                    new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myAbsolutePathDescriptionLabel = new JBLabel();
    myAbsolutePathDescriptionLabel.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    myMainPanel.add(myAbsolutePathDescriptionLabel,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1,
                    new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    myDeploymentLabel = new JBLabel();
    // The label text is read from the PhpBundle resource, and loadLabelText turns an '&' marker
    // into a mnemonic.
    this.loadLabelText(myDeploymentLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpImportPathMappingsForm.class).getString("debug.server.import.configuration.deployment"));
    panel1.add(myDeploymentLabel,
               new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panel1.add(myWebServerCombo,
               new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myPathToRootTextField = new JTextField();
    panel1.add(myPathToRootTextField, new GridConstraints(1, 2, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2,
               new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myPathToDeploymentRootLabel = new JBLabel();
    panel2.add(myPathToDeploymentRootLabel,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myPathToMountedRootLabel = new JBLabel();
    panel2.add(myPathToMountedRootLabel,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myDeploymentTypePanel = new JPanel();
    myDeploymentTypePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myDeploymentTypePanel,
               new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myLocalRadioButton = new JRadioButton();
    myLocalRadioButton.setEnabled(true);
    // Local starts selected, so for a MOUNT server the mounted folder is used until the user picks
    // Mounted.
    myLocalRadioButton.setSelected(true);
    this.loadButtonText(myLocalRadioButton, DynamicBundle.getBundle("messages/PhpBundle", PhpImportPathMappingsForm.class).getString("debug.server.import.configuration.local"));
    myDeploymentTypePanel.add(myLocalRadioButton,
                              new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myMountedRadioButton = new JRadioButton();
    this.loadButtonText(myMountedRadioButton,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpImportPathMappingsForm.class).getString("debug.server.import.configuration.mounted"));
    myDeploymentTypePanel.add(myMountedRadioButton,
                              new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    rootPanel.add(spacer1,
                  new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final ButtonGroup buttonGroup;
    // The group makes Local and Mounted mutually exclusive; both share one listener that
    // reschedules the import.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myLocalRadioButton);
    buttonGroup.add(myMountedRadioButton);
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
    // Strips '&' markers from the text and turns the first one into the label's mnemonic.
    // "&Deployment" gives the text "Deployment" with mnemonic 'D' at index 0. "&&" yields one
    // literal '&' and is not a mnemonic. A trailing lone '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the stripped output, not in the raw text. "A&B" gives mnemonic
          // 'B' at index 1.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  private void loadButtonText(AbstractButton component, String text) {
    // Same '&' parsing as loadLabelText, but it sets the button's own mnemonic. For example,
    // "&Local" gives the text "Local" with mnemonic 'L' at index 0.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // Only the first marker becomes the mnemonic. Later single '&' markers are removed from
        // the text but otherwise ignored.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
