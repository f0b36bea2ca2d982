/*
 * Reference-graph element for a PHP global variable. Its PHP element is narrowed to a Variable,
 * and by default it has no outgoing references.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpRefGlobalVariable extends PhpRefElement {

  @Override
  @Nullable
  Variable getPhpElement();

  @NotNull
  default Collection<RefElement> getOutReferences() {
    return ContainerUtil.emptyList();
  }
}
