/*
 * Splits one Twig document into two PSI trees, one in TwigLanguage and one in a template-data
 * language. The data language comes from the project's template data mapping for the file and
 * defaults to HTML. It is fixed when the provider is built and then reused by getLanguages,
 * createFile and copies. createFile makes a parser-built file for each of the two languages and
 * marks the data file's content as TEMPLATE_DATA. For any other language it returns null.
 */
package com.jetbrains.twig;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutors;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TwigFileViewProvider extends MultiplePsiFilesPerDocumentFileViewProvider implements TemplateLanguageFileViewProvider {

    /**
     * Decided once at construction; both getLanguages and createFile compare against this value.
     */
    private final Language myTemplateDataLanguage;

    private static final THashSet<Language> ourRelevantLanguages = new THashSet<Language>(Arrays.<Language>asList(
            TwigLanguage.INSTANCE, StdFileTypes.HTML.getLanguage()
    ));

    public TwigFileViewProvider(final PsiManager manager, final VirtualFile file, final boolean physical) {
        super(manager, file, physical);

        final Language language = getTemplateDataLanguage(file, manager.getProject());
        // A mapped template language is replaced by plain text so the data tree is never itself a
        // template; any other language may still be swapped by the registered language
        // substitutors for this file.
        myTemplateDataLanguage = language instanceof TemplateLanguage ? PlainTextLanguage.INSTANCE : LanguageSubstitutors.INSTANCE.substituteLanguage(language, file, manager.getProject());
    }

  /**
   * Takes the data language ready-made, so cloneInner can skip the mapping lookup and
   * substitution.
   */
  public TwigFileViewProvider(final PsiManager manager, final VirtualFile file, final boolean physical, final Language templateDataLanguage) {
    super(manager, file, physical);
    myTemplateDataLanguage = templateDataLanguage;
  }

    @NotNull
    @Override
    public Language getBaseLanguage() {
        return TwigLanguage.INSTANCE;
    }

    @Override
    protected TwigFileViewProvider cloneInner(final VirtualFile copy) {
        // The copy is non-physical and keeps the same data language as this provider.
        return new TwigFileViewProvider(getManager(), copy, false, myTemplateDataLanguage);
    }

    @NotNull
    @Override
    public Language getTemplateDataLanguage() {
        return myTemplateDataLanguage;
    }

    @SuppressWarnings("unchecked")
    public static Language getTemplateDataLanguage(final VirtualFile virtualFile, final Project project) {
        // A file with no mapping in the project gets HTML as its data language.
        final Language language = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
        return language == null ? StdFileTypes.HTML.getLanguage() : language;
    }

    @NotNull
    @Override
    public Set<Language> getLanguages() {
        // Returns a new set of the base and data languages on each call.
        return new THashSet<Language>(Arrays.asList(TwigLanguage.INSTANCE, getTemplateDataLanguage()));
    }

    @Override
    protected PsiFile createFile(@NotNull final Language lang) {
        // Languages compare by identity here, and the data-language branch is checked before the
        // base language.
        if(lang == getTemplateDataLanguage()){
        	// The cast needs the data language's parser definition to return a PsiFileImpl; its
        	// content element type is then set to TEMPLATE_DATA.
        	final PsiFileImpl file = (PsiFileImpl)LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this); 
			file.setContentElementType(TwigElementTypes.TEMPLATE_DATA);
        	return file;
        } else if(lang == getBaseLanguage()) {
        	return LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this);
        } else {
        	// No PSI file is made for any language other than these two.
        	return null;
        }
    }
}
