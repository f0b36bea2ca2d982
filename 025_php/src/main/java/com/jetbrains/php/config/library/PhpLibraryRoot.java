/*
 * Declares an extension point whose beans, filled from plugin XML attributes, each supply a PHP
 * library root through a provider. getProvider builds that provider lazily: either the class named
 * by the implementation attribute, created through the application's container, or a built-in
 * provider that resolves path as a resource and requires it to be a directory.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.AbstractExtensionPointBean;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.Attribute;

import java.net.URL;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * This extension point represents an additional files source for PHP libraries.
 */
public class PhpLibraryRoot extends AbstractExtensionPointBean {

    public static final ExtensionPointName<PhpLibraryRoot> EP_NAME = ExtensionPointName.create("com.jetbrains.php.libraryRoot");

    @Attribute("path")
    public String path;

    @Attribute("runtime")
    public boolean runtime;

    @Attribute("implementation")
    public String implementationClass;

    /**
     * The value is cached after the first successful compute, so every later getProvider call
     * returns the same provider instance.
     */
    private final AtomicNotNullLazyValue<PhpLibraryRootProvider> myInstanceHolder =
            new AtomicNotNullLazyValue<PhpLibraryRootProvider>() {
                @Override
                protected @NotNull PhpLibraryRootProvider compute() {
                    if (implementationClass == null) {
                        return new MyPhpLibraryRootProvider();
                    }

                    try {
                        // A class that cannot be found is rethrown unchecked, so getProvider fails
                        // with a RuntimeException wrapping the ClassNotFoundException.
                        return instantiate(implementationClass, ApplicationManager.getApplication().getPicoContainer());
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            };

    public @NotNull PhpLibraryRootProvider getProvider() {
        return myInstanceHolder.getValue();
    }

    /**
     * Default provider, used when no implementation is given: resolves {@link #path} as a resource directory.
     */
    private class MyPhpLibraryRootProvider implements PhpLibraryRootProvider {

        @Override
        public @NotNull Optional<VirtualFile> getLibraryRoot(@NotNull Project project) {
            // In unit test mode the path resolves against this class's own loader, otherwise
            // against the declaring plugin's loader, so path must be a resource visible to that
            // loader.
            URL url = ApplicationManager.getApplication().isUnitTestMode()
                    ? PhpLibraryRoot.class.getResource(path)
                    : PhpLibraryRoot.this.getLoaderForClass().getResource(path);
            // This provider never returns an empty Optional: a missing resource, a missing virtual
            // file or a non-directory each throw instead.
            if (url == null) {
                throw new IllegalArgumentException("Please provide either a valid path or an appropriate implementation");
            }
            VirtualFile libraryRoot = VfsUtil.findFileByURL(url);
            if (libraryRoot == null) {
                throw new IllegalArgumentException("Please provide either a valid path or an appropriate implementation");
            }
            if (libraryRoot.isDirectory()) {
                return Optional.of(libraryRoot);
            } else {
                throw new IllegalArgumentException("Library root must be a directory");
            }
        }

        @Override
        public boolean isRuntime() {
            // Mirrors the bean's runtime attribute, which stays false when the XML omits it.
            return runtime;
        }
    }

}
