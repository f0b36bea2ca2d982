package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.DiagramRelationshipInfoAdapter;
import com.intellij.diagram.presentation.DiagramLineType;

/**
 * The kinds of edges in a PHP class diagram: a class extending a class, an interface extending an
 * interface, a class implementing an interface, and a class using a trait.
 */
public final class PhpUmlRelationships {
  public static final DiagramRelationshipInfo GENERALIZATION =
    new DiagramRelationshipInfoAdapter("GENERALIZATION", DiagramLineType.SOLID, DiagramRelationshipInfo.DELTA, DiagramRelationshipInfo.NONE);
  public static final DiagramRelationshipInfo INTERFACE_GENERALIZATION =
    new DiagramRelationshipInfoAdapter("INTERFACE_GENERALIZATION", DiagramLineType.SOLID, DiagramRelationshipInfo.DELTA, DiagramRelationshipInfo.NONE);
  public static final DiagramRelationshipInfo REALIZATION =
    new DiagramRelationshipInfoAdapter("REALIZATION", DiagramLineType.DASHED, DiagramRelationshipInfo.DELTA, DiagramRelationshipInfo.NONE);
  public static final DiagramRelationshipInfo INCLUDE =
    new DiagramRelationshipInfoAdapter("INCLUDE", DiagramLineType.DOTTED, DiagramRelationshipInfo.ANGLE, DiagramRelationshipInfo.NONE);

  private PhpUmlRelationships() {
  }
}
