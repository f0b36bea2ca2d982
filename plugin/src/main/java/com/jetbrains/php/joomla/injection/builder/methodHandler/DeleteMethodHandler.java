/*
 * Supplies the prefix "DELETE " and an empty suffix for calls handled under the method name
 * delete, so the injected text reads as a DELETE statement.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.lang.psi.elements.MethodReference;

public class DeleteMethodHandler implements MethodHandler {
    @Override
    public String getPrefix(MethodReference methodReference) {
        return "DELETE ";
    }

    @Override
    public String getSuffix(MethodReference methodReference) {
        return "";
    }

    @Override
    public String getMethodName() {
        return "delete";
    }
}
