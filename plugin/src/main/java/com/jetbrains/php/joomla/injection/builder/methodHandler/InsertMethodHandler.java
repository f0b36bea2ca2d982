/*
 * Supplies the text around an insert call: "INSERT INTO " before it, and after it the column list
 * found by analysing the whole query chain that the call belongs to.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryAnalyzer;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;
import com.jetbrains.php.lang.psi.elements.MethodReference;

public class InsertMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "INSERT INTO ";
    }

    @Override
    public String getSuffix(MethodReference methodReference) {
        JDbQueryAnalyzer instance = JDbQueryAnalyzer.INSTANCE;
        JDatabaseQuery jDatabaseQuery = instance.doQuery(methodReference);

        JDbQueryElement columns = jDatabaseQuery.getColumns();
        // A leading space always separates the table from the columns; when the chain has no
        // columns part, the suffix is just that one space.
        return " " + (columns != null ? columns.toString() : "");
    }

    @Override
    public String getMethodName() {
        return "insert";
    }
}
