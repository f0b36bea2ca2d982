// Stand-in for the IDE platform's ParameterTableModelBase: the parameter table of a change-signature dialog.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ParameterTableModelBase<P extends ParameterInfo, TableItem extends ParameterTableModelItemBase<P>>
  extends ListTableModel<TableItem> {
  protected final PsiElement myTypeContext;
  protected final PsiElement myDefaultValueContext;

  protected ParameterTableModelBase(PsiElement typeContext, PsiElement defaultValueContext, ColumnInfo... columnInfos) {
    super(columnInfos);
    myTypeContext = typeContext;
    myDefaultValueContext = defaultValueContext;
  }

  protected abstract TableItem createRowItem(@Nullable P parameterInfo);

  public void setParameterInfos(List<? extends P> parameterInfos) {
    List<TableItem> items = new ArrayList<>();
    for (P parameterInfo : parameterInfos) {
      items.add(createRowItem(parameterInfo));
    }
    setItems(items);
  }

  /** A column that makes its own renderer and editor for each row. */
  protected abstract static class ColumnInfoBase<P extends ParameterInfo, Item extends ParameterTableModelItemBase<P>, Aspect>
    extends ColumnInfo<Item, Aspect> {
    protected ColumnInfoBase(String name) {
      super(name);
    }

    protected abstract TableCellRenderer doCreateRenderer(Item item);

    protected abstract TableCellEditor doCreateEditor(Item item);

    @Override
    public TableCellRenderer getRenderer(Item item) {
      return doCreateRenderer(item);
    }

    @Override
    public TableCellEditor getEditor(Item item) {
      return doCreateEditor(item);
    }
  }

  /** The column of the value that callers pass for a new parameter. */
  protected static class DefaultValueColumn<P extends ParameterInfo, Item extends ParameterTableModelItemBase<P>>
    extends ColumnInfoBase<P, Item, PsiCodeFragment> {
    private final Project myProject;
    private final FileType myFileType;

    public DefaultValueColumn(Project project, FileType fileType) {
      super("Default value");
      myProject = project;
      myFileType = fileType;
    }

    @Override
    public PsiCodeFragment valueOf(Item item) {
      return item.defaultValueCodeFragment;
    }

    /**
     * Null renderer and editor in this stub; the platform's default value column draws and edits
     * the code fragment itself.
     */
    @Override
    protected TableCellRenderer doCreateRenderer(Item item) {
      return null;
    }

    @Override
    protected TableCellEditor doCreateEditor(Item item) {
      return null;
    }
  }
}
