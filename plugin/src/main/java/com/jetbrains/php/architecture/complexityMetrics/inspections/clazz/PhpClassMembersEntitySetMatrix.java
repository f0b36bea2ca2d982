/*
 * Builds, for each given class member, a set of related members. A method's set holds itself, the
 * fields it accesses and the members it calls. A field's set holds itself and the methods of its
 * own class that reference it in its file, either directly or through its getters. All sets are
 * filled in the constructor into one MultiMap, which getEntitySets returns and
 * PhpClassHasTooManyDeclaredMembersInspection.createJaccardDistance passes to JaccardDistance.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.clazz;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.Collection;

public class PhpClassMembersEntitySetMatrix {
  /**
   * Set-backed, so adding the same pair again keeps a single entry; a method that reads $this->a
   * three times gets a only once.
   */
  private final MultiMap<PhpClassMember, PhpClassMember> myEntitySets = MultiMap.createSet();

  public PhpClassMembersEntitySetMatrix(Collection<PhpClassMember> members) {
    for (PhpClassMember member : members) {
      // Because each member is in its own set, even a member with no links has a non-empty set.
      myEntitySets.putValue(member, member);

      // A field's set grows towards the methods that use it, while a method's set grows towards
      // the fields it touches, so one link can appear in both sets.
      if (member instanceof Field) {
        addUsingMethods(member);
        addUsingMethodsViaAccessors((Field)member);
      }

      if (member instanceof Method) {
        // Walks the method's control flow; each override returns the super result, so whether the
        // walk continues is left to the default processor.
        PhpControlFlowUtil.processFlow(((Method)member).getControlFlow(), new PhpInstructionProcessor() {
          @Override
          public boolean processAccessFieldInObjectContextInstruction(final PhpAccessFieldInObjectContextInstruction instruction) {
            // The anchor may not be a FieldReference, and it may resolve to a non-field element or
            // null; only fields are added.
            PsiElement anchor = instruction.getAnchor();
            if (anchor instanceof FieldReference) {
              PsiElement field = ((FieldReference)anchor).resolve();
              if (field instanceof Field) {
                myEntitySets.putValue(member, (Field)field);
              }
            }
            return super.processAccessFieldInObjectContextInstruction(instruction);
          }

          @Override
          public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
            FieldReference fieldReference = instruction.getFieldReference();
            if (fieldReference != null) {
              PsiElement field = fieldReference.resolve();
              if (field instanceof Field) {
                // Covers field accesses reached through a variable, which the object-context
                // handler above does not see.
                myEntitySets.putValue(member, (PhpClassMember)field);
              }
            }
            return super.processAccessFieldByVariableInstruction(instruction);
          }

          @Override
          public boolean processPhpCallInstruction(final PhpCallInstruction instruction) {
            PsiElement anchor = instruction.getAnchor();
            if (anchor instanceof MethodReference) {
              PsiElement method = ((MethodReference)anchor).resolve();
              // The called member is not required to be in the given collection or in the same
              // class, so calls to other classes also enter the set.
              if (method instanceof PhpClassMember) myEntitySets.putValue(member, (PhpClassMember)method);
            }
            return super.processPhpCallInstruction(instruction);
          }
        });
      }
    }
  }

  public MultiMap<PhpClassMember, PhpClassMember> getEntitySets() {
    return myEntitySets;
  }

  /**
   * Only getters that PhpAccessorsGenerator finds are searched, and only in the field's own file;
   * a method that calls a getter is linked to the field as if it read the field directly.
   */
  private void addUsingMethodsViaAccessors(Field member) {
    PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(member);
    for (Method getter : accessorsGenerator.findGetters()) {
      for (PsiReference reference : ReferencesSearch.search(getter, GlobalSearchScope.fileScope(member.getContainingFile())).asIterable()) {
        updateEntitySet(member, reference);
      }
    }
  }

  /**
   * Uses the nearest enclosing method that belongs to the field's class; references outside such a
   * method, for example in another class, add nothing.
   */
  private void updateEntitySet(Field member, PsiReference reference) {
    PhpClassMember
      containingMember = (PhpClassMember)PhpPsiUtil.getParentByCondition(reference.getElement(), element -> element instanceof Method && ((Method)element)
        .getContainingClass() == member.getContainingClass());

    if (containingMember != null) {
      myEntitySets.putValue(member, containingMember);
    }
  }

  /**
   * The search is limited to the member's own file, so uses in other files are not counted.
   */
  private void addUsingMethods(PhpClassMember member) {
    for (PsiReference reference : ReferencesSearch.search(member, GlobalSearchScope.fileScope(member.getContainingFile())).asIterable()) {
      PhpClassMember
        containingMember = (PhpClassMember)PhpPsiUtil.getParentByCondition(reference.getElement(), element -> element instanceof Method && ((Method)element)
          .getContainingClass() == member.getContainingClass());

      if (containingMember != null) {
        myEntitySets.putValue(member, containingMember);
      }
    }
  }
}
