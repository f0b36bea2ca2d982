package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nullable;

public class MessDetectorOptionsPanel {
  private JPanel myContentPane;
  private JPanel myRulesOptions;
  JBTable myCustomRulesetTable;
  private JPanel myToolBarPanel;

  private final MessDetectorValidationInspection myInspection;
  private final CustomRulesetTableModel myRulesetTableModelModel;

  public MessDetectorOptionsPanel(MessDetectorValidationInspection inspection) {
    myInspection = inspection;
    setupUI();
    final DefaultActionGroup group = new DefaultActionGroup();
    final JComponent toolBar = ActionManager.getInstance().createActionToolbar("unknown", group, true).getComponent();

    myRulesetTableModelModel = new CustomRulesetTableModel();
    myCustomRulesetTable.setModel(myRulesetTableModelModel);

    AnAction addAction = new AnAction("Add Rule", null, AllIcons.General.Add) {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        addCustomRule();
      }
    };
    group.add(addAction);
    AnAction removeAction = new AnAction("Remove Rule", null, AllIcons.General.Remove) {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        removeCustomRule();
      }
    };
    group.add(removeAction);

    myToolBarPanel.add(toolBar, BorderLayout.CENTER);
  }

  public JPanel getContentPane() {
    return myContentPane;
  }

  private void createUIComponents() {
    myRulesOptions = new JPanel();
    myRulesOptions.setLayout(new BoxLayout(myRulesOptions, BoxLayout.Y_AXIS));

    new MyRuleSetOption(myRulesOptions, MessDetectorValidationInspection.CODE_SIZE_RULES_OPTION, "Code Size Rules");
    new MyRuleSetOption(myRulesOptions, MessDetectorValidationInspection.CONTROVERSIAL_RULES_OPTION, "Controversial Rules");
    new MyRuleSetOption(myRulesOptions, MessDetectorValidationInspection.DESIGN_RULES_OPTION, "Design Rules");
    new MyRuleSetOption(myRulesOptions, MessDetectorValidationInspection.NAMING_RULES_OPTION, "Naming Rules");
    new MyRuleSetOption(myRulesOptions, MessDetectorValidationInspection.UNUSED_CODE_RULES_OPTION, "Unused Code Rules");
  }

  private class MyRuleSetOption {
    private JCheckBox myCheckBox;
    private final String myOptionName;

    private MyRuleSetOption(JPanel contentPane, String optionName, String optionTitle) {
      myCheckBox = new JCheckBox(optionTitle);
      myOptionName = optionName;
      myCheckBox.setSelected(myInspection.getRulesetOptionValue(optionName));
      myCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          myInspection.setRulesetOptionValue(myOptionName, myCheckBox.isSelected());
        }
      });
      contentPane.add(myCheckBox);
    }
  }

  private class CustomRulesetTableModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return myInspection.customRulesets == null ? 0 : myInspection.customRulesets.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "Name";
        case 1:
          return "File";
        default:
          return null;
      }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return myInspection.customRulesets.get(rowIndex).getName();
        case 1:
          RulesetDescriptor descriptor = myInspection.customRulesets.get(rowIndex);
          return descriptor.isValid() ? descriptor.getPath() : "<does not exist>";
        default:
          return null;
      }
    }

    public int addDescriptor(RulesetDescriptor rulesetDescriptor) {
      myInspection.customRulesets.add(rulesetDescriptor);
      fireTableDataChanged();
      return myInspection.customRulesets.size() - 1;
    }

    public void removeDescriptors(int[] rowIndices) {
      List<RulesetDescriptor> toRemove = new ArrayList<RulesetDescriptor>();
      for (int rowIndex : rowIndices) {
        toRemove.add(myInspection.customRulesets.get(rowIndex));
      }
      myInspection.customRulesets.removeAll(toRemove);
      fireTableDataChanged();
    }

    public RulesetDescriptor getDescriptorAt(int rowIndex) {
      if (rowIndex >= 0 && rowIndex < myInspection.customRulesets.size()) {
        return myInspection.customRulesets.get(rowIndex);
      }
      return null;
    }
  }

  final void addCustomRule() {
    final FileChooserDescriptor fileChooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false) {
      @Override
      public boolean isFileSelectable(final VirtualFile file) {
        if (!containsRulesetXml(file)) return false;
        return super.isFileSelectable(file);
      }

      @Override
      public boolean isFileVisible(final VirtualFile file, final boolean showHiddenFiles) {
        return file.isDirectory() || "xml".equals(file.getExtension());
      }
    };
    final VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, myContentPane, null, getPreselectedFile());
    if (file != null) {
      RulesetDescriptor descriptor = MessDetectorRulesetAnalyzer.readRulesetFile(file);
      if (descriptor != null) {
        final int row = myRulesetTableModelModel.addDescriptor(descriptor);
        myCustomRulesetTable.getSelectionModel().setSelectionInterval(row, row);
      }
    }
  }

  @Nullable
  private VirtualFile getPreselectedFile() {
    final int[] selectedRows = myCustomRulesetTable.getSelectedRows();
    if(selectedRows.length > 0) {
      RulesetDescriptor descriptor = myRulesetTableModelModel.getDescriptorAt(selectedRows[0]);
      if(descriptor.isValid()) {
        File customRulesetFile = new File(descriptor.getVirtualFile().getPath());
        if(customRulesetFile.exists()) {
          return VfsUtil.findFileByIoFile(customRulesetFile, true);
        }
      }
    }
    return null;
  }

  private static boolean containsRulesetXml(VirtualFile file) {
    return MessDetectorRulesetAnalyzer.readRulesetFile(file) != null;
  }

  final void removeCustomRule() {
    final int[] selectedRows = myCustomRulesetTable.getSelectedRows();
    if (selectedRows.length > 0) {
      myRulesetTableModelModel.removeDescriptors(selectedRows);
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
    createUIComponents();
    myContentPane = new JPanel();
    myContentPane.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myContentPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    myContentPane.add(myRulesOptions, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContentPane.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("Custom rulesets:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myToolBarPanel = new JPanel();
    myToolBarPanel.setLayout(new BorderLayout(0, 0));
    panel1.add(myToolBarPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel1.add(scrollPane1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myCustomRulesetTable = new JBTable();
    scrollPane1.setViewportView(myCustomRulesetTable);
    final Spacer spacer2 = new Spacer();
    myContentPane.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myContentPane;
  }

}
