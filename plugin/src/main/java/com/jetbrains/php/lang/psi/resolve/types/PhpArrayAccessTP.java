/*
 * Infers element types for array access and foreach variables, keyed by 'E'. getType handles
 * foreach variables: values nested in list() or [] take one extra element level per enclosing
 * construct, and a plain value variable also takes what control-flow analysis finds before the
 * iterated expression. doComplete resolves signatures that start with one or more element-key
 * pairs, falling back to a generic offsetGet return type or an iterated-access signature when the
 * base has no array part. getBySignature finds the elements behind such signatures as classes,
 * interfaces or further signature lookups.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayAccessTP extends PhpTypeProviderEx {
  public static final char SEPARATOR = '.';

  @Override
  public char getKey() {
    return 'E';
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    if (e instanceof ArrayAccessExpression) {

    }

    if (e instanceof Variable) {
      PsiElement parent = e.getParent();
      if (parent instanceof ForeachStatement) {
        ForeachStatement foreach = (ForeachStatement)parent;
        PsiElement arr = foreach.getArray();

        // The key variable is skipped, so only value-side variables are typed here.
        if (foreach.getKey() != e && arr instanceof PhpTypedElement) {
          int numberOfNestedList = countNestedList(e);
          if (numberOfNestedList > 0) {
            PhpType iteratedType = new PhpType().add(((PhpTypedElement)arr).getType());

            // When the iterated reference resolves locally to a function with generator operands,
            // its raw signature parts are added so the iterated-access element type can see them.
            if (arr instanceof PhpReference && ContainerUtil.exists(((PhpReference)arr).resolveLocal(), s -> hasGeneratorOperands(s))) {
              for (String signature : ((PhpReference)arr).getSignatureParts()) {
                iteratedType.add(signature);
              }
            }
            PhpType type = iteratedType.elementType(PhpIteratedAccessTP.TYPE_KEY);
            for (int i = 0; i < numberOfNestedList; i++) {
              type = type.elementType(PhpIteratedAccessTP.TYPE_KEY);
            }
            return type;
          }

          if (e == foreach.getValue()) {
            PhpType iteratedType = new PhpType().add(((PhpTypedElement)arr).getType());
            if (arr instanceof PhpReference && ContainerUtil.exists(((PhpReference)arr).resolveLocal(), s -> hasGeneratorOperands(s))) {
              for (String signature : ((PhpReference)arr).getSignatureParts()) {
                iteratedType.add(signature);
              }
            }

            PhpType type = iteratedType.elementType(PhpIteratedAccessTP.TYPE_KEY);
            // The value type becomes the union of the element type and whatever the analyser
            // collects from predecessors of the iterated expression, ignoring back edges; without
            // an instruction or processor only the element type is returned.
            PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction((PhpPsiElement)arr, PhpAccessInstruction.class);

            if (instruction != null) {
              PhpTypeAnalyzerProcessor processor = PhpTypeAnalyserVisitor.createProcessor(arr, null);
              if (processor != null) {
                PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
                return new PhpType().add(type).add(processor.getType());
              }
            }

            return type;
          }
        }
      }
    }
    return null;
  }

  /**
   * True only for a Function whose generator-operand list from the index is not empty.
   */
  private static boolean hasGeneratorOperands(PhpNamedElement s) {
    return s instanceof Function && (!PhpGeneratorsOperandsTypeIndex.getGeneratorOperands((Function)s).isEmpty());
  }

  /**
   * Walks siblings from the `as` keyword up to the variable, keeping one stack frame per open
   * list() or [] construct; the stack size at the variable is its nesting depth, and 0 if no `as`
   * is found.
   */
  private static int countNestedList(PsiElement variable) {
    PsiElement element = PhpPsiUtil.findPrevSiblingOfAnyType(variable, PhpTokenTypes.kwAS);
    ArrayDeque<IntRef> currentListParensDepth = new ArrayDeque<>();

    while (element != null && element != variable) {
      element = element.getNextSibling();

      // A bracket opens its construct at once, so its frame starts at depth 1.
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACKET)) {
        currentListParensDepth.push(new IntRef(1));
      }
      else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwLIST)) {
        // `list` starts at 0 because its own opening parenthesis, met next, raises it to 1.
        currentListParensDepth.push(new IntRef(0));
      }
      else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN)) {
        // Parentheses only change the innermost open construct; with an empty stack they are
        // ignored.
        IntRef p = currentListParensDepth.peek();
        if (p != null) p.inc();
      }
      else if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN, PhpTokenTypes.chRBRACKET)) {
        IntRef p = currentListParensDepth.peek();
        if (p != null) {
          int v = p.get() - 1;
          p.set(v);
          if (v == 0) {
            currentListParensDepth.pop();
          }
        }
      }
    }

    return currentListParensDepth.size();
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int recursionLevel) {
    return doComplete(expression, project, PhpTypeSignatureKey.ARRAY_ELEMENT, recursionLevel);
  }

  /**
   * The expression starts with numberOfElementSigns two-character pairs, so with two pairs
   * refSignature is everything after the first four characters; each pair later takes one element
   * level off the resolved base type.
   */
  public static PhpType doComplete(final String expression, Project project, PhpTypeKey typeKey, int recursionLevel) {
    final int numberOfElementSigns = getNumberOfElementSigns(expression, typeKey);
    final String refSignature = expression.substring(numberOfElementSigns * 2);
    // Array-key signatures are dropped before the base is resolved one recursion level deeper.
    PhpType completedSignature = new PhpType()
      .add(refSignature)
      .filterOut(PhpKeyTypeProvider::isArrayKeySignature)
      .global(project, recursionLevel + 1);
    PhpType result = new PhpType();

    boolean atLeastOnPluralType = false;
    // True only when the index says this incomplete signature cannot be omitted and some signature
    // key signs it.
    boolean signatureShouldNotBeOmitted = !PhpIndexImpl.incompleteSignatureCanBeOmitted(refSignature) &&
                                          Arrays.stream(PhpTypeSignatureKey.values()).anyMatch(s -> s.isSigned(refSignature));

    // An unresolved base that must not be omitted gives mixed rather than null.
    if (completedSignature.filterUnknown().isEmpty() && signatureShouldNotBeOmitted) return PhpType.MIXED;

    for (String type : completedSignature.getTypesWithParametrisedParts()) {
      if (!PhpType.isPluralType(type) && !PhpType.isArray(type)) {
        // non-array parts contribute mixed to the element type
        if (PhpType.isMixedType(type) || (signatureShouldNotBeOmitted && StringUtil.startsWithChar(type, '?'))) {
          atLeastOnPluralType = true;
        }
        result.add(PhpType.MIXED);
      }
      else {
        atLeastOnPluralType = true;
        PhpType partType = new PhpType().add(type);
        // One elementType call per pair, so int[][] with two pairs yields int.
        for (int i = 0; i < numberOfElementSigns; i++) {
          partType = partType.elementType(typeKey);
        }
        result.add(partType);
      }
    }

    // A generic offsetGet result is added and returned at once, bypassing both fallbacks below.
    PhpType type = tryCompleteTypeFromGenericInstantiation(project, refSignature, numberOfElementSigns);
    if (type != null) {
      result.add(type);
      return result;
    }

    // null means no part could be indexed, which differs from a result of mixed: the index looks for the element
    // (offsetGet) then. A value that is no array and has no such element (a Generator, an iterator) has the elements
    // it gives when iterated (yields, current()), which are mixed only where nothing gives one.
    if (!atLeastOnPluralType && (result.isEmpty() || typeKey != PhpTypeSignatureKey.ARRAY_ELEMENT ||
                                 !PhpIndex.getInstance(project).getBySignature(expression).isEmpty())) {
      return null;
    }
    // With no indexable part the base is typed as iterated instead: refSignature is wrapped once
    // per pair in the iterated-access key, so two pairs give sign(sign(ref)), and resolved.
    if (!atLeastOnPluralType) {
      String iterated = refSignature;
      for (int i = 0; i < numberOfElementSigns; i++) iterated = PhpIteratedAccessTP.TYPE_KEY.sign(iterated);
      return new PhpType().add(iterated).global(project, recursionLevel + 1);
    }

    return result;
  }

  /**
   * Returns null unless the signature is a parameterised class whose first indexed class has
   * offsetGet; that method's return type is then substituted through the instantiation's generic
   * mapping, passing one less than the pair count.
   */
  @Nullable
  private static PhpType tryCompleteTypeFromGenericInstantiation(Project project, String refSignature, int numberOfElementSigns) {
    if (!PhpType.hasParameterizedPart(refSignature)) {
      return null;
    }
    String rawClassName = PhpType.removeParametrisedType(refSignature);
    if (!PhpTypeSignatureKey.CLASS.isSigned(rawClassName)) {
      return null;
    }

    String className = PhpTypeSignatureKey.CLASS.unsign(rawClassName);
    Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(className);
    if (classes.isEmpty()) {
      return null;
    }

    PhpClass clazz = ContainerUtil.getFirstItem(classes);
    Method method = clazz.findMethodByName("offsetGet");
    if (method == null) {
      return null;
    }

    Map<String, String> mapping = PhpClassImpl.createGenericMappingFromInstantiation(clazz, refSignature);
    PhpType returnType = method.getType();
    return PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(returnType, mapping, numberOfElementSigns - 1);
  }

  /**
   * Counts leading two-character pairs whose second character is the key; the first pair whose
   * second character is not the key ends the count.
   */
  public static int getNumberOfElementSigns(String expression, PhpTypeKey typeKey) {
    int numberOfSignatures = 0;
    int indexOfElementSignature = 0;

    while (typeKey.is(expression.charAt(indexOfElementSignature + 1))) {
      indexOfElementSignature += 2;
      numberOfSignatures++;
    }
    return numberOfSignatures;
  }

  /**
   * Array access uses the array-element key with the index's array-value providers.
   */
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s,
                                                              Set<String> visited,
                                                              int recursionCheck,
                                                              Project project) {
    return getBySignature(s, visited, recursionCheck, project, PhpTypeSignatureKey.ARRAY_ELEMENT, PhpIndexImpl.ARRAY_VALUE_PROVIDERS);
  }

  @NotNull
  public static List<PhpNamedElement> getBySignature(String s,
                                                     Set<String> visited,
                                                     int recursionCheck,
                                                     Project project,
                                                     PhpTypeKey key, Map<String, String> providers) {
    List<PhpNamedElement> elements = new SmartList<>();
    PhpIndex index = PhpIndex.getInstance(project);

    // The depth is raised before the first index lookup, and nested lookups add one more, so each
    // level of recursion is seen by the index.
    ++recursionCheck;

    Collection<? extends PsiElement> bySignature = index.getBySignature(s, visited, recursionCheck);
    for (PsiElement psiElement : bySignature) {
      // Elements without a type cannot give an element type and are skipped.
      if (!(psiElement instanceof PhpTypedElement)) continue;

      PhpType type = ((PhpTypedElement)psiElement).getType();
      type = type.elementType(key);

      Set<String> strings = type.getTypes();
      for (String name : strings) {
        // Unresolved names are looked up again: when the second character is the key, the part
        // after the first two characters goes to getTypeMethods with the providers; any other
        // signature is looked up as a whole.
        if (PhpType.isUnresolved(name)) {
          if (key.is(name.charAt(1))) {
            elements.addAll(index.getTypeMethods(name.substring(2), visited, providers, recursionCheck + 1));
          }
          else {
            elements.addAll(index.getBySignature(name, visited, recursionCheck + 1));
          }

          continue;
        }

        // A resolved name may match both classes and interfaces; both kinds are added.
        Collection<PhpClass> classes = index.getClassesByFQN(name);
        if (!classes.isEmpty()) {
          elements.addAll(classes);
        }

        Collection<PhpClass> interfaces = index.getInterfacesByFQN(name);
        if (!interfaces.isEmpty()) {
          elements.addAll(interfaces);
        }
      }
    }
    return elements;
  }
}
