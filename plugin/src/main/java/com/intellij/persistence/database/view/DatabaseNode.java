/*
 * Presents one database model element as a node in a database tree view: the label, icons, tooltip
 * and weight all come from the wrapped element. The label is the element's name followed by a
 * grayed suffix that depends on the element kind, such as a column type, table type, procedure
 * signature or key column list. Whether names are qualified depends on a flatten option read from
 * the nearest ancestor ProjectNode, so every node must sit below one. For data requests,
 * navigation tries the element's delegate, then a table-data file, then a table or column resolved
 * through the data source, and finally the element itself.
 */
package com.intellij.persistence.database.view;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTypedElementInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseTableVirtualFileImpl;
import com.intellij.pom.Navigatable;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.update.ComparableObject;
import com.intellij.util.ui.update.ComparableObjectCheck;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * Node descriptor that wraps one DbElement, supplies data to actions through calcData, and
 * compares equal by that element.
 */
public class DatabaseNode extends PresentableNodeDescriptor implements TypeSafeDataProvider, ComparableObject {
  public DatabaseNode(final DbElement element, final NodeDescriptor parentDescriptor) {
    super(element.getProject(), parentDescriptor);
    myElement = element;
  }

  /**
   * Walks up the parent chain to the first ProjectNode and returns its options. A ProjectNode
   * ancestor is required, because the loop stops at null and the result is then dereferenced.
   */
  DatabaseViewOptions getOptions() {
    NodeDescriptor nodeDescriptor = getParentDescriptor();
    while (nodeDescriptor != null && !(nodeDescriptor instanceof ProjectNode)) {
      nodeDescriptor = nodeDescriptor.getParentDescriptor();
    }
    return ((ProjectNode)nodeDescriptor).getViewOptions();
  }

  public DbElement getElement() {
    return myElement;
  }

  /**
   * Public form that always applies flattening.
   */
  @Nullable
  public static String getElementName(DbElement element) {
    return getElementName(element, true);
  }

  /**
   * Returns null for an invalid element. A column always shows its plain name. Other
   * DatabaseElementInfo elements get their qualified name when flattening and the location is
   * ambiguous. A schema gets its qualified name only when not flattening.
   */
  @Nullable
  private static String getElementName(DbElement element, final boolean flatten) {
    if (!element.isValid()) return null;
    if (element instanceof DbColumnElement) {
      return ((DbColumnElement)element).getName();
    }
    else if (element instanceof DatabaseElementInfo) {
      final DbDataSourceElement dataSource = element.getDataSource();
      final List<DbCatalogElement> catalogs = dataSource.getCatalogs();
      // Ambiguous means the data source has other than exactly one catalog, or its single catalog
      // holds other than one schema. For example, two catalogs, or one catalog with three schemas,
      // give a qualified name, while one catalog with one schema gives the short name.
      boolean undefCatalog = flatten && (catalogs.size() != 1 || catalogs.get(0).getSchemas().size() != 1);
      final String pkg = flatten && element instanceof DatabaseProcedureInfo ? ((DatabaseProcedureInfo)element).getPackage() : null;
      // A qualified name takes precedence, so a procedure package prefix such as "pkg.name" is
      // used only in the unambiguous flattened case.
      return undefCatalog
             ? DbUtil.getQualifiedName(element)
             : pkg != null? pkg + "." + element.getName():
             element.getName();
    }
    else if (element instanceof DbSchemaElement) {
      return flatten? element.getName() : DbUtil.getQualifiedName(element);
    }
    return element.getName();
  }

