/*
 * Builds a try statement with one catch clause for each exception type the selected code throws,
 * with subclasses ordered before their parents. When none are found, it falls back to a single
 * catch of \Exception. After the selection is moved into the try body, each catch type is imported
 * with a use statement or rewritten to a name qualified for the current namespace. The caret is
 * then placed on the first catch type.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTryCatchSurrounder extends PhpStatementSurrounder<Try> {

  protected String getStatementTemplate(Project project, PsiElement[] psiElements) {
    List<String> exceptionClasses = ContainerUtil.newSmartList();

    PsiElement firstElement = psiElements[0];
    // Without a scope holder no analysis runs, and the empty list leads to the \Exception
    // fallback.
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(firstElement);

    if (scopeHolder != null) {
      PsiElement lastElement = psiElements[psiElements.length - 1];

      // The analyzed range runs from the first element's text offset to the end of the last
      // element's text.
      TextRange textRange = TextRange.create(firstElement.getTextOffset(), lastElement.getTextOffset() + lastElement.getTextLength());
      Set<PhpType> exceptionClassesPhpType = PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, textRange);

      List<PhpType> exceptionClassesList = sortByHierarchy(ContainerUtil.newArrayList(exceptionClassesPhpType), project);
      for (PhpType phpType : exceptionClassesList) {
        // Each type contributes only the first name in its type set.
        exceptionClasses.add(ContainerUtil.getFirstItem(phpType.getTypes()));
      }
    }

    if (exceptionClasses.isEmpty()) {
      exceptionClasses.add("\\Exception");
    }

    // For types \RuntimeException and \Exception this yields try{}catch(\RuntimeException
    // $e){}catch(\Exception $e){}.
    StringBuilder template = new StringBuilder("try{}");
    for (String exceptionClass : exceptionClasses) {
      template.append("catch(").append(exceptionClass).append(" $e){}");
    }

    return template.toString();
  }

  @NotNull
  public static List<PhpType> sortByHierarchy(@NotNull List<PhpType> exceptionClasses, @NotNull Project project) {
    return sortByHierarchy(exceptionClasses, Function.identity(), project);
  }

  @NotNull
  public static <T> List<T> sortByHierarchy(@NotNull List<T> exceptionClasses, @NotNull Function<? super T, ? extends PhpType> keyExtractor, @NotNull Project project) {
    // The list is sorted and reordered in place and returned, so callers must pass a mutable list.
    // A name sort gives a fixed base order. An insertion pass then moves each entry in front of
    // the first earlier entry that can be converted from it. For [\Exception, \RuntimeException],
    // index 1 moves before index 0 when the index knows the subclass relation, giving
    // [\RuntimeException, \Exception].
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    Collections.sort(exceptionClasses, Comparator.comparing(key -> ContainerUtil.getFirstItem(keyExtractor.apply(key).getTypes())));
    for (int i = 1; i < exceptionClasses.size(); i++) {
      for (int j = 0; j < i; j++) {
        PhpType extendingExceptionClass = keyExtractor.apply(exceptionClasses.get(i));
        PhpType extendedExceptionClass = keyExtractor.apply(exceptionClasses.get(j));
        if (extendedExceptionClass.isConvertibleFrom(extendingExceptionClass, phpIndex)) {
          // After the move, entries j to i-1 shift right by one and the scan goes on with the next
          // i.
          exceptionClasses.add(j, exceptionClasses.remove(i));
          break;
        }
      }
    }

    return exceptionClasses;
  }

  public static String createQualifiedName(@Nullable PhpPsiElement scopeForUse, @Nullable String className) {
    // If either argument is null, the name is returned as given, and it may itself be null.
    if (scopeForUse != null && className != null) {
      return PhpCodeInsightUtil.createQualifiedName(scopeForUse, className);
    }

    return className;
  }

  @Override
  protected PsiElement getInsertInto(Try statement) {
    // The selection is placed inside the try body, before the body's last child.
    return statement.getStatement();
  }

  @Override
  protected void postProcess(Try statement) {
    importClassReferences(statement, Arrays.asList(statement.getCatchClauses()));
  }

  public static void importClassReferences(@NotNull Try statement, @NotNull Collection<Catch> catchClauses) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(statement);
    boolean autoImportClass = PhpCodeInsightUtil.isAutoImportEnabled(scope);
    PhpAutoImportConfiguration.State config = PhpAutoImportConfiguration.getInstance().getState();

    for (Catch catchClause : catchClauses) {
      for (ClassReference classReference : catchClause.getExceptionTypes()) {
        String exceptionClassFQN = classReference.getText();
        String qualifiedExceptionClassName = createQualifiedName(scope, exceptionClassFQN);

        // Imports only when all of these hold: auto-import is on for the scope, the qualified name
        // is fully qualified, the class is outside the global namespace or global imports are
        // enabled, and the name has no conflict in the scope. The reference's first child is then
        // deleted.
        if (autoImportClass && PhpLangUtil.isFqn(qualifiedExceptionClassName) &&
            (!PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(exceptionClassFQN)) ||
             config.isAutoImportFromGlobalSpace()) &&
            !PhpCodeInsightUtil.hasNameConflicts(scope, exceptionClassFQN, PhpCodeInsightUtil.ImportElementType.CLASS)) {

          PhpAliasImporter.insertUseStatement(exceptionClassFQN, scope);
          classReference.getFirstChild().delete();
        }
        else if (!PhpLangUtil.isFqn(qualifiedExceptionClassName)) {
          classReference.replace(PhpPsiElementFactory.createClassReference(statement.getProject(), qualifiedExceptionClassName));
        }
      }
    }
  }

  @Override
  protected TextRange getSurroundSelectionRange(Try statement) {
    Statement tryBody = statement.getStatement();
    assert tryBody != null;

    // The template always puts a catch clause right after the try body, and this cast and the
    // assertions rely on that.
    Catch catchStatement = (Catch)tryBody.getNextPsiSibling();
    assert catchStatement != null;

    PhpPsiElement firstExceptionType = ContainerUtil.getFirstItem(catchStatement.getExceptionTypes());
    assert firstExceptionType != null;

    // An empty range at the first catch type puts the caret there with nothing selected.
    return TextRange.from(firstExceptionType.getTextOffset(), 0);
  }

  public String getTemplateDescription() {
    return "try / catch";
  }
}
