/*
 * Gives a Smarty template two PSI trees over the same text: one in SmartyLanguage and one in a
 * template data language, which is HTML unless the project maps the file to another language. The
 * data language is fixed when the provider is built and is carried into clones. createFile builds
 * each tree from that language's parser definition and marks the data tree's content as
 * TEMPLATE_DATA. Any other language gets no file.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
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
import com.jetbrains.smarty.lang.SmartyElementTypes;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyFileViewProvider extends MultiplePsiFilesPerDocumentFileViewProvider implements TemplateLanguageFileViewProvider {

/**
 * Set once in a constructor, and both getLanguages and createFile compare against it.
 */
private final Language myTemplateDataLanguage;

private final static THashSet<Language> ourRelevantLanguages = new THashSet<Language>(Arrays.asList(
		SmartyLanguage.INSTANCE,
		StdFileTypes.HTML.getLanguage()
));

public SmartyFileViewProvider(final PsiManager manager, final VirtualFile virtualFile, final boolean physical) {
    super(manager, virtualFile, physical);

    // Example: with no mapping the candidate is HTML, which then goes through language
    // substitution. A mapped language that is itself a TemplateLanguage is replaced by plain text,
    // so the data tree never uses another template language.
    final Language templateDataLanguageCandidate = getTemplateDataLanguage(virtualFile, manager.getProject());
    myTemplateDataLanguage = (templateDataLanguageCandidate instanceof TemplateLanguage) ? (Language) PlainTextLanguage.INSTANCE
        : LanguageSubstitutors.INSTANCE.substituteLanguage(templateDataLanguageCandidate,
                                                           virtualFile,
                                                           manager.getProject());
}

/**
 * cloneInner uses this constructor to keep the data language already chosen instead of working it
 * out again for the copy.
 */
public SmartyFileViewProvider(final PsiManager manager,
		final VirtualFile virtualFile,
		final boolean physical,
		final Language templateDataLanguage) {
    super(manager, virtualFile, physical);

    myTemplateDataLanguage = templateDataLanguage;
}

@NotNull
public Language getBaseLanguage() {
    return SmartyLanguage.INSTANCE;
}

@NotNull
@Override
protected SmartyFileViewProvider cloneInner(@NotNull final VirtualFile fileCopy) {
  // The copy is non-physical and keeps this provider's data language.
  return new SmartyFileViewProvider(getManager(), fileCopy, false, myTemplateDataLanguage);
}

@NotNull
public Language getTemplateDataLanguage() {
    return myTemplateDataLanguage;
}

/**
 * Reads the project's mapping for the file and falls back to HTML when none is set. The result may
 * still be a template language, which the first constructor replaces.
 */
public static Language getTemplateDataLanguage(final VirtualFile virtualFile, final Project project) {
    final Language language = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
    return language == null ? StdFileTypes.HTML.getLanguage() : language;
}

@NotNull
@Override
public Set<Language> getLanguages() {
    // Insertion order is kept, with Smarty first and then the data language.
    final LinkedHashSet<Language> result = new LinkedHashSet<Language>(Arrays.asList(SmartyLanguage.INSTANCE, getTemplateDataLanguage()));
    return result;
}

@Override
protected PsiFile createFile(@NotNull final Language lang) {
    // The data tree uses TEMPLATE_DATA as its content element type in place of the file element
    // type its own parser definition gives.
    if(lang == getTemplateDataLanguage()) {
        final PsiFileImpl file = (PsiFileImpl) LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this);
        file.setContentElementType(SmartyElementTypes.TEMPLATE_DATA);
        return file;
    }
    else if(lang == getBaseLanguage()) {
        return LanguageParserDefinitions.INSTANCE.forLanguage(lang).createFile(this);
    }
    else {
        // Languages outside getLanguages get no PSI file.
        return null;
    }
}
}
