// Stand-in for the IDE platform's DataIndexer: maps an indexed input to its keys and values.
package com.intellij.util.indexing;

import java.util.Map;

public interface DataIndexer<Key, Value, Data> {
  Map<Key, Value> map(Data inputData);
}
