// Stand-in for the IDE platform's FacetsProvider: the facets of the modules being configured.
package com.intellij.openapi.roots.ui.configuration;

public interface FacetsProvider {
}