  /**
   * Does nothing for an invalid element. The main text falls back to the "node.noname" message
   * when the name is null or empty, and the kind-specific grayed suffix is appended after it.
   */
  protected void update(final PresentationData presentation) {
    final DbElement element = getElement();
    if (!element.isValid()) return;
    presentation.setChanged(true);
    presentation.setIcons(getNewOpenIcon());
    presentation.setClosedIcon(getNewClosedIcon());
    final boolean flatten = getOptions().isFlatten();
    String nodeText = getElementName(getElement(), flatten);
    presentation.addText(new PresentableNodeDescriptor.ColoredFragment(
      StringUtil.isNotEmpty(nodeText)? nodeText:
      DatabaseMessages.message("node.noname"), null,
      isValid() ? SimpleTextAttributes.REGULAR_ATTRIBUTES : new SimpleTextAttributes(8, getColor(), Color.red)
    ));
    presentation.setTooltip(getTooltip());
    if (element instanceof DbDataSourceElement) {
      final DbDataSourceElement ds = (DbDataSourceElement)element;
      final List<DbCatalogElement> catalogs = ds.getCatalogs();
      // This is the reverse of the check in getElementName. When the lone schema is implied, child
      // names drop their qualifier, so the data source label shows that schema's qualified name in
      // gray italics instead.
      boolean undefCatalog = flatten && catalogs.size() == 1 && catalogs.get(0).getSchemas().size() == 1;
      if (undefCatalog) {
        final String textExt = DbUtil.getQualifiedName(catalogs.get(0).getSchemas().get(0));
        if (StringUtil.isNotEmpty(textExt)) {
          presentation.addText(" (" + textExt + ")", SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES);
        }
      }
    } else if (element instanceof DbSchemaElement) {
      presentation.addText(": schema", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    } else if (element instanceof DbColumnElement) {
      // The type text comes from the dialect guessed for the element and is lowercased, with an
      // auto-increment marker added when the column is flagged.
      final DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(element);
      String type = dialect.getTypeName((DbColumnElement)element);
      presentation.addText(": " + StringUtil.toLowerCase(type), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      if (((DbColumnElement)element).isAutoIncrement()) presentation.addText(" (auto increment)", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    } else if (element instanceof DbTableElement) {
      presentation.addText(": " + StringUtil.toLowerCase(((DbTableElement)element).getTableType().getTitle()), SimpleTextAttributes.GRAYED_ATTRIBUTES);
    } else if (element instanceof DbProcedureElement) {
      final DbProcedureElement dbProcedure = (DbProcedureElement)element;
      // Only the first prototype's signature is shown, and any others are reduced to a count. For
      // example, three prototypes whose first takes two parameters and returns a value render as
      // "(a, b): r and 2 more...".
      final List<? extends DatabaseProcedureInfo.Prototype> prototypes = dbProcedure.getPrototypes();
      // A procedure with no prototypes keeps only its name.
      if (prototypes.isEmpty()) return;
      final StringBuilder sb = new StringBuilder();
      final DatabaseProcedureInfo.Prototype prototype = prototypes.get(0);
      final List<? extends DatabaseParameterInfo> params = prototype.getParameters();
      final DatabaseTypedElementInfo returnType = prototype.getReturnType();
      sb.append("(");
      // The first flag makes ", " go between parameters only, never before the first one.
      boolean first = true;
      for (DatabaseParameterInfo param : params) {
        if (first) {
          first = false;
        }
        else {
          sb.append(", ");
        }
        sb.append(StringUtil.toLowerCase(SQLUtil.getJdbcTypeName(param, false)));
      }
      sb.append(")");

      // The ": type" part is added only when the prototype has a return type.
      if (returnType != null) {
        sb.append(": ").append(StringUtil.toLowerCase(SQLUtil.getJdbcTypeName(returnType, false)));
      }
      if (prototypes.size() > 1) {
        sb.append(" and ").append(prototypes.size() - 1).append(" more...");
      }
      presentation.addText(sb.toString(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
    } else if (element instanceof DatabaseTableKeyInfo) {
      // Keys show their column names joined by commas inside parentheses.
      presentation.addText(": (" + StringUtil.join(((DatabaseTableKeyInfo)element).getColumnNames(), ",") + ")", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
  }

  public PresentableNodeDescriptor getChildToHighlightAt(int i) {
    return null;
  }

  /**
   * Both icons are taken from the element, using the open and closed flags.
   */
  protected Icon getNewOpenIcon() {
    return getElement().getIcon(Iconable.ICON_FLAG_OPEN);
  }

  protected Icon getNewClosedIcon() {
    return getElement().getIcon(Iconable.ICON_FLAG_CLOSED);
  }

  /**
   * For NAVIGATABLE the order is: a delegate that is itself Navigatable, then an editor for a data
   * table's file, then a matching table or column found through the data source, and finally this
   * node's element. PSI_ELEMENT yields the element, and other keys put nothing in the sink.
   */
  public void calcData(final DataKey key, final DataSink sink) {
    if (PlatformDataKeys.NAVIGATABLE.equals(key)) {
      final DbElement element = getElement();
      final Object delegate = element.getDelegate();
      if (delegate instanceof Navigatable) {
        sink.put(PlatformDataKeys.NAVIGATABLE, ((Navigatable)delegate));
        return;
      }
      // Column data navigates by way of its owning table.
      final DatabaseTableData data = delegate instanceof DatabaseTableData ? (DatabaseTableData)delegate :
                                     delegate instanceof DatabaseTableFieldData? ((DatabaseTableFieldData)delegate).getTable():
                                     null;
      // A file lookup is done only for tables that DbImplUtil.isDataTable accepts. When a file is
      // found, it is opened through an OpenFileDescriptor.
      final DatabaseTableVirtualFileImpl vfile = data == null || !DbImplUtil.isDataTable(data)
                                                 ? null : DatabaseTableVirtualFileImpl.findFile(myProject, data);
      if (vfile != null) {
        sink.put(PlatformDataKeys.NAVIGATABLE, new OpenFileDescriptor(myProject, vfile));
      }
      else {
        final DbElement navigatable = getDbElement(getProject(), delegate);
        sink.put(PlatformDataKeys.NAVIGATABLE, navigatable == null ? element : navigatable);
      }
    }
    else if (LangDataKeys.PSI_ELEMENT.equals(key)) {
      sink.put(LangDataKeys.PSI_ELEMENT, getElement());
    }
  }

  // Resolves the table (or its column) element matching the delegate's table data
  @Nullable
  private static DbElement getDbElement(final Project project, final Object delegate) {
    // Returns null when the delegate is neither table data nor column data.
    final DatabaseTableData data = delegate instanceof DatabaseTableData ? (DatabaseTableData)delegate :
                                   delegate instanceof DatabaseTableFieldData? ((DatabaseTableFieldData)delegate).getTable():
                                   null;
    if (data == null) return null;
    // Looks up the data source by unique id, then the table by name, schema and catalog. Either
    // lookup can yield null, and null passes through to the result.
    final DbDataSourceElement dataSource = DbPsiFacade.getInstance(project).findDataSource(data.getDataSource().getUniqueId());
    final DbTableElement table = dataSource == null ? null : dataSource.findTable(data.getName(), data.getSchema(), data.getCatalog());
    // When delegate differs from data, the delegate was column data, so the column with that name
    // is searched for within the resolved table.
    return table != null && delegate != data ? table.findColumn(((DatabaseTableFieldData)delegate).getName()) : table;
  }

  /**
   * Validity follows the wrapped element, and it decides whether update draws anything.
   */
  public boolean isValid() {
    return getElement().isValid();
  }

  public String getTooltip() {
    return getElement().getTypeName();
  }

  public int getWeight() {
    return getElement().getWeight();
  }

  /**
   * Uses the same flatten-aware name as the label, with an empty string in place of null. A null
   * or invalid element falls back to the superclass text.
   */
  public String toString() {
    final DbElement element = getElement();
    if (element != null && element.isValid()) {
      return StringUtil.notNullize(getElementName(element, DatabaseNode.this.getOptions().isFlatten()), "");
    }
    return super.toString();
  }

  /**
   * The element alone defines equality, so nodes under different parents that wrap the same
   * element compare equal.
   */
  public Object[] getEqualityObjects() {
    return new Object[]{myElement};
  }

  public final boolean equals(final Object object) {
    return ComparableObjectCheck.equals(this, object);
  }

  public final int hashCode() {
    return ComparableObjectCheck.hashCode(this, super.hashCode());
  }

  public final static DatabaseNode[] EMPTY_ARRAY = new DatabaseNode[0];

  private final DbElement myElement;
}
