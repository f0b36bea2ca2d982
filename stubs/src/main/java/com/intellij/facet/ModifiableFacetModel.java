// Stand-in for the IDE platform's ModifiableFacetModel: facets added or removed, applied on commit.
package com.intellij.facet;

import java.util.ArrayList;
import java.util.List;

public class ModifiableFacetModel {
  private final FacetManager myManager;
  private final List<Facet<?>> myFacets;

  ModifiableFacetModel(FacetManager manager, List<Facet<?>> facets) {
    myManager = manager;
    myFacets = new ArrayList<>(facets);
  }

  public void addFacet(Facet<?> facet) {
    myFacets.add(facet);
  }

  public void removeFacet(Facet<?> facet) {
    myFacets.remove(facet);
  }

  public void commit() {
    myManager.setFacets(myFacets);
  }
}
