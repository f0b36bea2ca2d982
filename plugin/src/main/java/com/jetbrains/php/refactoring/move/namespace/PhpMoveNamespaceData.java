/*
 * Holds one namespace declaration together with the namespace name and directory suggested for it,
 * and a flag that marks it to be left in place. The constructor always starts with the flag
 * cleared; afterwards only the directory and the flag can be changed.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpMoveNamespaceData {
  private PhpNamespace myNamespace;
  private String myNewNamespaceName;
  private String myNewDirectory;
  /**
   * Cleared by the constructor and changed only through the setter below.
   */
  private boolean myDoNotMove;

  public PhpMoveNamespaceData(@NotNull PhpNamespace namespace, @NotNull String newNamespaceName, @NotNull String newDirectory) {
    myDoNotMove = false;
    myNamespace = namespace;
    myNewNamespaceName = newNamespaceName;
    myNewDirectory = newDirectory;
  }

  public PhpNamespace getNamespace() {
    return myNamespace;
  }

  public String getNewNamespaceName() {
    return myNewNamespaceName;
  }

  public String getNewDirectory() {
    return myNewDirectory;
  }

  public void setNewDirectory(String newDirectory) {
    myNewDirectory = newDirectory;
  }

  public boolean isDoNotMove() {
    return myDoNotMove;
  }

  public void setDoNotMove(boolean doNotMove) {
    myDoNotMove = doNotMove;
  }
}
