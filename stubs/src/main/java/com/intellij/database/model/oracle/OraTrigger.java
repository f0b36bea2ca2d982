// Stand-in for the database plug-in's OraTrigger: a trigger of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicTrigger;

public interface OraTrigger extends BasicTrigger, OraSourceAware {
}
