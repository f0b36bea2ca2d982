/*
 * Holds the clauses of one query-builder statement, each as a JDbQueryElement, plus a list of
 * joins and a statement kind. The object is a mutable bag: callers fill it through the setters,
 * and JoomlaInjectionInternalFragmentSubstProvider reads it back to rebuild the SQL around an
 * injected fragment. Every single clause and the kind stay null until set.
 */
package com.jetbrains.php.joomla.injection.builder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class JDatabaseQuery {

  /**
   * Statement kinds that can be recorded with setType; the class itself never derives a kind from
   * its clauses.
   */
  public enum TYPE {
    ELEMENT, SELECT, INSERT, DELETE, UPDATE, CALL, EXEC
  }

  private JDbQueryElement from;
  private JDbQueryElement order;
  private JDbQueryElement columns;
  private JDbQueryElement insert;
  private JDbQueryElement select;
  private JDbQueryElement values;
  private JDbQueryElement delete;
  private JDbQueryElement where;
  private JDbQueryElement group;
  private JDbQueryElement update;
  private JDbQueryElement set;
  /**
   * Created once and never replaced, so getJoins never returns null; an empty list means no joins
   * were added, and addJoin keeps duplicates in call order.
   */
  private final List<JDbQueryElement> join = new ArrayList<>();

  private JDatabaseQuery.TYPE type;

  public void addJoin(JDbQueryElement element) {
    join.add(element);
  }

  /**
   * Returns the internal list itself, so changes made through it are seen by this query.
   */
  public List<JDbQueryElement> getJoins() {
    return join;
  }

  public @Nullable JDbQueryElement getFrom() {
    return from;
  }


  public @Nullable JDbQueryElement getSelect() {
    return select;
  }

  public void setSelect(JDbQueryElement select) {
    this.select = select;
  }

  public void setFrom(JDbQueryElement from) {
    this.from = from;
  }

  public @Nullable JDbQueryElement getColumns() {
    return columns;
  }


  public void setColumns(JDbQueryElement columns) {
    this.columns = columns;
  }

  public JDatabaseQuery.TYPE getType() {
    return type;
  }

  public void setType(JDatabaseQuery.TYPE type) {
    this.type = type;
  }

  public @Nullable JDbQueryElement getInsert() {
    return insert;
  }

  public void setInsert(JDbQueryElement insert) {
    this.insert = insert;
  }

  /**
   * Also null until setValues is called, though unannotated; the same holds for getSet.
   */
  public JDbQueryElement getValues() {
    return values;
  }

  public void setValues(JDbQueryElement values) {
    this.values = values;
  }

  public @Nullable JDbQueryElement getDelete() {
    return delete;
  }

  public void setDelete(JDbQueryElement delete) {
    this.delete = delete;
  }

  public @Nullable JDbQueryElement getWhere() {
    return where;
  }

  public void setWhere(JDbQueryElement where) {
    this.where = where;
  }

  public @Nullable JDbQueryElement getOrder() {
    return order;
  }

  public void setOrder(JDbQueryElement order) {
    this.order = order;
  }

  public @Nullable JDbQueryElement getGroup() {
    return group;
  }

  public void setGroup(JDbQueryElement group) {
    this.group = group;
  }


  public @Nullable JDbQueryElement getUpdate() {
    return update;
  }

  public void setUpdate(JDbQueryElement update) {
    this.update = update;
  }

  public JDbQueryElement getSet() {
    return set;
  }

  public void setSet(JDbQueryElement set) {
    this.set = set;
  }

  @Override
  public String toString() {
    return "JDatabaseQuery{" +
           "from=" + from +
           ", columns=" + columns +
           ", insert=" + insert +
           ", select=" + select +
           ", values=" + values +
           ", delete=" + delete +
           ", where=" + where +
           ", join=" + join +
           ", type=" + type +
           ", group=" + group +
           ", update=" + update +
           ", set=" + set +
           '}';
  }
}
