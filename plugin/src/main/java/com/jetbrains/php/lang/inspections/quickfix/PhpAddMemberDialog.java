/*
 * Dialog that lets the user pick public, protected or private visibility for a new member. The
 * constructor groups three radio buttons so only one can be on, preselects the one matching the
 * given visibility, sets the title and calls init, which builds the content from
 * createCenterPanel. getVisibility reads the choice back from the buttons.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpAddMemberDialog extends DialogWrapper {
  /**
   * The three buttons are created once and shared by the constructor, the panel and getVisibility.
   */
  private JRadioButton myPublicRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.public"));
  private JRadioButton myProtectedRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.protected"));
  private JRadioButton myPrivateRadioButton = new JRadioButton(PhpBundle.message("refactoring.extract.field.visibility.private"));

  protected PhpAddMemberDialog(@Nullable Project project, @NotNull PhpModifier.Access visibility, String title) {
    super(project, false);
    ButtonGroup visibilityGroup = new ButtonGroup();
    visibilityGroup.add(myPublicRadioButton);
    visibilityGroup.add(myProtectedRadioButton);
    visibilityGroup.add(myPrivateRadioButton);
    // Any other access value selects no button, and getVisibility then reports PRIVATE.
    switch (visibility) {
      case PUBLIC -> myPublicRadioButton.setSelected(true);
      case PROTECTED -> myProtectedRadioButton.setSelected(true);
      case PRIVATE -> myPrivateRadioButton.setSelected(true);
      default -> { }
    }
    setTitle(title);
    // init must come after the buttons are grouped and selected, because it calls
    // createCenterPanel, which adds these same buttons to the panel.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP));
    Border titledBorder = IdeBorderFactory.createTitledBorder(PhpBundle.message("refactoring.extract.field.visibility"), false);
    // Padding of 5 on the left, bottom and right, with none on top, keeps the buttons clear of the
    // titled border.
    Border emptyBorder = JBUI.Borders.empty(0, 5, 5, 5);
    Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
    panel.setBorder(border);
    panel.add(myPublicRadioButton);
    panel.add(myProtectedRadioButton);
    panel.add(myPrivateRadioButton);
    return panel;
  }

  /**
   * Checks public, then protected, and falls back to PRIVATE, so a state with nothing selected
   * also yields PRIVATE.
   */
  public PhpModifier.Access getVisibility() {
    if (myPublicRadioButton.isSelected()) {
      return PhpModifier.Access.PUBLIC;
    }
    else if (myProtectedRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    else {
      return PhpModifier.Access.PRIVATE;
    }
  }
}
