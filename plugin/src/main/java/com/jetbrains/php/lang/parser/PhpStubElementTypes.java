/*
 * Declares one shared instance of each stub element type the PHP parser builds stubs for, each
 * created with its debug name, plus a plain element type for const statement lists and the file
 * element type bound to the PHP language. The nested Initializer copies the named stub types into
 * a lookup map keyed by those same names, so a type can be found again from its name string.
 * Several constants share one element type class and differ only by instance and name, which is
 * why code must tell them apart by the field it references. CONSTANTS and FILE are declared here
 * but not added to the map.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpElementType;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeElementType;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassConstantsListElementType;
import com.jetbrains.php.lang.psi.stubs.PhpClassElementType;
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListElementType;
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpConstantElementType;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.stubs.PhpDefineElementType;
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseElementType;
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseStub;
import com.jetbrains.php.lang.psi.stubs.PhpFieldElementType;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.stubs.PhpFileElementType;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionElementType;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeElementType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.stubs.PhpMethodElementType;
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceElementType;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;
import com.jetbrains.php.lang.psi.stubs.PhpParameterElementType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookElementType;
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleElementType;
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub;
import com.jetbrains.php.lang.psi.stubs.PhpUseElementType;
import com.jetbrains.php.lang.psi.stubs.PhpUseListElementType;
import com.jetbrains.php.lang.psi.stubs.PhpUseListStub;
import com.jetbrains.php.lang.psi.stubs.PhpUseStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableElementType;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub;

import java.util.HashMap;
import java.util.Map;

public interface PhpStubElementTypes {
  /**
   * Holder class whose static block runs on its first use and fills ELEMENT_TYPES from the
   * interface constants below.
   */
  final class Initializer {
    /**
     * Public, mutable HashMap with twenty-one entries; each key is the debug name given to the
     * matching constructor, e.g. "Parameter" for PARAMETER, so looking up the string a type was
     * created with returns that same instance, and any other string returns null.
     */
    public final static Map<String, IElementType> ELEMENT_TYPES = new HashMap<>();

    static {
      // Keys must stay identical to the constructor names below; renaming a type without changing
      // its key here makes lookups by the new name return null.
      ELEMENT_TYPES.put("FUNCTION", FUNCTION);
      ELEMENT_TYPES.put("Parameter", PARAMETER);
      ELEMENT_TYPES.put("NOT_PROMOTED_PARAMETER", NOT_PROMOTED_PARAMETER);
      ELEMENT_TYPES.put("PROMOTED_FIELD_PARAMETER", PROMOTED_FIELD_PARAMETER);
      ELEMENT_TYPES.put("CLASS", CLASS);
      ELEMENT_TYPES.put("CLASS_METHOD", CLASS_METHOD);
      ELEMENT_TYPES.put("CLASS_FIELD", CLASS_FIELD);
      ELEMENT_TYPES.put("CLASS_CONST", CLASS_CONST);
      ELEMENT_TYPES.put("INCLUDE_EXPRESSION", INCLUDE_EXPRESSION);
      ELEMENT_TYPES.put("DEFINE", DEFINE);
      ELEMENT_TYPES.put("VARIABLE", VARIABLE);
      ELEMENT_TYPES.put("USE", USE);
      ELEMENT_TYPES.put("NAMESPACE", NAMESPACE);
      ELEMENT_TYPES.put("CONST", CONST);
      ELEMENT_TYPES.put("TRAIT_USE_RULE", TRAIT_USE_RULE);
      ELEMENT_TYPES.put("ATTRIBUTE", ATTRIBUTE);
      ELEMENT_TYPES.put("ENUM_CASE", ENUM_CASE);
      ELEMENT_TYPES.put("USE_LIST", USE_LIST);
      ELEMENT_TYPES.put("CLASS_FIELDS", CLASS_FIELDS);
      ELEMENT_TYPES.put("CLASS_CONSTANTS", CLASS_CONSTANTS);
      // PROPERTY_HOOK is built without a name argument, so nothing ties this key to its
      // constructor.
      ELEMENT_TYPES.put("PROPERTY_HOOK", PROPERTY_HOOK);
    }
  }

  /**
   * Each constant is a single shared instance, and platform element types are compared by
   * identity, so code must use these fields rather than build new instances with the same name.
   */
  PhpStubElementType<PhpFunctionStub, Function> FUNCTION = new PhpFunctionElementType("FUNCTION");
  /**
   * The three parameter kinds share PhpParameterElementType and PhpParameterStub and differ only
   * by instance and name; note the mixed-case name "Parameter", which its map key copies.
   */
  PhpStubElementType<PhpParameterStub, Parameter> PARAMETER = new PhpParameterElementType("Parameter");
  PhpStubElementType<PhpParameterStub, Parameter> NOT_PROMOTED_PARAMETER = new PhpParameterElementType("NOT_PROMOTED_PARAMETER");
  PhpStubElementType<PhpParameterStub, Parameter> PROMOTED_FIELD_PARAMETER = new PhpParameterElementType("PROMOTED_FIELD_PARAMETER");
  PhpStubElementType<PhpClassStub, PhpClass> CLASS = new PhpClassElementType("CLASS");
  PhpStubElementType<PhpMethodStub, Method> CLASS_METHOD = new PhpMethodElementType("CLASS_METHOD");
  /**
   * Fields and class constants reuse one element type class, so only the instance tells
   * CLASS_FIELD from CLASS_CONST.
   */
  PhpStubElementType<PhpFieldStub, Field> CLASS_FIELD = new PhpFieldElementType("CLASS_FIELD");
  PhpStubElementType<PhpFieldStub, Field> CLASS_CONST = new PhpFieldElementType("CLASS_CONST");
  PhpStubElementType<PhpIncludeStub, Include> INCLUDE_EXPRESSION = new PhpIncludeElementType("INCLUDE_EXPRESSION");
  /**
   * DEFINE and CONST produce the same stub and PSI types, PhpConstantStub and Constant, through
   * two different element type classes.
   */
  PhpStubElementType<PhpConstantStub, Constant> DEFINE = new PhpDefineElementType("DEFINE");
  PhpStubElementType<PhpVariableStub, Variable> VARIABLE = new PhpVariableElementType("VARIABLE");
  PhpStubElementType<PhpUseStub, PhpUse> USE = new PhpUseElementType("USE");
  PhpStubElementType<PhpNamespaceStub, PhpNamespace> NAMESPACE = new PhpNamespaceElementType("NAMESPACE");
  PhpStubElementType<PhpConstantStub, Constant> CONST = new PhpConstantElementType("CONST");
  PhpStubElementType<PhpTraitUseRuleStub, PhpTraitUseRule> TRAIT_USE_RULE = new PhpTraitUseRuleElementType("TRAIT_USE_RULE");
  PhpStubElementType<PhpAttributeStub, PhpAttribute> ATTRIBUTE = new PhpAttributeElementType("ATTRIBUTE");
  PhpStubElementType<PhpEnumCaseStub, PhpEnumCase> ENUM_CASE = new PhpEnumCaseElementType("ENUM_CASE");
  PhpStubElementType<PhpUseListStub, PhpUseList> USE_LIST = new PhpUseListElementType("USE_LIST");
  /**
   * Field lists and constant lists share stub and PSI types but use different element type
   * classes.
   */
  PhpStubElementType<PhpClassFieldsListStub, PhpClassFieldsList> CLASS_FIELDS = new PhpClassFieldsListElementType("CLASS_FIELDS");
  PhpStubElementType<PhpClassFieldsListStub, PhpClassFieldsList> CLASS_CONSTANTS = new PhpClassConstantsListElementType("CLASS_CONSTANTS");
  /**
   * The only stub type here whose constructor takes no debug name.
   */
  PhpStubElementType<PhpPropertyHookStub, PhpPropertyHook> PROPERTY_HOOK = new PhpPropertyHookElementType();
  /** The list of constants of one const statement. */
  IElementType CONSTANTS = new PhpElementType("CONSTANTS");
  /**
   * File-level stub type, the root the stubs above are built under, bound to the PHP language
   * instance looked up when the interface initializes.
   */
  IStubFileElementType FILE = new PhpFileElementType(Language.findInstance(PhpLanguage.class));
}
