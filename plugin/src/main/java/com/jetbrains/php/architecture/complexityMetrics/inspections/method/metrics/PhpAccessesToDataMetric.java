/*
 * Measures how a PHP method, or the considered own methods of a class, use fields. It walks each
 * method's control flow and resolves direct field accesses, as well as calls to get/set/is-style
 * accessors, to Field elements. Each field is filed as local or foreign relative to the accessing
 * method's class. Sets remove duplicates, so every metric counts distinct fields, not accesses.
 * calculateAccessesToForeignData is public and adds into the same sets, so calling it again
 * accumulates.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.method.metrics;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.architecture.complexityMetrics.inspections.clazz.PhpComplexClassInspection;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessesToDataMetric {
  public static final String IS = "is";

  /**
   * Fields that resolve outside the accessing method's class. Only Field instances are ever added,
   * despite the member type.
   */
  private final Set<PhpClassMember> myForeignMembers;
  private final Set<PhpClassMember> mySourceClassMembers;

  public PhpAccessesToDataMetric(@NotNull PhpClass phpClass) {
    myForeignMembers = new HashSet<>();
    mySourceClassMembers = new HashSet<>();
    // Only own methods that pass isMemberToConsider contribute. Their results are merged across
    // the whole class.
    for (Method method : phpClass.getOwnMethods()) {
      if (PhpComplexClassInspection.isMemberToConsider(method)) {
        calculateAccessesToForeignData(method);
      }
    }
  }

  public PhpAccessesToDataMetric(Method method) {
    myForeignMembers = new HashSet<>();
    mySourceClassMembers = new HashSet<>();
    calculateAccessesToForeignData(method);
  }

  /**
   * Number of distinct foreign members accessed
   */
  public int getAccessToForeignDataMetric() {
    return myForeignMembers.size();
  }

  /**
   * (Number of accesses to local data / Number of total accesses)
   */
  public double getLocalityOfAttributeAccesses() {
    // Both terms are distinct-field counts. For example, 3 local fields and 1 foreign field give 3
    // / 4 = 0.75.
    int totalNumberOfFieldAccess = myForeignMembers.size() + mySourceClassMembers.size();
    if (totalNumberOfFieldAccess == 0) {
      // A method or class touching no fields is treated as fully local.
      return 1.0;
    }
    return (double)mySourceClassMembers.size() / totalNumberOfFieldAccess;
  }

  public int getForeignDataProviders() {
    // Counts the distinct classes owning foreign fields. For example, two fields of class A plus
    // one of class B gives 2.
    return myForeignMembers.stream().map(PhpClassMember::getContainingClass).collect(Collectors.toSet()).size();
  }


  public void calculateAccessesToForeignData(@NotNull Method method) {
    PhpClass myContainingClass = method.getContainingClass();
    // A method outside any class contributes nothing to either set.
    if (myContainingClass == null) {
      return;
    }

    PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {


      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        FieldReference fieldReference = instruction.getFieldReference();
        if (fieldReference != null) {
          final PsiElement resolvedElement = fieldReference.resolve();
          // Properties declared only in a doc comment are ignored.
          if (resolvedElement instanceof Field field && !(resolvedElement instanceof PhpDocProperty)) {
            // A field is local when the accessing method's class finds a field with the same name
            // and constness.
            if (myContainingClass.findFieldByName(field.getName(), field.isConstant()) == null) {
              myForeignMembers.add(field);
            }
            else {
              mySourceClassMembers.add(field);
            }
          }
        }
        return super.processAccessFieldByVariableInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
        // Only anchors that are field references are resolved. Anything else yields null and is
        // skipped.
        PsiElement resolvedElement = instruction.getAnchor() instanceof FieldReference fieldReference ? fieldReference.resolve() : null;
        if (resolvedElement instanceof Field field && !(field instanceof PhpDocProperty)) {
          if (myContainingClass.findFieldByName(field.getName(), field.isConstant()) == null) {
            myForeignMembers.add(field);
          }
          else {
            mySourceClassMembers.add(field);
          }
        }
        return super.processAccessFieldInObjectContextInstruction(instruction);
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();
        if (anchor instanceof MethodReference methodReference) {
          Method resolvedMethod = ObjectUtils.tryCast(methodReference.resolve(), Method.class);
          if (resolvedMethod != null) {
            // Calls are counted only when the resolved method looks like an accessor whose name
            // maps to a field of its own class.
            final Field field = getAccessedField(resolvedMethod);
            if (field != null && !(field instanceof PhpDocProperty)) {
              // For calls, locality is decided by whether the accessor is among the accessing
              // class's methods, not by where the field is found.
              if (!myContainingClass.getMethods().contains(resolvedMethod)) {
                myForeignMembers.add(field);
              }
              else {
                mySourceClassMembers.add(field);
              }
            }
          }
        }
        // Delegating to super keeps the control-flow processing going.
        return super.processPhpCallInstruction(instruction);
      }
    });
  }

  public static Collection<String> getPossibleFieldNames(Method possibleAccessorMethod) {
    String name = null;
    String methodName = possibleAccessorMethod.getName();
    // The prefix test is a plain startsWith with no word boundary, so a name like "settings"
    // yields "tings". A name with none of the three prefixes leaves name null and returns an empty
    // list.
    if (methodName.startsWith("get")) {
      name = methodName.substring("get".length());
    }
    if (methodName.startsWith("set")) {
      name = methodName.substring("set".length());
    }
    if (methodName.startsWith(IS)) {
      name = methodName.substring(IS.length());
    }
    // Candidate field names in camel case and with underscores
    List<String> possibleFieldNames = new ArrayList<>();
    if (name != null) {
      List<String> splitName = PhpNameUtil.splitName(name);
      String wordsDelimitedWithUnderScore = String.join("_", splitName);
      // The camel case candidate is added first, so getAccessedField tries it before the
      // underscore form.
      possibleFieldNames.add(createCamelCaseName(wordsDelimitedWithUnderScore));
      possibleFieldNames.add(wordsDelimitedWithUnderScore);
    }
    return possibleFieldNames;
  }

  private static String createCamelCaseName(String wordsDelimitedWithUnderScore) {
    String camelCaps = PhpCodeUtil.camelCaps(wordsDelimitedWithUnderScore);
    // The guard avoids charAt(0) on an empty string. That case occurs for a method named exactly
    // "get", "set" or "is".
    return !wordsDelimitedWithUnderScore.isEmpty()
                           ? (Character.toLowerCase(camelCaps.charAt(0)) + camelCaps.substring(1))
                           : camelCaps;
  }

  public static @Nullable Field getAccessedField(Method resolvedMethod) {
    PhpClass resolvedMethodContainingClass = resolvedMethod.getContainingClass();
    if(resolvedMethodContainingClass == null) {
      return null;
    }
    // Fields are looked up in the accessor's own class, not in the caller's class.
    final Collection<String> possibleFieldNames = getPossibleFieldNames(resolvedMethod);
    for (String possibleFieldName : possibleFieldNames) {
      // For each candidate name, a non-constant field is preferred over a constant one. The first
      // hit over all candidates is returned.
      final Field nonConstantField = resolvedMethodContainingClass.findFieldByName(possibleFieldName, false);
      if (nonConstantField != null) {
        return nonConstantField;
      }
      final Field constantField = resolvedMethodContainingClass.findFieldByName(possibleFieldName, true);
      if(constantField != null) {
        return constantField;
      }

    }
    return null;
  }
}
