/*
 * Declares the node and token types of a DQL syntax tree and turns each composite node back into a
 * typed PSI wrapper. The first block of constants names composite nodes and is built with
 * DqlElementType, and the second names leaf tokens and is built with DqlTokenType. Interface
 * fields are implicitly public static final, so each constant is created once and can be compared
 * by reference. Factory.createElement reads a node's type and walks an if-else chain that wraps
 * the node in the matching Impl class. Only the composite constants have branches, so a token node
 * or an unmapped type ends in an AssertionError.
 */
package com.jetbrains.php.dql;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.psi.DqlElementType;
import com.jetbrains.php.dql.psi.DqlTokenType;
import com.jetbrains.php.dql.psi.impl.DqlAbstractSchemaNameImpl;
import com.jetbrains.php.dql.psi.impl.DqlAggregateExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlAliasIdentificationVariableImpl;
import com.jetbrains.php.dql.psi.impl.DqlAliasResultVariableImpl;
import com.jetbrains.php.dql.psi.impl.DqlAliasedNameImpl;
import com.jetbrains.php.dql.psi.impl.DqlArithmeticExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlArithmeticFactorImpl;
import com.jetbrains.php.dql.psi.impl.DqlArithmeticPrimaryImpl;
import com.jetbrains.php.dql.psi.impl.DqlArithmeticTermImpl;
import com.jetbrains.php.dql.psi.impl.DqlAssociationPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlBetweenExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlBooleanExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlBooleanPrimaryImpl;
import com.jetbrains.php.dql.psi.impl.DqlCaseExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlCaseOperandImpl;
import com.jetbrains.php.dql.psi.impl.DqlCoalesceExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlCollectionMemberExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlCollectionValuedAssociationFieldImpl;
import com.jetbrains.php.dql.psi.impl.DqlCollectionValuedPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlComparisonExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlComparisonOperatorImpl;
import com.jetbrains.php.dql.psi.impl.DqlConditionalExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlConditionalFactorImpl;
import com.jetbrains.php.dql.psi.impl.DqlConditionalPrimaryImpl;
import com.jetbrains.php.dql.psi.impl.DqlConditionalTermImpl;
import com.jetbrains.php.dql.psi.impl.DqlCustomFunctionNameImpl;
import com.jetbrains.php.dql.psi.impl.DqlCustomFunctionReturningDateTimeImpl;
import com.jetbrains.php.dql.psi.impl.DqlCustomFunctionReturningNumericImpl;
import com.jetbrains.php.dql.psi.impl.DqlCustomFunctionReturningStringImpl;
import com.jetbrains.php.dql.psi.impl.DqlDateTimeExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlDateTimePrimaryImpl;
import com.jetbrains.php.dql.psi.impl.DqlDeleteClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlDeleteStatementImpl;
import com.jetbrains.php.dql.psi.impl.DqlEmbeddedClassStateFieldImpl;
import com.jetbrains.php.dql.psi.impl.DqlEmptyCollectionComparisonExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlEntityExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlExistsExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlFieldIdentificationVariableImpl;
import com.jetbrains.php.dql.psi.impl.DqlFromClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlFullyQualifiedNameImpl;
import com.jetbrains.php.dql.psi.impl.DqlFunctionDeclarationImpl;
import com.jetbrains.php.dql.psi.impl.DqlFunctionsReturningDateTimeImpl;
import com.jetbrains.php.dql.psi.impl.DqlFunctionsReturningNumericsImpl;
import com.jetbrains.php.dql.psi.impl.DqlFunctionsReturningStringsImpl;
import com.jetbrains.php.dql.psi.impl.DqlGeneralCaseExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlGroupByClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlGroupByItemImpl;
import com.jetbrains.php.dql.psi.impl.DqlHavingClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlIdentificationVariableDeclarationImpl;
import com.jetbrains.php.dql.psi.impl.DqlIdentificationVariableImpl;
import com.jetbrains.php.dql.psi.impl.DqlIdentifierImpl;
import com.jetbrains.php.dql.psi.impl.DqlInExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlInParameterImpl;
import com.jetbrains.php.dql.psi.impl.DqlIndexByImpl;
import com.jetbrains.php.dql.psi.impl.DqlInputParameterImpl;
import com.jetbrains.php.dql.psi.impl.DqlInstanceOfExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlInstanceOfParameterImpl;
import com.jetbrains.php.dql.psi.impl.DqlIntegerImpl;
import com.jetbrains.php.dql.psi.impl.DqlJoinAssociationDeclarationImpl;
import com.jetbrains.php.dql.psi.impl.DqlJoinAssociationPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlJoinBodyImpl;
import com.jetbrains.php.dql.psi.impl.DqlLikeExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlLiteralImpl;
import com.jetbrains.php.dql.psi.impl.DqlNamedParameterImpl;
import com.jetbrains.php.dql.psi.impl.DqlNamespaceReferenceExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlNewObjectArgImpl;
import com.jetbrains.php.dql.psi.impl.DqlNewObjectExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlNewValueImpl;
import com.jetbrains.php.dql.psi.impl.DqlNullComparisonExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlNullIfExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlOrderByClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlOrderByItemImpl;
import com.jetbrains.php.dql.psi.impl.DqlPartialFieldSetImpl;
import com.jetbrains.php.dql.psi.impl.DqlPartialObjectExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlPositionalParameterImpl;
import com.jetbrains.php.dql.psi.impl.DqlQuantifiedExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlRangeVariableDeclarationImpl;
import com.jetbrains.php.dql.psi.impl.DqlResultVariableImpl;
import com.jetbrains.php.dql.psi.impl.DqlScalarExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSelectClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlSelectExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSelectStatementImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleArithmeticExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleCaseExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleConditionalExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleEntityExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleSelectClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleSelectExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleStateFieldImpl;
import com.jetbrains.php.dql.psi.impl.DqlSimpleWhenClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlSingleValuedAssociationFieldImpl;
import com.jetbrains.php.dql.psi.impl.DqlSingleValuedAssociationPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlSingleValuedPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlStateFieldImpl;
import com.jetbrains.php.dql.psi.impl.DqlStateFieldPathExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlStringExpressionImpl;
import com.jetbrains.php.dql.psi.impl.DqlStringPrimaryImpl;
import com.jetbrains.php.dql.psi.impl.DqlSubselectFromClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlSubselectIdentificationVariableDeclarationImpl;
import com.jetbrains.php.dql.psi.impl.DqlSubselectImpl;
import com.jetbrains.php.dql.psi.impl.DqlUpdateClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlUpdateItemImpl;
import com.jetbrains.php.dql.psi.impl.DqlUpdateStatementImpl;
import com.jetbrains.php.dql.psi.impl.DqlWhenClauseImpl;
import com.jetbrains.php.dql.psi.impl.DqlWhereClauseImpl;

