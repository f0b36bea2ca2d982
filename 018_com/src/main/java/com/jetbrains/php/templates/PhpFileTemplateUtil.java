/*
 * Creates PHP files from the IDE's internal file templates and lists the file extensions mapped to
 * the PHP file type. createPhpFileFromInternalTemplate first fills the caller's properties through
 * fillDefaultProperties. It then renders the template text with them and parses that text into a
 * new PsiFile. The directory argument is used only to compute properties; the file is built from
 * text and is not placed into that directory here.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFileTemplateUtil {

  /**
   * Names looked up with FileTemplateManager.getInternalTemplate, so each must match an internal
   * template registered with the IDE.
   */
  public static final String INTERNAL_PHP_FILE_TEMPLATE_NAME = "PHP File";
  public static final String INTERNAL_PHP_CLASS_TEMPLATE_NAME = "PHP Class";
  public static final String INTERNAL_PHP_INTERFACE_TEMPLATE_NAME = "PHP Interface";
  public static final String INTERNAL_PHP_TRAIT_TEMPLATE_NAME = "PHP Trait";
  public static final String INTERNAL_PHPUNIT_TEST = "PHPUnit Test";
  public static final String ATTRIBUTE_NAMESPACE = "NAMESPACE";
  
  /**
   * Only static members; no instances.
   */
  private PhpFileTemplateUtil() {
  }
  
  /**
   * Creates an empty PHP script from internal template.
   *
   * @param project to create a new file in (same project as directory is in)
   * @param directory to create a new file in
   * @param templateName internal template-name
   * @param properties to be used when generating from file-template
   * @param fileName PsiFile-name
   * @return the created PsiFile
   */
  @Nullable
  public static PsiFile createPhpFileFromInternalTemplate(@NotNull final Project project,
                                                          @NotNull final PsiDirectory directory,
                                                          @NotNull String templateName,
                                                          @NotNull final Properties properties,
                                                          @NotNull final String fileName)
    throws IOException
  {
    PsiFile createdFile = null;

    // get file-template
    
    final FileTemplate fileTemplate = FileTemplateManager.getInstance().getInternalTemplate(templateName);
  
    // set default properties (existing properties with the same keys are overwritten)
  
    fillDefaultProperties(properties, directory);
  
    // create file from template
    
    final String fileText = fileTemplate.getText(properties);
    // The file name decides which file type parses the text, so it should carry a PHP extension.
    createdFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, fileText);
    
    // reformat code if enabled
    
    if (fileTemplate.isReformatCode()) {
      // Reformatting edits the created file in place, so the returned file carries the formatted
      // text.
      final CodeStyleManager codeStylist = CodeStyleManager.getInstance(project);
      codeStylist.reformat(createdFile);
    }
    
    return createdFile;
  }
  
  /**
   * Fills props in place in two passes: the IDE's default properties for the directory's project
   * first, then every registered DefaultTemplatePropertiesProvider in extension order. A later
   * step overwrites an earlier one on the same key, so providers win over defaults and both win
   * over values the caller set.
   */
  public static void fillDefaultProperties(Properties props, PsiDirectory directory) {
    final FileTemplateManager templateManager = FileTemplateManager.getInstance();
  
    final Properties hardCodedProperties = templateManager.getDefaultProperties(directory.getProject());
    for (Object propertyKey : hardCodedProperties.keySet()) {
      props.setProperty((String) propertyKey, hardCodedProperties.getProperty((String) propertyKey));
    }
  
    final DefaultTemplatePropertiesProvider[] propertiesProviders = Extensions.getExtensions(DefaultTemplatePropertiesProvider.EP_NAME);
    for (DefaultTemplatePropertiesProvider provider : propertiesProviders) {
      provider.fillProperties(directory, props);
    }
  }

  /**
   * Only extension-based associations are collected; patterns of other matcher types are skipped.
   * For example, associations "*.php" and "*.inc" give {"php", "inc"}, and an empty array comes
   * back if none are extension matchers.
   */
  public static String[] getRegisteredPhpFileExtensions() {
    ArrayList<String> phpTypes = new ArrayList<String>();
    for (FileNameMatcher fileNameMatcher : FileTypeManager.getInstance().getAssociations(PhpFileType.INSTANCE)) {
      if (fileNameMatcher instanceof ExtensionFileNameMatcher) {
        phpTypes.add(((ExtensionFileNameMatcher)fileNameMatcher).getExtension());
      }
    }
    return ArrayUtil.toStringArray(phpTypes);
  }
}
