/*
 * Defines the PSI root of a parsed Smarty template and the lookups that run over it.
 * getConfigLoadTags walks the tree with a SmartyRecursiveElementVisitor that only descends through
 * the file and Smarty tags, and collects every config-load tag it reaches. visitAllConfigVariables
 * builds on that list: each load tag that resolves to a SmartyConfigFile has its top-level config
 * variables handed to a callback, which can end the whole walk by returning false.
 */
package com.jetbrains.smarty;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.Function;
import com.jetbrains.smarty.lang.SmartyConfigLoadTag;
import com.jetbrains.smarty.lang.psi.SmartyConfigVariable;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class SmartyFile extends PsiFileBase {
    protected SmartyFile(FileViewProvider viewProvider) {
        super(viewProvider, SmartyLanguage.INSTANCE);
    }

    @NotNull
    public FileType getFileType() {
        return SmartyFileType.INSTANCE;
    }

    @NotNull
    public String getPresentableName() {
        return "SmartyFile:" + getName();
    }

    public String toString() {
        return getPresentableName();
    }

    @NotNull
    public Collection<SmartyConfigLoadTag> getConfigLoadTags() {
        // The Ref only holds the list that the anonymous visitor appends to, and that same list is
        // returned after the walk.
        final Ref<Collection<SmartyConfigLoadTag>> ref = new Ref<Collection<SmartyConfigLoadTag>>(new LinkedList<SmartyConfigLoadTag>());
        accept(new SmartyRecursiveElementVisitor() {
            @Override
            public void visitSmartyTag(SmartyTag cfmlTag) {
                if (cfmlTag instanceof SmartyConfigLoadTag) {
                    ref.get().add((SmartyConfigLoadTag)cfmlTag);
                } else if(!SmartyCompletionContributor.isUnique(cfmlTag.getName())) {
                    visitElement(cfmlTag);
                }
            }

            @Override
            public void visitElement(PsiElement element) {
                // Children are only searched below the file and Smarty tags, so a load tag sitting
                // under any other element is never reached.
                if(element instanceof SmartyFile || element instanceof SmartyTag) {
                    super.visitElement(element);
                }
            }
        });
        Collection<SmartyConfigLoadTag> collection = ref.get();
        return collection;
    }

    public void visitAllConfigVariables(Function<SmartyConfigVariable, Boolean> func) {
        // The callback runs only when the containing file is a SmartyFile; otherwise it is never
        // called.
        PsiFile file = getContainingFile();
        if(!(file instanceof SmartyFile)) return;

        SmartyFile smartyFile = (SmartyFile)file;
        final Collection<SmartyConfigLoadTag> configTags = smartyFile.getConfigLoadTags();

        for(SmartyConfigLoadTag configTag : configTags) {
            PsiReference[] references = configTag.getReferences();
            // Tags with zero or several references are skipped, because a single resolved target
            // is needed to find the config file.
            if(references.length == 1) {
                PsiElement psiElement = references[0].resolve();
                if(psiElement != null && psiElement instanceof SmartyConfigFile) {
                    // Walks only the config file's direct children, from last to first, so
                    // variables reach func in reverse document order.
                    for(PsiElement subelement = psiElement.getLastChild(); subelement != null; subelement = subelement.getPrevSibling()) {
                        if(subelement instanceof SmartyConfigVariable) {
                            // A false result stops every remaining tag as well, not just the
                            // current config file.
                            if(!func.fun((SmartyConfigVariable)subelement)) {
                                return;
                            }
                        }

                    }
                }
            }
        }
    }
}
