package com.jetbrains.php.config.servers;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.PathMappingSettings.PathMapping;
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

  private final PhpPathMappingsTreeTable myMappingsTreeTable;
  private final Project myProject;
  private final PhpServer myServer;

  private JPanel myMainPanel;
  JPanel myPathMappingsTreeTablePanel;
  JCheckBox myUsePathMappingsCheckBox;

  public PhpPathMappingsConfigurable(@NotNull Project project, @NotNull PhpServer server) {
    this(project, server, true, Collections.<String>emptySet(), Collections.<String>emptySet());
  }

  public PhpPathMappingsConfigurable(@NotNull Project project, @NotNull PhpServer server, boolean suggestMirror, @NotNull Collection<String> fileSuggestion,
                                     @NotNull Collection<String> folderSuggestions) {
    myProject = project;
    myServer = server;
    setupUI();
    myMappingsTreeTable = new PhpPathMappingsTreeTable(project, suggestMirror, fileSuggestion, folderSuggestions);
    myPathMappingsTreeTablePanel.add(ScrollPaneFactory.createScrollPane(myMappingsTreeTable));

    myUsePathMappingsCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        myPathMappingsTreeTablePanel.setVisible(myUsePathMappingsCheckBox.isSelected());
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

    Map<VirtualFile,String> map = new THashMap<VirtualFile, String>();
    for (PathMapping mapping : myServer.getMappings()) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(mapping.getLocalRoot());
      if (file != null) {
        map.put(file, mapping.getRemoteRoot());
      }
    }
    myMappingsTreeTable.reset(map);
    TreeUtil.collapseAll(myMappingsTreeTable.getTree(), 0);

    myMappingsTreeTable.expandValues();
  }

  public void disposeUIResources() {
  }

  private boolean isMappingsModified() {
    Map<VirtualFile, String> values = myMappingsTreeTable.getValues();
    List<PathMapping> mappings = myServer.getMappings();

    mappingLoop:
    for (PathMapping mapping : mappings) {
      for (Map.Entry<VirtualFile, String> treeMapping : values.entrySet()) {
        if (isEquals(mapping, treeMapping)) {
          continue mappingLoop;
        }
      }
      return true;
    }

    treeLoop:
    for (Map.Entry<VirtualFile, String> treeMapping : values.entrySet()) {
      for (PathMapping mapping : mappings) {
        if (isEquals(mapping, treeMapping)) {
          continue treeLoop;
        }
      }
      return true;
    }
    return false;
  }

  public boolean isUsePathMappings() {
    return myUsePathMappingsCheckBox.isSelected();
  }

  public List<PathMapping> getMappings() {
    List<PathMapping> mappings = new ArrayList<PathMapping>();

    Map<VirtualFile, String> values = myMappingsTreeTable.getValues();
    for (Map.Entry<VirtualFile, String> entry : values.entrySet()) {
      String local = entry.getKey().getPath();
      String remotePath = entry.getValue();
      if(remotePath.length()>0){
        mappings.add(new PathMapping(local, remotePath));
      }
    }
    return mappings;
  }

  public PhpPathMapper getPathMapper(){
      return isUsePathMappings() ? new PhpRemotePathMapper(getMappings()) : new PhpRemotePathMapper();
  }

  private static boolean isEquals(@NotNull PathMapping mapping, @NotNull Map.Entry<VirtualFile, String> treeMapping) {
    final String[] localPath = PhpPathMapper.getPath(mapping.getLocalRoot());
    final String[] treeLocalPath = PhpPathMapper.getPath(FileUtil.toSystemIndependentName(treeMapping.getKey().getPath()));
    if (PhpStringUtil.isEquals(localPath, treeLocalPath, false)) {
      final String[] remotePath = PhpPathMapper.getPath(mapping.getRemoteRoot());
      final String[] treeRemotePath = PhpPathMapper.getPath(FileUtil.toSystemIndependentName(treeMapping.getValue()));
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
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 1,
        1, 3, 1, null, null, null));
    myUsePathMappingsCheckBox = new JCheckBox();
    loadButtonText(myUsePathMappingsCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpPathMappingsConfigurable.use.path.mappings.label"));
    panel1.add(myUsePathMappingsCheckBox, new GridConstraints(0, 0, 1, 1, 8,
        0, 3, 0, null, null, null));
    myPathMappingsTreeTablePanel = new JPanel();
    myPathMappingsTreeTablePanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myPathMappingsTreeTablePanel, new GridConstraints(1, 0, 1, 1, 0,
        3, 7, 7, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Set button text with mnemonic. You can use '&' symbol to set mnemonic.
   * double '&&' symbol stands for '&' symbol in button text.
   *
   * @param button a button to set text.
   * @param text   a button text which can contain mnemonic.
   */
  private void loadButtonText(AbstractButton button, String text) {
    StringBuffer realText = new StringBuffer();
    boolean mnemonicFound = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0, max = text.length(); i < max; i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == max) {
          break;
        }
        if (!mnemonicFound && text.charAt(i) != '&') {
          mnemonicFound = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = realText.length();
        }
      }
      realText.append(text.charAt(i));
    }
    button.setText(realText.toString());
    if (mnemonicFound) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
