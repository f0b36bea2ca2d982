// Stand-in for the IDE platform's FacetErrorPanel: shows the first failing check of its validators.
package com.intellij.facet.impl.ui;

import com.intellij.facet.ui.FacetEditorValidator;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.facet.ui.ValidationResult;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows the first failing check in a label; watched components are ignored, unlike the platform,
 * which revalidates as they change.
 */
public class FacetErrorPanel {
  private final JLabel myLabel = new JLabel();
  private final List<FacetEditorValidator> myValidators = new ArrayList<>();
  private final FacetValidatorsManager myManager = new FacetValidatorsManager() {
    @Override
    public void registerValidator(FacetEditorValidator validator, JComponent... componentsToWatch) {
      myValidators.add(validator);
    }

    @Override
    public void validate() {
      String message = null;
      for (FacetEditorValidator validator : myValidators) {
        ValidationResult result = validator.check();
        if (!result.isOk()) {
          message = result.getErrorMessage();
          break;
        }
      }
      myLabel.setText(message);
      myLabel.setVisible(message != null);
    }
  };

  public JComponent getComponent() {
    return myLabel;
  }

  public FacetValidatorsManager getValidatorsManager() {
    return myManager;
  }
}
