package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.lang.psi.elements.MethodReference;

/**
 * Encloses the argument in "(" and ")", so the column list stands in parentheses.
 */
public class ColumnsMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "(";
    }

    @Override
    public String getSuffix(MethodReference methodReference) {
        return ")";
    }

    @Override
    public String getMethodName() {
        return "columns";
    }
}
