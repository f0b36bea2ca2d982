package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.lang.psi.elements.MethodReference;

/**
 * Supplies the text placed before and after a builder call's argument, selected by the method name
 * it reports.
 */
public interface MethodHandler {
    String getPrefix(MethodReference methodReference);

    String getSuffix(MethodReference methodReference);

    String getMethodName();
}
