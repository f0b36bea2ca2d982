// Stand-in for the database plug-in's DasType: the type the SQL support gives an expression.
package com.intellij.database.types;

public interface DasType {
}