/**
 * Holds no methods of its own, only shared constants and the nested Factory. Code that names a
 * type here gets the single instance created when the interface is initialized, which is what
 * makes the == tests in the factory reliable.
 */
public interface DqlTypes {

  /**
   * Composite node types start here, one per kind of grammar node. The string passed is the type's
   * name; the constant, not the string, is what the factory compares. Two types built with the
   * same name would still be different objects and would fail each other's == test.
   */
  IElementType DQL_ABSTRACT_SCHEMA_NAME = new DqlElementType("DQL_ABSTRACT_SCHEMA_NAME");
  /**
   * Every constant from here down to DQL_WHERE_CLAUSE has exactly one factory branch further down.
   * The branches appear in the same order as these lines, so a new composite type should get a
   * constant here and a branch at the same place below.
   */
  IElementType DQL_AGGREGATE_EXPRESSION = new DqlElementType("DQL_AGGREGATE_EXPRESSION");
  IElementType DQL_ALIASED_NAME = new DqlElementType("DQL_ALIASED_NAME");
  IElementType DQL_ALIAS_IDENTIFICATION_VARIABLE = new DqlElementType("DQL_ALIAS_IDENTIFICATION_VARIABLE");
  IElementType DQL_ALIAS_RESULT_VARIABLE = new DqlElementType("DQL_ALIAS_RESULT_VARIABLE");
  /**
   * The arithmetic expression, term, factor and primary are four separate types, each with its own
   * wrapper class. A node typed as one of them never matches another's branch, even when the nodes
   * cover the same text.
   */
  IElementType DQL_ARITHMETIC_EXPRESSION = new DqlElementType("DQL_ARITHMETIC_EXPRESSION");
  IElementType DQL_ARITHMETIC_FACTOR = new DqlElementType("DQL_ARITHMETIC_FACTOR");
  IElementType DQL_ARITHMETIC_PRIMARY = new DqlElementType("DQL_ARITHMETIC_PRIMARY");
  IElementType DQL_ARITHMETIC_TERM = new DqlElementType("DQL_ARITHMETIC_TERM");
  IElementType DQL_ASSOCIATION_PATH_EXPRESSION = new DqlElementType("DQL_ASSOCIATION_PATH_EXPRESSION");
  IElementType DQL_BETWEEN_EXPRESSION = new DqlElementType("DQL_BETWEEN_EXPRESSION");
  /**
   * The boolean expression and boolean primary are distinct types, just as the arithmetic group
   * is. Code that inspects a tree must check for the exact type it expects rather than for a
   * related one.
   */
  IElementType DQL_BOOLEAN_EXPRESSION = new DqlElementType("DQL_BOOLEAN_EXPRESSION");
  IElementType DQL_BOOLEAN_PRIMARY = new DqlElementType("DQL_BOOLEAN_PRIMARY");
  IElementType DQL_CASE_EXPRESSION = new DqlElementType("DQL_CASE_EXPRESSION");
  IElementType DQL_CASE_OPERAND = new DqlElementType("DQL_CASE_OPERAND");
  IElementType DQL_COALESCE_EXPRESSION = new DqlElementType("DQL_COALESCE_EXPRESSION");
  IElementType DQL_COLLECTION_MEMBER_EXPRESSION = new DqlElementType("DQL_COLLECTION_MEMBER_EXPRESSION");
  IElementType DQL_COLLECTION_VALUED_ASSOCIATION_FIELD = new DqlElementType("DQL_COLLECTION_VALUED_ASSOCIATION_FIELD");
  IElementType DQL_COLLECTION_VALUED_PATH_EXPRESSION = new DqlElementType("DQL_COLLECTION_VALUED_PATH_EXPRESSION");
  IElementType DQL_COMPARISON_EXPRESSION = new DqlElementType("DQL_COMPARISON_EXPRESSION");
  IElementType DQL_COMPARISON_OPERATOR = new DqlElementType("DQL_COMPARISON_OPERATOR");
  /**
   * Conditional expression, term, factor and primary are four further separate types. The factory
   * wraps each in its own class, so code handling one level gets no nodes of the other three.
   */
  IElementType DQL_CONDITIONAL_EXPRESSION = new DqlElementType("DQL_CONDITIONAL_EXPRESSION");
  IElementType DQL_CONDITIONAL_FACTOR = new DqlElementType("DQL_CONDITIONAL_FACTOR");
  IElementType DQL_CONDITIONAL_PRIMARY = new DqlElementType("DQL_CONDITIONAL_PRIMARY");
  IElementType DQL_CONDITIONAL_TERM = new DqlElementType("DQL_CONDITIONAL_TERM");
  IElementType DQL_CUSTOM_FUNCTION_NAME = new DqlElementType("DQL_CUSTOM_FUNCTION_NAME");
  /**
   * The three custom-function types differ only in their suffix, and each has its own wrapper
   * class below. The three plural FUNCTIONS_RETURNING_* constants further on are separate types
   * again, not aliases of these.
   */
  IElementType DQL_CUSTOM_FUNCTION_RETURNING_DATE_TIME = new DqlElementType("DQL_CUSTOM_FUNCTION_RETURNING_DATE_TIME");
  IElementType DQL_CUSTOM_FUNCTION_RETURNING_NUMERIC = new DqlElementType("DQL_CUSTOM_FUNCTION_RETURNING_NUMERIC");
  IElementType DQL_CUSTOM_FUNCTION_RETURNING_STRING = new DqlElementType("DQL_CUSTOM_FUNCTION_RETURNING_STRING");
  IElementType DQL_DATE_TIME_EXPRESSION = new DqlElementType("DQL_DATE_TIME_EXPRESSION");
  IElementType DQL_DATE_TIME_PRIMARY = new DqlElementType("DQL_DATE_TIME_PRIMARY");
  IElementType DQL_DELETE_CLAUSE = new DqlElementType("DQL_DELETE_CLAUSE");
  IElementType DQL_DELETE_STATEMENT = new DqlElementType("DQL_DELETE_STATEMENT");
  IElementType DQL_EMBEDDED_CLASS_STATE_FIELD = new DqlElementType("DQL_EMBEDDED_CLASS_STATE_FIELD");
  /**
   * This composite type is a different object from the DQL_EMPTY token declared in the token
   * block. Only this one has a factory branch.
   */
  IElementType DQL_EMPTY_COLLECTION_COMPARISON_EXPRESSION = new DqlElementType("DQL_EMPTY_COLLECTION_COMPARISON_EXPRESSION");
  IElementType DQL_ENTITY_EXPRESSION = new DqlElementType("DQL_ENTITY_EXPRESSION");
  IElementType DQL_EXISTS_EXPRESSION = new DqlElementType("DQL_EXISTS_EXPRESSION");
  IElementType DQL_FIELD_IDENTIFICATION_VARIABLE = new DqlElementType("DQL_FIELD_IDENTIFICATION_VARIABLE");
  IElementType DQL_FROM_CLAUSE = new DqlElementType("DQL_FROM_CLAUSE");
  IElementType DQL_FULLY_QUALIFIED_NAME = new DqlElementType("DQL_FULLY_QUALIFIED_NAME");
  IElementType DQL_FUNCTIONS_RETURNING_DATE_TIME = new DqlElementType("DQL_FUNCTIONS_RETURNING_DATE_TIME");
  IElementType DQL_FUNCTIONS_RETURNING_NUMERICS = new DqlElementType("DQL_FUNCTIONS_RETURNING_NUMERICS");
  IElementType DQL_FUNCTIONS_RETURNING_STRINGS = new DqlElementType("DQL_FUNCTIONS_RETURNING_STRINGS");
  IElementType DQL_FUNCTION_DECLARATION = new DqlElementType("DQL_FUNCTION_DECLARATION");
  IElementType DQL_GENERAL_CASE_EXPRESSION = new DqlElementType("DQL_GENERAL_CASE_EXPRESSION");
  IElementType DQL_GROUP_BY_CLAUSE = new DqlElementType("DQL_GROUP_BY_CLAUSE");
  IElementType DQL_GROUP_BY_ITEM = new DqlElementType("DQL_GROUP_BY_ITEM");
  IElementType DQL_HAVING_CLAUSE = new DqlElementType("DQL_HAVING_CLAUSE");
  /**
   * DQL_IDENTIFICATION_VARIABLE and DQL_IDENTIFICATION_VARIABLE_DECLARATION are separate types
   * with separate wrapper classes. Code that looks for one does not see nodes of the other.
   */
  IElementType DQL_IDENTIFICATION_VARIABLE = new DqlElementType("DQL_IDENTIFICATION_VARIABLE");
  IElementType DQL_IDENTIFICATION_VARIABLE_DECLARATION = new DqlElementType("DQL_IDENTIFICATION_VARIABLE_DECLARATION");
  IElementType DQL_IDENTIFIER = new DqlElementType("DQL_IDENTIFIER");
  IElementType DQL_INDEX_BY = new DqlElementType("DQL_INDEX_BY");
  IElementType DQL_INPUT_PARAMETER = new DqlElementType("DQL_INPUT_PARAMETER");
  IElementType DQL_INSTANCE_OF_EXPRESSION = new DqlElementType("DQL_INSTANCE_OF_EXPRESSION");
  IElementType DQL_INSTANCE_OF_PARAMETER = new DqlElementType("DQL_INSTANCE_OF_PARAMETER");
  /**
   * Sorted by the plain character codes of the names: 'T' comes before '_', so DQL_INTEGER
   * precedes DQL_IN_EXPRESSION and DQL_IN_PARAMETER. The branch order below follows the same
   * sorting.
   */
  IElementType DQL_INTEGER = new DqlElementType("DQL_INTEGER");
  IElementType DQL_IN_EXPRESSION = new DqlElementType("DQL_IN_EXPRESSION");
  IElementType DQL_IN_PARAMETER = new DqlElementType("DQL_IN_PARAMETER");
  IElementType DQL_JOIN_ASSOCIATION_DECLARATION = new DqlElementType("DQL_JOIN_ASSOCIATION_DECLARATION");
  IElementType DQL_JOIN_ASSOCIATION_PATH_EXPRESSION = new DqlElementType("DQL_JOIN_ASSOCIATION_PATH_EXPRESSION");
  IElementType DQL_JOIN_BODY = new DqlElementType("DQL_JOIN_BODY");
  IElementType DQL_LIKE_EXPRESSION = new DqlElementType("DQL_LIKE_EXPRESSION");
  IElementType DQL_LITERAL = new DqlElementType("DQL_LITERAL");
  /**
   * The named, positional and input parameter types are three separate constants, each wrapped by
   * its own Impl class.
   */
  IElementType DQL_NAMED_PARAMETER = new DqlElementType("DQL_NAMED_PARAMETER");
  IElementType DQL_NAMESPACE_REFERENCE_EXPRESSION = new DqlElementType("DQL_NAMESPACE_REFERENCE_EXPRESSION");
  IElementType DQL_NEW_OBJECT_ARG = new DqlElementType("DQL_NEW_OBJECT_ARG");
  IElementType DQL_NEW_OBJECT_EXPRESSION = new DqlElementType("DQL_NEW_OBJECT_EXPRESSION");
  IElementType DQL_NEW_VALUE = new DqlElementType("DQL_NEW_VALUE");
  IElementType DQL_NULL_COMPARISON_EXPRESSION = new DqlElementType("DQL_NULL_COMPARISON_EXPRESSION");
  IElementType DQL_NULL_IF_EXPRESSION = new DqlElementType("DQL_NULL_IF_EXPRESSION");
  IElementType DQL_ORDER_BY_CLAUSE = new DqlElementType("DQL_ORDER_BY_CLAUSE");
  IElementType DQL_ORDER_BY_ITEM = new DqlElementType("DQL_ORDER_BY_ITEM");
  IElementType DQL_PARTIAL_FIELD_SET = new DqlElementType("DQL_PARTIAL_FIELD_SET");
  IElementType DQL_PARTIAL_OBJECT_EXPRESSION = new DqlElementType("DQL_PARTIAL_OBJECT_EXPRESSION");
  IElementType DQL_POSITIONAL_PARAMETER = new DqlElementType("DQL_POSITIONAL_PARAMETER");
  IElementType DQL_QUANTIFIED_EXPRESSION = new DqlElementType("DQL_QUANTIFIED_EXPRESSION");
  IElementType DQL_RANGE_VARIABLE_DECLARATION = new DqlElementType("DQL_RANGE_VARIABLE_DECLARATION");
  IElementType DQL_RESULT_VARIABLE = new DqlElementType("DQL_RESULT_VARIABLE");
  IElementType DQL_SCALAR_EXPRESSION = new DqlElementType("DQL_SCALAR_EXPRESSION");
  /**
   * The select clause, select expression and select statement types each have a SIMPLE_ or
   * SUBSELECT_ counterpart declared nearby. Every one of these is a distinct type with its own
   * branch, so none of them is handled as another.
   */
  IElementType DQL_SELECT_CLAUSE = new DqlElementType("DQL_SELECT_CLAUSE");
  IElementType DQL_SELECT_EXPRESSION = new DqlElementType("DQL_SELECT_EXPRESSION");
  IElementType DQL_SELECT_STATEMENT = new DqlElementType("DQL_SELECT_STATEMENT");
  IElementType DQL_SIMPLE_ARITHMETIC_EXPRESSION = new DqlElementType("DQL_SIMPLE_ARITHMETIC_EXPRESSION");
  IElementType DQL_SIMPLE_CASE_EXPRESSION = new DqlElementType("DQL_SIMPLE_CASE_EXPRESSION");
  IElementType DQL_SIMPLE_CONDITIONAL_EXPRESSION = new DqlElementType("DQL_SIMPLE_CONDITIONAL_EXPRESSION");
  IElementType DQL_SIMPLE_ENTITY_EXPRESSION = new DqlElementType("DQL_SIMPLE_ENTITY_EXPRESSION");
  IElementType DQL_SIMPLE_SELECT_CLAUSE = new DqlElementType("DQL_SIMPLE_SELECT_CLAUSE");
  IElementType DQL_SIMPLE_SELECT_EXPRESSION = new DqlElementType("DQL_SIMPLE_SELECT_EXPRESSION");
  IElementType DQL_SIMPLE_STATE_FIELD = new DqlElementType("DQL_SIMPLE_STATE_FIELD");
  IElementType DQL_SIMPLE_WHEN_CLAUSE = new DqlElementType("DQL_SIMPLE_WHEN_CLAUSE");
  IElementType DQL_SINGLE_VALUED_ASSOCIATION_FIELD = new DqlElementType("DQL_SINGLE_VALUED_ASSOCIATION_FIELD");
  IElementType DQL_SINGLE_VALUED_ASSOCIATION_PATH_EXPRESSION = new DqlElementType("DQL_SINGLE_VALUED_ASSOCIATION_PATH_EXPRESSION");
  IElementType DQL_SINGLE_VALUED_PATH_EXPRESSION = new DqlElementType("DQL_SINGLE_VALUED_PATH_EXPRESSION");
  IElementType DQL_STATE_FIELD = new DqlElementType("DQL_STATE_FIELD");
  IElementType DQL_STATE_FIELD_PATH_EXPRESSION = new DqlElementType("DQL_STATE_FIELD_PATH_EXPRESSION");
  IElementType DQL_STRING_EXPRESSION = new DqlElementType("DQL_STRING_EXPRESSION");
  IElementType DQL_STRING_PRIMARY = new DqlElementType("DQL_STRING_PRIMARY");
  /**
   * The three SUBSELECT types are separate from the top-level select and from-clause types above.
   * A node built with one of them is wrapped only by its own Impl class.
   */
  IElementType DQL_SUBSELECT = new DqlElementType("DQL_SUBSELECT");
  IElementType DQL_SUBSELECT_FROM_CLAUSE = new DqlElementType("DQL_SUBSELECT_FROM_CLAUSE");
  IElementType DQL_SUBSELECT_IDENTIFICATION_VARIABLE_DECLARATION = new DqlElementType("DQL_SUBSELECT_IDENTIFICATION_VARIABLE_DECLARATION");
  IElementType DQL_UPDATE_CLAUSE = new DqlElementType("DQL_UPDATE_CLAUSE");
  IElementType DQL_UPDATE_ITEM = new DqlElementType("DQL_UPDATE_ITEM");
  IElementType DQL_UPDATE_STATEMENT = new DqlElementType("DQL_UPDATE_STATEMENT");
  IElementType DQL_WHEN_CLAUSE = new DqlElementType("DQL_WHEN_CLAUSE");
  /**
   * Last composite type. It is the final test in the factory chain, so a node of this type is
   * compared against every earlier constant before it matches.
   */
  IElementType DQL_WHERE_CLAUSE = new DqlElementType("DQL_WHERE_CLAUSE");

