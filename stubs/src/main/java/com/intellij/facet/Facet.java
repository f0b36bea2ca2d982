// Stand-in for the IDE platform's Facet: a feature switched on for one module, with its settings.
package com.intellij.facet;

import com.intellij.openapi.module.Module;

public class Facet<C extends FacetConfiguration> {
  private final FacetTypeId<?> myTypeId;
  private final Module myModule;
  private final String myName;
  private final C myConfiguration;

  public Facet(FacetTypeId<?> typeId, Module module, String name, C configuration) {
    myTypeId = typeId;
    myModule = module;
    myName = name;
    myConfiguration = configuration;
  }

  public FacetTypeId<?> getTypeId() {
    return myTypeId;
  }

  public Module getModule() {
    return myModule;
  }

  public String getName() {
    return myName;
  }

  public C getConfiguration() {
    return myConfiguration;
  }
}
