// Stand-in for the IDE platform's DataIndexer: maps one input (a file's content) to index entries.
package com.intellij.util.indexing;

import java.util.Map;

@FunctionalInterface
public interface DataIndexer<Key, Value, Data> {
  Map<Key, Value> map(Data inputData);
}
