package com.intellij.database.datagrid.mutating;

/**
 * A column of a changed row as one query binds it; the row query data only carries these along.
 */
public class ColumnQueryData {
}
