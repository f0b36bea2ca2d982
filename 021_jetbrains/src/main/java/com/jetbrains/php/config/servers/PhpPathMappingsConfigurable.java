package com.jetbrains.php.config.servers;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.util.PhpStringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.php.util.pathmapper.PhpRemotePathMapper;

import gnu.trove.THashMap;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpPathMappingsConfigurable implements UnnamedConfigurable {

  private JPanel myMainPanel;
  JCheckBox myUsePathMappingsCheckBox;
  JPanel myPathMappingsTreeTablePanel;

  private final PhpPathMappingsTreeTable myMappingsTreeTable;
  private final Project myProject;
  private final PhpServer myServer;

  public PhpPathMappingsConfigurable(@NotNull final Project project, @NotNull final PhpServer server) {
    this(project, server, true, Collections.<String>emptySet(), Collections.<String>emptySet());
  }

  public PhpPathMappingsConfigurable(@NotNull final Project project,
                                     @NotNull final PhpServer server,
                                     final boolean suggestMirror,
                                     @NotNull final Collection<String> fileSuggestion,
                                     @NotNull final Collection<String> folderSuggestions) {
    myProject = project;
    myServer = server;

    $$$setupUI$$$();
    myMappingsTreeTable = new PhpPathMappingsTreeTable(project, suggestMirror, fileSuggestion, folderSuggestions);
    myPathMappingsTreeTablePanel.add(ScrollPaneFactory.createScrollPane(myMappingsTreeTable), BorderLayout.CENTER);

    myUsePathMappingsCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            myPathMappingsTreeTablePanel.setVisible(myUsePathMappingsCheckBox.isSelected());
          }
        });
      }
    });
  }

  public JComponent createComponent() {
    return myMainPanel;
  }

  public boolean isModified() {
    if (isUsePathMappings() != myServer.isUsePathMappings()) {
      return true;
    }

    if (isMappingsModified()) {
      return true;
    }

    return false;
  }

  public void apply() {
    myServer.setUsePathMappings(isUsePathMappings());
    myServer.setMappings(getMappings());
    PhpProjectConfigurationFacade.getInstance(myProject).fireStateChanged();
    myMappingsTreeTable.expandValues();
  }

  public void reset() {
    myUsePathMappingsCheckBox.setSelected(myServer.isUsePathMappings());
    myPathMappingsTreeTablePanel.setVisible(myUsePathMappingsCheckBox.isSelected());

    final Map<VirtualFile, String> map = new THashMap<VirtualFile, String>();
    for (final PhpServer.Mapping mapping : myServer.getMappings()) {
      final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(mapping.getLocalPath());
      if (file != null) {
        map.put(file, mapping.getRemotePath());
      }
    }

    myMappingsTreeTable.reset(map);
    TreeUtil.collapseAll(myMappingsTreeTable.getTree(), 0);

    myMappingsTreeTable.expandValues();
  }

  public void disposeUIResources() {

  }

  private boolean isMappingsModified() {
    final Map<VirtualFile, String> values = myMappingsTreeTable.getValues();
    final List<PhpServer.Mapping> mappings = myServer.getMappings();

    for (final PhpServer.Mapping mapping : mappings) {
      boolean isFound = false;

      for (final Map.Entry<VirtualFile, String> treeMapping : values.entrySet()) {
        if (isEquals(mapping, treeMapping)) {
          isFound = true;
          break;
        }
      }

      if (!isFound) {
        return true;
      }
    }

    for (final Map.Entry<VirtualFile, String> treeMapping : values.entrySet()) {
      boolean isFound = false;

      for (final PhpServer.Mapping mapping : mappings) {
        if (isEquals(mapping, treeMapping)) {
          isFound = true;
          break;
        }
      }

      if (!isFound) {
        return true;
      }
    }

    return false;
  }

  public boolean isUsePathMappings() {
    return myUsePathMappingsCheckBox.isSelected();
  }

  public List<PhpServer.Mapping> getMappings() {
    final List<PhpServer.Mapping> mappings = new ArrayList<PhpServer.Mapping>();
    final Map<VirtualFile, String> values = myMappingsTreeTable.getValues();

    for (final Map.Entry<VirtualFile, String> entry : values.entrySet()) {
      final String local = entry.getKey().getPath();
      final String remotePath = entry.getValue();
      if (remotePath.length() > 0) {
        mappings.add(new PhpServer.Mapping(local, remotePath));
      }
    }

    return mappings;
  }

  public PhpPathMapper getPathMapper() {
    return isUsePathMappings() ? new PhpRemotePathMapper(getMappings()) : new PhpRemotePathMapper();
  }

  private static boolean isEquals(final PhpServer.Mapping mapping, final Map.Entry<VirtualFile, String> treeMapping) {
    final String[] localPath = PhpPathMapper.getPath(mapping.getLocalPath());
    final String[] treeLocalPath  = PhpPathMapper.getPath(treeMapping.getKey().getPath());

    if (PhpStringUtil.isEquals(localPath, treeLocalPath, false)) {
      final String[] remotePath = PhpPathMapper.getPath(mapping.getRemotePath());
      final String[] treeRemotePath = PhpPathMapper.getPath(treeMapping.getValue());

      return PhpStringUtil.isEquals(remotePath, treeRemotePath, false);
    }

    return false;
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myUsePathMappingsCheckBox = new JCheckBox();
    this.$$$loadButtonText$$$(myUsePathMappingsCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
      "PhpPathMappingsConfigurable.use.path.mappings.label"));
    panel1.add(myUsePathMappingsCheckBox,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    myPathMappingsTreeTablePanel = panel2;
    myMainPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                                                | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                                                | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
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
