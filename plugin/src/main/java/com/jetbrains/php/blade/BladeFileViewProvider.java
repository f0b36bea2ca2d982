/*
 * Supplies the three PSI trees that one Blade document is parsed into: the Blade base tree, a
 * template data tree (Blade's HTML unless the project maps the file to another language), and a
 * PHP tree. createFile builds each tree with that language's parser definition. The data and PHP
 * files get a TemplateDataElementType as content type, so each parses only the text of its own
 * token type, and Blade's outer elements take the place of the rest. The data language is fixed at
 * construction and carried into copies by cloneInner. findCorrespondingPsiElement maps an offset
 * in one of these trees to the element at that offset in another.
 */
package com.jetbrains.php.blade;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.LanguageSubstitutors;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.jetbrains.php.blade.html.BladeHTMLLanguage;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.lang.PhpLanguage;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeFileViewProvider extends MultiplePsiFilesPerDocumentFileViewProvider implements TemplateLanguageFileViewProvider {
  private final Language myTemplateDataLanguage;

  public BladeFileViewProvider(final PsiManager manager, final VirtualFile virtualFile, final boolean physical) {
    super(manager, virtualFile, physical);
    final Language language = getTemplateDataLanguage(virtualFile, manager.getProject());
    // A mapping to another template language is replaced by plain text; any other language goes
    // through the registered substitutors for this file and project.
    myTemplateDataLanguage = language instanceof TemplateLanguage ? PlainTextLanguage.INSTANCE :
                             LanguageSubstitutors.INSTANCE.substituteLanguage(language, virtualFile, manager.getProject());
  }

  /**
   * Takes an already resolved data language, so cloneInner's copy keeps it without reading the
   * mappings again.
   */
  public BladeFileViewProvider(final PsiManager manager, final VirtualFile virtualFile, final boolean physical, final Language templateDataLanguage) {
    super(manager, virtualFile, physical);
    myTemplateDataLanguage = templateDataLanguage;
  }

  public static Language getTemplateDataLanguage(final VirtualFile virtualFile, final Project project) {
    final Language language = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
    // With no per-file template data mapping, the data layer is Blade's HTML.
    return language == null ? BladeHTMLLanguage.INSTANCE : language;
  }


  public
  @NotNull
  Language getBaseLanguage() {
    return BladeLanguage.INSTANCE;
  }

  public
  @NotNull
  Language getTemplateDataLanguage() {
    return myTemplateDataLanguage;
  }

  public
  @NotNull
  Set<Language> getLanguages() {
    // Blade, the data language and PHP are all listed; if the data language were PHP, the set
    // would hold two members.
    return new THashSet(Arrays.asList(BladeLanguage.INSTANCE, getTemplateDataLanguage(), PhpLanguage.INSTANCE));
  }

  protected MultiplePsiFilesPerDocumentFileViewProvider cloneInner(final VirtualFile fileCopy) {
    // The copy is non-physical and reuses this provider's data language.
    return new BladeFileViewProvider(getManager(), fileCopy, false, myTemplateDataLanguage);
  }

  protected
  @Nullable
  PsiFile createFile(
    @NotNull
    Language lang
  ) {
    // A language without a parser definition gets no file.
    final ParserDefinition parser = LanguageParserDefinitions.INSTANCE.forLanguage(lang);
    if (parser == null) return null;

    // Languages are compared by identity, which works because each language is a single registered
    // instance.
    if (lang == getTemplateDataLanguage()) {
      final PsiFileImpl file = (PsiFileImpl)parser.createFile(this);
      // Makes the data file see only TEMPLATE_HTML_TEXT tokens; all other text becomes outer
      // elements.
      file.setContentElementType(ourHtmlTemplateDataType);
      return file;
    }
    else if (lang == getBaseLanguage()) {
      return parser.createFile(this);

    }
    else if (lang == PhpLanguage.INSTANCE) {
      final PsiFileImpl file = (PsiFileImpl)parser.createFile(this);
      file.setContentElementType(ourPhpTemplateDataType);
      return file;
    }

    return null;
  }

  /**
   * Collects TEMPLATE_HTML_TEXT into the data-language tree, and its file language is the
   * provider's template data language by default.
   */
  private final static TemplateDataElementType ourHtmlTemplateDataType =
    new TemplateDataElementType("HTML TEMPLATE_DATA in Blade", BladeLanguage.INSTANCE,
                                BladeTokenTypes.TEMPLATE_HTML_TEXT, BladeElementTypes.BLADE_OUTER_TYPE) {
    };

  private final static TemplateDataElementType ourPhpTemplateDataType =
    new TemplateDataElementType("PHP TEMPLATE_DATA in Blade", BladeLanguage.INSTANCE,
                                BladeTokenTypes.TEMPLATE_PHP_TEXT, BladeElementTypes.BLADE_OUTER_TYPE) {
      // Without this override the PHP tree would be parsed in the provider's data language, the
      // same as the HTML tree.
      protected
      @NotNull
      Language getTemplateFileLanguage(final TemplateLanguageFileViewProvider viewProvider) {
        return PhpLanguage.INSTANCE;
      }
    };

  /**
   * Returns null when the element has no file, the file is not Blade-backed, or the provider has
   * no tree for newLanguage. All trees cover the same document text, so one offset holds in each
   * of them: offset 10 in the HTML tree looks up the leaf at offset 10 in the PHP tree.
   */
  public
  @Nullable
  static PsiElement findCorrespondingPsiElement(
    @NotNull
    PsiElement psiElementInOtherLanguage,
    int offset,
    Language newLanguage
  ) {
    final PsiFile oldPsiFile = psiElementInOtherLanguage.getContainingFile();
    if (oldPsiFile == null) {
      return null;
    }

    final FileViewProvider viewProvider = oldPsiFile.getViewProvider();
    if (!(viewProvider instanceof BladeFileViewProvider)) {
      return null;
    }

    final BladeFileViewProvider bladeFileViewProvider = (BladeFileViewProvider)viewProvider;

    PsiFile phpPsiFile = bladeFileViewProvider.getPsi(newLanguage);
    if (phpPsiFile == null) {
      return null;
    }

    return SingleRootFileViewProvider.findElementAt(phpPsiFile, offset);
  }
}
