package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryAnalyzer;
import com.jetbrains.php.lang.psi.elements.MethodReference;

/**
 * Supplies the text placed before and after a builder call's argument, selected by the method name
 * it reports.
 */
public interface MethodHandler {
    // Handlers of the other version (set, update) work on the analysed query of the call's chain.
    default String getPrefix(MethodReference methodReference) { return getPrefix(JDbQueryAnalyzer.INSTANCE.doQuery(methodReference)); }

    default String getSuffix(MethodReference methodReference) { return getSuffix(JDbQueryAnalyzer.INSTANCE.doQuery(methodReference)); }

    default String getPrefix(JDatabaseQuery query) { return ""; }

    default String getSuffix(JDatabaseQuery query) { return ""; }

    String getMethodName();
}
