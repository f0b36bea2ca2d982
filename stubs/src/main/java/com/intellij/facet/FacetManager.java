// Stand-in for the IDE platform's FacetManager: the facets of one module, kept in memory.
package com.intellij.facet;

import com.intellij.openapi.module.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Facets live only in memory here, one manager per module held weakly, unlike the platform's,
 * which saves them with the module.
 */
public class FacetManager {
  private static final Map<Module, FacetManager> ourManagers = new WeakHashMap<>();
  private final List<Facet<?>> myFacets = new ArrayList<>();

  public static synchronized FacetManager getInstance(Module module) {
    return ourManagers.computeIfAbsent(module, m -> new FacetManager());
  }

  @SuppressWarnings("unchecked")
  public synchronized <F extends Facet<?>> F getFacetByType(FacetTypeId<F> typeId) {
    for (Facet<?> facet : myFacets) {
      if (facet.getTypeId() == typeId) return (F)facet;
    }
    return null;
  }

  public synchronized ModifiableFacetModel createModifiableModel() {
    return new ModifiableFacetModel(this, myFacets);
  }

  synchronized void setFacets(List<Facet<?>> facets) {
    myFacets.clear();
    myFacets.addAll(facets);
  }
}
