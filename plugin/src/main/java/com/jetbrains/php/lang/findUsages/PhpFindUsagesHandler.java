/*
 * Runs find-usages for PHP elements, with extra steps for methods. The factory builds the handler,
 * possibly with chosen base methods as primary elements; the platform then asks it for options and
 * a dialog and calls processElementUsages per element. For a method, references to it and to the
 * overriding methods found are reported before the generic search runs. Method options are one
 * PhpFindUsagesOptions object owned by the factory, so method handlers from the same factory share
 * it.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.AbstractFindUsagesDialog;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadActionProcessor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Find usages handler for PHP elements. For methods it also searches
 * usages of the implementing methods and shows the method usages dialog.
 */
public class PhpFindUsagesHandler extends FindUsagesHandler {
    /**
     * Elements searched instead of the handled element; empty means only the handled element.
     */
    private final PsiElement[] myElementsToSearch;
    private final PhpFindUsagesHandlerFactory myFactory;

    public PhpFindUsagesHandler(PsiElement element, PhpFindUsagesHandlerFactory factory) {
        this(element, PsiElement.EMPTY_ARRAY, factory);
    }

    /**
     * The factory passes chosen base methods here, while element stays the method the search
     * started from.
     */
    public PhpFindUsagesHandler(PsiElement element, @NotNull PsiElement[] elementsToSearch,
                                PhpFindUsagesHandlerFactory factory) {
        super(element);
        myElementsToSearch = elementsToSearch;
        myFactory = factory;
    }

    @NotNull
    @Override
    public FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
        // Project-wide options are read even for methods, because their text-occurrence flag is
        // carried over.
        FindUsagesOptions parentOptions = PhpFindUsagesConfiguration.getInstance(getProject()).getFindUsagesOptions(dataContext);
        PsiElement element = getPsiElement();
        if (element instanceof Method) {
            // The shared object is changed in place, so the copied flag reaches every handler of
            // this factory.
            FindUsagesOptions options = myFactory.getFindMethodOptions();
            options.isSearchForTextOccurrences = parentOptions.isSearchForTextOccurrences;
            return options;
        }
        return parentOptions;
    }

    @NotNull
    @Override
    public PsiElement[] getPrimaryElements() {
        PsiElement element = getPsiElement();
        // Example: a handler for foo() with two chosen base methods returns those two, not foo()
        // itself.
        return myElementsToSearch.length == 0 ? new PsiElement[]{element} : myElementsToSearch;
    }

    @Override
    protected boolean isSearchForTextOccurrencesAvailable(@NotNull PsiElement psiElement, boolean isSingleFile) {
        return true;
    }

    @Override
    public boolean processElementUsages(@NotNull PsiElement element, @NotNull final Processor<UsageInfo> processor, @NotNull FindUsagesOptions options) {
        if (element instanceof Method) {
            //search as method additionally
            final ReadActionProcessor<PsiReference> refProcessor = new ReadActionProcessor<PsiReference>() {
                @Override
                public boolean processInReadAction(PsiReference ref) {
                    // The range is relative to the referring element, so only the referring text
                    // is marked.
                    final TextRange rangeInElement = ref.getRangeInElement();
                    return processor.process(new UsageInfo(ref.getElement(), rangeInElement.getStartOffset(), rangeInElement.getEndOffset(), false));
                }
            };
            final ReadActionProcessor<PsiElement> elementProcessor = new ReadActionProcessor<PsiElement>() {
                @Override
                public boolean processInReadAction(PsiElement method) {
                    return processor.process(new UsageInfo(method, false));
                }
            };
            // The set holds the method plus every overriding method found, so calls through
            // subclass implementations are reported too.
            final Set<Method> methods = PhpFindUsagesHandlerFactory.checkImplementedMethods(element);
            // Overriding declarations are listed only for PHP options with isOverridingMethods
            // set; the searched method itself is skipped.
            boolean localOpts = options instanceof PhpFindUsagesOptions && ((PhpFindUsagesOptions) options).isOverridingMethods;
            for (Method method : methods) {
                // A false from the processor means stop, so the search ends with false and the
                // generic search is skipped.
                if (!ReferencesSearch.search(method, options.searchScope, false).forEach(refProcessor)) {
                    return false;
                }
                if (localOpts && !method.equals(element)) {
                    if (!elementProcessor.process(method)) {
                        return false;
                    }
                }
            }
        }

        // Unless the method-specific search was stopped, the generic search runs after it and
        // decides the returned result.
        return super.processElementUsages(element, processor, options);
    }

    @NotNull
    @Override
    public AbstractFindUsagesDialog getFindUsagesDialog(boolean isSingleFile, boolean toShowInNewTab, boolean mustOpenInNewTab) {
        PsiElement element = getPsiElement();
        // Methods get the PHP method dialog, which receives this handler and its options.
        if (element instanceof Method)
            return new PhpFindMethodUsagesDialog(element, getProject(), getFindUsagesOptions(), toShowInNewTab, mustOpenInNewTab, isSingleFile,
                                                 this);

        return super.getFindUsagesDialog(isSingleFile, toShowInNewTab, mustOpenInNewTab);
    }
}
