// Stand-in for the IDE platform's IndexableSetOrigin: where a set of indexed roots comes from.
package com.intellij.util.indexing.roots.kind;

public interface IndexableSetOrigin {
}
