package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface PhpLibraryRootProvider {

    /**
     * An empty result means no root; the default provider throws instead.
     */
    @NotNull
    Optional<VirtualFile> getLibraryRoot(@NotNull Project project);

    /**
     * @return Whether this library root should be configured as a runtime library.
     */
    boolean isRuntime();

}
