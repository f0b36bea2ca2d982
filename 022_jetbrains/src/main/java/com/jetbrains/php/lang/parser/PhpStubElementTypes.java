/*
 * Declares the stub-backed PHP element types as shared constants, each pairing a stub class with
 * the PSI element interface it stands for. Each constant is one instance built from its own
 * element type class, with a readable debug name. Other code can then compare node types against
 * these constants by identity. FILE is the file-level stub type, built from the registered PHP
 * language instance.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IStubFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.PhpClassElementType;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpConstantElementType;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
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
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleElementType;
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub;
import com.jetbrains.php.lang.psi.stubs.PhpUseElementType;
import com.jetbrains.php.lang.psi.stubs.PhpUseStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableElementType;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub;

/**
 * Fields of an interface are implicitly public static final, so each element type is created once,
 * when the interface is first initialized, and that same instance is shared by everyone who reads
 * it.
 */
public interface PhpStubElementTypes {
  /**
   * The string passed to each constructor is the type's debug name, not a PHP keyword; the generic
   * pair ties the stub class to the PSI interface built from it.
   */
  PhpStubElementType<PhpFunctionStub, Function> FUNCTION = new PhpFunctionElementType("Function");
  PhpStubElementType<PhpParameterStub, Parameter> PARAMETER = new PhpParameterElementType("Parameter");
  PhpStubElementType<PhpClassStub, PhpClass> CLASS = new PhpClassElementType("Class");
  PhpStubElementType<PhpMethodStub, Method> CLASS_METHOD = new PhpMethodElementType("Class method");
  PhpStubElementType<PhpFieldStub, Field> CLASS_FIELD = new PhpFieldElementType("Class field");
  PhpStubElementType<PhpIncludeStub, Include> INCLUDE_EXPRESSION = new PhpIncludeElementType("Include expression");
  /**
   * This type is named "define", unlike the others, but it is still typed as a PhpConstantStub
   * over Constant, so constants declared this way are stubbed like any other Constant.
   */
  PhpStubElementType<PhpConstantStub, Constant> DEFINE = new PhpConstantElementType("define");
  PhpStubElementType<PhpVariableStub, Variable> VARIABLE = new PhpVariableElementType("Variable");
  PhpStubElementType<PhpUseStub, PhpUse> USE = new PhpUseElementType("Use");
  PhpStubElementType<PhpNamespaceStub, PhpNamespace> NAMESPACE = new PhpNamespaceElementType("Namespace");
  PhpStubElementType<PhpTraitUseRuleStub, PhpTraitUseRule> TRAIT_USE_RULE = new PhpTraitUseRuleElementType("Trait use rule");
  /**
   * Language.findInstance returns the single registered instance of PhpLanguage, so the file
   * element type is tied to that language object rather than to a new one.
   */
  IStubFileElementType FILE = new PhpFileElementType(Language.findInstance(PhpLanguage.class));
}
