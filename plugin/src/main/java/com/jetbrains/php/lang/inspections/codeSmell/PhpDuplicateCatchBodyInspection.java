/*
 * Reports catch clauses of a try statement whose body duplicates an earlier clause's body, and
 * offers to merge the duplicate's exception types into that earlier clause. The overrides give the
 * shared duplicate check the catch clauses, the body each one is compared by, and the reporting
 * step, which attaches a fix bound to both clauses. The fix relies on multi-type catch with the
 * pipe separator, hence the PHP 7.1 minimum.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateEntitiesInspectionBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDuplicateCatchBodyInspection extends PhpDuplicateEntitiesInspectionBase<Try, Catch> {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTry(Try tryStatement) {
        processDuplicateEntries(tryStatement, holder);
      }
    };
  }

  @Override
  protected List<Catch> getElements(@NotNull Try parent) {
    return Arrays.asList(parent.getCatchClauses());
  }

  @Override
  protected PsiElement getElementToCheckDuplication(@NotNull Catch element) {
    return element.getStatement();
  }

  @Override
  protected void registerDuplicatedEntry(@NotNull ProblemsHolder holder, Catch duplicatedEntry, Catch originalEntry) {
    // The highlight spans from the catch keyword to the closing parenthesis of the type list, so
    // the body is not underlined; when no parenthesis is found, the clause's last child is used as
    // the end instead.
    PsiElement rParent = ObjectUtils.notNull(PhpPsiUtil.getChildOfType(duplicatedEntry, PhpTokenTypes.chRPAREN), duplicatedEntry.getLastChild());
    TextRange range = TextRange.create(duplicatedEntry.getFirstChild().getStartOffsetInParent(), rParent.getStartOffsetInParent());
    holder.registerProblem(duplicatedEntry,
                           range,
                           PhpBundle.message("inspection.message.duplicates.catch.statement", toString(originalEntry)),
                           new PhpMergeWithCatchQuickFix(originalEntry, duplicatedEntry));
  }

  private static @NotNull @NlsSafe String toString(Catch phpCatch) {
    // Builds the label from short names only, e.g. catch (\Foo\A | \Foo\B) gives catch A|B; each
    // type is cast to PhpReference.
    return "catch " + StringUtil.join(phpCatch.getExceptionTypes(), element -> ((PhpReference)element).getName(), "|");
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP710;
  }

  private static class PhpMergeWithCatchQuickFix extends LocalQuickFixOnPsiElement {
    private final @NotNull String myOriginalEntryName;

    private PhpMergeWithCatchQuickFix(Catch originalEntry, Catch duplicatedEntry) {
      super(originalEntry, duplicatedEntry);
      // The label is computed once here, so getText need not read the original clause again.
      myOriginalEntryName = PhpDuplicateCatchBodyInspection.toString(originalEntry);
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.merge.with", myOriginalEntryName);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement originalEntry, @NotNull PsiElement duplicatedEntry) {
      Collection<ClassReference> types = ((Catch)duplicatedEntry).getExceptionTypes();
      Collection<ClassReference> originalExceptions = ((Catch)originalEntry).getExceptionTypes();
      // Insertion starts after the last type already listed; each addAfter returns the inserted
      // element, which becomes the next anchor, so the added types keep their order.
      PsiElement elementToAddAfter = ContainerUtil.iterateAndGetLastItem(originalExceptions);
      // Fully qualified names are compared case-insensitively, as PHP class names are; a type
      // already caught by the original, or repeated in the duplicate, is skipped because add
      // returns false.
      Set<String> addedExceptionsTypes = new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
      for (ClassReference originalException : originalExceptions) {
        addedExceptionsTypes.add(originalException.getFQN());
      }

      for (ClassReference type : types) {
        if (!addedExceptionsTypes.add(type.getFQN())) {
          continue;
        }
        // Example: merging catch (\Foo\B | \foo\a) into catch (\Foo\A) skips \foo\a and yields
        // catch (\Foo\A|\Foo\B).
        elementToAddAfter = originalEntry.addAfter(createPipe(project), elementToAddAfter);
        elementToAddAfter = originalEntry.addAfter(type, elementToAddAfter);
      }
      // The duplicate clause is removed only after its types have been copied.
      duplicatedEntry.delete();
    }

    private static PsiElement createPipe(Project project) {
      // Parses a small multi-catch snippet and takes its bitwise-or token, giving a ready-made
      // pipe element to insert.
      return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opBIT_OR, "try{}catch(A|B $a){}");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.merge.with.duplicated.catch.statement");
    }
  }
}