  /**
   * Token types start here and run to DQL_WITH. None of them has a factory branch, so passing a
   * node of any of these types to createElement throws an AssertionError.
   */
  IElementType DQL_ABS = new DqlTokenType("ABS");
  IElementType DQL_ALL = new DqlTokenType("ALL");
  IElementType DQL_AND = new DqlTokenType("AND");
  IElementType DQL_ANY = new DqlTokenType("ANY");
  IElementType DQL_AS = new DqlTokenType("AS");
  IElementType DQL_ASC = new DqlTokenType("ASC");
  IElementType DQL_AVG = new DqlTokenType("AVG");
  /**
   * The Java literal "\\" is a single backslash character, so this token's name is one character
   * long.
   */
  IElementType DQL_BACKSLASH = new DqlTokenType("\\");
  IElementType DQL_BETWEEN = new DqlTokenType("BETWEEN");
  IElementType DQL_BIT_AND = new DqlTokenType("BIT_AND");
  IElementType DQL_BIT_OR = new DqlTokenType("BIT_OR");
  /**
   * Built with a lowercase name, unlike the uppercase keyword names around it. The name given to
   * the constructor does not decide what source text the token stands for.
   */
  IElementType DQL_BOOLEAN = new DqlTokenType("boolean");
  IElementType DQL_BOTH = new DqlTokenType("BOTH");
  IElementType DQL_BY = new DqlTokenType("BY");
  IElementType DQL_CASE = new DqlTokenType("CASE");
  IElementType DQL_CHAR = new DqlTokenType("char");
  IElementType DQL_COALESCE = new DqlTokenType("COALESCE");
  /**
   * Colon, comma and dot are single-character punctuation tokens, each a separate object. Code
   * that tests for one must compare against that constant; it cannot test the text.
   */
  IElementType DQL_COLON = new DqlTokenType(":");
  IElementType DQL_COMMA = new DqlTokenType(",");
  IElementType DQL_CONCAT = new DqlTokenType("CONCAT");
  IElementType DQL_COUNT = new DqlTokenType("COUNT");
  IElementType DQL_CURRENT_DATE = new DqlTokenType("CURRENT_DATE");
  IElementType DQL_CURRENT_TIME = new DqlTokenType("CURRENT_TIME");
  IElementType DQL_CURRENT_TIMESTAMP = new DqlTokenType("CURRENT_TIMESTAMP");
  IElementType DQL_DATE_ADD = new DqlTokenType("DATE_ADD");
  IElementType DQL_DATE_DIFF = new DqlTokenType("DATE_DIFF");
  IElementType DQL_DATE_SUB = new DqlTokenType("DATE_SUB");
  IElementType DQL_DELETE = new DqlTokenType("DELETE");
  IElementType DQL_DESC = new DqlTokenType("DESC");
  IElementType DQL_DISTINCT = new DqlTokenType("DISTINCT");
  IElementType DQL_DOT = new DqlTokenType(".");
  IElementType DQL_ELSE = new DqlTokenType("ELSE");
  IElementType DQL_EMPTY = new DqlTokenType("EMPTY");
  IElementType DQL_END = new DqlTokenType("END");
  IElementType DQL_ESCAPE = new DqlTokenType("ESCAPE");
  IElementType DQL_EXISTS = new DqlTokenType("EXISTS");
  /**
   * Another of the lowercase-named tokens, together with boolean, char, number and string. Each is
   * still a distinct object, compared by reference like every other constant here.
   */
  IElementType DQL_FLOAT = new DqlTokenType("float");
  IElementType DQL_FROM = new DqlTokenType("FROM");
  IElementType DQL_GROUP = new DqlTokenType("GROUP");
  /**
   * Named exactly as the string shows. It is a token type like its neighbours, so the factory does
   * not accept it either.
   */
  IElementType DQL_GROUPBYITEM_3_0 = new DqlTokenType("GroupByItem_3_0");
  IElementType DQL_HAVING = new DqlTokenType("HAVING");
  IElementType DQL_HIDDEN = new DqlTokenType("HIDDEN");
  IElementType DQL_IDENTITY = new DqlTokenType("IDENTITY");
  IElementType DQL_IN = new DqlTokenType("IN");
  IElementType DQL_INDEX = new DqlTokenType("INDEX");
  IElementType DQL_INNER = new DqlTokenType("INNER");
  IElementType DQL_INSTANCE = new DqlTokenType("INSTANCE");
  IElementType DQL_IS = new DqlTokenType("IS");
  IElementType DQL_JOIN = new DqlTokenType("JOIN");
  IElementType DQL_LEADING = new DqlTokenType("LEADING");
  IElementType DQL_LEFT = new DqlTokenType("LEFT");
  /**
   * The braces, brackets and parentheses each have a separate left and right constant. A matcher
   * that pairs them has to name both sides explicitly.
   */
  IElementType DQL_LEFT_BRACE = new DqlTokenType("{");
  IElementType DQL_LEFT_BRACKET = new DqlTokenType("[");
  IElementType DQL_LEFT_PAREN = new DqlTokenType("(");
  IElementType DQL_LENGTH = new DqlTokenType("LENGTH");
  IElementType DQL_LIKE = new DqlTokenType("LIKE");
  IElementType DQL_LOCATE = new DqlTokenType("LOCATE");
  IElementType DQL_LOWER = new DqlTokenType("LOWER");
  IElementType DQL_MAX = new DqlTokenType("MAX");
  IElementType DQL_MEMBER = new DqlTokenType("MEMBER");
  IElementType DQL_MIN = new DqlTokenType("MIN");
  IElementType DQL_MOD = new DqlTokenType("MOD");
  IElementType DQL_NEW = new DqlTokenType("NEW");
  IElementType DQL_NOT = new DqlTokenType("NOT");
  IElementType DQL_NULL = new DqlTokenType("NULL");
  IElementType DQL_NULLIF = new DqlTokenType("NULLIF");
  /**
   * DQL_NUMBER is a token type, while DQL_INTEGER above is a composite node type with its own
   * wrapper. The two are never equal, so code that inspects numbers must choose between them
   * knowingly.
   */
  IElementType DQL_NUMBER = new DqlTokenType("number");
  IElementType DQL_OF = new DqlTokenType("OF");
  /**
   * The two-character "||" is a single token here, separate from the CONCAT keyword token declared
   * earlier.
   */
  IElementType DQL_OP_CONCAT = new DqlTokenType("||");
  IElementType DQL_OP_DIV = new DqlTokenType("/");
  IElementType DQL_OP_EQ = new DqlTokenType("=");
  IElementType DQL_OP_GE = new DqlTokenType(">=");
  IElementType DQL_OP_GT = new DqlTokenType(">");
  IElementType DQL_OP_LE = new DqlTokenType("<=");
  IElementType DQL_OP_LT = new DqlTokenType("<");
  IElementType DQL_OP_MINUS = new DqlTokenType("-");
  IElementType DQL_OP_MUL = new DqlTokenType("*");
  /**
   * "<>" and "!=" below are two different token types. A check for inequality that tests only one
   * of them misses the other spelling.
   */
  IElementType DQL_OP_NE = new DqlTokenType("<>");
  IElementType DQL_OP_NE2 = new DqlTokenType("!=");
  IElementType DQL_OP_PLUS = new DqlTokenType("+");
  IElementType DQL_OR = new DqlTokenType("OR");
  IElementType DQL_ORDER = new DqlTokenType("ORDER");
  IElementType DQL_OUTER = new DqlTokenType("OUTER");
  IElementType DQL_PARTIAL = new DqlTokenType("PARTIAL");
  /**
   * "%" and "?" are single-character tokens, kept as separate constants from the arithmetic
   * operators above.
   */
  IElementType DQL_PERCENT = new DqlTokenType("%");
  IElementType DQL_QUEST = new DqlTokenType("?");
  IElementType DQL_RIGHT_BRACE = new DqlTokenType("}");
  IElementType DQL_RIGHT_BRACKET = new DqlTokenType("]");
  IElementType DQL_RIGHT_PAREN = new DqlTokenType(")");
  IElementType DQL_SELECT = new DqlTokenType("SELECT");
  IElementType DQL_SEMICOLON = new DqlTokenType(";");
  IElementType DQL_SET = new DqlTokenType("SET");
  IElementType DQL_SIZE = new DqlTokenType("SIZE");
  IElementType DQL_SOME = new DqlTokenType("SOME");
  IElementType DQL_SQRT = new DqlTokenType("SQRT");
  /**
   * The lowercase "string" token is distinct from the composite DQL_STRING_EXPRESSION and
   * DQL_STRING_PRIMARY types. Only those two composite types are accepted by the factory.
   */
  IElementType DQL_STRING = new DqlTokenType("string");
  IElementType DQL_SUBSTRING = new DqlTokenType("SUBSTRING");
  IElementType DQL_SUM = new DqlTokenType("SUM");
  IElementType DQL_THEN = new DqlTokenType("THEN");
  IElementType DQL_TRAILING = new DqlTokenType("TRAILING");
  IElementType DQL_TRIM = new DqlTokenType("TRIM");
  IElementType DQL_UPDATE = new DqlTokenType("UPDATE");
  IElementType DQL_UPPER = new DqlTokenType("UPPER");
  IElementType DQL_WHEN = new DqlTokenType("WHEN");
  IElementType DQL_WHERE = new DqlTokenType("WHERE");
  /**
   * Last token type. The token block ends here and contributes nothing to the factory below.
   */
  IElementType DQL_WITH = new DqlTokenType("WITH");

