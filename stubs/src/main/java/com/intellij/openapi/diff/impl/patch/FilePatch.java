// Stand-in for the IDE platform's FilePatch: the patch of one file.
package com.intellij.openapi.diff.impl.patch;

public abstract class FilePatch {
}
