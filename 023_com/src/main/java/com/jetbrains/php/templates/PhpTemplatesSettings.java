/*
 * Per-project settings that remember the extension last chosen when creating a PHP file or a PHP
 * class, kept in the workspace file by the platform's state persistence; both start at the PHP
 * file type's default extension.
 */
package com.jetbrains.php.templates;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.lang.PhpFileType;

@State(name = "PhpTemplates", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpTemplatesSettings implements PersistentStateComponent<PhpTemplatesSettings> {
    public String NEW_PHP_FILE_LAST_EXTENSION = PhpFileType.INSTANCE.getDefaultExtension();
    public String NEW_PHP_CLASS_LAST_EXTENSION = PhpFileType.INSTANCE.getDefaultExtension();

    @Override
    public PhpTemplatesSettings getState() {
        // Returning the instance itself lets the platform serialize the public fields directly.
        return this;
    }

    @Override
    public void loadState(final PhpTemplatesSettings state) {
        // Copies loaded values onto this live instance, so holders of the service see them.
        XmlSerializerUtil.copyBean(state, this);
    }

    public static PhpTemplatesSettings getInstance(Project project) {
        // Resolves the project-level service instance.
        return ServiceManager.getService(project, PhpTemplatesSettings.class);
    }
}
