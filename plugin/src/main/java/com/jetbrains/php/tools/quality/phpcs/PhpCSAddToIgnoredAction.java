/*
 * Provides the PHP Code Sniffer variant of the shared add-to-ignored action, supplying the
 * project's PhpCSBlackList, the tool name, and a new PhpCSConfigurable settings form for the base
 * action to use.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolAddToIgnoredAction;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;

import org.jetbrains.annotations.NotNull;

public class PhpCSAddToIgnoredAction extends QualityToolAddToIgnoredAction {
    @Override
    @NotNull
    protected QualityToolBlackList getBlackList(Project project) {
        return PhpCSBlackList.getInstance(project);
    }

    @NotNull
    @Override
    protected String getToolName() {
        return "PHP Code Sniffer";
    }

    @NotNull
    @Override
    protected QualityToolProjectConfigurableForm getToolConfigurable(@NotNull Project project) {
        return new PhpCSConfigurable(project);
    }
}
