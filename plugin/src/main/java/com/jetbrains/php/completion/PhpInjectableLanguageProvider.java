/*
 * Declares an extension point through which plugins supply lists of injectable languages for PHP.
 */
package com.jetbrains.php.completion;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.injection.Injectable;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Provides injectable languages for PHP.
 */
@ApiStatus.Internal
public interface PhpInjectableLanguageProvider {
    /**
     * Each registered implementation is found under this identifier.
     */
    ExtensionPointName<PhpInjectableLanguageProvider> EP_NAME =
            ExtensionPointName.create("com.jetbrains.php.injectableLanguageProvider");

    @NotNull
    List<Injectable> getInjectables();
}
