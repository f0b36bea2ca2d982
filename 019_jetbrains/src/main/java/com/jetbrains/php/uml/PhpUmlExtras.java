/*
 * Supplies the diagram's extra behaviour: element providers for supertypes and implementations, a
 * drag-and-drop provider, the default add-element handler, and a flag that turns on
 * expand/collapse actions.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramElementsProvider;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.uml.providers.PhpImplementationsProvider;
import com.jetbrains.php.uml.providers.PhpSupersProvider;

public class PhpUmlExtras extends DiagramExtras<PsiElement> {
  /**
   * One drag-and-drop provider is shared by every instance; the providers array belongs to each
   * instance and is returned directly, so callers receive the same array each time.
   */
  private static final PhpDnDProvider dndProvider = new PhpDnDProvider();
  private final DiagramElementsProvider[] providers = {new PhpSupersProvider(), new PhpImplementationsProvider()};


  @Override
  public DiagramElementsProvider[] getElementsProviders() {
    return providers;
  }

  @Override
  public DiagramDnDProvider<PsiElement> getDnDProvider() {
    return dndProvider;
  }

  @Override
  public DiagramAddElementAction getAddElementHandler() {
    return DEFAULT_ADD_HANDLER;
  }

  @Override
  public boolean isExpandCollapseActionsImplemented() {
    return true;
  }
}
