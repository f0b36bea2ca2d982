/*
 * Dialog in which the user picks the parameter or field that will receive the method, the
 * visibility the method gets after the move and, when the body uses $this, a name for the
 * parameter that carries the old instance. The constructor calls init, which builds the center
 * panel. That panel creates the list, the visibility panel and the optional name field, then calls
 * updateOnChanged to set the OK button and the visibility panel. doAction reads the fields set
 * during that build, resolves the chosen element's class and hands everything to
 * PhpMoveInstanceMethodProcessor, so it depends on init having run.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBList;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.ui.PhpVisibilityPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodDialog extends RefactoringDialog {
  final Method myMethod;
  final PhpClass myClazz;
  /**
   * Candidates as given by the handler. The list reads this list directly, in the same order, and
   * preselects index 0.
   */
  final List<PhpNamedElement> myVariables;
  private PhpVisibilityPanel myVisibilityPanel;
  /**
   * Created in createCenterPanel; every read of it happens after init.
   */
  @SuppressWarnings("rawtypes") protected JList myList;

  /**
   * Stays null when the method body never uses $this; the processor then receives a null parameter
   * name.
   */
  @Nullable private EditorTextField myParametersField;

  /**
   * Fixed key under which the dialog's size is stored, so every instance of this dialog shares one
   * remembered size.
   */
  @Nullable
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Override
  @Nullable
  protected String getHelpId() {
    return HELP_ID;
  }

  public static final String HELP_ID = "refactoring.moveInstMethod";
  private static final String DIMENSION_SERVICE_KEY_BASE =
          "#com.jetbrains.php.refactoring.move.member.instance.PhpMoveInstanceMethodDialog#";

  /**
   * The fields must be assigned before init, because building the center panel reads myVariables,
   * myMethod and myClazz.
   */
  protected PhpMoveInstanceMethodDialog(@NotNull final Method method, List<PhpNamedElement> variables) {
    super(method.getProject(), true);
    myMethod = method;
    myClazz = method.getContainingClass();
    myVariables = variables;
    setTitle(PhpBundle.message("refactoring.move.instance.method"));
    init();
  }

  @Override
  protected void doAction() {
    final PhpNamedElement targetVariable = (PhpNamedElement)myList.getSelectedValue();
    String parameterName = myParametersField == null ? null : myParametersField.getText();

    // With nothing selected the dialog does nothing. The OK button is disabled in that state
    // anyway.
    if (targetVariable == null) return;

    // May be null when the element's type names no indexed class; it is passed to the processor as
    // is.
    PhpClass targetClass = getTargetClass(myProject, targetVariable);
    String visibility = myVisibilityPanel.getVisibility();
    assert visibility != null;

    final PhpMoveInstanceMethodProcessor processor =
      new PhpMoveInstanceMethodProcessor(myMethod.getProject(), myMethod, targetVariable, targetClass,
                                         visibility, parameterName);
    invokeRefactoring(processor);
  }

  /**
   * Takes the first non-null type string of the element and returns the first class indexed under
   * that FQN, or null when there is no type or no class. For a type "\Foo|null", filterNull leaves
   * {"\Foo"} and the first class for \Foo is returned. Unlike updateOnChanged, this uses the
   * stored type without global resolution.
   */
  protected static PhpClass getTargetClass(Project project, PhpNamedElement targetVariable) {
    final PhpType type = targetVariable.getType().filterNull();
    Set<String> types = type.getTypes();
    if (!types.isEmpty()) {
      String chosenType = types.iterator().next();
      Collection<PhpClass> classesByFQN = PhpIndex.getInstance(project).getClassesByFQN(chosenType);
      if (!classesByFQN.isEmpty()) {
        return classesByFQN.iterator().next();
      }
    }

    return null;
  }

  /**
   * The model is a live view of myVariables. Single selection keeps getSelectedValue unambiguous,
   * and the listener keeps the OK button and the visibility panel in step with the choice.
   */
  protected JList createTargetVariableChooser() {
    final JList list = new JBList(new AbstractListModel<PhpNamedElement>() {
      @Override
      public int getSize() {
        return myVariables.size();
      }

      @Override
      public PhpNamedElement getElementAt(int index) {
        return myVariables.get(index);
      }
    });

    list.setCellRenderer(new MyListCellRenderer());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Preselects the first candidate so the dialog opens ready to confirm. On an empty model Swing
    // ignores the out-of-range index, the selection stays empty and OK ends up disabled.
    list.setSelectedIndex(0);
    list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        updateOnChanged(list);
      }
    });
    return list;
  }

  /**
   * OK is enabled only while an entry is selected. The visibility panel is enabled only when the
   * selection's globally resolved first type maps to an indexed class that is not an interface.
   */
  protected void updateOnChanged(JList list) {
    getOKAction().setEnabled(!list.getSelectionModel().isSelectionEmpty());
    final PhpNamedElement selectedValue = (PhpNamedElement) list.getSelectedValue();
    if (selectedValue != null) {
      final PhpType psiType = selectedValue.getType();

      Set<String> types = psiType.global(myProject).filterNull().getTypes();

      Collection<PhpClass> classesByFQN = PhpIndex.getInstance(myProject).getClassesByFQN(types.iterator().next());
      final PhpClass targetClass = !classesByFQN.isEmpty() ? classesByFQN.iterator().next() : null;
      // The third argument applies the enabled state to the panel's child components as well.
      UIUtil.setEnabled(myVisibilityPanel, targetClass != null && !targetClass.isInterface(), true);

    }
  }

  /**
   * Shows each candidate as its type string followed by its name, with the element's own icon. Any
   * other value keeps the default rendering.
   */
  private static class MyListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof PhpNamedElement) {
        final PhpNamedElement psiVariable = (PhpNamedElement)value;
        final String text = ((PhpNamedElement)value).getType() + " " + ((PhpNamedElement)value).getName();
        setIcon(psiVariable.getIcon(0));
        setText(text);
      }
      return this;
    }
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    // Two-column grid. The separator spans both columns, the list sits in column 0 beside the
    // visibility panel in column 1, and the optional parameter panel goes below the list in column
    // 0.
    final JPanel mainPanel = new JPanel(new GridBagLayout());
    final TitledSeparator separator = new TitledSeparator();
    mainPanel.add(separator,
                  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0, GridBagConstraints.WEST,
                                         GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0, 0));

    myList = createTargetVariableChooser();
    myList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {

      }
    });

    separator.setText(RefactoringBundle.message("moveInstanceMethod.select.an.instance.parameter"));

    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myList);
    mainPanel.add(scrollPane,
                  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                         GridBagConstraints.BOTH, JBUI.emptyInsets(), 0, 0));
    myVisibilityPanel = createVisibilityPanel();
    mainPanel.add(myVisibilityPanel, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.VERTICAL, JBUI.emptyInsets(), 0, 0));
    final JPanel parametersPanel = createParametersPanel();
    if (parametersPanel != null) {
      mainPanel.add(parametersPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0, 0));
    }
    separator.setLabelFor(myList);

    // Must run after myVisibilityPanel exists, because it enables or disables that panel for the
    // preselected entry.
    updateOnChanged(myList);

    return mainPanel;
  }

  @Nullable
  private JPanel createParametersPanel() {
    // The panel is offered only when some variable anywhere in the method body is named "this".
    // The recursive visitor walks the whole body, and the flag lives in a Ref so that the
    // anonymous visitor can set it.
    final Ref<Boolean> toReturn = new Ref<>();
    toReturn.set(false);
    myMethod.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        if (variable.getName().equals("this")) {
          toReturn.set(true);
        }
        super.visitPhpVariable(variable);
      }
    });

    if (!toReturn.get()) {
      return null;
    }

    JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, true));
    // A null class name is shown as an empty string in the label.
    String text = PhpBundle.message("refactoring.move.instance.method.this.parameter.label", ObjectUtils.notNull(myClazz.getName(), ""));
    panel.add(new TitledSeparator(text, null));
    // Suggests "$" plus the decapitalized class name, for example class OrderService gives
    // "$orderService".
    String suggestedName = "$" + StringUtil.decapitalize(myClazz.getName());
    myParametersField = new EditorTextField(suggestedName, getProject(), PhpFileType.INSTANCE);
    // Pins the minimum size to the preferred size so the vertical flow layout cannot shrink the
    // field.
    myParametersField.setMinimumSize(new Dimension(myParametersField.getPreferredSize()));
    panel.add(myParametersField);
    panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    return panel;
  }

  private static PhpVisibilityPanel createVisibilityPanel() {
    PhpVisibilityPanel visibilityPanel = new PhpVisibilityPanel();
    // Starts at "AS_IS", so the method keeps its current visibility unless the user picks another.
    visibilityPanel.setVisibility("AS_IS");
    return visibilityPanel;
  }
}
