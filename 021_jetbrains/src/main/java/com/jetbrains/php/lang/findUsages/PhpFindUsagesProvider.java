/*
 * Supplies PHP find-usages support: which PSI elements may be searched, the words scanner used to
 * index files, the help topic, and the kind label and names shown for each result.
 * canFindUsagesFor decides whether a search is offered, then getType, getDescriptiveName and
 * getNodeText label the element, each falling back to an empty string for kinds it does not
 * handle. The scanner is built on first request and kept in a field, so one provider reuses a
 * single scanner.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFindUsagesProvider implements FindUsagesProvider {
    /**
     * Null until the first getWordsScanner call, then holds the scanner for every later call.
     */
    private WordsScanner wordsScanner;

    @Nullable
    public WordsScanner getWordsScanner() {
        // Lazy creation means the method returns a non-null scanner despite the @Nullable mark.
        if (wordsScanner == null) {
            wordsScanner = new PhpWordsScanner();
        }
        return wordsScanner;
    }

    public boolean canFindUsagesFor(@NotNull PsiElement psiElement) {
        // Returns false for any element outside these ten kinds, such as a PhpFile, even though
        // getDescriptiveName can name one.
        return psiElement instanceof PhpClass ||
                psiElement instanceof Method ||
                psiElement instanceof Function ||
                psiElement instanceof Field ||
                psiElement instanceof Parameter ||
                psiElement instanceof Constant ||
                psiElement instanceof PhpUse ||
                psiElement instanceof PhpDocVariable ||
                psiElement instanceof PhpNamespace ||
                psiElement instanceof Variable;
    }

    @Nullable
    public String getHelpId(@NotNull PsiElement psiElement) {
        // Variables, PHPDoc variables and parameters share one topic, while classes and methods
        // each have their own. Every other kind, including functions, fields, constants, aliases
        // and namespaces, gets the generic topic.
        if (psiElement instanceof Variable ||
                psiElement instanceof PhpDocVariable ||
                psiElement instanceof Parameter) {
            return "reference.dialogs.findUsages.variable";
        } else if (psiElement instanceof PhpClass) {
            return "reference.dialogs.findUsages.class";
        } else if (psiElement instanceof Method) {
            return "reference.dialogs.findUsages.method";
        } else {
            return "reference.dialogs.findUsages.other";
        }
    }

    @NotNull
    public String getType(@NotNull PsiElement element) {
        // Checks run in order and the first match wins. Method is tested before Function, so an
        // element matching both is labelled "Method".
        if (element instanceof Variable || element instanceof PhpDocVariable) {
            return "Variable";
        }

        if (element instanceof Parameter) {
            return "Parameter";
        }

        if (element instanceof PhpClass) {
            // One PhpClass type covers both classes and interfaces, so isInterface picks the
            // label.
            return ((PhpClass) element).isInterface() ? "Interface" : "Class";
        }

        if (element instanceof Method) {
            return "Method";
        }

        if (element instanceof Function) {
            return "Function";
        }

        if (element instanceof Field) {
            // A Field flagged as constant is labelled "Class constant", which keeps it apart from
            // the standalone Constant case below.
            return ((Field) element).isConstant() ? "Class constant" : "Field";
        }

        if (element instanceof Constant) {
            return "Constant";
        }
        if (element instanceof PhpUse) {
            return "Alias";
        }
        if (element instanceof PhpNamespace) {
            return "Namespace";
        }
        // Any element not matched above gets an empty label.
        return "";
    }

    @NotNull
    public String getDescriptiveName(@NotNull PsiElement element) {
        // Order matters: Parameter and PhpClassMember come first and yield short names. Classes
        // and namespaces yield a presentable FQN, and notNullize turns a null name into "".
        if (element instanceof Parameter) {
            return StringUtil.notNullize(((Parameter) element).getName());
        } else if (element instanceof PhpClassMember) {
            return StringUtil.notNullize(((PhpClassMember) element).getName());
        } else if (element instanceof Variable) {
            return StringUtil.notNullize(((Variable) element).getName());
        } else if (element instanceof Constant) {
            return StringUtil.notNullize(((Constant) element).getName());
        } else if (element instanceof PhpClass) {
            // A null FQN becomes "" before toPresentableFQN formats it for display.
            return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(((PhpClass) element).getFQN()));
        } else if (element instanceof Function) {
            return StringUtil.notNullize(((Function) element).getName());
        } else if (element instanceof PhpNamespace) {
            return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(((PhpNamespace) element).getFQN()));
        } else if (element instanceof PhpNamedElement) {
            // Any other named element shows its raw FQN, without the presentable conversion used
            // for classes and namespaces.
            return StringUtil.notNullize((((PhpNamedElement) element).getFQN()));
        } else if (element instanceof PhpFile) {
            return ((PhpFile) element).getName();
        }
        return "";
    }

    @NotNull
    public String getNodeText(@NotNull PsiElement element, boolean useFullName) {
        if (element instanceof PhpNamedElement) {
            // useFullName is ignored, so the short name is always returned, or "" for elements
            // that are not PhpNamedElement.
            return StringUtil.notNullize(((PhpNamedElement) element).getName());
        }
        return "";
    }
}
