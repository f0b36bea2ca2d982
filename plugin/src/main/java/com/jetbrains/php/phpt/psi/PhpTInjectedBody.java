/*
 * Section body that can host injected language text; it adds no methods of its own.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.psi.PsiLanguageInjectionHost;

public interface PhpTInjectedBody extends PsiLanguageInjectionHost {

}
