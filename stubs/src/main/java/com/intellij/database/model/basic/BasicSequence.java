// Stand-in for the database plug-in's BasicSequence: a sequence.
package com.intellij.database.model.basic;

import com.intellij.database.model.SequenceIdentity;

public interface BasicSequence extends BasicSchemaObject {
  default SequenceIdentity getSequenceIdentity() { return null; }
}
