/*
 * Represents a diagram edge linking two PHP class nodes with a given relationship kind, adding
 * nothing beyond the base edge class.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpUmlEdge extends DiagramEdgeBase<PhpClass> {

	/**
	 * Only the relationship is marked non-null; the endpoints are handed to the base constructor
	 * as given.
	 */
	public PhpUmlEdge(DiagramNode<PhpClass> from, DiagramNode<PhpClass> to, @NotNull DiagramRelationshipInfo relationship) {
		super(from, to, relationship);
	}
}
