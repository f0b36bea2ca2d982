/*
 * Builds a Drupal module skeleton in a new project's base directory, taking the module name from
 * the directory name. The wizard's settings are stored in the project's Drupal data service first,
 * and the version read back from it picks the info file name and the classpath templates. The info
 * and .module files are written inside a write action and existing files are left untouched; once
 * the project is initialized, the file system is refreshed and both files are opened in the
 * editor.
 */
package com.jetbrains.php.drupal.generation;

import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalVersion;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import icons.DrupalIcons;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrupalProjectGenerator extends WebProjectTemplate<DrupalProjectGeneratorSettings> {

    @NonNls
    private static final String HELP_ID = "reference.drupal.module.reference";

    @Override
    @Nls
    @NotNull
    public String getName() {
        // The name and the description use the same message.
        return DrupalBundle.message("drupal.drupal.module");
    }

    @Override
    public String getDescription() {
        return DrupalBundle.message("drupal.drupal.module");
    }

    @Override
    public Icon getIcon() {
        return DrupalIcons.Drupal;
    }

    @Override
    @NotNull
    public WebProjectGenerator.GeneratorPeer<DrupalProjectGeneratorSettings> createPeer() {
        return new DrupalProjectPeer();
    }

    @Override
    public boolean isPrimaryGenerator() {
        // Marked as the primary generator only when running in PhpStorm.
        return PlatformUtils.isPhpStorm();
    }

    @Override
    public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir,
                                @NotNull final DrupalProjectGeneratorSettings settings, @NotNull Module module) {

        final DrupalDataService dataService = DrupalDataService.getInstance(project);
        // Must precede the getVersion calls below, which read the version from this stored state.
        dataService.setState(settings.getDrupalState());

        final String moduleName = baseDir.getName();

        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException from either file stops the remaining generation and is
                    // reported in an error dialog.
                    final DrupalVersion version = dataService.getVersion();
                    generateInfoFile(moduleName, version, baseDir);
                    generateModuleFile(moduleName, version, baseDir);
                }
                catch (IOException e) {
                    Messages.showErrorDialog(project, DrupalBundle.message("drupal.error.creating.drupal.module.0", e.getMessage()),
                            DrupalBundle.message("drupal.create.drupal.module"));
                }
                // The files were written through java.io, so the virtual file system is refreshed,
                // synchronously and recursively, to see them.
                baseDir.refresh(false, true);
            }
        });

        StartupManager.getInstance(project).runWhenProjectIsInitialized(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes again before lookup so the PSI layer can find the newly
                        // written files.
                        baseDir.getFileSystem().refresh(false);
                        // The info file name follows the version: ".info.yml" for EIGHT, ".info" otherwise.
                        final String infoSuffix = dataService.getVersion() == DrupalVersion.EIGHT ? ".info.yml" : ".info";
                        openFilesInEditor(project, baseDir, moduleName + infoSuffix, moduleName + ".module");
                    }
                });
            }
        });
    }

    private static void openFilesInEditor(Project project, @Nullable VirtualFile baseDir, @NonNls String... fileNames) {
        if (baseDir == null) {
            // With no base directory there is nothing to open.
            return;
        }
        final PsiDirectory psiBaseDir = PsiManager.getInstance(project).findDirectory(baseDir);
        if (psiBaseDir != null) {
            for (String fileName : fileNames) {
                final PsiFile psiFile = psiBaseDir.findFile(fileName);
                if (psiFile != null) {
                    // Only the last name requests focus, so with the info and .module names the
                    // .module file ends up focused.
                    psiFile.navigate(fileName == fileNames[fileNames.length - 1]);
                }
            }
        }
    }

    private static void generateInfoFile(String moduleName, DrupalVersion version, VirtualFile contentRoot) throws IOException {
        final String fileName;
        // Versions six and seven use a ".info" file and eight uses ".info.yml"; any other version
        // is rejected.
        switch (version) {
            case SIX:
                fileName = moduleName + ".info";
                break;
            case SEVEN:
                fileName = moduleName + ".info";
                break;
            case EIGHT:
                fileName = moduleName + ".info.yml";
                break;
            default:
                throw new IllegalArgumentException("Unsupported Drupal version: " + version);
        }

        final File targetFile = new File(contentRoot.getPath(), fileName);
        // An existing info file is kept as it is and no template is loaded.
        if (targetFile.exists()) {
            return;
        }

        String template = loadTemplate("module.info", version);
        String improvedModuleName = improveModuleName(moduleName);
        improvedModuleName = StringUtil.wordsToBeginFromUpperCase(improvedModuleName);

        if (!StringUtil.isEmpty(improvedModuleName)) {
            // The first "<Module name>" placeholder is replaced by the readable name; that name
            // holds only letters, digits and spaces, so replaceFirst treats none of its characters
            // specially.
            template = template.replaceFirst("<Module name>", improvedModuleName);
        }

        FileUtil.writeToFile(targetFile, template);
    }

    /**
     * Turns a directory name into words: "my_moduleName" gives "my Module Name", "mod2x" stays
     * "mod2x", and an empty name gives null.
     */
    private static String improveModuleName(String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }

        // Sized for the worst case, in which a space is inserted before each character.
        final StringBuilder sb = new StringBuilder(2 * name.length());
        boolean wasLowercaseLetter = false;
        boolean wasSpace = false;

        for (char c : name.toCharArray()) {
            // After a space, further separators are skipped.
            if (!Character.isLetterOrDigit(c)) {
                // A run of separators becomes a single space; a leading or trailing separator also
                // leaves a space.
                if (!wasSpace) {
                    sb.append(' ');
                }
                wasSpace = true;
                wasLowercaseLetter = false;
            }
            else if (Character.isDigit(c)) {
                sb.append(c);
                wasSpace = false;
                wasLowercaseLetter = false;
            }
            else {
                // A letter that follows a separator is uppercased.
                if (wasSpace) {
                    c = Character.toUpperCase(c);
                }

                // A camel-case boundary, lowercase followed by uppercase, gets a space, so
                // "moduleName" becomes "module Name".
                if (wasLowercaseLetter && Character.isUpperCase(c)) {
                    sb.append(' ').append(c);
                    wasSpace = false;
                    wasLowercaseLetter = false;
                }
                else {
                    sb.append(c);
                    wasSpace = false;
                    wasLowercaseLetter = Character.isLowerCase(c);
                }
            }
        }

        return sb.toString();
    }

    private static void generateModuleFile(String moduleName, DrupalVersion version, VirtualFile contentRoot) throws IOException {
        switch (version) {
            case SIX:
            case SEVEN:
            case EIGHT:
                // Every supported version uses the same ".module" file name and template name;
                // only the template's version suffix differs.
                String fileName= moduleName + ".module";
                copyIfNotExist(contentRoot, fileName, "module.module", version);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Drupal version: " + version);
        }
    }

    private static void copyIfNotExist(VirtualFile contentRoot, String fileName, @NonNls String templateName, DrupalVersion version) throws IOException {
        final File targetFile = new File(contentRoot.getPath(), fileName);
        // An existing file is never overwritten.
        if (targetFile.exists()) {
            return;
        }

        final String template = loadTemplate(templateName, version);
        FileUtil.writeToFile(targetFile, template);
    }

    private static String loadTemplate(@NonNls String name, DrupalVersion version) throws IOException {
        // The resource is looked up under the package path of DrupalBundle, as "/<package
        // path>/templates/<name>.<version number>.txt".
        final String resourceName = "/" + DrupalBundle.class.getPackage().getName().replace(".", "/")
                + "/templates/" + name + "." + version.getNumber() + ".txt";
        final InputStream in = DrupalBundle.class.getResourceAsStream(resourceName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        return FileUtil.loadTextAndClose(reader);
    }

    @Override
    @Nullable
    public String getHelpId() {
        // Points the wizard's help button at the Drupal module reference topic.
        return HELP_ID;
    }
}
