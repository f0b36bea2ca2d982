package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.psi.PsiDocumentManager;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.util.ui.table.JBTableRow;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.intellij.ui.EditorTextField;
import com.jetbrains.php.lang.PhpFileType;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Edits one row of the change-signature parameter list: the parameter as written (column 0 of
 * {@link PhpParameterTableModel}) and, beside it, its default value (column 1, the item's code
 * fragment, which the row keeps).
 */
class PhpParameterRowEditor extends JBTableRowEditor {
  private final PhpParameterTableModelItem myItem;
  private final EditorTextField myParameterField;
  private final EditorTextField myDefaultValueField;

  PhpParameterRowEditor(Object table, PhpParameterTableModelItem phpItem, ParameterTableModelItemBase<PhpParameterInfo> item) {
    myItem = phpItem;
    myParameterField = new EditorTextField(phpItem.parameterCodeFragment == null ? "" : phpItem.parameterCodeFragment,
                                           null, PhpFileType.INSTANCE);
    // The field edits the fragment's own document, so the fragment that getValue() gives back holds what was typed.
    myDefaultValueField = item.defaultValueCodeFragment == null ? new EditorTextField("", null, PhpFileType.INSTANCE)
      : new EditorTextField(PsiDocumentManager.getInstance(item.defaultValueCodeFragment.getProject()).getDocument(item.defaultValueCodeFragment),
                            item.defaultValueCodeFragment.getProject(), PhpFileType.INSTANCE);
    setLayout(new BorderLayout());
    add(myParameterField, BorderLayout.CENTER);
    add(myDefaultValueField, BorderLayout.EAST);
  }

  @Override
  public void prepareEditor(JTable table, int row) {
  }

  @Override
  public JBTableRow getValue() {
    return column -> column == 0 ? myParameterField.getText() : myItem.defaultValueCodeFragment;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myParameterField;
  }

  @Override
  public JComponent[] getFocusableComponents() {
    return new JComponent[]{myParameterField, myDefaultValueField};
  }
}
