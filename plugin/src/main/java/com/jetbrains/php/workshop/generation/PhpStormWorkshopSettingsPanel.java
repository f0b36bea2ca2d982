/*
 * Shows a labelled combo box listing every PhpStormWorkshopType constant and copies the chosen
 * constant into a PhpStormWorkshopState. The constructor builds the grid form in setupUI and nests
 * it in this BorderLayout panel. It then installs the enum model and a renderer that shows each
 * constant's getText value. When onCreate is false, the label and combo box are hidden, but apply
 * still reads the combo's selection. The shown code never reads the project and internalValidation
 * arguments.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class PhpStormWorkshopSettingsPanel extends JPanel {
  private JBLabel myTypeLabel;
  private ComboBox myTypeCb;
  private JPanel myMainPanel;

  public PhpStormWorkshopSettingsPanel(@Nullable final Project project,
                                       final boolean internalValidation,
                                       boolean onCreate) {
    super(new BorderLayout());
    setupUI();
    add(myMainPanel);

    final EnumComboBoxModel<PhpStormWorkshopState.PhpStormWorkshopType> model =
      new EnumComboBoxModel<>(PhpStormWorkshopState.PhpStormWorkshopType.class);

    if (!onCreate) {
      myTypeCb.setVisible(false);
      myTypeLabel.setVisible(false);

    }
    // The model can only be set here, after setupUI, because myTypeCb exists only once setupUI has
    // run.
    myTypeCb.setModel(model);
    myTypeCb.setRenderer(new ListCellRendererWrapper() {
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Items that are not workshop types, such as a null entry, render as empty text.
        String text = "";
        if (value instanceof PhpStormWorkshopState.PhpStormWorkshopType) {
          // String.valueOf turns a null getText result into the text "null" rather than throwing.
          text = String.valueOf(((PhpStormWorkshopState.PhpStormWorkshopType)value).getText());
        }
        setText(text);
      }
    });
  }

  public void apply(PhpStormWorkshopState state) {
    // The cast relies on the model holding only workshop types; with nothing selected,
    // getSelectedItem returns null and containerType becomes null.
    state.containerType = ((PhpStormWorkshopState.PhpStormWorkshopType)myTypeCb.getSelectedItem());
  }

  /**
   * A fresh state from the current selection, as the wizard peer reads it.
   */
  public PhpStormWorkshopState getSettings() {
    PhpStormWorkshopState state = new PhpStormWorkshopState();
    apply(state);
    return state;
  }

  // Builds the form layout: type label and combo box in the first row, a vertical spacer below.
  private void setupUI() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    panel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    ComboBox box = new ComboBox();
    myTypeCb = box;
    // The combo box sits at row 0, column 1, anchored west (8) with no fill, and its horizontal
    // policy (2) lets it grow.
    panel.add(box, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null));
    // The spacer fills vertically (2) and wants to grow (6), so the first row stays at the top of
    // the form.
    panel.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    JBLabel label = new JBLabel();
    myTypeLabel = label;
    label.setText("Type:");
    panel.add(label, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
