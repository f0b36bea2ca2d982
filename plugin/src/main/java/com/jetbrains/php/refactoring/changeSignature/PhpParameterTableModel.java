/*
 * Builds the table model of the PHP change-signature dialog, with one column for the whole
 * parameter declaration and one for the default value to pass at call sites. createRowItem turns
 * each PhpParameterInfo, or a fresh one for an added row, into a row item. The row item's type and
 * default value are PHP expression code fragments made by createCodeFragment. The parameter column
 * edits the row's plain text directly and draws it with selection colours but no focus border.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.refactoring.changeSignature.ParameterTableModelBase;
import com.intellij.refactoring.ui.StringTableCellEditor;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.ColumnInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterTableModel extends ParameterTableModelBase<PhpParameterInfo, PhpParameterTableModelItem> {
  private final Project myProject;

  public PhpParameterTableModel(PsiElement typeContext,
                                PsiElement defaultValueContext,
                                Project project) {
    // The columns are built in a static call inside the super constructor arguments, before the
    // project field is set, so getColumns receives the project as an argument.
    super(typeContext, defaultValueContext, getColumns(project));
    myProject = project;
  }

  private static ColumnInfo[] getColumns(Project project) {
    Collection<ColumnInfo> result = new ArrayList<ColumnInfo>();
    result.add(new PhpParameterColumn(project));
    result.add(new PhpDefaultValueColumn(project));
    return result.toArray(new ColumnInfo[result.size()]);
  }

  @Override
  protected PhpParameterTableModelItem createRowItem(@Nullable PhpParameterInfo parameterInfo) {
    // A null info means the user added a row; index -1 marks it as new, which later makes the row
    // item require a default value.
    if (parameterInfo == null) {
      parameterInfo = new PhpParameterInfo(-1);
    }
    // The type fragment gets no context, while the default value fragment is resolved against the
    // default-value context held by the base class.
    PsiCodeFragment typeCodeFragment = createCodeFragment(myProject, StringUtil.notNullize(parameterInfo.getTypeText()), null);
    PsiCodeFragment defaultValueCodeFragment = createCodeFragment(myProject, StringUtil.notNullize(parameterInfo.getDefaultValue()),
                                                                  myDefaultValueContext);
    return new PhpParameterTableModelItem(parameterInfo, typeCodeFragment, PhpFunctionCodeGenerator.generateParameter(parameterInfo),
                                          defaultValueCodeFragment);
  }

  @NotNull
  public static PsiCodeFragment createCodeFragment(@NotNull Project project,
                                                   @NotNull CharSequence text,
                                                   @Nullable PsiElement context) {
    // The fragment's file name uses the PHP default extension, and its resolve scope is forced to
    // the project's all-scope, which covers project and library files.
    final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    final GlobalSearchScope resolveScope = ProjectScope.getAllScope(project);
    PhpExpressionCodeFragment fragment = new PhpExpressionCodeFragment(project, name, text, context, true);
    fragment.forceResolveScope(resolveScope);
    fragment.setContentElementType(PhpStubElementTypes.FILE);
    return fragment;
  }

  private static class PhpDefaultValueColumn extends DefaultValueColumn<PhpParameterInfo, PhpParameterTableModelItem> {
    public PhpDefaultValueColumn(Project project) {
      super(project, PhpFileType.INSTANCE);
    }

    @Override
    public boolean isCellEditable(PhpParameterTableModelItem phpParameterTableModelItem) {
      // Default values stay editable for every row, including rows for existing parameters.
      return true;
    }
  }

  private static class PhpParameterColumn extends ColumnInfoBase<PhpParameterInfo, PhpParameterTableModelItem, String> {
    private Project myProject;

    public PhpParameterColumn(Project project) {
      super(PhpBundle.message("change.signature.column.name.parameter"));
      myProject = project;
    }

    @Override
    public boolean isCellEditable(PhpParameterTableModelItem phpParameterTableModelItem) {
      return true;
    }

    @Override
    public void setValue(PhpParameterTableModelItem item, String value) {
      // Stores the typed text as is, without parsing; the row item parses it later in
      // constructParameter.
      item.parameterCodeFragment = value;
    }

    @Override
    public String valueOf(PhpParameterTableModelItem item) {
      return item.parameterCodeFragment;
    }

    @Override
    protected TableCellRenderer doCreateRenderer(PhpParameterTableModelItem item) {
      return new ColoredTableCellRenderer() {
        @Override
        public void customizeCellRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          // A null value leaves the cell empty.
          if (value == null) return;

          // Selected or focused cells take the table's selected state without focus, and the focus
          // border is suppressed.
          if (isSelected || hasFocus) {
            acquireState(table, true, false, row, column);
            getCellState().updateRenderer(this);
            setPaintFocusBorder(false);
          }
          append((String) value, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, null));
        }
      };
    }

    @Override
    protected TableCellEditor doCreateEditor(PhpParameterTableModelItem s) {
      // Edits the declaration as a plain string rather than as a code fragment.
      return new StringTableCellEditor(myProject);
    }
  }
}
