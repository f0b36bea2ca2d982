/*
 * Tree chooser dialog for picking a PHPUnit test class or test method, with a "Data set" field
 * shown beneath the tree only while a method is picked. Tree nodes pass through FILTER, while a
 * file node resolves to its test class through PhpUnitUtil.findTestClass. Name search uses PHP
 * symbol navigation, since the class-by-name lookup returns nothing. Each calcSelectedClass call
 * toggles the field's visibility, and getDataSet reads the field only while it is shown.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.util.AbstractTreeClassChooserDialog;
import com.intellij.ide.util.TreeChooser;
import com.intellij.ide.util.gotoByName.ChooseByNameModel;
import com.intellij.ide.util.gotoByName.GotoSymbolModel2;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.navigation.PhpGoToSymbolContributor;
import com.jetbrains.php.projectView.PhpElementNode;
import com.jetbrains.php.projectView.PhpFileNode;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitTreeTestChooserDialog extends AbstractTreeClassChooserDialog<PhpNamedElement> {
  /**
   * Accepts only classes PhpUnitUtil counts as test classes and methods it counts as test methods.
   */
  private static final TreeChooser.Filter<PhpNamedElement> FILTER = element ->
                                                                      element instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass)element) ||
                                                                      element instanceof Method && PhpUnitUtil.isTestMethod((Method)element);
  private JBTextField myDataSetTextField;
  private JComponent myDataSetPanel;
  private JBLabel myDataSetLabel;

  public PhpUnitTreeTestChooserDialog(Project project) {
    super("Add PHPUnit test pattern", project, PhpIndex.getInstance(project).getSearchScope(), PhpNamedElement.class, FILTER,
          null, null, true, true);
  }

  @Override
  protected void init() {
    // The panel must exist before super.init(), because init builds the center panel and
    // createCenterPanel attaches this panel to it.
    myDataSetPanel = createDataSetPanel();
    super.init();
  }

  @Override
  protected PhpNamedElement getSelectedFromTreeUserObject(DefaultMutableTreeNode node) {
    Object element = node.getUserObject();
    // Element nodes are returned only when FILTER accepts them; other nodes fall through.
    if (element instanceof PhpElementNode) {
      PhpNamedElement value = ((PhpElementNode)element).getValue();
      if (FILTER.isAccepted(value)) {
        return value;
      }
    }
    if (element instanceof PhpFileNode) {
      PsiFile value = ((PhpFileNode)element).getValue();
      if (value instanceof PhpFile) {
        // File nodes skip FILTER; the result is whatever findTestClass gives for the file, and may
        // be null.
        return PhpUnitUtil.findTestClass((PhpFile)value);
      }
    }
    return null;
  }

  @NotNull
  protected List<PhpNamedElement> getClassesByName(final String name, final boolean checkBoxState, final String pattern,
                                                   final GlobalSearchScope searchScope) {
    // Always empty; by-name results come from the symbol model built in createChooseByNameModel.
    return Collections.emptyList();
  }

  protected ChooseByNameModel createChooseByNameModel() {
    return new GotoSymbolModel2(getProject(), new ChooseByNameContributor[] {new PhpGoToSymbolContributor()});
  }


  @Override
  protected JComponent createCenterPanel() {
    final JComponent panel = super.createCenterPanel();
    if (panel != null) {
      // Adds a 5-pixel top gap and docks the data-set row at the bottom, only when the superclass
      // built a panel.
      myDataSetPanel.setBorder(IdeBorderFactory.createEmptyBorder(JBUI.insetsTop(5)));
      panel.add(myDataSetPanel, BorderLayout.SOUTH);
    }
    return panel;
  }

  @NotNull
  private JComponent createDataSetPanel() {
    myDataSetTextField = new JBTextField();
    myDataSetLabel = new JBLabel("Data set: ");

    JComponent dataSetComponent = new Box(BoxLayout.X_AXIS);
    dataSetComponent.add(myDataSetLabel);
    dataSetComponent.add(myDataSetTextField);
    return dataSetComponent;
  }

  @Nullable
  public String getDataSet() {
    // Null means the current selection is not a method; a shown but blank field gives an empty
    // string.
    return myDataSetTextField.isVisible() ? myDataSetTextField.getText() : null;
  }

  @Override
  @Nullable
  protected PhpNamedElement calcSelectedClass() {
    PhpNamedElement result = super.calcSelectedClass();
    // Runs on each selection recalculation, so the field appears for methods and hides for classes
    // or no selection.
    boolean methodSelected = result instanceof Method;
    myDataSetTextField.setVisible(methodSelected);
    myDataSetLabel.setVisible(methodSelected);
    return result;
  }
}
