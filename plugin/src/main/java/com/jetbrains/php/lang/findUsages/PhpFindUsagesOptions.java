/*
 * Find-usages options with one PHP flag for method searches.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PhpFindUsagesOptions extends FindUsagesOptions {

    /**
     * When true, the handler also reports overriding declarations.
     */
    public boolean isOverridingMethods = false;

    public PhpFindUsagesOptions(@NotNull Project project) {
        super(project);
    }
}