  /**
   * Nested classes in an interface are implicitly public and static. The factory therefore needs
   * no instance and is called as DqlTypes.Factory.createElement.
   */
  class Factory {
    /**
     * Builds a new wrapper on every call, even when the same node is passed twice, and the wrapper
     * is handed the node itself. A null node throws a NullPointerException at getElementType
     * before any branch is tested.
     */
    public static PsiElement createElement(ASTNode node) {
      // The type is read once and reused in every comparison. Because each constant is a single
      // shared instance, == matches exactly the constant the node was built with.
      IElementType type = node.getElementType();
       // At most one branch can match, because every constant is a separate object; the order of
       // the tests decides only how many comparisons run first. For example, a
       // DQL_SELECT_STATEMENT node fails the tests for all alphabetically earlier names and then
       // returns a DqlSelectStatementImpl.
       if (type == DQL_ABSTRACT_SCHEMA_NAME) {
        return new DqlAbstractSchemaNameImpl(node);
      }
      else if (type == DQL_AGGREGATE_EXPRESSION) {
        return new DqlAggregateExpressionImpl(node);
      }
      else if (type == DQL_ALIASED_NAME) {
        // The order of the branches follows the constant names, not the grammar. DQL_ALIASED_NAME
        // is tested before DQL_ALIAS_IDENTIFICATION_VARIABLE because 'E' sorts before '_'.
        return new DqlAliasedNameImpl(node);
      }
      else if (type == DQL_ALIAS_IDENTIFICATION_VARIABLE) {
        return new DqlAliasIdentificationVariableImpl(node);
      }
      else if (type == DQL_ALIAS_RESULT_VARIABLE) {
        return new DqlAliasResultVariableImpl(node);
      }
      else if (type == DQL_ARITHMETIC_EXPRESSION) {
        // Each arithmetic level gets its own wrapper in the next four branches. A node built as
        // DQL_ARITHMETIC_TERM reaches the term branch and never the expression or factor branch.
        return new DqlArithmeticExpressionImpl(node);
      }
      else if (type == DQL_ARITHMETIC_FACTOR) {
        return new DqlArithmeticFactorImpl(node);
      }
      else if (type == DQL_ARITHMETIC_PRIMARY) {
        return new DqlArithmeticPrimaryImpl(node);
      }
      else if (type == DQL_ARITHMETIC_TERM) {
        return new DqlArithmeticTermImpl(node);
      }
      else if (type == DQL_ASSOCIATION_PATH_EXPRESSION) {
        return new DqlAssociationPathExpressionImpl(node);
      }
      else if (type == DQL_BETWEEN_EXPRESSION) {
        return new DqlBetweenExpressionImpl(node);
      }
      else if (type == DQL_BOOLEAN_EXPRESSION) {
        return new DqlBooleanExpressionImpl(node);
      }
      else if (type == DQL_BOOLEAN_PRIMARY) {
        return new DqlBooleanPrimaryImpl(node);
      }
      else if (type == DQL_CASE_EXPRESSION) {
        // The case expression, case operand, general case expression and simple case expression
        // each have their own branch. A node's exact type chooses its class; the nesting of the
        // nodes plays no part.
        return new DqlCaseExpressionImpl(node);
      }
      else if (type == DQL_CASE_OPERAND) {
        return new DqlCaseOperandImpl(node);
      }
      else if (type == DQL_COALESCE_EXPRESSION) {
        return new DqlCoalesceExpressionImpl(node);
      }
      else if (type == DQL_COLLECTION_MEMBER_EXPRESSION) {
        return new DqlCollectionMemberExpressionImpl(node);
      }
      else if (type == DQL_COLLECTION_VALUED_ASSOCIATION_FIELD) {
        return new DqlCollectionValuedAssociationFieldImpl(node);
      }
      else if (type == DQL_COLLECTION_VALUED_PATH_EXPRESSION) {
        return new DqlCollectionValuedPathExpressionImpl(node);
      }
      else if (type == DQL_COMPARISON_EXPRESSION) {
        return new DqlComparisonExpressionImpl(node);
      }
      else if (type == DQL_COMPARISON_OPERATOR) {
        return new DqlComparisonOperatorImpl(node);
      }
      else if (type == DQL_CONDITIONAL_EXPRESSION) {
        // The conditional-expression family is matched in name order here, and each level returns
        // a different Impl class.
        return new DqlConditionalExpressionImpl(node);
      }
      else if (type == DQL_CONDITIONAL_FACTOR) {
        return new DqlConditionalFactorImpl(node);
      }
      else if (type == DQL_CONDITIONAL_PRIMARY) {
        return new DqlConditionalPrimaryImpl(node);
      }
      else if (type == DQL_CONDITIONAL_TERM) {
        return new DqlConditionalTermImpl(node);
      }
      else if (type == DQL_CUSTOM_FUNCTION_NAME) {
        return new DqlCustomFunctionNameImpl(node);
      }
      else if (type == DQL_CUSTOM_FUNCTION_RETURNING_DATE_TIME) {
        // The three custom-function return kinds map to three different classes. A node typed with
        // the numeric variant, for instance, comes back as DqlCustomFunctionReturningNumericImpl.
        return new DqlCustomFunctionReturningDateTimeImpl(node);
      }
      else if (type == DQL_CUSTOM_FUNCTION_RETURNING_NUMERIC) {
        return new DqlCustomFunctionReturningNumericImpl(node);
      }
      else if (type == DQL_CUSTOM_FUNCTION_RETURNING_STRING) {
        return new DqlCustomFunctionReturningStringImpl(node);
      }
      else if (type == DQL_DATE_TIME_EXPRESSION) {
        return new DqlDateTimeExpressionImpl(node);
      }
      else if (type == DQL_DATE_TIME_PRIMARY) {
        return new DqlDateTimePrimaryImpl(node);
      }
      else if (type == DQL_DELETE_CLAUSE) {
        return new DqlDeleteClauseImpl(node);
      }
      else if (type == DQL_DELETE_STATEMENT) {
        // The statement and clause branches for DELETE are separate, so a delete-clause node never
        // comes back as a statement wrapper.
        return new DqlDeleteStatementImpl(node);
      }
      else if (type == DQL_EMBEDDED_CLASS_STATE_FIELD) {
        return new DqlEmbeddedClassStateFieldImpl(node);
      }
      else if (type == DQL_EMPTY_COLLECTION_COMPARISON_EXPRESSION) {
        // The composite empty-collection comparison type matches here. A node built with the
        // DQL_EMPTY token type fails this test and every other one, and ends at the
        // AssertionError.
        return new DqlEmptyCollectionComparisonExpressionImpl(node);
      }
      else if (type == DQL_ENTITY_EXPRESSION) {
        return new DqlEntityExpressionImpl(node);
      }
      else if (type == DQL_EXISTS_EXPRESSION) {
        return new DqlExistsExpressionImpl(node);
      }
      else if (type == DQL_FIELD_IDENTIFICATION_VARIABLE) {
        return new DqlFieldIdentificationVariableImpl(node);
      }
      else if (type == DQL_FROM_CLAUSE) {
        return new DqlFromClauseImpl(node);
      }
      else if (type == DQL_FULLY_QUALIFIED_NAME) {
        return new DqlFullyQualifiedNameImpl(node);
      }
      else if (type == DQL_FUNCTIONS_RETURNING_DATE_TIME) {
        // The plural FUNCTIONS_RETURNING_* types are tested before DQL_FUNCTION_DECLARATION
        // because "FUNCTIONS" sorts before "FUNCTION_". Each of the three gets a class different
        // from its CUSTOM_ counterpart.
        return new DqlFunctionsReturningDateTimeImpl(node);
      }
      else if (type == DQL_FUNCTIONS_RETURNING_NUMERICS) {
        return new DqlFunctionsReturningNumericsImpl(node);
      }
      else if (type == DQL_FUNCTIONS_RETURNING_STRINGS) {
        return new DqlFunctionsReturningStringsImpl(node);
      }
      else if (type == DQL_FUNCTION_DECLARATION) {
        return new DqlFunctionDeclarationImpl(node);
      }
      else if (type == DQL_GENERAL_CASE_EXPRESSION) {
        return new DqlGeneralCaseExpressionImpl(node);
      }
      else if (type == DQL_GROUP_BY_CLAUSE) {
        return new DqlGroupByClauseImpl(node);
      }
      else if (type == DQL_GROUP_BY_ITEM) {
        return new DqlGroupByItemImpl(node);
      }
      else if (type == DQL_HAVING_CLAUSE) {
        return new DqlHavingClauseImpl(node);
      }
      else if (type == DQL_IDENTIFICATION_VARIABLE) {
        // The identification variable and its declaration are separate branches. A declaration
        // node is wrapped as a declaration, never as the bare variable.
        return new DqlIdentificationVariableImpl(node);
      }
      else if (type == DQL_IDENTIFICATION_VARIABLE_DECLARATION) {
        return new DqlIdentificationVariableDeclarationImpl(node);
      }
      else if (type == DQL_IDENTIFIER) {
        return new DqlIdentifierImpl(node);
      }
      else if (type == DQL_INDEX_BY) {
        return new DqlIndexByImpl(node);
      }
      else if (type == DQL_INPUT_PARAMETER) {
        return new DqlInputParameterImpl(node);
      }
      else if (type == DQL_INSTANCE_OF_EXPRESSION) {
        return new DqlInstanceOfExpressionImpl(node);
      }
      else if (type == DQL_INSTANCE_OF_PARAMETER) {
        return new DqlInstanceOfParameterImpl(node);
      }
      else if (type == DQL_INTEGER) {
        // Follows the same 'T'-before-'_' ordering as the constant block. Only the composite
        // DQL_INTEGER type reaches this branch; a DQL_NUMBER token type does not.
        return new DqlIntegerImpl(node);
      }
      else if (type == DQL_IN_EXPRESSION) {
        return new DqlInExpressionImpl(node);
      }
      else if (type == DQL_IN_PARAMETER) {
        return new DqlInParameterImpl(node);
      }
      else if (type == DQL_JOIN_ASSOCIATION_DECLARATION) {
        return new DqlJoinAssociationDeclarationImpl(node);
      }
      else if (type == DQL_JOIN_ASSOCIATION_PATH_EXPRESSION) {
        return new DqlJoinAssociationPathExpressionImpl(node);
      }
      else if (type == DQL_JOIN_BODY) {
        return new DqlJoinBodyImpl(node);
      }
      else if (type == DQL_LIKE_EXPRESSION) {
        return new DqlLikeExpressionImpl(node);
      }
      else if (type == DQL_LITERAL) {
        return new DqlLiteralImpl(node);
      }
      else if (type == DQL_NAMED_PARAMETER) {
        // The named, input and positional parameter branches are spread through the chain by name
        // order. Each returns a different Impl class.
        return new DqlNamedParameterImpl(node);
      }
      else if (type == DQL_NAMESPACE_REFERENCE_EXPRESSION) {
        return new DqlNamespaceReferenceExpressionImpl(node);
      }
      else if (type == DQL_NEW_OBJECT_ARG) {
        return new DqlNewObjectArgImpl(node);
      }
      else if (type == DQL_NEW_OBJECT_EXPRESSION) {
        return new DqlNewObjectExpressionImpl(node);
      }
      else if (type == DQL_NEW_VALUE) {
        return new DqlNewValueImpl(node);
      }
      else if (type == DQL_NULL_COMPARISON_EXPRESSION) {
        return new DqlNullComparisonExpressionImpl(node);
      }
      else if (type == DQL_NULL_IF_EXPRESSION) {
        return new DqlNullIfExpressionImpl(node);
      }
      else if (type == DQL_ORDER_BY_CLAUSE) {
        return new DqlOrderByClauseImpl(node);
      }
      else if (type == DQL_ORDER_BY_ITEM) {
        return new DqlOrderByItemImpl(node);
      }
      else if (type == DQL_PARTIAL_FIELD_SET) {
        return new DqlPartialFieldSetImpl(node);
      }
      else if (type == DQL_PARTIAL_OBJECT_EXPRESSION) {
        return new DqlPartialObjectExpressionImpl(node);
      }
      else if (type == DQL_POSITIONAL_PARAMETER) {
        return new DqlPositionalParameterImpl(node);
      }
      else if (type == DQL_QUANTIFIED_EXPRESSION) {
        return new DqlQuantifiedExpressionImpl(node);
      }
      else if (type == DQL_RANGE_VARIABLE_DECLARATION) {
        return new DqlRangeVariableDeclarationImpl(node);
      }
      else if (type == DQL_RESULT_VARIABLE) {
        return new DqlResultVariableImpl(node);
      }
      else if (type == DQL_SCALAR_EXPRESSION) {
        return new DqlScalarExpressionImpl(node);
      }
      else if (type == DQL_SELECT_CLAUSE) {
        // The select clause, expression and statement types are matched here. Their SIMPLE_ and
        // SUBSELECT_ variants are tested further down and yield different classes.
        return new DqlSelectClauseImpl(node);
      }
      else if (type == DQL_SELECT_EXPRESSION) {
        return new DqlSelectExpressionImpl(node);
      }
      else if (type == DQL_SELECT_STATEMENT) {
        return new DqlSelectStatementImpl(node);
      }
      else if (type == DQL_SIMPLE_ARITHMETIC_EXPRESSION) {
        return new DqlSimpleArithmeticExpressionImpl(node);
      }
      else if (type == DQL_SIMPLE_CASE_EXPRESSION) {
        return new DqlSimpleCaseExpressionImpl(node);
      }
      else if (type == DQL_SIMPLE_CONDITIONAL_EXPRESSION) {
        return new DqlSimpleConditionalExpressionImpl(node);
      }
      else if (type == DQL_SIMPLE_ENTITY_EXPRESSION) {
        return new DqlSimpleEntityExpressionImpl(node);
      }
      else if (type == DQL_SIMPLE_SELECT_CLAUSE) {
        // Simple select clause and simple select expression nodes get their own wrappers, distinct
        // from the plain select ones above.
        return new DqlSimpleSelectClauseImpl(node);
      }
      else if (type == DQL_SIMPLE_SELECT_EXPRESSION) {
        return new DqlSimpleSelectExpressionImpl(node);
      }
      else if (type == DQL_SIMPLE_STATE_FIELD) {
        return new DqlSimpleStateFieldImpl(node);
      }
      else if (type == DQL_SIMPLE_WHEN_CLAUSE) {
        return new DqlSimpleWhenClauseImpl(node);
      }
      else if (type == DQL_SINGLE_VALUED_ASSOCIATION_FIELD) {
        return new DqlSingleValuedAssociationFieldImpl(node);
      }
      else if (type == DQL_SINGLE_VALUED_ASSOCIATION_PATH_EXPRESSION) {
        return new DqlSingleValuedAssociationPathExpressionImpl(node);
      }
      else if (type == DQL_SINGLE_VALUED_PATH_EXPRESSION) {
        return new DqlSingleValuedPathExpressionImpl(node);
      }
      else if (type == DQL_STATE_FIELD) {
        return new DqlStateFieldImpl(node);
      }
      else if (type == DQL_STATE_FIELD_PATH_EXPRESSION) {
        return new DqlStateFieldPathExpressionImpl(node);
      }
      else if (type == DQL_STRING_EXPRESSION) {
        return new DqlStringExpressionImpl(node);
      }
      else if (type == DQL_STRING_PRIMARY) {
        return new DqlStringPrimaryImpl(node);
      }
      else if (type == DQL_SUBSELECT) {
        // The three subselect types follow. Each is matched only by its own constant, so a
        // subselect from-clause node does not come back as DqlFromClauseImpl.
        return new DqlSubselectImpl(node);
      }
      else if (type == DQL_SUBSELECT_FROM_CLAUSE) {
        return new DqlSubselectFromClauseImpl(node);
      }
      else if (type == DQL_SUBSELECT_IDENTIFICATION_VARIABLE_DECLARATION) {
        return new DqlSubselectIdentificationVariableDeclarationImpl(node);
      }
      else if (type == DQL_UPDATE_CLAUSE) {
        return new DqlUpdateClauseImpl(node);
      }
      else if (type == DQL_UPDATE_ITEM) {
        return new DqlUpdateItemImpl(node);
      }
      else if (type == DQL_UPDATE_STATEMENT) {
        // Nodes of the three UPDATE types are matched in the order clause, item, statement. Each
        // returns its own class.
        return new DqlUpdateStatementImpl(node);
      }
      else if (type == DQL_WHEN_CLAUSE) {
        return new DqlWhenClauseImpl(node);
      }
      else if (type == DQL_WHERE_CLAUSE) {
        // Final branch and the one reached after the most comparisons. Returning here means none
        // of the earlier constants matched.
        return new DqlWhereClauseImpl(node);
      }
      // Reached for any token-type node, for a null type, which matches no constant and appears as
      // "null" in the message, and for any composite type added without a branch. The message
      // joins the type's string form after the fixed prefix.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
