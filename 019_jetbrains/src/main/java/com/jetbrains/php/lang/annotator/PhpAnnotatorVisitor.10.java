/*
 * Reports PHP declarations that appear more than once in a single file, and supplies two quick
 * fixes. A recursive walker records class, function and use names in case-insensitive sorted sets,
 * and constant names in per-namespace buckets. It flags repeats through the enclosing visitor's
 * annotation holder. The walk stops at classes, functions and constants, so declarations nested in
 * their bodies are not visited. One fix removes a variable element, and the other swaps an element
 * for a "=>" token.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Target for every error annotation; the non-static inner checker reads it directly.
   */
  private final AnnotationHolder holder;

  /**
   * Must stay an inner (non-static) class so it can reach the outer holder. Each instance
   * accumulates names for one walk, so a fresh instance is needed per file.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * The comparator makes "Foo" and "foo" one entry, so both classes and functions collide
     * case-insensitively.
     */
    final Set<String> classes = new TreeSet<>(String::compareToIgnoreCase);
    final Set<String> functions = new TreeSet<>(String::compareToIgnoreCase);
    /**
     * Namespace keys compare case-insensitively, so "\A" and "\a" share a bucket. Names inside a
     * bucket use hash equality and therefore match exactly.
     */
    final MultiMap<String, String> constants = new MultiMap<String, String>(new TreeMap<>(String::compareToIgnoreCase)) {
      @Override
      protected @NotNull Collection<String> createCollection() {
        return new SmartHashSet<>();
      }
    };

    @Override
    public void visitElement(@NotNull PsiElement element) {
      if (element instanceof PhpClass) visitPhpClass((PhpClass) element);
      if (element instanceof Function) visitPhpFunction((Function) element);
      if (element instanceof Constant) visitPhpConstant((Constant) element);
      if (element instanceof PhpUse) visitPhpUse((PhpUse) element);
      // Returning here keeps the walk out of class, function and constant bodies, so only
      // file-level declarations are compared.
      if (element instanceof PhpClass || element instanceof Function || element instanceof Constant) {
        return;
      }
      // The walk descends only into non-statements, group statements and constant lists; any other
      // statement is not walked into.
      if (!(element instanceof Statement) || element instanceof GroupStatement || PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS)) {
        super.visitElement(element);
      }
    }


    public void visitPhpUse(PhpUse use) {
      if (use.isTraitImport())   {
        return;// trait imports are skipped
      }
      // Function and class imports are keyed by namespace plus name, while const imports use the
      // namespace only to pick a bucket.
      String name = use.getName();
      String namespace = use.getNamespaceName();
      if (PhpUseImpl.isOfFunction(use)) {
        checkUseDupe(use, namespace + name, functions);
      } else if (PhpUseImpl.isOfConst(use)) {
        checkUseDupe(use, name, constants.getModifiable(namespace));
      }
      else {
        checkUseDupe(use, namespace + name, classes);
      }
    }

    /**
     * The first occurrence is recorded. A later equal key is reported using the use's short name
     * and is not added again.
     */
    private void checkUseDupe(@NotNull PhpUse use, final @NotNull String name, final Collection<String> collection) {
      if (collection.contains(name)) {
        createErrorAnnotation(holder, use, PhpBundle.message("annotator.duplicate.use.statement", use.getName()));
      }
      else {
        collection.add(name);
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(Function function) {
      checkDupe(function, functions);
    }

    public void visitPhpConstant(@NotNull Constant constant) {
      ASTNode nameNode = constant.getNameNode();
      // Reports only when a const import already put this name into the same namespace bucket;
      // constants without a name node are ignored.
      if (nameNode != null && constants.getModifiable(constant.getNamespaceName()).contains(constant.getName())) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }

    void checkDupe(PhpNamedElement e, Set<String> set) {
      if (PsiTreeUtil.getParentOfType(e, Else.class) != null) return; // Do not check elements which can be defined more than once.
      if (PsiTreeUtil.getParentOfType(e, ElseIf.class) != null) return;

      @NonNls String fqn = e.getFQN();
      ASTNode nameNode = e.getNameNode();
      // add returns false for a name already present, so the first declaration is kept and only
      // the second and later are flagged. A null name node short-circuits, so that element is
      // neither recorded nor reported.
      if (nameNode != null && !set.add(fqn)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }
  }

  private static class PhpRemoveVariableIntention extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpRemoveVariableIntention(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.variable");
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
      // Falls back to the family name when the start element is not a Variable, so the text is
      // never null.
      Variable variable = ObjectUtils.tryCast(getStartElement(), Variable.class);
      return variable != null ? PhpBundle.message("annotator.fix.remove", variable.getText()) : getFamilyName();
    }

    @Override
    public void invoke(
      @NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement,
      @NotNull PsiElement endElement) {
      // Removes the element by passing the comma token type to PhpCodeEditUtil.
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opCOMMA);
    }
  }

  private static class PhpReplaceWithOpHashFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithOpHashFix(PsiElement quest) {
      super(quest);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                       @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // The "=>" token is obtained by parsing a minimal match expression and taking its
      // opHASH_ARRAY element, which then replaces the start element.
      startElement.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY,
                                                               "match(1) { true => 1 };"));
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      // The arrow is passed as a message argument, so the wording comes from the bundle.
      return PhpBundle.message("replace.with.01", "'=>'");
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      // Shares the family name, so the menu entry reads the same whether shown singly or grouped.
      return getFamilyName();
    }
  }
}
