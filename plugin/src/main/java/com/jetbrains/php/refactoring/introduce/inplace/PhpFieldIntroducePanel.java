/*
 * Builds a Swing panel with one combo box for choosing where the introduced field is initialized.
 * Items are added only for the places the caller allows, in this order: property declaration,
 * constructor, setUp. The selection is mapped back to an InitPlace by comparing display strings.
 * CURRENT_METHOD has no entry and is returned whenever the selection matches none of the three
 * texts.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.introduce.inplace.KeyboardComboSwitcher;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldSettings;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpFieldIntroducePanel {
  @NlsSafe
  public static final String SETUP_TEXT = "setUp";
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  private final JComboBox myInitializerPlaceCombo = new JComboBox(new DefaultComboBoxModel());

  public PhpFieldIntroducePanel(Project project, boolean allowFieldInit, boolean allowConstructorInit, boolean allowSetUp, @NotNull PhpIntroduceFieldSettings.InitPlace defInitPlace) {
    myRootPanel.add(myInitializerPlaceCombo, BorderLayout.CENTER);
    KeyboardComboSwitcher.setupActions(myInitializerPlaceCombo, project);

    if (allowFieldInit) ((DefaultComboBoxModel) myInitializerPlaceCombo.getModel()).addElement(PhpBundle.message("property.declaration"));
    if (allowConstructorInit) ((DefaultComboBoxModel) myInitializerPlaceCombo.getModel()).addElement(PhpBundle.message("class.constructor"));
    if (allowSetUp) ((DefaultComboBoxModel) myInitializerPlaceCombo.getModel()).addElement(SETUP_TEXT);

    // For CURRENT_METHOD, no selection is forced, and the combo keeps the default selection of its
    // DefaultComboBoxModel, which is the first element added.
    if (defInitPlace != PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD) {
      myInitializerPlaceCombo.setSelectedItem(getDefaultPlace(defInitPlace));
    }
  }

  @NotNull
  @Nls
  protected String getDefaultPlace(@NotNull PhpIntroduceFieldSettings.InitPlace defInitPlace) {
    if (defInitPlace == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
      return PhpBundle.message("property.declaration");
    }
    if (defInitPlace == PhpIntroduceFieldSettings.InitPlace.SET_UP) {
      return SETUP_TEXT;
    }
    return PhpBundle.message("class.constructor");
  }

  public JPanel getRootPanel() {
    return myRootPanel;
  }

  public PhpIntroduceFieldSettings.InitPlace getInitPlace() {
    // A null or non-string selection, such as in an empty combo, matches none of the texts and
    // yields CURRENT_METHOD.
    String selectedItem = ObjectUtils.tryCast(myInitializerPlaceCombo.getSelectedItem(),String.class);
    if(StringUtil.equals(selectedItem, PhpBundle.message("property.declaration"))) {
      return PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION;
    }
    if (StringUtil.equals(selectedItem, PhpBundle.message("class.constructor"))) {
      return PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR;
    }
    if (StringUtil.equals(selectedItem, SETUP_TEXT)) {
      return PhpIntroduceFieldSettings.InitPlace.SET_UP;
    }
    return PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD;
  }
}
