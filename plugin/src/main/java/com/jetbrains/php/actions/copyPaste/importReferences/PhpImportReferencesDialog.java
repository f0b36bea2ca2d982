package com.jetbrains.php.actions.copyPaste.importReferences;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks which references of pasted code get a use statement: one check box per reference (all
 * checked). Where the target scope already imports the name under another alias, a second box
 * offers to write that alias instead; choosing it puts the FQN and the alias into the replacement
 * map the paste rewrites with.
 */
public class PhpImportReferencesDialog extends DialogWrapper {
  private final Map<PhpReferenceInfo, JCheckBox> myImportBoxes = new LinkedHashMap<>();
  private final Map<PhpReferenceInfo, JCheckBox> myAliasBoxes = new LinkedHashMap<>();
  private final Map<PhpReferenceInfo, Collection<String>> myPossibleAliases;
  private final Map<String, String> myAliasReplacements;

  public PhpImportReferencesDialog(@NotNull Project project,
                                   @NotNull Collection<PhpReferenceInfo> references,
                                   @NotNull Map<PhpReferenceInfo, Collection<String>> possibleAliases,
                                   @NotNull Map<String, String> aliasReplacements) {
    super(project, true);
    myPossibleAliases = possibleAliases;
    myAliasReplacements = aliasReplacements;
    for (PhpReferenceInfo reference : references) {
      myImportBoxes.put(reference, new JCheckBox(reference.getFqn(), true));
      Collection<String> aliases = possibleAliases.get(reference);
      if (aliases != null && !aliases.isEmpty()) {
        myAliasBoxes.put(reference, new JCheckBox("Use the imported alias " + aliases.iterator().next(), false));
      }
    }
    setTitle("Import Class");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (Map.Entry<PhpReferenceInfo, JCheckBox> entry : myImportBoxes.entrySet()) {
      panel.add(entry.getValue());
      JCheckBox alias = myAliasBoxes.get(entry.getKey());
      if (alias != null) panel.add(alias);
    }
    return panel;
  }

  @Override
  protected void doOKAction() {
    for (Map.Entry<PhpReferenceInfo, JCheckBox> entry : myAliasBoxes.entrySet()) {
      if (entry.getValue().isSelected()) {
        myAliasReplacements.put(entry.getKey().getFqn(), myPossibleAliases.get(entry.getKey()).iterator().next());
      }
    }
    super.doOKAction();
  }

  /** The references whose import box is checked. */
  public @NotNull List<PhpReferenceInfo> getSelectedElements() {
    List<PhpReferenceInfo> result = new ArrayList<>();
    myImportBoxes.forEach((reference, box) -> {
      if (box.isSelected()) result.add(reference);
    });
    return result;
  }
}
