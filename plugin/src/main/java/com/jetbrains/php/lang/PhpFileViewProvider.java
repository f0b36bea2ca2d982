/*
 * Builds the PHP view provider that keeps two trees over one file, one per language returned by
 * getLanguages, and the platform asks createFile for each of them. The template data language is
 * looked up once, when the public constructor runs, from the project's per-file mappings, with
 * HTML as the fallback. Copies made by cloneInner reuse that language instead of looking it up
 * again. The PHP tree is parsed as is, while the template data tree gets a content element type
 * that feeds only the HTML text to the template language's parser.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two trees over one PHP file: the PHP tree, and the tree of the text around the PHP code in the
 * file's template data language (HTML unless mapped otherwise).
 */
public class PhpFileViewProvider extends MultiplePsiFilesPerDocumentFileViewProvider implements TemplateLanguageFileViewProvider {
  /**
   * Shared by every provider: from the PHP lexer's tokens, only PhpTokenTypes.HTML text reaches
   * the template parser, and the PHP ranges become PHP_OUTER_TYPE elements.
   */
  private static final TemplateDataElementType ourTemplateDataType =
    new TemplateDataElementType("HTML TEMPLATE_DATA in PHP", PhpLanguage.INSTANCE, PhpTokenTypes.HTML, PhpElementTypes.PHP_OUTER_TYPE);

  /**
   * Fixed when the provider is built, so a mapping changed afterwards is not seen by this
   * instance.
   */
  private final Language myTemplateDataLanguage;

  public PhpFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled) {
    // Goes through the private constructor so that cloneInner can pass the language along without
    // another mapping lookup.
    this(manager, virtualFile, eventSystemEnabled, getTemplateDataLanguage(virtualFile, manager.getProject()));
  }

  private PhpFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled, @NotNull Language templateDataLanguage) {
    super(manager, virtualFile, eventSystemEnabled);
    myTemplateDataLanguage = templateDataLanguage;
  }

  /**
   * Example: a file with no mapping set gets HTML.
   */
  public static @NotNull Language getTemplateDataLanguage(@NotNull VirtualFile virtualFile, @NotNull Project project) {
    Language language = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
    return language == null ? StdFileTypes.HTML.getLanguage() : language;
  }

  @Override
  public @NotNull Language getBaseLanguage() {
    return PhpLanguage.INSTANCE;
  }

  @Override
  public @NotNull Language getTemplateDataLanguage() {
    return myTemplateDataLanguage;
  }

  @Override
  public @NotNull Set<Language> getLanguages() {
    // PHP comes first. If the mapped language were PHP itself, the set would hold one element.
    return new LinkedHashSet<>(List.of(PhpLanguage.INSTANCE, myTemplateDataLanguage));
  }

  @Override
  protected @NotNull MultiplePsiFilesPerDocumentFileViewProvider cloneInner(@NotNull VirtualFile fileCopy) {
    // The copy has events disabled and the same template data language as this provider.
    return new PhpFileViewProvider(getManager(), fileCopy, false, myTemplateDataLanguage);
  }

  @Override
  protected @Nullable PsiFile createFile(@NotNull Language lang) {
    ParserDefinition parser = LanguageParserDefinitions.INSTANCE.forLanguage(lang);
    // A language with no registered parser gets no file.
    if (parser == null) return null;
    if (lang == PhpLanguage.INSTANCE) {
      return parser.createFile(this);
    }
    if (lang == myTemplateDataLanguage) {
      // The cast relies on the parser returning a PsiFileImpl. Swapping the content type makes
      // this file parse through ourTemplateDataType rather than straight over the raw PHP text.
      PsiFileImpl file = (PsiFileImpl)parser.createFile(this);
      file.setContentElementType(ourTemplateDataType);
      return file;
    }
    // Languages outside getLanguages get no file.
    return null;
  }
}
