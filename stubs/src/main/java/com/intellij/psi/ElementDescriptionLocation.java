// Stand-in for the IDE platform's ElementDescriptionLocation: the place an element's description is shown in.
package com.intellij.psi;

public abstract class ElementDescriptionLocation {
}
