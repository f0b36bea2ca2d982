package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Asks which declarations of the moved namespace in other files move along, one box a file
 * ("namespace -> directory"); an unticked one stays where it is.
 */
public class PhpMoveRelatedNamespacesDialog extends DialogWrapper {
  private final Project myProject;
  private final List<PhpMoveNamespaceData> myMoveData;

  public PhpMoveRelatedNamespacesDialog(@NotNull Project project, @NotNull List<PhpMoveNamespaceData> moveData) {
    super(project, true);
    myProject = project;
    myMoveData = moveData;
    setTitle(PhpBundle.message("refactoring.move.related.namespace.title"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (PhpMoveNamespaceData data : myMoveData) {
      JCheckBox box = new JCheckBox(data.getNewNamespaceName() + " -> " + data.getNewDirectory(), !data.isDoNotMove());
      box.addItemListener(e -> data.setDoNotMove(!box.isSelected()));
      panel.add(box);
    }
    return panel;
  }

  /** Old file path to its new place, for each ticked declaration whose file is known. */
  @NotNull
  public Map<String, PhpFileCreationInfo> getFileMoveData() {
    Map<String, PhpFileCreationInfo> result = new HashMap<>();
    for (PhpMoveNamespaceData data : myMoveData) {
      VirtualFile file = data.getNamespace().getContainingFile().getVirtualFile();
      if (data.isDoNotMove() || file == null) continue;
      try {
        result.put(file.getPath(), PhpFileCreationInfo.generateConfiguration(myProject, data.getNewDirectory(), file.getName()));
      }
      catch (PhpFilePathValidationException e) {
        // a directory that cannot be made leaves that file where it is
      }
    }
    return result;
  }
}
