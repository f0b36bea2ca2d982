package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.UserActivityListener;
import com.intellij.ui.UserActivityWatcher;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpPathMappingsConfigurable;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class PhpMappingAdvancedResolveDialog extends DialogWrapper {
  private static final int MAX_PATH_LENGTH = 30;
  private static final int PATH_SUFFIX_LENGTH = 20;

  private JPanel myMainPanel;
  private JPanel myPathMappingsPanel;
  private JTextField myRemoteFilePathField;
  private JTextField myLocalFilePathField;

  private final PhpPathMappingsConfigurable myPathMappingsConfigurable;
  private final UserActivityWatcher myWatcher;
  private final String myRemoteFilePath;
  private final String myLocalFilePath;
  private final boolean myDetectLocal;

  public PhpMappingAdvancedResolveDialog(@NotNull final Project project,
                                         @NotNull final String remoteFilePath,
                                         @NotNull PhpServer server) {
    this(project, "", remoteFilePath, server, true);
  }

  public PhpMappingAdvancedResolveDialog(@NotNull final Project project,
                                         @NotNull final String localFilePath,
                                         @NotNull final String remoteFilePath,
                                         @NotNull PhpServer server,
                                         boolean detectLocal) {
    super(project);
    myRemoteFilePath = remoteFilePath;
    myLocalFilePath = localFilePath;
    myDetectLocal = detectLocal;

    setupUI();

    if (detectLocal) {
      List<String> fileSuggestion = Collections.singletonList(remoteFilePath);
      List<String> folderSuggestions = PhpPathMapper.generateParentPaths(remoteFilePath);

      myPathMappingsConfigurable = new PhpPathMappingsConfigurable(project, server, false, fileSuggestion, folderSuggestions);
    }
    else {
      myPathMappingsConfigurable = new PhpPathMappingsConfigurable(project, server);
    }

    final JComponent pathMappingsComponent = myPathMappingsConfigurable.createComponent();
    myPathMappingsPanel.add(ScrollPaneFactory.createScrollPane(pathMappingsComponent), BorderLayout.CENTER);

    myWatcher = new UserActivityWatcher();
    myWatcher.register(pathMappingsComponent);

    final UserActivityListener userActivityListener = new UserActivityListener() {
      public void stateChanged() {
        mappingsChanged();
      }
    };
    myWatcher.addUserActivityListener(userActivityListener, getDisposable());

    init();
  }

  @Override
  protected void init() {
    super.init();
    setTitle(PhpBundle.message("debug.resolve.mapping.problem"));
    myPathMappingsConfigurable.reset();

    myLocalFilePathField.setText(myLocalFilePath);
    myRemoteFilePathField.setText(myRemoteFilePath);
    mappingsChanged();
  }

  protected boolean postponeValidation() {
    return false;
  }

  protected String getDimensionServiceKey() {
    return "PhpMappingAdvancedResolveDialog";
  }

  @Override
  protected ValidationInfo doValidate() {
    PhpPathMapper pathMapper = myPathMappingsConfigurable.getPathMapper();

    if (myDetectLocal) {
      if (pathMapper.getLocalPath(myRemoteFilePath) == null) {
        final String text = StringUtil.shortenTextWithEllipsis(myRemoteFilePath, MAX_PATH_LENGTH, PATH_SUFFIX_LENGTH);
        return new ValidationInfo(PhpBundle.message("debug.process.cannot.find.path.mapping", text), myLocalFilePathField);
      }
      if (pathMapper.getLocalFile(myRemoteFilePath) == null) {
        String localPath = pathMapper.getLocalPath(myRemoteFilePath);
        assert localPath != null;
        final String text = StringUtil.shortenTextWithEllipsis(localPath, MAX_PATH_LENGTH, PATH_SUFFIX_LENGTH);
        return new ValidationInfo(PhpBundle.message("debug.process.cannot.find.file.in.project", text), myLocalFilePathField);
      }
    }
    else {
      if (pathMapper.getRemoteFilePath(myLocalFilePath) == null) {
        final String text = StringUtil.shortenTextWithEllipsis(myLocalFilePath, MAX_PATH_LENGTH, PATH_SUFFIX_LENGTH);
        return new ValidationInfo(PhpBundle.message("debug.process.cannot.find.remote.copy.local.file", text), myRemoteFilePathField);
      }
    }

    return super.doValidate();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  protected void doOKAction() {
    myPathMappingsConfigurable.apply();
    super.doOKAction();
  }

  private void mappingsChanged() {
    PhpPathMapper pathMapper = myPathMappingsConfigurable.getPathMapper();

    if (myDetectLocal) {
      String localPath = pathMapper.getLocalPath(myRemoteFilePath);

      if (localPath == null) {
        myLocalFilePathField.setText("undefined");
      }
      else {
        myLocalFilePathField.setText(localPath);
      }
    }
    else {
      String remoteFilePath = pathMapper.getRemoteFilePath(myLocalFilePath);

      if (remoteFilePath == null) {
        myRemoteFilePathField.setText("undefined");
      }
      else {
        myRemoteFilePathField.setText(remoteFilePath);
      }
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("File path on server:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myPathMappingsPanel = new JPanel();
    myPathMappingsPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myPathMappingsPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myRemoteFilePathField = new JTextField();
    myRemoteFilePathField.setEditable(false);
    myMainPanel.add(myRemoteFilePathField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("File path in project:");
    panel2.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myLocalFilePathField = new JTextField();
    myLocalFilePathField.setEditable(false);
    myMainPanel.add(myLocalFilePathField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    label1.setLabelFor(myRemoteFilePathField);
    label2.setLabelFor(myLocalFilePathField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
