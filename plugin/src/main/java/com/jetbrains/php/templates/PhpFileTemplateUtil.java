/*
 * Builds PHP files from the IDE's internal file templates. The caller's Properties are filled with
 * the template manager's defaults and with values from every registered property provider. The
 * template is then rendered, optional extra content is appended, and the text is parsed into a PHP
 * PSI file, which is reformatted if the template asks for it. The class also holds shared template
 * names and attribute keys, a static override for the template manager, and a lookup of the file
 * extensions associated with the PHP file type.
 */
package com.jetbrains.php.templates;

import com.intellij.ide.fileTemplates.DefaultTemplatePropertiesProvider;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFileTemplateUtil {
    public static final String INTERNAL_PHP_FILE_TEMPLATE_NAME = "PHP File";
    public static final String INTERNAL_PHP_CLASS_TEMPLATE_NAME = "PHP Class";
    public static final String INTERNAL_PHP_INTERFACE_TEMPLATE_NAME = "PHP Interface";
    public static final String INTERNAL_PHP_TRAIT_TEMPLATE_NAME = "PHP Trait";

    public static final String INTERNAL_PHPUNIT_TEST = "PHPUnit Test";
    public static final String INTERNAL_PHPUNIT6_TEST = "PHPUnit 6 Test";
    public static final String INTERNAL_PHPSPEC_SPEC = "PHPSpec Specification";

    public static final String INTERNAL_CODECEPTION_CEST_TEST = "Codeception Functional Test";
    public static final String INTERNAL_CODECEPTION_UNIT_TEST = "Codeception Unit Test";

    /**
     * Namespace of the file
     */
    public static final String ATTRIBUTE_NAMESPACE = "NAMESPACE";
    /**
     * Non-qualified name of the tested class/interface/function/...
     */
    public static final String ATTRIBUTE_TESTED_NAME = "TESTED_NAME";
    /**
     * Namespace of the tested class/interface/function/...
     */
    public static final String ATTRIBUTE_TESTED_NAMESPACE = "TESTED_NAMESPACE";

    /**
     * Static override shared by every caller of this class. While it is null, each project's own
     * manager is used. A value set here stays in force until it is reset with null.
     */
    private static FileTemplateManager templateManager;

    public static void setTemplateManager(@Nullable FileTemplateManager templateManagerArg) {
        templateManager = templateManagerArg;
    }

    // Falls back to the project's manager unless one was set explicitly
    public static FileTemplateManager getTestTemplateManager(final Project project) {
        return templateManager == null ? FileTemplateManager.getInstance(project) : templateManager;
    }

    private PhpFileTemplateUtil() {
    }

    @Nullable
    public static PsiFile createPhpFileFromInternalTemplate(@NotNull final Project project, @NotNull final PsiDirectory directory,
                                                            @NotNull final String templateName, @NotNull final Properties properties,
                                                            @NotNull final String fileName) throws IOException {
        // Passes an empty content string, so the rendered template text is used unchanged.
        return createPhpFileFromInternalTemplate(project, getTestTemplateManager(project), directory, templateName, properties, fileName, "");
    }

    @Nullable
    public static PsiFile createPhpFileFromInternalTemplate(@NotNull final Project project, @NotNull final FileTemplateManager templateManager,
                                                            @NotNull final PsiDirectory directory, @NotNull final String templateName,
                                                            @NotNull final Properties properties, @NotNull final String fileName,
                                                            @NotNull final String content) throws IOException {
        final FileTemplate fileTemplate = templateManager.getInternalTemplate(templateName);

        // Defaults must be in place before getText renders the template. They are written into the
        // caller's own Properties object, which the caller therefore sees changed afterwards.
        fillDefaultProperties(templateManager, properties, directory);
        final String fileTemplateText = fileTemplate.getText(properties);
        // Extra content follows the template after one space. For example, template text "<?php"
        // with content "class A {}" gives "<?php class A {}".
        final String fileText = fileTemplateText + (content.isEmpty() ? "" : " " + content);

        // The file exists only in memory and is not added to the directory here. The directory is
        // used only by the property providers during fillDefaultProperties.
        final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(fileName, PhpLanguage.INSTANCE, fileText, true, false);
        // Formatting is applied only when the template's reformat flag is set. Otherwise the text
        // stays exactly as rendered.
        if (fileTemplate.isReformatCode()) {
            CodeStyleManager.getInstance(project).reformat(file);
        }
        return file;
    }

    public static void fillDefaultProperties(@NotNull FileTemplateManager templateManager, @NotNull Properties props, @NotNull PsiDirectory directory) {
        final Properties hardCodedProperties = templateManager.getDefaultProperties();

        // Every default replaces a caller value stored under the same key, so callers cannot
        // pre-set these keys.
        for (Object propertyKey : hardCodedProperties.keySet()) {
            props.setProperty((String) propertyKey, hardCodedProperties.getProperty((String) propertyKey));
        }

        // Providers run after the defaults and receive the target directory, so any value they set
        // wins over both the defaults and the caller's values.
        final DefaultTemplatePropertiesProvider[] providers =
                Extensions.getExtensions(DefaultTemplatePropertiesProvider.EP_NAME);
        for (DefaultTemplatePropertiesProvider provider : providers) {
            provider.fillProperties(directory, props);
        }
    }

    public static String[] getRegisteredPhpFileExtensions() {
        ArrayList<String> phpTypes = new ArrayList<String>();
        // Only extension-based associations add an entry. Other matcher kinds, such as exact file
        // names, are skipped, so the array can be empty.
        for(FileNameMatcher fileNameMatcher: FileTypeManager.getInstance().getAssociations(PhpFileType.INSTANCE)) {
            if (fileNameMatcher instanceof ExtensionFileNameMatcher) {
                phpTypes.add(((ExtensionFileNameMatcher) fileNameMatcher).getExtension());
            }
        }
        return ArrayUtil.toStringArray(phpTypes);
    }
}
