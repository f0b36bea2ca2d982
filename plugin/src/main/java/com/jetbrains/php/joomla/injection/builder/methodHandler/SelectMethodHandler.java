/*
 * Supplies the text around a select call: "SELECT " before it, and after it the from part taken
 * from the analysed query chain, so the selected columns are followed by their table.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryAnalyzer;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;
import com.jetbrains.php.lang.psi.elements.MethodReference;

public class SelectMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "SELECT ";
    }

    @Override
    public String getSuffix(MethodReference methodReference) {
        JDbQueryAnalyzer instance = JDbQueryAnalyzer.INSTANCE;
        JDatabaseQuery jDatabaseQuery = instance.doQuery(methodReference);

        JDbQueryElement from = jDatabaseQuery.getFrom();

        // The space is added even when the chain has no from part, which leaves a suffix of a
        // single space.
        return " " + (from != null ? from.toString() : "");
    }

    @Override
    public String getMethodName() {
        return "select";
    }
}
