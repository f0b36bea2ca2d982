// Stand-in for the IDE platform's ArrangementSettingsToken: a named value in arrangement rules (type, modifier, order...).
package com.intellij.psi.codeStyle.arrangement.std;

import org.jetbrains.annotations.NotNull;

/**
 * Tokens are equal, hashed and sorted by id alone; the representation value serves only as their
 * toString text.
 */
public class ArrangementSettingsToken implements Comparable<ArrangementSettingsToken> {
  private final String myId;
  private final String myRepresentationValue;

  public ArrangementSettingsToken(@NotNull String id, @NotNull String representationValue) {
    myId = id;
    myRepresentationValue = representationValue;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getRepresentationValue() {
    return myRepresentationValue;
  }

  @Override
  public int compareTo(@NotNull ArrangementSettingsToken o) {
    return myId.compareTo(o.myId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ArrangementSettingsToken && myId.equals(((ArrangementSettingsToken)o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myRepresentationValue;
  }
}
