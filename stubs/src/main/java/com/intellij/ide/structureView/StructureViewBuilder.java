// Stand-in for the IDE platform's StructureViewBuilder: builds the structure view of a file.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
