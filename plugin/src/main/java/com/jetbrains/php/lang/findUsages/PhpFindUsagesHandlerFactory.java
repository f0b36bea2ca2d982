/*
 * Decides how find-usages starts for PHP elements and builds PhpFindUsagesHandler instances. For a
 * method searched outside usage highlighting, it collects the base methods that method overrides
 * or implements and asks the user whether to search those instead; the answer sets the handler's
 * primary elements. It also provides the lookup of overriding methods that the handler runs during
 * the search, and owns the single PhpFindUsagesOptions object that method handlers return.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpFindUsagesHandlerFactory extends FindUsagesHandlerFactory {
    /**
     * Title of the base-method question dialog.
     */
    private static final String FIND_USAGES = "Find Usages";
    private final PhpFindUsagesOptions myFindMethodOptions;

    public PhpFindUsagesHandlerFactory(Project project) {
        myFindMethodOptions = new PhpFindUsagesOptions(project);
    }

    @Override
    public boolean canFindUsages(@NotNull PsiElement element) {
        // Invalid elements are refused before the provider is asked.
        return element.isValid() && new PhpFindUsagesProvider().canFindUsagesFor(element);
    }

    @Override
    public FindUsagesHandler createFindUsagesHandler(@NotNull final PsiElement element, final boolean forHighlightUsages) {

        // Highlighting usages skips the question and searches the element as it is.
        if (element instanceof Method && !forHighlightUsages) {
            Method[] methods = checkSuperMethods((Method)element, FIND_USAGES);
            // With several base methods, the original stays the handler's element and the bases
            // become primary elements; a single entry, the method or its one chosen base, becomes
            // the handler's own element.
            if (methods.length > 1) return new PhpFindUsagesHandler(element, methods, this);
            return methods.length == 1 ? new PhpFindUsagesHandler(methods[0], this) : FindUsagesHandler.NULL_HANDLER;
        }
        return new PhpFindUsagesHandler(element, this);
    }

    @NotNull
    private Method[] checkSuperMethods(final Method method, String actionString) {
        PhpClass containingClass = method.getContainingClass();
        // Functions outside a class have no base methods, so no question is asked.
        if (containingClass == null) return new Method[]{method};
        final Collection<Method> superMethods = new ArrayList<>();
        PhpClassHierarchyUtils.processSuperMembers(method, (superMember, subClass, baseClass) -> {
            //members reached through the Object class are not collected
            if (subClass != null && PhpLangUtil.isObject(subClass)) {
                return false;
            }
            superMethods.add(superMember);
            return true;
        });

        // The list holds only base methods, not the method itself, so Yes searches the bases in
        // place of the method.
        Collection<Method> allMethods = new ArrayList<>(superMethods);
        if (allMethods.isEmpty()) {
            return new Method[]{method};
        }
        Set<String> superClasses = getSuperClasses(superMethods);
        StringBuilder message = createWindowMessage(method, containingClass, superClasses);

        // Example: foo() overriding a parent method and an interface method lists two classes; Yes
        // returns both base methods, No or Cancel returns just foo().
        if (isFindUsagesOfBaseMethod(method.getProject(), message.toString(), actionString)) {
            return allMethods.toArray(Method.EMPTY);
        }
        return new Method[]{method};
    }

    /**
     * @return whether "find usages of base method" was chosen
     */
    protected boolean isFindUsagesOfBaseMethod(@NotNull Project project, @NotNull String message, @NotNull String title) {
        // Only Yes counts; No and Cancel both keep the search on the method itself.
        return Messages.showYesNoCancelDialog(project, message, title, Messages.getQuestionIcon()) == Messages.YES;
    }

    public PhpFindUsagesOptions getFindMethodOptions() {
        return myFindMethodOptions;
    }

    @NotNull
    public static Set<Method> checkImplementedMethods(@NotNull PsiElement element) {
        final Set<Method> methodSet = new THashSet<>();
        // Callers must pass a Method; any other element fails on this cast.
        final Method method = (Method)element;
        final Set<Method> implementedMethods = new THashSet<>();
        DumbService dumbService = DumbService.getInstance(((Method) element).getProject());
        // Overriding members come from the PHP index, so the walk waits until indexing is done and
        // runs under a read action.
        dumbService.runReadActionInSmartMode((Runnable)() -> {
            PhpIndex phpIndex = PhpIndex.getInstance(method.getProject());
            PhpClassHierarchyUtils.processOverridingMembers(method, phpIndex, (overridingMethod, subClass, baseClass) -> {
                implementedMethods.add(overridingMethod);
                    return true;
                });
        });
        // The method is added after the walk, so the result always contains it; the hash set drops
        // duplicates.
        implementedMethods.add(method);
        if (implementedMethods.isEmpty()) {
            methodSet.add(method);
            return methodSet;
        }
        return implementedMethods;
    }

    private static StringBuilder createWindowMessage(@NotNull Method method, @NotNull PhpClass containingClass, @NotNull Set<String> superClasses) {
        StringBuilder message =
                new StringBuilder("Method " + method.getName() + "() of class " + containingClass.getFQN());
        // Wording follows the number of distinct classes: one class stays on the same line,
        // several each go on a new tab-indented line.
        message.append("\noverrides/implements method").append(superClasses.size() > 1 ? "s" : "").append(" in");
        for (final String superClass : superClasses) {
            message.append(superClasses.size() > 1 ? "\n\t" : " ").append(superClass);
        }
        message.append("\nDo you want to find usages of base method").append(superClasses.size() > 1 ? "s" : "").append("?");
        return message;
    }

    @NotNull
    private static Set<String> getSuperClasses(Collection<Method> superMethods) {
        final Set<String> superClasses = new THashSet<>();
        for (final Method superMethod : superMethods) {
            final PhpClass containingSuperClass = superMethod.getContainingClass();
            // Base methods come from class hierarchies, so each is expected to have a class; the
            // assertion checks this when assertions are enabled.
            assert containingSuperClass != null;
            // Keying by fully qualified name gives one entry for several base methods in the same
            // class.
            superClasses.add(containingSuperClass.getFQN());
        }
        return superClasses;
    }
}
