// Stand-in for the database plug-in's H2Index: a index of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicIndex;

public interface H2Index extends BasicIndex {
}
