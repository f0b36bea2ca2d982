// Stand-in for the database plug-in's SybaseTrigger: a trigger of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicTrigger;

public interface SybaseTrigger extends BasicTrigger {
}
