// Stand-in for the IDE platform's ChangeSignatureDialogBase: the change-signature dialog; shows nothing, keeps the name, visibility, return type and parameter table the subclass reads.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.intellij.util.ui.table.JBTableRowRenderer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public abstract class ChangeSignatureDialogBase<P extends ParameterInfo, M extends PsiElement, V, D extends MethodDescriptor<P, V>,
  ParameterTableModelItem extends ParameterTableModelItemBase<P>, ParameterTableModel extends ParameterTableModelBase<P, ParameterTableModelItem>>
  extends RefactoringDialog {
  protected final D myMethod;
  protected final PsiElement myDefaultValueContext;
  protected final ParameterTableModel myParametersTableModel;
  protected final EditorTextField myNameField;
  protected final @Nullable EditorTextField myReturnTypeField;
  protected final VisibilityPanelBase<V> myVisibilityPanel;
  protected Set<M> myMethodsToPropagateParameters = new HashSet<>();
  private final JTable myTable = new JTable();

  /**
   * allowDelegation is ignored in this stub; the platform dialog uses it to offer keeping the old
   * signature as a delegating method.
   */
  protected ChangeSignatureDialogBase(Project project, D method, boolean allowDelegation, PsiElement defaultValueContext) {
    super(project, true);
    myMethod = method;
    myDefaultValueContext = defaultValueContext;
    myParametersTableModel = createParametersInfoModel(method);
    myParametersTableModel.setParameterInfos(method.getParameters());
    myNameField = new EditorTextField(method.getName() == null ? "" : method.getName());
    PsiCodeFragment returnType = method.canChangeReturnType() == MethodDescriptor.ReadWriteOption.None ? null : createReturnTypeCodeFragment();
    myReturnTypeField = returnType == null ? null : new EditorTextField(returnType.getText());
    myVisibilityPanel = createVisibilityControl();
    if (myVisibilityPanel != null) {
      myVisibilityPanel.setVisibility(method.getVisibility());
    }
  }

  /** Puts the given parameters in the table in place of the method's own. */
  public void setParameterInfos(@NotNull List<P> parameterInfos) {
    myParametersTableModel.setParameterInfos(parameterInfos);
  }

  protected abstract LanguageFileType getFileType();

  protected abstract @NotNull ParameterTableModel createParametersInfoModel(@NotNull D method);

  protected abstract BaseRefactoringProcessor createRefactoringProcessor();

  protected abstract @Nullable PsiCodeFragment createReturnTypeCodeFragment();

  protected abstract @Nullable CallerChooserBase<M> createCallerChooser(String title, Tree treeToReuse, Consumer<? super Set<M>> callback);

  /** The text of the preview; null or a message when the input is invalid. */
  protected abstract @Nullable String validateAndCommitData();

  protected abstract String calculateSignature();

  protected abstract VisibilityPanelBase<V> createVisibilityControl();

  protected MethodSignatureComponent createSignaturePreviewComponent() {
    return new MethodSignatureComponent(calculateSignature(), getProject(), getFileType());
  }

  protected boolean isListTableViewSupported() {
    return false;
  }

  protected ParametersListTable createParametersListTable() {
    return null;
  }

  protected boolean mayPropagateParameters() {
    return true;
  }

  protected @Nullable V getVisibility() {
    return myVisibilityPanel != null ? myVisibilityPanel.getVisibility() : null;
  }

  public String getMethodName() {
    return myNameField.getText().trim();
  }

  public List<P> getParameters() {
    List<P> result = new ArrayList<>();
    for (ParameterTableModelItem item : myParametersTableModel.getItems()) {
      result.add(item.parameter);
    }
    return result;
  }

  /**
   * An empty JTable that is never bound to myParametersTableModel, unlike the platform dialog,
   * whose table shows and edits the parameter rows.
   */
  protected JTable getTableComponent() {
    return myTable;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel(new BorderLayout());
  }

  /** The name field, where the user starts. */
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected void doAction() {
    String message = validateAndCommitData();
    if (message != null) {
      com.intellij.refactoring.util.CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
      return;
    }
    invokeRefactoring(createRefactoringProcessor());
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    return null;
  }

  /** The parameter table shown as a list of rows, each edited as a whole. */
  protected abstract class ParametersListTable {
    protected ParametersListTable(ChangeSignatureDialogBase<?, ?, ?, ?, ?, ?> dialog) {
    }

    protected abstract @NotNull JBTableRowEditor getRowEditor(ParameterTableModelItemBase<P> item);

    protected abstract JBTableRowRenderer getRowRenderer(int row);

    protected boolean isRowEmpty(int row) {
      return false;
    }

    public ParameterTableModelItem getRowItem(int row) {
      return myParametersTableModel.getItems().get(row);
    }

    public JTable getTable() {
      return myTable;
    }
  }
}
