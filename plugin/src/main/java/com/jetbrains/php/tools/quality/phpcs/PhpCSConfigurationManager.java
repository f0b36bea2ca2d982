/*
 * Manages Code Sniffer tool configurations, persisted at application level in php.xml, by filling
 * in the PHP-specific pieces of the generic quality-tool configuration manager. The constructor
 * always binds the application-level PhpCSConfigurationBaseManager and binds the project-level one
 * only when a project is given. The remaining methods return the tool name, the XML key names, a
 * fresh default local configuration, the optional provider found through the extension point, and
 * a local configuration deserialized from XML.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpCodeSniffer", storages = {@Storage(file = "$APP_CONFIG$/php.xml") })
public class PhpCSConfigurationManager extends QualityToolConfigurationManager<PhpCSConfiguration> {
    private static final String PHP_CODE_SNIFFER_PATH = "phpCodeSnifferPath";
    private static final String CODE_SNIFFER = "Code Sniffer";
    private static final String ROOT_NAME = "phpcs_settings";
    public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;
    public static String CUSTOM_CODING_STANDARD = "Custom";
    public static String STANDARDS_SEPARATOR = ";";

    public PhpCSConfigurationManager(@Nullable Project project) {
        super(project);
        // With a null project, myProjectManager is not assigned here, so only the
        // application-level store is set up.
        if (project != null) myProjectManager = project.getService(PhpCSConfigurationBaseManager.class);
        myApplicationManager = ApplicationManager.getApplication().getService(PhpCSConfigurationBaseManager.class);
    }

    public static PhpCSConfigurationManager getInstance() {
        return ServiceManager.getService(PhpCSConfigurationManager.class);
    }

    // Project-scoped lookup, unlike the no-argument getInstance, which asks the application-level
    // service registry.
    public static PhpCSConfigurationManager getInstance(@NotNull Project project) {
        return project.getService(PhpCSConfigurationManager.class);
    }

    

    @NotNull
    protected PhpCSConfiguration createLocalSettings() {
        return new PhpCSConfiguration();
    }

    @NotNull
    @Override
    public String getQualityToolName() {
        return CODE_SNIFFER;
    }

    @NotNull
    protected String getOldStyleToolPathName() {
        return PHP_CODE_SNIFFER_PATH;
    }

    @NotNull
    protected String getConfigurationRootName() {
        return ROOT_NAME;
    }

    @Nullable
    protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
        return PhpCSConfigurationProvider.getInstances();
    }

    // Builds a new PhpCSConfiguration from the element's XML through the platform's XML bean
    // binding.
    @Nullable
    protected PhpCSConfiguration loadLocal(Element element) {
        return XmlSerializer.deserialize(element, PhpCSConfiguration.class);
    }
}
