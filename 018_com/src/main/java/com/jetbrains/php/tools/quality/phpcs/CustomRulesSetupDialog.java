/*
 * Lets the user pick the root directory of a custom PHP CodeSniffer rule set and checks that it
 * holds a ruleset.xml. The constructor builds the Swing panel, then has the browse button open a
 * folder chooser that starts at the inspection's saved path and only lets the user select folders
 * with ruleset.xml directly inside. Each validation pass reruns the same check on the typed text,
 * so invalid paths block the OK button. The dialog never writes to the inspection; the caller
 * reads the chosen text through getCustomRulesPath.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomRulesSetupDialog extends DialogWrapper {
  private JPanel myTopPanel;
  private TextFieldWithBrowseButton myPathField;
  private final PhpCSValidationInspection myInspection;
  private static final String RULE_SET_FILE = "ruleset.xml";

  protected CustomRulesSetupDialog(@NotNull final Component parent, PhpCSValidationInspection inspection) {
    super(parent, false);
    // The panel must exist before init(), which calls createCenterPanel and would otherwise get
    // null, and before the field is configured below.
    $$$setupUI$$$();
    init();

    myPathField.setTextFieldPreferredWidth(60);
    myPathField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        chooseFile(parent);
      }
    });
    // The browse listener reads myInspection only when clicked, which is after the constructor has
    // set it here.
    myInspection = inspection;
    myPathField.setText(inspection.CUSTOM_RULESET_PATH);
    setTitle("Custom Coding Standard");
  }

  private void chooseFile(Component parent) {
    // The chooser starts from the saved inspection path, not from whatever is typed in the field
    // right now.
    String currPath = myInspection.CUSTOM_RULESET_PATH;
    VirtualFile currFile = null;
    if (currPath != null && !currPath.isEmpty()) {
      File physicalFile = new File(currPath);
      if (physicalFile.exists()) {
        // The refresh flag lets a directory created outside the IDE be found; a null result just
        // means no preselected folder.
        currFile = VfsUtil.findFileByIoFile(physicalFile, true);
      }
    }
    // The flags allow single folders only: no plain files, no jars and no multiple selection.
    FileChooserDescriptor fileChooserDescriptor = new FileChooserDescriptor(false, true, false, false, false, false) {
      @Override
      public boolean isFileSelectable(VirtualFile file) {
        // Folders without a direct ruleset.xml child are rejected before the base descriptor rules
        // are checked.
        if (!containsRulesetXml(file)) {
          return false;
        }
        return super.isFileSelectable(file);
      }
    };

    VirtualFile file = FileChooser.chooseFile(
      fileChooserDescriptor,
      parent,
      null,
      currFile
    );

    // Null means the chooser was cancelled, so the field keeps its text.
    if (file != null) {
      myPathField.setText(file.getPath());
    }
  }

  public String getCustomRulesPath() {
    return myPathField.getText();
  }


  @Override
  protected JComponent createCenterPanel() {
    return myTopPanel;
  }


  @Override
  protected ValidationInfo doValidate() {
    String path = myPathField.getText();
    return validatePath(path);
  }

  @Nullable
  private ValidationInfo validatePath(String path) {
    // Checks run from cheapest to costliest: empty text, then missing path, then the ruleset.xml
    // lookup.
    if (path == null || path.isEmpty()) {
      return new ValidationInfo("The path must not be empty.", myTopPanel);
    } else {
      File physicalFile = new File(path);
      if (!physicalFile.exists()) {
        return new ValidationInfo("File not found.", myTopPanel);
      } else {
        // An existing plain file, or a path the virtual file system can't resolve (null), fails
        // the directory test and gets the ruleset.xml message.
        VirtualFile file = VfsUtil.findFileByIoFile(physicalFile, true);
        if (!containsRulesetXml(file)) {
          return new ValidationInfo("The directory doesn't contain ruleset.xml");
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Only direct children are scanned, by exact, case-sensitive name; a ruleset.xml in a subfolder
   * doesn't count.
   */
  private static boolean containsRulesetXml(@Nullable VirtualFile folder) {
    if (folder == null || !folder.isDirectory()) {
      return false;
    } else {
      for (VirtualFile folderChild : folder.getChildren()) {
        if (RULE_SET_FILE.equals(folderChild.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A 2×3 grid: row 0 holds the label, the growing path field and a horizontal spacer, and row 1
   * holds a vertical spacer spanning all three columns that pushes the row to the top.
   */
  private void $$$setupUI$$$() {
    myTopPanel = new JPanel();
    myTopPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPathField = new TextFieldWithBrowseButton();
    myTopPanel.add(myPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myTopPanel.add(spacer1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Root directory:");
    myTopPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    myTopPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return myTopPanel;
  }
}
