// Stand-in for the SQL plug-in's SqlDialectMappings: which SQL dialect each file of a project is in, a project service kept
// in .idea/sqldialects.xml as the IDE keeps it (<file url=".." dialect=".."/>, the url PROJECT for the project's dialect).
package com.intellij.sql.dialects;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

@State(name = "SqlDialectMappings", storages = @Storage("sqldialects.xml"))
public class SqlDialectMappings implements PersistentStateComponent<Element> {
  private static final String PROJECT = "PROJECT";
  private static SqlLanguageDialect ourDefault;
  private final Map<VirtualFile, SqlLanguageDialect> myMappings = new LinkedHashMap<>();
  private SqlLanguageDialect myProjectDefault;

  public static SqlDialectMappings getInstance(Project project) {
    return project == null ? null : com.intellij.openapi.components.ServiceManager.getService(project, SqlDialectMappings.class);
  }

  @Override
  public Element getState() {
    Element state = new Element("component");
    if (myProjectDefault != null) state.addContent(new Element("file").setAttribute("url", PROJECT).setAttribute("dialect", myProjectDefault.getID()));
    myMappings.forEach((file, dialect) -> state.addContent(new Element("file").setAttribute("url", file.getUrl()).setAttribute("dialect", dialect.getID())));
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    for (Object child : state.getChildren("file")) {
      Element file = (Element)child;
      String url = file.getAttributeValue("url"), id = file.getAttributeValue("dialect");
      SqlLanguageDialect dialect = getAvailableDialects().stream().filter(d -> d.getID().equals(id)).findFirst().orElse(null);
      VirtualFile virtualFile = PROJECT.equals(url) ? null : com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(url);
      if (dialect != null && (virtualFile != null || PROJECT.equals(url))) setMapping(virtualFile, dialect);
    }
  }

  /**
   * This stub returns null until setDefaultSqlDialect is called, unlike the platform, which falls
   * back to a generic dialect.
   */
  public static SqlLanguageDialect getDefaultSqlDialect() {
    return ourDefault;
  }

  public static void setDefaultSqlDialect(SqlLanguageDialect dialect) {
    ourDefault = dialect;
  }

  /** The dialect mapped for the file, else the project's, else the default one. */
  public static SqlLanguageDialect getMapping(Project project, VirtualFile file) {
    SqlDialectMappings mappings = getInstance(project);
    SqlLanguageDialect dialect = mappings == null ? null : mappings.getMapping(file);
    return dialect != null ? dialect : ourDefault;
  }

  public SqlLanguageDialect getMapping(VirtualFile file) {
    SqlLanguageDialect dialect = file == null ? null : myMappings.get(file);
    return dialect != null ? dialect : myProjectDefault != null ? myProjectDefault : ourDefault;
  }

  public SqlLanguageDialect getConfiguredMapping(VirtualFile file) {
    return file == null ? myProjectDefault : myMappings.get(file);
  }

  public void setMapping(VirtualFile file, SqlLanguageDialect dialect) {
    if (file == null) myProjectDefault = dialect;
    else if (dialect == null) myMappings.remove(file);
    else myMappings.put(file, dialect);
  }

  private static final java.util.List<SqlLanguageDialect> ourAvailable = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The dialects one can pick: those the SQL plug-in loads (DbSqlUtil) and those registered here. */
  public static java.util.List<SqlLanguageDialect> getAvailableDialects() {
    com.intellij.database.util.DbSqlUtil.ensureSqlDialectsLoaded();
    return ourAvailable;
  }

  public static void registerDialect(SqlLanguageDialect dialect) {
    if (!ourAvailable.contains(dialect)) ourAvailable.add(dialect);
  }
}
