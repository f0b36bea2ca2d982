/*
 * Supplies the diagram's extra behaviour for PHP classes: the supers and implementations element
 * providers, a drag-and-drop provider, and the framework's default handler for adding elements.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramElementsProvider;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.uml.providers.PhpImplementationsProvider;
import com.jetbrains.php.uml.providers.PhpSupersProvider;

public class PhpUmlExtras extends DiagramExtras<PhpClass> {

  /**
   * Created for each extras instance, whereas the drag-and-drop provider is static and shared by
   * all of them.
   */
  private final DiagramElementsProvider[] providers = new DiagramElementsProvider[] {
    new PhpSupersProvider(),
    new PhpImplementationsProvider()
  };

  private static final PhpDnDProvider dndProvider = new PhpDnDProvider();

  @Override
  public DiagramElementsProvider[] getElementsProviders() {
    return providers;
  }

  @Override
  public DiagramDnDProvider<PhpClass> getDnDProvider() {
    return dndProvider;
  }

  @Override
  public DiagramAddElementAction getAddElementHandler() {
    return DEFAULT_ADD_HANDLER;
  }
}
