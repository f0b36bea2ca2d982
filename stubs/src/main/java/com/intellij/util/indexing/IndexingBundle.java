// Stand-in for the IDE platform's IndexingBundle: the texts of indexing progress, by key.
package com.intellij.util.indexing;

import java.text.MessageFormat;
import java.util.Map;

public final class IndexingBundle {
  private static final Map<String, String> TEXTS = Map.of(
    "indexable.files.provider.indexing.named.provider", "Indexing {0}",
    "indexable.files.provider.scanning.files.contributor", "Scanning {0}");

  private IndexingBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(TEXTS.getOrDefault(key, key), params);
  }
}
