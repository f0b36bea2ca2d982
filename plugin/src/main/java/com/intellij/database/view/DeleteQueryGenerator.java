/*
 * Decides whether selected database elements can be dropped, builds one complete DROP script for
 * them, and reports which databases and schemas the drop removes. canDeleteAnything is a static
 * pre-check that asks the scripting service for each element's dialect whether it supports
 * dropping. The constructor keeps the scriptable items, and the instance methods then work on that
 * set: generateQueries scripts them against the model of the first item, and
 * fillNamespacesToRemove turns database and schema items into name pairs.
 */
package com.intellij.database.view;

import com.intellij.database.dbimport.DataImporter;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.introspection.GenericIntrospectorLegacyModelUtils;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.model.basic.BasicScriptable;
import com.intellij.database.psi.DbElement;
import com.intellij.database.scripting.CompositeText;
import com.intellij.database.scripting.DefaultScriptingOptions;
import com.intellij.database.scripting.ScriptCategory;
import com.intellij.database.scripting.ScriptingFactory;
import com.intellij.database.scripting.ScriptingResult;
import com.intellij.database.scripting.ScriptingService;
import com.intellij.database.scripting.ScriptingSingleModelTask;
import com.intellij.database.scripting.SimpleCompositeText;
import com.intellij.database.util.DbImplUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Rdbms;
import org.jetbrains.dekaf.jdbc.UnknownDatabase;

public class DeleteQueryGenerator {
  private final BasicModel myModel;
  private final Set<BasicScriptable> myItems;

  /**
   * Returns true as soon as one element passes canDeleteElement; an empty iterable gives false.
   */
  public static boolean canDeleteAnything(Iterable<DbElement> elements) {
    ScriptingFactory sf = ServiceManager.getService(ScriptingFactory.class);
    return !JBIterable.from(elements).filter(element -> canDeleteElement(sf, element)).isEmpty();
  }

  private static boolean canDeleteElement(@NotNull ScriptingFactory sf, @NotNull DbElement e) {
    if (DataImporter.isBusy(e)) return false;
    BasicElement element = ObjectUtils.tryCast(DbImplUtil.unwrap(e), BasicElement.class);
    if (element == null) return false;
    DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(e.getDataSource());
    // When the dialect's family maps to no known Rdbms, UnknownDatabase.RDBMS is used so a
    // scripting service can still be looked up.
    Rdbms rdbms = ObjectUtils.chooseNotNull(GenericIntrospectorLegacyModelUtils.findRdbms(dialect.getFamilyId()), UnknownDatabase.RDBMS);
    return sf.getScriptingService(rdbms).capabilities(element).getDrop();
  }

  /**
   * Elements busy with an import are skipped, and delegates that are not BasicScriptable are
   * dropped; the set removes duplicates. myModel comes from the first kept item only, and
   * generateQueries scripts every item against that one model; it stays null when nothing is kept.
   */
  public DeleteQueryGenerator(Collection<DbElement> elements) {
    myItems = JBIterable.from(elements)
      .filter(element -> !DataImporter.isBusy(element))
      .transform(element -> element.getDelegate())
      .filter(BasicScriptable.class).toSet();
    BasicScriptable basicScriptable = ContainerUtil.getFirstItem(myItems);
    myModel = basicScriptable == null ? null : basicScriptable.getModel();
  }

  @NotNull
  public CompositeText generateQueries(@Nullable DasNamespace currentNamespace) {
    // This check must come first, because myModel is null when there are no items.
    if (myItems.isEmpty()) return new SimpleCompositeText("-- nothing :(", CompositeText.Kind.PLAIN_TEXT);
    ScriptingFactory sf = ServiceManager.getService(ScriptingFactory.class);
    ScriptingService service = sf.getScriptingService(myModel.getRdbms());
    BasicElement cur = (BasicElement)DbImplUtil.unwrap(currentNamespace);
    BasicSchema sc = ObjectUtils.tryCast(cur, BasicSchema.class);
    // A schema namespace supplies both the schema and its database; any other namespace is used as
    // the database if it is one. Otherwise both stay null, e.g. for a null namespace.
    BasicDatabase db = sc == null ? ObjectUtils.tryCast(cur, BasicDatabase.class) : sc.getDatabase();

    ScriptingResult result = service.makeScript(new ScriptingSingleModelTask(
      myModel, myItems, db, sc, ScriptCategory.DROP_COMPLETE, DefaultScriptingOptions.INSTANCE));
    return result.getScript();
  }

  /**
   * Appends one pair per database or schema item, in iteration order, and ignores other kinds. A
   * database gives (its quoted name, null). A schema gives (the quoted name of its parent
   * database, or of null when there is none, then the quoted schema name).
   */
  public void fillNamespacesToRemove(List<Pair<ObjectName, ObjectName>> toRemove) {
    for (BasicScriptable namespace : myItems) {
      ObjectKind kind = namespace.getKind();
      if (kind == ObjectKind.DATABASE) {
        toRemove.add(Pair.create(ObjectName.quoted(namespace.getName()), null));
      }
      else if (kind == ObjectKind.SCHEMA) {
        // only a database parent qualifies the schema name
        DasObject parent = namespace.getDasParent();
        if (parent != null && parent.getKind() != ObjectKind.DATABASE) parent = null;
        toRemove.add(Pair.create(ObjectName.quoted(parent == null ? null : parent.getName()), ObjectName.quoted(namespace.getName())));
      }
    }
  }
}
