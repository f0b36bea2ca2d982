// Stand-in for the IDE platform's DocumentationTarget: something the quick documentation popup can show.
package com.intellij.platform.backend.documentation;

public interface DocumentationTarget {
}
