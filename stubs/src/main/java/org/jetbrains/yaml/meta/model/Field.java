// Stand-in for the YAML plug-in's Field: one key of a schema class, with the type of its value for
// each shape the value may take (plain value, list item, mapping).
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

import java.util.EnumMap;
import java.util.Map;

public class Field {
  public enum Relation {SCALAR_VALUE, SEQUENCE_ITEM, OBJECT_CONTENTS}

  private final String myName;
  private final YamlMetaType myDefaultType;
  private final Map<Relation, YamlMetaType> myRelationTypes = new EnumMap<>(Relation.class);
  private Relation myDefaultRelation;
  private boolean myMany;
  private boolean myRequired;
  private boolean myAnyNameAllowed;

  public Field(@NotNull String name, @NotNull YamlMetaType defaultType) {
    myName = name;
    myDefaultType = defaultType;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull Field withMultiplicityMany() {
    myMany = true;
    return this;
  }

  public boolean isMany() {
    return myMany;
  }

  public @NotNull Field setRequired() {
    myRequired = true;
    return this;
  }

  public boolean isRequired() {
    return myRequired;
  }

  public @NotNull Field withAnyNameAllowed() {
    myAnyNameAllowed = true;
    return this;
  }

  public boolean isAnyNameAllowed() {
    return myAnyNameAllowed;
  }

  public @NotNull Field withDefaultRelation(@NotNull Relation relation) {
    myDefaultRelation = relation;
    return this;
  }

  public @NotNull Field withRelationSpecificType(@NotNull Relation relation, @NotNull YamlMetaType type) {
    myRelationTypes.put(relation, type);
    return this;
  }

  /** The shape a value takes when nothing else is said: a list for many, else by the type. */
  public @NotNull Relation getDefaultRelation() {
    if (myDefaultRelation != null) return myDefaultRelation;
    if (myMany) return Relation.SEQUENCE_ITEM;
    return myDefaultType instanceof YamlScalarType ? Relation.SCALAR_VALUE : Relation.OBJECT_CONTENTS;
  }

  /** The type of the value in the given shape, or null when the key takes no value of that shape. */
  public YamlMetaType getType(@NotNull Relation relation) {
    YamlMetaType specific = myRelationTypes.get(relation);
    if (specific != null) return specific;
    return relation == getDefaultRelation() ? myDefaultType : null;
  }
}
