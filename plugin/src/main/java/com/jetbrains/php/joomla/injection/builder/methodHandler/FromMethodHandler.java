/*
 * Supplies "SELECT * FROM " as the prefix and an empty suffix for the from method, so a bare from
 * call reads as a SELECT of every column.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.lang.psi.elements.MethodReference;

public class FromMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "SELECT * FROM ";
    }

    @Override
    public String getSuffix(MethodReference methodReference) {
        return "";
    }

    @Override
    public String getMethodName() {
        return "from";
    }
}
