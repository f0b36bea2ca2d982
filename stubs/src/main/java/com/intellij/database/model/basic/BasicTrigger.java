// Stand-in for the database plug-in's BasicTrigger: a trigger.
package com.intellij.database.model.basic;

public interface BasicTrigger extends BasicMinorObject {
  default boolean isDisabled() { return false; }

  default BasicLikeTable getLikeTable() { return getParent() instanceof BasicLikeTable ? (BasicLikeTable)getParent() : null; }
}
