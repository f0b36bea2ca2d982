// Stand-in for the database plug-in's DatabaseDialect: a server dialect as the plug-in's editors and generators use it.
package com.intellij.database.dialects;

public interface DatabaseDialect extends DatabaseDialectEx {
}
