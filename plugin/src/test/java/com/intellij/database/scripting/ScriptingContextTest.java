/*
 * Exercises the scripting layer against a small hand-built model tree. Model owns a Root, and each
 * Node adds itself to a Node parent's child list, so Db and Schema objects form a
 * database-to-schema hierarchy without any real connection. One test drives a ScriptingContext
 * built from a single-model task and checks that choosing a database or a schema keeps the other
 * consistent. Another checks dialect helper lookup and MySQL type rendering at default sizes, and
 * a third checks the preliminary sort key the Postgres helper builds for a schema.
 */
package com.intellij.database.scripting;

import com.intellij.database.model.DataType;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.properties.DataTypeFactory;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.dekaf.Mysql;
import org.jetbrains.dekaf.Postgres;
import org.jetbrains.dekaf.Rdbms;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ScriptingContextTest {
  /**
   * Minimal model with its dialect fixed to Postgres, so the context under test reports that
   * dialect.
   */
  static class Model implements BasicModel {
    final Root root = new Root(this);

    public Rdbms getRdbms() { return Postgres.RDBMS; }
    public BasicRoot getRoot() { return root; }
  }

  static class Node implements BasicNamedElement {
    final Model model;
    final BasicElement parent;
    final String name;
    final List<BasicElement> children = new ArrayList<>();

    Node(Model model, BasicElement parent, String name) {
      this.model = model;
      this.parent = parent;
      this.name = name;
      // Only Node parents collect children. Root is built with a null parent, so it is never added
      // anywhere, and Db passes model.root, so every database appears under the root.
      if (parent instanceof Node) ((Node)parent).children.add(this);
    }

    public BasicModel getModel() { return model; }
    public BasicElement getParent() { return parent; }
    public ObjectKind getKind() { return ObjectKind.NONE; }
    public JBIterable<? extends BasicElement> getChildren() { return JBIterable.from(children); }
    public String identity() { return name; }
    public String getName() { return name; }
    public String getRealName() { return name; }
  }

  static class Root extends Node implements BasicRoot {
    /**
     * Null until the test assigns it; the context reads it as its starting database.
     */
    Db current;

    Root(Model model) { super(model, null, "root"); }

    public BasicDatabase getCurrentDatabase() { return current; }
  }

  static class Db extends Node implements BasicDatabase {
    Db(Model model, String name) { super(model, model.root, name); }
  }

  static class Schema extends Node implements BasicSchema {
    /**
     * Marks which schema of its database is current; the context starts at the schema flagged
     * true.
     */
    final boolean current;

    Schema(Db db, String name, boolean current) {
      super(db.model, db, name);
      this.current = current;
    }

    public BasicDatabase getDatabase() { return (BasicDatabase)parent; }
    public boolean isCurrent() { return current; }
  }

  @Test
  void contextStartsAtTheCurrentSchemaAndKeepsDatabaseAndSchemaTogether() {
    Model model = new Model();
    Db main = new Db(model, "main");
    Schema other = new Schema(main, "other", false);
    Schema pub = new Schema(main, "public", true);
    Db second = new Db(model, "second");
    Schema s2 = new Schema(second, "s2", false);
    // Must be set before the context is built, because the assertions right after construction
    // expect main and its current schema pub.
    model.root.current = main;

    ScriptingContext context = new ScriptingContext(
      new ScriptingSingleModelTask(model, List.of(), null, null, ScriptCategory.CREATE_DEFINITION, DefaultScriptingOptions.INSTANCE));
    assertSame(main, context.getCurrentDatabase());
    assertSame(pub, context.getCurrentSchema());
    assertSame(Postgres.RDBMS, context.getRdbms());

    // Re-selecting the database that is already current keeps pub. Selecting a schema in another
    // database then switches the database too, and switching back to main leaves no schema
    // selected rather than restoring pub.
    context.setCurrentDatabase(main);
    assertSame(pub, context.getCurrentSchema());
    context.setCurrentSchema(s2);
    assertSame(second, context.getCurrentDatabase());
    context.setCurrentDatabase(main);
    assertNull(context.getCurrentSchema());
    context.setCurrentSchema(other);
    assertSame(main, context.getCurrentDatabase());
  }

  @Test
  void typesAtTheDialectDefaultSizeAreWrittenByNameOnly() {
    // Helpers are looked up by dialect, and an unrecognised dialect falls back to the generic
    // helper.
    ScriptingHelper mysql = ScriptingHelper.Companion.get(Mysql.RDBMS);
    assertSame(MysqlScriptingHelper.INSTANCE, mysql);
    assertSame(GenericScriptingHelper.INSTANCE, ScriptingHelper.Companion.get(Rdbms.of("ACCESS")));
    // int(11) is written as plain int, so 11 is treated as the MySQL default size. int(5) keeps
    // its size, and a schema-qualified type keeps its size as well.
    assertEquals("int", mysql.script(DataTypeFactory.of("int(11)"), DefaultScriptingOptions.INSTANCE));
    assertEquals("int(5)", mysql.script(DataTypeFactory.of("int(5)"), DefaultScriptingOptions.INSTANCE));
    DataType custom = DataTypeFactory.of("app.int(11)");
    assertEquals("app.int(11)", mysql.script(custom, DefaultScriptingOptions.INSTANCE));
  }

  @Test
  void preliminaryOrderGroupsChildrenUnderTheirMajorObject() {
    Model model = new Model();
    Db db = new Db(model, "db");
    Schema s = new Schema(db, "s", true);
    String order = PostgresScriptingHelper.INSTANCE.getObjectPreliminaryOrder(s);
    // The key for schema s must begin with the root's own key part and end with a fixed suffix
    // carrying the name s, so children sort under their parent.
    assertTrue(order.endsWith("_?_s#s"), order);
    assertTrue(order.startsWith(PostgresScriptingHelper.INSTANCE.getObjectPreliminaryOrderPart(model.root)), order);
  }
}
