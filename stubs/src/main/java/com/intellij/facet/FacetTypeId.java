// Stand-in for the IDE platform's FacetTypeId: the typed key a kind of module facet is found by.
package com.intellij.facet;

public final class FacetTypeId<F extends Facet<?>> {
  private final String myId;

  public FacetTypeId(String id) {
    myId = id;
  }

  @Override
  public String toString() {
    return myId;
  }
}
