/*
 * Quick fix that, when applied to a PHP class, adds stubs for the abstract methods the class
 * inherits from its supers but does not yet implement. It first runs validateClass and shows any
 * non-empty message instead of changing anything. The methods are deduplicated by name and sorted
 * by file and offset, then split. Real methods are rendered as text, parsed into a throwaway
 * class, and their nodes are copied into the target. Doc-declared methods go to
 * PhpImplementCallMagicMethodsHandler. Every inserted element is finally handed to the same
 * PhpClassReferenceResolver for importReferences against the scope used for use statements.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddMethodStubsQuickFix extends PhpQuickFixBase {
  public static final String FIX_NAME = "Add method stubs";

  @Override
  @NotNull
  public String getName() {
    return FIX_NAME;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "create";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // A descriptor element that is not a PhpClass makes the fix a silent no-op.
    PsiElement element = descriptor.getPsiElement();
    if (!(element instanceof PhpClass)) {
      return;
    }

    String error = validateClass(project, (PhpClass)element);
    if (StringUtil.isNotEmpty(error)) {
      showErrorMessage(project, error, element);
      return;
    }
    addAbstractMethodsFromSuperclass((PhpClass)element, project);
  }

  private static void addAbstractMethodsFromSuperclass(PhpClass klass, @NotNull Project project) {
    PhpClass[] superClasses = klass.getSupers();
    // A method seen once is skipped in later supers, and the map keeps the first method per name
    // in getSupers order. For example, if two supers both declare abstract foo(), only the first
    // one's foo is stubbed.
    Set<Method> processedMethods = new HashSet<Method>();
    Map<String, Method> methodsToImplement = new HashMap<String, Method>();
    for (final PhpClass superClass : superClasses) {
      for (Method method : superClass.getMethods()) {
        if (!processedMethods.contains(method) && method.isAbstract()) {
          if (!PhpCodeUtil.isImplemented(klass, method) && !methodsToImplement.containsKey(method.getName())) {
            methodsToImplement.put(method.getName(), method);
          }
          // Marked as processed even when the class already implements it, so it is never checked
          // again.
          processedMethods.add(method);
        }
      }
    }

    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // The resolver is fed the original methods before anything is inserted; the stubs copied from
    // them are later passed to importReferences on this same instance.
    referenceResolver.processElements(methodsToImplement.values());
    List<PsiElement> insertedStubs = new ArrayList<PsiElement>();
    // Created lazily on the first PhpDocMethod, so the class doc and __call are only touched when
    // at least one doc-declared method needs implementing.
    PhpImplementCallMagicMethodsHandler magicMethodsHandler = null;

    for (Method m : orderMethodsAsInOriginalFiles(methodsToImplement.values())) {
      if (m instanceof PhpDocMethod) {
        if (magicMethodsHandler == null)
          magicMethodsHandler = new PhpImplementCallMagicMethodsHandler(project, klass);
        magicMethodsHandler.addDocMethod((PhpDocMethod)m);
      }
      else {

        final PsiElement inserted = addMethodStub(klass, m);

        if (inserted != null) {
          insertedStubs.add(inserted);
        }
      }
    }

    // Runs only after every doc method has been added, because both calls read the handler's whole
    // accumulated list. The doc comment is updated before the __call override is generated.
    if (magicMethodsHandler != null) {
      PsiElement docComment = magicMethodsHandler.updateClassDoc();
      if (docComment != null) {
        insertedStubs.add(docComment);
      }

      PsiElement overridenMethodCall = magicMethodsHandler.overrideCallMethodIfNeeded();
      if (overridenMethodCall != null) {
        insertedStubs.add(overridenMethodCall);
      }
    }

    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(klass);
    assert scopeHolder != null;
    referenceResolver.importReferences(scopeHolder, insertedStubs);
  }

  @Nullable
  private static PsiElement addMethodStub(PhpClass klass, Method method) {
    PsiElement insertedMethod = null;
    // COPY_IF_ABSTRACT asks for the method's doc to be copied along with it.
    String template = PhpCodeUtil.createOverridingMethodText(klass, method, PhpDocCreationOption.COPY_IF_ABSTRACT);
    //noinspection ConstantConditions
    PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), template);
    if (container != null) {
      // Doc comments and method nodes from the temporary class are each added before
      // klass.getLastChild(), so they keep their relative order. Only the last method inserted is
      // returned. The result is null when the template did not parse or held no CLASS_METHOD.
      for (PsiElement childElement = container.getFirstPsiChild(); childElement != null; childElement = childElement.getNextSibling()) {
        ASTNode childNode = childElement.getNode();
        if (childNode != null) {
          if (childElement instanceof PhpDocComment) {
            klass.addBefore(childElement, klass.getLastChild());
          }
          if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
            insertedMethod = klass.addBefore(childElement, klass.getLastChild());
          }
        }
      }
    }
    return insertedMethod;
  }


  /**
   * Orders given methods as they are defined in their original files.
   *
   * @param members Method's collection to order.
   * @return Given methods' collection ordered as they appear in their files.
   */
  public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {
    // Sorts a new list, so the caller's collection is left untouched and the cast to List is
    // valid.
    members = new ArrayList<Method>(members);
    Collections.sort((List<Method>)members, new Comparator<Method>() {
      @Override
      public int compare(Method o1, Method o2) {
        PsiElement psiElement = o1.getOriginalElement();
        PsiElement psiElement2 = o2.getOriginalElement();

        PsiFile containingFile = psiElement.getContainingFile();
        PsiFile containingFile2 = psiElement2.getContainingFile();
        // Within one file, methods are ordered by text offset: offsets 120 and 40 give 80, so the
        // method at 40 sorts first. Across files they are ordered by file name. Distinct files
        // with the same name compare as equal, and Collections.sort, being stable, keeps their
        // input order.
        if (containingFile == containingFile2) {
          return psiElement.getTextOffset() - psiElement2.getTextOffset();
        }
        else {
          return containingFile.getName().compareTo(containingFile2.getName());
        }
      }
    });

    return members;
  }
}
