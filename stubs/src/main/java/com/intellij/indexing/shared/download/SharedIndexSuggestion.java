// Stand-in for the IDE platform's SharedIndexSuggestion: one shared index that a suggester proposes to download.
package com.intellij.indexing.shared.download;

public interface SharedIndexSuggestion {
}
