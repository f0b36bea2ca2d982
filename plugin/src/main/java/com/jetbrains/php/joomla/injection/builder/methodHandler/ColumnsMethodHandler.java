package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.lang.psi.elements.MethodReference;

/**
 * Adds nothing before the argument and closes it with ")", so the column list ends in a
 * parenthesis.
 */
public class ColumnsMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "";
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
