// Stand-in for the database plug-in's BasicTrigger: a trigger.
package com.intellij.database.model.basic;

import com.intellij.database.model.TrigEvent;
import com.intellij.database.model.TrigTurn;

import java.util.Set;

/**
 * Triggers here default to enabled, no turn, no events.
 */
public interface BasicTrigger extends BasicMinorObject {
  default boolean isDisabled() { return false; }

  default TrigTurn getTurn() { return null; }

  default Set<TrigEvent> getEvents() { return Set.of(); }

  default BasicLikeTable getLikeTable() { return getParent() instanceof BasicLikeTable ? (BasicLikeTable)getParent() : null; }
}
