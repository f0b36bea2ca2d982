/*
 * Type provider for iterating over classes that extend generic templates, registered under the
 * same key as PhpIteratedAccessTP. complete first tries the generator path: for an expression
 * starting with "#π" after its two-character prefix, it resolves the callee by signature and takes
 * the arguments at positions listed under GENERIC_GENERATOR_KEY in the static-method meta
 * mappings. Otherwise it defers to the base class and reduces each type to an element type.
 * Targets are \Traversable itself, getIterator on IteratorAggregate implementors, or current on
 * other Traversable classes, and getDeclaredTypes supplies their doc types.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpIteratedAccessTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGenericsArrayAccessExtendedWithGenericTypeProvider
  extends PhpGenericsBaseExtendedWithGenericTypeProvider<PhpNamedElement>{

  /**
   * Entry name in a PhpMetaTypeMappingsTable whose values are argument positions, read by
   * getGenericGeneratorIndex.
   */
  public static final String GENERIC_GENERATOR_KEY = "ω";

  public PhpGenericsArrayAccessExtendedWithGenericTypeProvider() {
  }

  @Override
  public char getKey() {
    return PhpIteratedAccessTP.TYPE_KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType complete(Project project, String expression, int depth) {
    // substring(2) drops the two-character prefix, so expression must have at least two
    // characters; getClassRef strips it the same way.
    var genericGenerator = tryCompleteGenericGeneratorType(project, expression.substring(2));
    if (!genericGenerator.isEmpty()) {
      return genericGenerator;
    }

    PhpType type = super.complete(project, expression, depth);
    if (type != null){
      // Each resulting type string is replaced by its element type.
      return type.map(t -> unpluralizeParametersAware(project, t));
    }
    return null;
  }

  /**
   * A parametrised type convertible to iterable or Iterator yields its last parameter, for example
   * the value type of a key/value pair. Other types are unpluralised one level (an array type of
   * \Foo gives \Foo), keeping the first type, which can be null when none remain.
   */
  private static String unpluralizeParametersAware(Project project, String t) {
    var parameters = PhpType.getParametrizedParts(t);
    if (!parameters.isEmpty() && PhpType.from("\\iterable", "\\Iterator").isConvertibleFrom(project, PhpType.from(t))) {
      return ContainerUtil.getLastItem(parameters);
    }
    return ContainerUtil.getFirstItem(PhpType.from(t).unpluralize().getTypes());
  }

  private static PhpType tryCompleteGenericGeneratorType(Project project, String expression) {
    var res  = new PhpType();
    // Only generator signatures qualify; anything else yields an empty type, and complete then
    // uses the base path.
    if (!expression.startsWith("#π")) {
      return res;
    }

    // The first signature names the callee and the rest are its arguments.
    var signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);
    if (signatures.isEmpty()) {
      return res;
    }

    String subject = PhpParameterBasedTypeProvider.completeSubject(project, signatures.get(0));
    var params = signatures.subList(1, signatures.size());
    var map = PhpParameterBasedTypeProvider.getStaticMethodTypesMap(project);
    // Without meta mappings no generator positions are known, so the result stays empty.
    if (map == null) {
      return res;
    }

    // A signature can resolve to several elements; argument types from every resolved function are
    // merged into res.
    for (PhpNamedElement element: PhpIndex.getInstance(project).getBySignature(subject)) {
      if (element instanceof Function f) {
        addArgumentsFromResolvedGenerator(res, params, map, f);
      }
    }

    return res;
  }

  private static void addArgumentsFromResolvedGenerator(PhpType res,
                                                        List<String> params,
                                                        Map<String,
                                                          PhpMetaTypeMappingsTable> map,
                                                        Function f) {
    // Named arguments are mapped to positions so they can be matched against the numeric indexes.
    var arguments = PhpParameterBasedTypeProvider.convertFromNamedToPositional(params, f);
    for (var index: getGenericGeneratorIndex(f, map)) {
      // Positions with no matching argument are skipped.
      var argument = ContainerUtil.find(arguments, a -> a.myIndex == index);
      if (argument != null) {
        res.add(argument.myArgument);
      }
    }
  }

  private static Collection<Integer> getGenericGeneratorIndex(Function f, Map<String, PhpMetaTypeMappingsTable> map) {
    PhpMetaTypeMappingsTable table = map.get(PhpTypeSignatureKey.getSignature(f));
    if (table == null) {
      return Collections.emptySet();
    }
    // Non-numeric entries become -1.
    return ContainerUtil.map(table.get(GENERIC_GENERATOR_KEY), s -> StringUtil.parseInt(s, -1));
  }

  public static boolean extendsByFQN(PhpClass phpClass, String fqn) {
    return PhpType.findSuper(fqn, phpClass.getFQN(), PhpIndex.getInstance(phpClass.getProject()));
  }


  @Override
  protected StreamEx<? extends PhpNamedElement> resolveTargetMembers(
    Project project,
    String expression,
    PhpIndex index,
    Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates,
    int depth) {
    // Empty FQNs are dropped, each FQN may resolve to several classes, non-Traversable classes are
    // discarded, and classes without the chosen method are removed by nonNull.
    return StreamEx.of(extendedClassesToSubstitutedTemplates.keySet())
                   .filter(StringUtil::isNotEmpty)
                   .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
                   .filter(containingClass -> extendsByFQN(containingClass, "\\Traversable"))
                   .map(c -> resolveTargetMember(c)).nonNull();
  }

  @Nullable
  public static PhpNamedElement resolveTargetMember(PhpClass c) {
    // \Traversable itself is the target; getDeclaredTypes gives it a type parametrised by TValue.
    if (PhpLangUtil.equalsClassNames("\\Traversable", c.getFQN())) {
      return c;
    }
    return c.findMethodByName(getMethodName(c));
  }

  @Override
  protected Class<PhpNamedElement> getElementClass() {
    return PhpNamedElement.class;
  }

  private static @NotNull CharSequence getMethodName(PhpClass c) {
    // IteratorAggregate implementors are read through getIterator, all other classes through
    // current.
    return extendsByFQN(c, "\\IteratorAggregate") ? "getIterator" : "current";
  }

  @Override
  protected Collection<String> getDeclaredTypes(PhpNamedElement m) {
    if (m instanceof Method) {
      Collection<String> types = m.getDocType().getTypesWithParametrisedParts();
      // current returns one element, so its types are pluralised by one level, which complete
      // later removes again through unpluralize.
      if (PhpLangUtil.equalsMethodNames(m.getName(), "current")) {
        return ContainerUtil.map(types, s -> PhpType.pluralise(s, 1));
      }
      return types;
    }
    else if (m instanceof PhpClass) {
      return Collections.singleton(
        PhpType.createParametrizedType("\\Traversable", PhpGenericsExtendedTypeProvider.KEY.sign("TValue"))
      );
    }
    return Collections.emptySet();
  }

  @Override
  protected @Nullable String getClassRef(@Nullable String expression) {
    // Same two-character prefix strip as in complete; null stays null.
    return expression != null ? expression.substring(2) : null;
  }

  @Override
  protected PhpClass getContainingClass(PhpNamedElement element) {
    // A class is its own container, a method gives its containing class, and any other element
    // gives null.
    if (element instanceof PhpClass) {
      return (PhpClass)element;
    } else if (element instanceof Method) {
      return ((Method)element).getContainingClass();
    }
    return null;
  }
}
