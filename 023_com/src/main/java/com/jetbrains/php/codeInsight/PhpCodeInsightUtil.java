/*
 * Static helpers shared by the PHP code insight features: they read literal values out of PSI,
 * judge how a variable or expression is used, and build or check the names that use statements
 * make visible. Name handling starts at findScopeForUseOperator, which finds the enclosing file or
 * namespace. collectImports then gives that scope's use lists, and createQualifiedName,
 * hasNameConflicts, canImport and alreadyImported all work against them. The use-statement checks
 * (isUnused, isUnnecessary, collectReferencesToAlias) resolve the target through
 * resolveTargetReferenceAvoidingDuplicates and search references only inside that same scope.
 * Pass-by-reference detection consults the sorted STD_LIB_FUN_WITH_REF_ARGS table first, then
 * file-based indexes and resolution. The class keeps no instance state; its static fields hold a
 * lookup table, two conditions and a token set.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class PhpCodeInsightUtil {
    /**
     * Each row pairs a built-in PHP function name with the zero-based index of an argument it
     * takes by reference, e.g. {"preg_match", 2} for the matches array. A function with several
     * such arguments appears once per index. isPassByRefParameter scans the rows in order and
     * stops at the first name that sorts after the one it seeks. Rows must therefore stay in
     * ascending String.compareTo order, and a row placed out of order may never be reached.
     */
    public static final Object[][] STD_LIB_FUN_WITH_REF_ARGS = {
            {"apc_dec", 2},
            {"apc_fetch", 1},
            {"apc_inc", 2},
            {"apcu_dec", 2},
            {"apcu_fetch", 1},
            {"apcu_inc", 2},
            {"array_multisort", 0},
            {"array_pop", 0},
            {"array_push", 0},
            {"array_shift", 0},
            {"array_splice", 0},
            {"array_unshift", 0},
            {"array_walk", 0},
            {"array_walk_recursive", 0},
            {"arsort", 0},
            {"asort", 0},
            {"call_user_method", 1},
            {"call_user_method_array", 1},
            {"collator_asort", 1},
            {"collator_sort", 1},
            {"collator_sort_with_sort_keys", 1},
            {"curl_multi_exec", 1},
            {"curl_multi_info_read", 1},
            {"datefmt_localtime", 2},
            {"datefmt_parse", 2},
            {"dns_get_mx", 1},
            {"dns_get_mx", 2},
            {"dns_get_record", 2},
            {"dns_get_record", 3},
            {"dns_get_record", 4},
            {"each", 0},
            {"enchant_dict_quick_check", 2},
            {"end", 0},
            {"ereg", 2},
            {"eregi", 2},
            {"exec", 1},
            {"exec", 2},
            {"exif_thumbnail", 1},
            {"exif_thumbnail", 2},
            {"exif_thumbnail", 3},
            {"flock", 2},
            {"fscanf", 2},
            {"fsockopen", 2},
            {"fsockopen", 3},
            {"ftp_alloc", 2},
            {"getimagesize", 1},
            {"getimagesizefromstring", 1},
            {"getmxrr", 1},
            {"getmxrr", 2},
            {"getopt", 2},
            {"gmp_clrbit", 0},
            {"gmp_setbit", 0},
            {"grapheme_extract", 4},
            {"headers_sent", 0},
            {"headers_sent", 1},
            {"http_build_url", 3},
            {"http_get", 2},
            {"http_head", 2},
            {"http_negotiate_charset", 1},
            {"http_negotiate_content_type", 1},
            {"http_negotiate_language", 1},
            {"http_post_data", 3},
            {"http_post_fields", 4},
            {"http_put_data", 3},
            {"http_put_file", 3},
            {"http_put_stream", 3},
            {"http_request", 4},
            {"idn_to_ascii", 3},
            {"idn_to_utf8", 3},
            {"intltz_get_canonical_id", 1},
            {"intltz_get_offset", 3},
            {"intltz_get_offset", 4},
            {"is_callable", 2},
            {"krsort", 0},
            {"ksort", 0},
            {"ldap_control_paged_result_response", 2},
            {"ldap_control_paged_result_response", 3},
            {"ldap_get_option", 2},
            {"ldap_parse_reference", 2},
            {"ldap_parse_result", 2},
            {"ldap_parse_result", 3},
            {"ldap_parse_result", 4},
            {"ldap_parse_result", 5},
            {"mb_convert_variables", 2},
            {"mb_parse_str", 1},
            {"mbereg", 2},
            {"mberegi", 2},
            {"mqseries_back", 1},
            {"mqseries_back", 2},
            {"mqseries_begin", 2},
            {"mqseries_begin", 3},
            {"mqseries_close", 3},
            {"mqseries_close", 4},
            {"mqseries_cmit", 1},
            {"mqseries_cmit", 2},
            {"mqseries_conn", 1},
            {"mqseries_conn", 2},
            {"mqseries_conn", 3},
            {"mqseries_connx", 1},
            {"mqseries_connx", 2},
            {"mqseries_connx", 3},
            {"mqseries_connx", 4},
            {"mqseries_disc", 1},
            {"mqseries_disc", 2},
            {"mqseries_get", 2},
            {"mqseries_get", 3},
            {"mqseries_get", 4},
            {"mqseries_get", 5},
            {"mqseries_get", 6},
            {"mqseries_get", 7},
            {"mqseries_get", 8},
            {"mqseries_inq", 5},
            {"mqseries_inq", 7},
            {"mqseries_inq", 8},
            {"mqseries_inq", 9},
            {"mqseries_open", 1},
            {"mqseries_open", 3},
            {"mqseries_open", 4},
            {"mqseries_open", 5},
            {"mqseries_put", 2},
            {"mqseries_put", 3},
            {"mqseries_put", 5},
            {"mqseries_put", 6},
            {"mqseries_put1", 1},
            {"mqseries_put1", 2},
            {"mqseries_put1", 3},
            {"mqseries_put1", 5},
            {"mqseries_put1", 6},
            {"mqseries_set", 8},
            {"mqseries_set", 9},
            {"msg_receive", 2},
            {"msg_receive", 4},
            {"msg_receive", 7},
            {"msg_send", 5},
            {"mssql_bind", 2},
            {"mysqli_bind_result", 2},
            {"mysqli_poll", 0},
            {"mysqli_poll", 1},
            {"mysqli_poll", 2},
            {"mysqli_stmt_bind_param", 2},
            {"mysqli_stmt_bind_param", 3},
            {"mysqli_stmt_bind_result", 1},
            {"mysqli_stmt_bind_result", 2},
            {"natcasesort", 0},
            {"natsort", 0},
            {"ncurses_color_content", 1},
            {"ncurses_color_content", 2},
            {"ncurses_color_content", 3},
            {"ncurses_getmaxyx", 1},
            {"ncurses_getmaxyx", 2},
            {"ncurses_getmouse", 0},
            {"ncurses_getyx", 1},
            {"ncurses_getyx", 2},
            {"ncurses_instr", 0},
            {"ncurses_mouse_trafo", 0},
            {"ncurses_mouse_trafo", 1},
            {"ncurses_mousemask", 1},
            {"ncurses_pair_content", 1},
            {"ncurses_pair_content", 2},
            {"ncurses_wmouse_trafo", 1},
            {"ncurses_wmouse_trafo", 2},
            {"next", 0},
            {"numfmt_parse", 3},
            {"numfmt_parse_currency", 2},
            {"numfmt_parse_currency", 3},
            {"oci_bind_array_by_name", 2},
            {"oci_bind_by_name", 2},
            {"oci_define_by_name", 2},
            {"oci_fetch_all", 1},
            {"ocibindbyname", 2},
            {"ocidefinebyname", 2},
            {"ocifetchinto", 1},
            {"ocifetchstatement", 1},
            {"odbc_fetch_into", 1},
            {"openssl_csr_export", 1},
            {"openssl_csr_new", 1},
            {"openssl_encrypt", 5},
            {"openssl_open", 1},
            {"openssl_pkcs12_export", 1},
            {"openssl_pkcs12_read", 1},
            {"openssl_pkcs7_read", 1},
            {"openssl_pkey_export", 1},
            {"openssl_private_decrypt", 1},
            {"openssl_private_encrypt", 1},
            {"openssl_public_decrypt", 1},
            {"openssl_public_encrypt", 1},
            {"openssl_random_pseudo_bytes", 1},
            {"openssl_seal", 1},
            {"openssl_seal", 2},
            {"openssl_sign", 1},
            {"openssl_spki_export", 0},
            {"openssl_spki_export_challenge", 0},
            {"openssl_spki_new", 0},
            {"openssl_spki_new", 1},
            {"openssl_spki_verify", 0},
            {"openssl_x509_export", 1},
            {"parse_str", 1},
            {"passthru", 1},
            {"pcntl_sigprocmask", 2},
            {"pcntl_sigtimedwait", 1},
            {"pcntl_sigwaitinfo", 1},
            {"pcntl_wait", 0},
            {"pcntl_waitpid", 1},
            {"pfsockopen", 2},
            {"pfsockopen", 3},
            {"pos", 0},
            {"preg_filter", 4},
            {"preg_match", 2},
            {"preg_match_all", 2},
            {"preg_replace", 4},
            {"preg_replace_callback", 4},
            {"preg_replace_callback_array", 3},
            {"prev", 0},
            {"proc_open", 2},
            {"reset", 0},
            {"rsort", 0},
            {"settype", 0},
            {"shuffle", 0},
            {"similar_text", 2},
            {"socket_create_pair", 3},
            {"socket_getpeername", 1},
            {"socket_getpeername", 2},
            {"socket_getsockname", 1},
            {"socket_getsockname", 2},
            {"socket_recv", 1},
            {"socket_recvfrom", 1},
            {"socket_recvfrom", 4},
            {"socket_recvfrom", 5},
            {"socket_select", 0},
            {"socket_select", 1},
            {"socket_select", 2},
            {"sodium_add", 0},
            {"sodium_crypto_generichash_update", 0},
            {"sodium_increment", 0},
            {"sodium_memzero", 0},
            {"sort", 0},
            {"sqlite_exec", 2},
            {"sqlite_factory", 2},
            {"sqlite_open", 2},
            {"sqlite_popen", 2},
            {"sqlite_query", 3},
            {"sqlite_unbuffered_query", 3},
            {"sscanf", 2},
            {"ssh2_poll", 0},
            {"str_ireplace", 3},
            {"str_replace", 3},
            {"stream_select", 0},
            {"stream_select", 1},
            {"stream_select", 2},
            {"stream_socket_accept", 2},
            {"stream_socket_client", 1},
            {"stream_socket_client", 2},
            {"stream_socket_recvfrom", 3},
            {"stream_socket_server", 1},
            {"stream_socket_server", 2},
            {"system", 1},
            {"uasort", 0},
            {"uksort", 0},
            {"usort", 0},
            {"wincache_ucache_dec", 2},
            {"wincache_ucache_get", 1},
            {"wincache_ucache_inc", 2},
            {"xml_parse_into_struct", 2},
            {"xml_parse_into_struct", 3},
            {"xml_set_object", 1},
            {"xmlrpc_decode_request", 1},
            {"xmlrpc_set_type", 0},
            {"yaml_parse", 2},
            {"yaml_parse_file", 2},
            {"yaml_parse_url", 2}
    };

    /**
     * Reads the integer value of a NUMBER element. An integer token is parsed as decimal text, and
     * a float token is parsed and truncated toward zero, so "2.9" gives 2 and "-2.9" gives -2. Any
     * other element type, a NUMBER node with no child, or text that Integer.parseInt or
     * Float.parseFloat rejects gives null.
     */
    @Nullable
    public static Integer toInt(@NotNull PsiElement element) {
        final ASTNode elementNode = element.getNode();
        final IElementType elementType = elementNode.getElementType();
        if (PhpElementTypes.NUMBER.equals(elementType)) {
            final ASTNode childNode = elementNode.getFirstChildNode();
            if (childNode == null) {
                return null;
            }
            final IElementType childNodeType = childNode.getElementType();
            if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
                try {
                    // Integer.parseInt accepts only an optional sign and decimal digits. Token
                    // text in another form such as "0x1F", or a value past Integer.MAX_VALUE like
                    // "3000000000", throws and ends in null below.
                    return Integer.parseInt(childNode.getText());
                }
                catch (NumberFormatException ex) {
                    return null;
                }
            }
            else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
                try {
                    // The float-to-int cast saturates instead of failing, so "1e10" becomes
                    // Integer.MAX_VALUE (2147483647).
                    return (int)Float.parseFloat(childNode.getText());
                }
                catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gives the unquoted text only when the literal has no PSI children, so 'abc' gives abc via
     * StringUtil.unquoteString. A literal that has any child elements gives null.
     */
    @Nullable
    public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
        if (stringLiteralExpression.getChildren().length == 0) {
            return StringUtil.unquoteString(stringLiteralExpression.getText());
        }
        return null;
    }

    /**
     * Same as the two-argument form with casting allowed, so number elements give their source
     * text.
     */
    @Nullable
    public static String toString(@NotNull PsiElement element) {
        return toString(element, true);
    }

    /**
     * Converts a literal to a string. A STRING element that is a StringLiteralExpression goes
     * through the unquoting overload. A NUMBER element, when allowCasting is true, returns its raw
     * source text unchanged, so 0x1F stays "0x1F" rather than "31". Every other case gives null,
     * including a STRING node that is not a StringLiteralExpression.
     */
    @Nullable
    public static String toString(@NotNull PsiElement element, boolean allowCasting) {
        final ASTNode elementNode = element.getNode();
        final IElementType elementType = elementNode.getElementType();
        if (elementType == PhpElementTypes.STRING) {
            if (element instanceof StringLiteralExpression) {
                return toString((StringLiteralExpression)element);
            }
        }
        else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
            return element.getText();
        }
        return null;
    }

    private PhpCodeInsightUtil() {
    }

    /**
     * Derives an array key as a string. A constant reference contributes its name, so $a[FOO]
     * gives "FOO". Other values go through toString with casting, so $a['x'] gives x and $a[3]
     * gives "3". A missing value, or one toString cannot read, gives null.
     */
    @Nullable
    public static String getKey(@NotNull ArrayIndex arrayIndex) {
        final PsiElement value = arrayIndex.getValue();
        if (value != null) {
            return value instanceof ConstantReference ? ((ConstantReference)value).getName() : toString(value);
        }
        return null;
    }

    /**
     * Treats a function as empty when its first GroupStatement descendant has no child that is a
     * PhpPsiElement other than a doc element. A function with no GroupStatement at all also counts
     * as empty. PsiTreeUtil.findChildOfType searches all descendants, so the group it finds need
     * not be a direct child.
     */
    public static boolean isEmptyBody(@NotNull Function function) {
        GroupStatement groupStatement = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
        if (groupStatement != null) {
            for (PsiElement prt : groupStatement.getChildren()) {
                if (prt instanceof PhpPsiElement && !(prt instanceof PhpDocPsiElement)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Recognizes only a constant reference spelled null in any letter case, such as NULL or Null.
     * A null argument or any other expression returns false.
     */
    public static boolean isNull(@Nullable PsiElement value) {
        if (value instanceof ConstantReference) {
            final String name = ((ConstantReference)value).getName();
            if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the parent consumes the expression's value. The value is unused when it is a
     * use clause, a plain statement, a for-loop init or step part, or a direct child of a group
     * statement. The @ operator and a ternary branch pass the question to their own parent, so in
     * `$x ? foo() : bar();` foo() counts as unused while $x counts as used. Any other parent, such
     * as an assignment or an argument list, uses the value.
     */
    public static boolean isResultUsed(@NotNull PsiElement element) {
        final PsiElement parent = element.getParent();
        final IElementType parentNodeType = parent.getNode().getElementType();
        if (parent instanceof PhpUse) {
            return false;
        }
        // Both tests are needed: the parent must be a Statement and its node must be exactly the
        // plain STATEMENT type, so other Statement kinds fall through to the later rules.
        if ((parent instanceof Statement) && parentNodeType == PhpElementTypes.STATEMENT) {
            return false;
        }
        if (parent instanceof For) {
            // Only membership among the loop's conditional expressions counts. In for($i = 0; $i <
            // $n; $i++), $i < $n is used, while $i = 0 and $i++ are not.
            if (ArrayUtil.contains(element, ((For)parent).getConditionalExpressions())) {
                return true;
            }
            return false;
        }
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
            return false;
        }
        if ((parent instanceof UnaryExpression) && isSilenceExpression((UnaryExpression)parent)) {
            return isResultUsed(parent);
        }
        if ((parent instanceof TernaryExpression) && element != ((TernaryExpression)parent).getCondition()) {
            return isResultUsed(parent);
        }
        return true;
    }

    /**
     * True for the unary node kinds INFIX_WRITE_EXPRESSION and POSTFIX_EXPRESSION; getAccess
     * applies the same test when it marks an operand as read-write.
     */
    public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
        return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
    }

    public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
        return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
    }

    /**
     * True when the nearest non-whitespace sibling before the key or value is the & token, as with
     * $v in foreach ($a as &$v). When there is no earlier sibling, the result is false.
     */
    public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
        PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
        return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
    }

    /**
     * Goes through every FQN in the type and every class the index returns for it, and asks each
     * class for a method of the given name via findMethodByName. A found method counts only if
     * PhpLangUtil.isObject does not report its containing class. A null name, an empty type, or
     * FQNs the index does not know return false.
     */
    public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
        if (magicName == null) {
            return false;
        }
        for (String fqn : type.getTypes()) {
            final Collection<PhpClass> classes = index.getAnyByFQN(fqn);
            for (final PhpClass aClass : classes) {
                final Method method = aClass.findMethodByName(magicName);
                if (method != null) {
                    final PhpClass containingClass = method.getContainingClass();
                    if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches the elements that own use statements: a whole PHP file or a namespace block.
     * findScopeForUseOperator and isScopeForUseOperator both use it, so the two agree on what a
     * scope is.
     */
    private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
            return element instanceof PhpFile || element instanceof PhpNamespace;
        }
    };

    /**
     * Matches switch as well as the four loop kinds; in PHP, break and continue also target switch
     * blocks.
     */
    public static final Condition<PsiElement> LOOP_STATEMENTS = new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
            return element instanceof PhpSwitch || element instanceof For || element instanceof While ||
                   element instanceof DoWhile || element instanceof ForeachStatement;
        }
    };

    public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);

    public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
        return USE_OPERATOR_SCOPES_CONDITION.value(element);
    }

    /**
     * Returns the nearest enclosing element that the shared file-or-namespace condition accepts,
     * or null when there is none.
     */
    @Nullable
    public static PhpPsiElement findScopeForUseOperator(@NotNull PsiElement psiElement) {
        return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
    }

    /**
     * A reference is qualified when it has a namespace-reference child, as in A\foo(), or starts
     * with the namespace keyword, as in namespace\foo().
     */
    public static boolean hasQualifier(@NotNull PhpReference reference) {
        return PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF) != null ||
                PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
    }

    /**
     * Any backslash counts, so "A\B" and "\B" are both qualified, while "B" is not.
     */
    public static boolean hasQualifier(@NotNull String name) {
        return name.contains("\\");
    }

    /**
     * Chooses the shortest way to write fqn inside the given file or namespace. A name in the
     * scope's own namespace is written short, unless a use declaration already claims that short
     * name; then the full FQN is returned. Otherwise, with useCurrentNamespace inside a non-global
     * namespace, the namespace prefix is stripped, so \A\B\C in namespace \A becomes B\C. Each use
     * declaration is then tried through the four-argument overload, and a candidate replaces the
     * current name when it is unqualified or shorter.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, boolean useCurrentNamespace,
                                             boolean allowClassAliases) {
        PhpContractUtil.assertFqn(fqn);
        if (isSameNamespace(scopeForUseOperator, fqn)) {
            final String shortName = PhpLangUtil.toShortName(fqn);
            if (isAliasUsed(scopeForUseOperator, shortName)) {
                return fqn;
            }
            return shortName;
        }
        String qualifiedName = fqn;
        if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
            String namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN();
            // Stripping happens only for a proper FQN that is not the global namespace. trimStart
            // leaves fqn untouched when it lies outside this namespace, so \X\Y stays \X\Y in
            // namespace \A.
            if (PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
                String prefix = namespaceFqn + "\\";
                qualifiedName = StringUtil.trimStart(fqn, prefix);
            }
        }
        for (PhpUseList anImport : collectImports(scopeForUseOperator)) {
            for (PhpUse declaration : anImport.getDeclarations()) {
                String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
                // An unqualified candidate always wins, even over a shorter earlier one, so the
                // last unqualified candidate found is kept. A qualified candidate must be strictly
                // shorter: "B\C" is replaced by "C", but not by "Y\C", which has the same length.
                if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
                    qualifiedName = name;
                }
            }
        }
        return qualifiedName;
    }

    /**
     * True when any use declaration in the scope has this short name under class-name comparison,
     * whatever that declaration imports.
     */
    private static boolean isAliasUsed(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String name) {
        for (PhpUseList anImport : collectImports(scopeForUseOperator)) {
            for (PhpUse declaration : anImport.getDeclarations()) {
                if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Default form: strips the current namespace and allows class aliases.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
        return createQualifiedName(scopeForUseOperator, fqn, true, true);
    }

    /**
     * Same as the five-argument form with class aliases allowed.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, @Nullable PhpReference nameHolder,
                                             boolean useCurrentNamespace) {
        return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
    }

    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                             @NotNull String fqn,
                                             @Nullable PhpReference nameHolder, boolean useCurrentNamespace,
                                             boolean allowClassAliases) {
        // Without a name holder, or when the holder is not inside a non-trait use, the scope-based
        // shortening below applies.
        if (nameHolder != null) {
            PsiElement parent = nameHolder.getParent();
            if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
                // names inside a use statement are written without the leading backslash
                return StringUtil.trimStart(fqn, "\\");
            }
        }
        return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases);
    }

    /**
     * Writes fqn relative to one use declaration, or returns null when that import does not cover
     * it. An exact class match, ignoring a trailing [] plural marker, gives the alias (with []
     * restored for plural types) or else the short name; with aliases disallowed, an aliased match
     * gives null. If fqn's parent namespace is the import or lies beneath it, the remainder is
     * appended: alias X for \A\B turns \A\B\C into X\C. Without an alias, the import's parent
     * namespace and the leading backslash are removed.
     */
    @Nullable
    public static String createQualifiedName(@NotNull String fqn, @NotNull String importedFqn, @Nullable String alias,
                                             boolean allowClassAliases) {
        PhpContractUtil.assertFqn(fqn);
        PhpContractUtil.assertFqn(importedFqn);
        PhpContractUtil.assertNoQualifier(alias);

        final String typeWithoutPlural = StringUtil.trimEnd(fqn, "[]");
        // A plural type such as \A\B[] matches import \A\B here, and with alias X it gives "X[]".
        if (PhpLangUtil.equalsClassNames(typeWithoutPlural, importedFqn)) {
            if (!allowClassAliases && alias != null) {
                return null;
            }
            return alias != null ? PhpType.isPluralType(fqn) ? alias + "[]" : alias : PhpLangUtil.toShortName(fqn);
        }
        final String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
        if (isAliassed(importedFqn, parentNamespaceFQN)) {
            if (alias != null) {
                return alias + StringUtil.trimStart(fqn, importedFqn);
            }
            else {
                final String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
                return StringUtil.trimStart(qualifiedName, "\\");
            }
        }
        return null;
    }

    /**
     * Tests whether parentNamespaceFQN equals importedFqn or continues it at a backslash boundary.
     * With import \A\B, both \A\B and \A\B\C qualify. \A\BC does not: it starts with \A\B, but the
     * character at index 4 is C, not a backslash.
     */
    private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
        if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
            return false;
        }
        return parentNamespaceFQN.length() == importedFqn.length() || parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0);
    }

    /**
     * Finds a scope's use lists, first among the children of its GroupStatement child. Only when
     * that group exists but holds none, and the scope has more than one child, are the scope's own
     * children searched. A scope without a GroupStatement child gives an empty list.
     */
    @NotNull
    public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
        GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
        if (groupStatement != null) {
            List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
            if (!children.isEmpty()) {
                return children;
            }
            if (scopeForUseOperator.getChildren().length > 1) {
                List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
                if (!scopeChildren.isEmpty()) {
                    return scopeChildren;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Lists the namespace blocks under the file's GroupStatement child. A file without that group,
     * or without namespaces in it, gives an empty list.
     */
    @NotNull
    public static List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
        GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
        if (groupStatement != null) {
            List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
            if (!children.isEmpty()) {
                return children;
            }
        }
        return Collections.emptyList();
    }

    /**
     * A file scope matches only names with no parent namespace, such as \Foo. A namespace scope
     * compares fqn's parent, turned back into an FQN, with the namespace's own FQN under
     * class-name equality. Any other scope never matches.
     */
    public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
        PhpContractUtil.assertFqn(fqn);
        final String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);
        if (scopeForUseOperator instanceof PhpFile) {
            return StringUtil.isEmpty(parentNamespace);
        }
        else if (scopeForUseOperator instanceof PhpNamespace) {
            return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace)scopeForUseOperator).getFQN());
        }

        return false;
    }

    /**
     * Element kinds that fromElement cannot classify, such as variables, never conflict.
     */
    public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
        final ImportElementType type = ImportElementType.fromElement(element);
        return type != null && hasNameConflicts(scope, element.getFQN(), type);
    }

    /**
     * Looks for a definition that would clash with bringing elementFqn's short name into scope.
     * Only scopes inside a PhpFile are checked; for any other scope the answer is false. The first
     * pass searches the scope's own namespace, built from the namespace FQN or, for a file scope,
     * from an empty string.
     */
    public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType) {
        final PsiFile file = scope.getContainingFile();
        if (file instanceof PhpFile) {
            final String elementName = PhpLangUtil.toShortName(elementFqn);
            final String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);
            final String scopeNamespace = PhpLangUtil.concat(scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : "", "\\");
            if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
                return true;
            }
            if (elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT) {
                /*
                 * Unqualified function and constant names fall back to the global namespace,
                 * so definitions there are checked as well. Class names have no such fallback.
                 */
                if (!PhpLangUtil.isGlobalNamespaceFQN(elementNamespace)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the file's top-level definitions first. It then checks project-wide index entries
     * with the same short name: classes, interfaces and traits for CLASS, functions for FUNCTION,
     * constants for CONSTANT. NAMESPACE has no index pass, so only the file's own definitions can
     * conflict with it. Every candidate goes through the per-definition check below.
     */
    private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType,
                                            @NotNull PhpFile file, @NotNull String elementName, @NotNull String scopeNamespace) {
        for (PhpNamedElement def : file.getTopLevelDefs().values()) {
            if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, def)) {
                return true;
            }
        }

        switch (elementType) {
            case CLASS:
                for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getClassesByName(elementName)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
                        return true;
                    }
                }
                for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getInterfacesByName(elementName)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
                        return true;
                    }
                }
                for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getTraitsByName(elementName)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
                        return true;
                    }
                }
                break;
            case FUNCTION:
                for (Function function : PhpIndex.getInstance(scope.getProject()).getFunctionsByName(elementName)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, function)) {
                        return true;
                    }
                }
                break;
            case CONSTANT:
                for (Constant constant : PhpIndex.getInstance(scope.getProject()).getConstantsByName(elementName)) {
                    if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, constant)) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * A candidate matters only when it lives in scopeNamespace. Use declarations count only when
     * they belong to this exact scope, and they clash when they bring in the same short name for a
     * different FQN. Const and function imports are compared only with elements of their own kind;
     * other imports are compared with every kind. Declared classes, namespaces, functions and
     * constants clash on short name alone, without any FQN comparison.
     */
    private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType,
                                            @NotNull String elementName, @NotNull String scopeNamespace, @NotNull PhpNamedElement def) {
        if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
            final String defName = def.getName();
            final String defFqn = def.getFQN();

            if (def instanceof PhpUse) {
                // Reference equality with the scope means that use declarations from another
                // namespace block of the same file are ignored.
                if (findScopeForUseOperator(def) == scope) {
                    if (PhpUseImpl.isOfConst((PhpUse)def)) {
                        if (elementType == ImportElementType.CONSTANT) {
                            if (PhpLangUtil.equalsConstantNames(elementName, defName) && !equalConstantFqns(elementFqn, defFqn)) {
                                return true;
                            }
                        }
                    }
                    else if (PhpUseImpl.isOfFunction((PhpUse)def)) {
                        if (elementType == ImportElementType.FUNCTION) {
                            // Function names are compared ignoring case, as PHP treats them. For
                            // constants, equalConstantFqns compares the short name and the
                            // namespace under separate rules.
                            if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
                                return true;
                            }
                        }
                    }
                    else {
                        // Class and namespace imports clash for any element kind when the short
                        // name matches but the FQN differs, both compared ignoring case.
                        if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
                            return true;
                        }
                    }
                }
            }
            else if (def instanceof PhpClass) {
                if (elementType == ImportElementType.CLASS) {
                    if (PhpLangUtil.equalsClassNames(elementName, defName)) {
                        return true;
                    }
                }
            }
            else if (def instanceof PhpNamespace) {
                if (elementType == ImportElementType.NAMESPACE) {
                    if (PhpLangUtil.equalsNamespaceNames(elementName, defName)) {
                        return true;
                    }
                }
            }
            else if (def instanceof Function) {
                if (elementType == ImportElementType.FUNCTION) {
                    if (PhpLangUtil.equalsFunctionNames(elementName, defName)) {
                        return true;
                    }
                }
            }
            else if (def instanceof Constant) {
                if (elementType == ImportElementType.CONSTANT) {
                    if (PhpLangUtil.equalsConstantNames(elementName, defName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares two constant FQNs in two parts, the short names under constant-name rules and the
     * parent namespaces under namespace-name rules, rather than comparing the whole strings.
     */
    private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
        return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(elementFqn), PhpLangUtil.toShortName(defFqn))
                && PhpLangUtil.equalsNamespaceNames(PhpLangUtil.getParentNamespaceFQN(elementFqn),
                PhpLangUtil.getParentNamespaceFQN(defFqn));
    }

    /**
     * Reads the global auto-import settings: a namespace scope follows the namespace-scope switch
     * and a file scope follows the file-scope switch. Null and any other element give false.
     */
    @Contract("null -> false")
    public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
        final PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
        return (scopeForUseOperator instanceof PhpNamespace) && configuration.isAutoImportInNamespaceScope() ||
               (scopeForUseOperator instanceof PhpFile) && configuration.isAutoImportInFileScope();
    }

    /**
     * Walks every descendant of the scope and reports false in two cases: a use declaration
     * already gives the same short name to a different FQN, or any class has that short name. Once
     * a clash is found, visitElement stops descending, so the rest of the tree is skipped. The FQN
     * comparison is exact string equality, so a use of the same FQN written in different letter
     * case also counts as a clash.
     */
    public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
        PhpContractUtil.assertFqn(fqn);
        final String className = PhpLangUtil.toShortName(fqn);

        final Ref<Boolean> isNameAvailable = new Ref<>(true);
        scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpUse(PhpUse use) {
                if (PhpLangUtil.equalsClassNames(className, use.getName()) && !fqn.equals(use.getFQN())) {
                    isNameAvailable.set(false);
                }
            }

            @Override
            public void visitPhpClass(PhpClass clazz) {
                if (PhpLangUtil.equalsClassNames(className, clazz.getName())) {
                    isNameAvailable.set(false);
                }
            }

            @Override
            public void visitElement(PsiElement element) {
                if (isNameAvailable.get()) {
                    super.visitElement(element);
                }
            }
        });
        return isNameAvailable.get();
    }

    /**
     * Returns the name fqn can already be written with in this scope. That is its short name when
     * it sits in the scope's own namespace. Otherwise it is the alias, or the name, of the first
     * use declaration whose target reference has that FQN. A use list with no declarations ends
     * the search with null at once, even if later lists would match.
     */
    @Nullable
    public static String alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
        if (isSameNamespace(scopeHolder, fqn)) {
            return PhpLangUtil.toShortName(fqn);
        }
        List<PhpUseList> lists = collectImports(scopeHolder);
        for (PhpUseList list : lists) {
            final PhpUse[] declarations = list.getDeclarations();
            if (ArrayUtil.isEmpty(declarations)) return null;
            for (PhpUse declaration : declarations) {
                final PhpReference reference = declaration.getTargetReference();
                if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
                    String aliasName = declaration.getAliasName();
                    return aliasName == null ? declaration.getName() : aliasName;
                }
            }
        }
        return null;
    }

    /**
     * Only a leading backslash in the reference's source text counts.
     */
    public static boolean isFullyQualified(@NotNull PhpReference reference) {
        return reference.getText().startsWith("\\");
    }

    /**
     * A reference directly inside a use statement can be imported only when that use is a trait
     * import; in any other placement importing is supported.
     */
    public static boolean isImportSupported(@NotNull PhpReference reference) {
        final PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
        if (parent instanceof PhpUse) {
            return ((PhpUse)parent).isTraitImport();
        }

        return true;
    }

    /**
     * Classifies access from the anchor's direct parent only. Multi-assignment targets are
     * written. A compound assignment reads and writes its variable. A plain assignment writes its
     * left side and reads the rest, by reference for =&. Foreach key and value are writes, by
     * reference after &. Increments and decrements read and write. Global binds by reference, and
     * catch and static statements write. isset and empty read lightly. Anything else, including a
     * foreach key or value with no earlier sibling, is a plain read.
     */
    @NotNull
    public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
        final PsiElement variableParent = anchor.getParent();
        // In list($a, $b) = $arr, $a and $b are written, and only the getValue_2 part, $arr, is
        // read.
        if (variableParent instanceof MultiassignmentExpression) {
            if (((MultiassignmentExpression)variableParent).getValue_2() != anchor) {
                return PhpAccessInstruction.Access.WRITE_ACCESS;
            }
            return PhpAccessInstruction.Access.READ_ACCESS;
        }
        else if (variableParent instanceof SelfAssignmentExpression) {
            if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
                return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
            }
            return PhpAccessInstruction.Access.READ_ACCESS;
        }
        else if (variableParent instanceof AssignmentExpression) {
            // For $a =& $b the left side gets WRITE_REF_ACCESS and $b gets READ_REF_ACCESS; for $a
            // = $b the two get a plain write and read.
            final boolean isByRefAssignment = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
            if (((AssignmentExpression)variableParent).getVariable() == anchor) {
                return isByRefAssignment ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
            }
            return isByRefAssignment ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
        }
        else if (variableParent instanceof ForeachStatement) {
            final ForeachStatement foreach = (ForeachStatement)variableParent;
            if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
                final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
                if (prevSibling != null) {
                    if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
                        return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
                    }
                    return PhpAccessInstruction.Access.WRITE_ACCESS;
                }
            }
        }
        else if (variableParent instanceof UnaryExpression) {
            if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
                return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
            }
        }
        else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
            // A variable argument gets a ReadOrReadRefAccess bound to that variable instead of a
            // fixed constant. Other arguments fall through to READ_ACCESS at the end.
            return new PhpAccessInstruction.ReadOrReadRefAccess((Variable)anchor);
        }
        else if (variableParent instanceof PhpUnset) {
            // Only a bare variable gets UNSET_ACCESS; any other operand, such as $a['k'], is
            // treated as a read.
            return anchor instanceof Variable ? PhpAccessInstruction.Access.UNSET_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
        }
        else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
            return PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
        }
        else if (variableParent instanceof Global) {
            // In PHP, global $x binds the local name to the global variable by reference.
            return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
        }
        else if (variableParent instanceof Catch) {
            return PhpAccessInstruction.Access.WRITE_ACCESS;
        }
        else if (variableParent instanceof PhpUseList) {
            // Inside a use list the variable is read, by reference when
            // PhpWorkaroundUtil.isReadReference says so.
            if (PhpWorkaroundUtil.isReadReference(anchor)) {
                return PhpAccessInstruction.Access.READ_REF_ACCESS;
            }
            return PhpAccessInstruction.Access.READ_ACCESS;
        }
        else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
            return PhpAccessInstruction.Access.WRITE_ACCESS;
        }
        return PhpAccessInstruction.Access.READ_ACCESS;
    }

    /**
     * Matches the $name->field shape: the anchor must be a field reference whose object is a plain
     * variable, with both names compared under their own PHP rules. Anything else returns false,
     * including $this->a->b, whose object is itself a field reference, and null.
     */
    public static boolean isSameElementFieldReference(@Nullable PsiElement anchor, @NotNull CharSequence variableName,
                                                      @NotNull CharSequence fieldName) {
        if (anchor instanceof FieldReference) {
            final PhpExpression classReference = ((FieldReference)anchor).getClassReference();
            if (classReference instanceof Variable) {
                if (PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS())) {
                    if (PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns all references which relate to the alias.
     * @param phpUse alias definition
     * @return all references to this alias
     */
    public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
        // A trait use has no alias to search, and a use with no enclosing file or namespace has
        // nowhere to search, so both give an empty list.
        if (phpUse.isTraitImport()) return Collections.emptyList();
        final PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
        if (scopeForUseOperator == null) return Collections.emptyList();
        if (phpUse.getAliasName() != null) {
            // An explicit alias is searched through the use element itself. Constant imports match
            // reference text case-sensitively; all others match ignoring case.
            return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !PhpUseImpl.isOfConst(phpUse));
        }
        else {
            // Without an alias, references are gathered through every distinct resolved target and
            // the results of the separate searches are concatenated.
            final List<PsiReference> references = ContainerUtil.newArrayList();
            for (PhpNamedElement namedElement : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
                references.addAll(searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false,
                        !(namedElement instanceof Constant)));
            }
            return references;
        }
    }

    /**
     * Runs the same search as collectReferencesToAlias, but each search stops at its first hit. An
     * import whose target resolves to nothing is reported as used, so unresolved names are not
     * flagged. Otherwise the import is unused only when no target has any matching reference.
     */
    public static boolean isUnused(@NotNull PhpUse phpUse) {
        if (phpUse.isTraitImport()) return false;
        final PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
        if (scopeForUseOperator == null) return false;
        if (phpUse.getAliasName() != null) {
            return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), true, !PhpUseImpl.isOfConst(phpUse)).isEmpty();
        }
        else {
            final Collection<? extends PhpNamedElement> elements = resolveTargetReferenceAvoidingDuplicates(phpUse);
            if (elements.isEmpty()) return false; // do not warn
            for (PhpNamedElement element : elements) {
                if (!searchReferencesToAlias(scopeForUseOperator, element, phpUse.getName(), true, !(element instanceof Constant)).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flags an unaliased import whose target, other than a namespace, already lives in the same
     * namespace as the use statement itself, e.g. use \A\Foo; inside namespace A. One such target
     * is enough.
     */
    public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
        if (phpUse.isTraitImport()) return false; // do not warn

        // do not warn on renamed imports
        if (phpUse.getAliasName() != null) return false;

        for (PhpNamedElement element : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
            if (!(element instanceof PhpNamespace) && PhpLangUtil.equalsClassNames(element.getNamespaceName(), phpUse.getNamespaceName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collectors.toMap puts the survivors in a HashMap, so the returned order does not follow
     * resolve order. Resolved elements of different classes, such as a class and a function with
     * one name, all survive. Several elements of the same class collapse to the first one.
     */
    @NotNull
    public static Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
        final PhpReference targetReference = phpUse.getTargetReference();
        if (targetReference != null) {
            // keep only the first resolved element of each element class
            final Collection collection = targetReference.resolveGlobal(false).stream()
                    .collect(Collectors.toMap(Object::getClass, e -> e, (e1, e2) -> e1))
                    .values();
            return collection;
        }
        return Collections.emptyList();
    }

    /**
     * Searches references to aliasedNamedElement within the use scope's subtree and keeps those
     * that isReferenceToAlias accepts. With findFirstOnly, process returns false once one
     * reference has been kept, which stops ReferencesSearch. A rejected reference never stops the
     * search, because the result list is still empty at that point.
     */
    @NotNull
    private static Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator, @NotNull PhpNamedElement aliasedNamedElement,
                                                                    @NotNull String aliasedName, boolean findFirstOnly, boolean ignoreCase) {
        final LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
        final CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<PsiReference>() {
            @Override
            public boolean process(PsiReference reference) {
                return super.process(reference) && (!findFirstOnly || getResults().isEmpty());
            }

            @Override
            protected boolean accept(PsiReference reference) {
                return isReferenceToAlias(reference, aliasedName, ignoreCase);
            }
        };
        ReferencesSearch.search(new PhpAliasSearchParameters(aliasedNamedElement, searchScope)).forEach(collector);
        return collector.getResults();
    }

    private static boolean isReferenceToAlias(@NotNull PsiReference reference, @NotNull String aliasedName, boolean ignoreCase) {
        final PsiElement psiElement = reference.getElement();
        if (PhpPsiUtil.getParentByCondition(psiElement, true, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null ||
            PhpPsiUtil.getParentByCondition(psiElement, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null) {
            final String referenceText = StringUtil.trimStart(psiElement.getText(), "@");
            return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName) : StringUtil.startsWith(referenceText, aliasedName);
        }
        return false;
    }

    /**
     * Kinds of names a use statement can bring in. fromElement maps both declarations and
     * references to a kind and returns null for anything else. The tests run in order, so the
     * first matching kind wins.
     */
    public enum ImportElementType {
        CLASS, NAMESPACE, FUNCTION, CONSTANT;

        @Nullable
        public static ImportElementType fromElement(@NotNull PsiElement element) {
            if (element instanceof PhpClass || element instanceof ClassReference) return CLASS;
            if (element instanceof PhpNamespace || element instanceof PhpNamespaceReference) return NAMESPACE;
            if (element instanceof Function || element instanceof FunctionReference) return FUNCTION;
            if (element instanceof Constant || element instanceof ConstantReference) return CONSTANT;
            return null;
        }
    }

    /**
     * A separate parameter type for alias searches. The true passed up is SearchParameters'
     * ignoreAccessScope flag, so the local scope given here is used as it is.
     */
    public static class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
        public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
            super(elementToSearch, scope, true);
        }
    }

    /**
     * Decides whether a call argument is passed by reference. Function calls consult the table
     * first. Only when global is set are the indexes and resolution used, for functions and
     * methods and for constructors in new expressions. An element not directly inside an argument
     * list returns false.
     */
    public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
        final PsiElement parameterList = parameter.getParent();
        if (!(parameterList instanceof ParameterList)) {
            return false;
        }
        final PsiElement parent = parameterList.getParent();
        if (parent instanceof FunctionReference) {
            final int p = getParameterIndex(parameter);
            final FunctionReference functionReference = (FunctionReference)parent;
            final String name = functionReference.getName();
            // A missing or empty name cannot be looked up in the table or the indexes.
            if (name == null || name.length() == 0) {
                return false;
            }
            for (Object[] sig : PhpCodeInsightUtil.STD_LIB_FUN_WITH_REF_ARGS) {
                // The table is sorted, so the scan stops at the first row whose name sorts after
                // the call's. The comparison is case-sensitive: sort(...) hits {"sort", 0}, but
                // SORT(...) sorts before "apc_dec" and ends the scan at once. For preg_match with
                // p = 1, the row "preg_match",2 fails on the index, "preg_match_all" then sorts
                // after, and the scan stops without a hit.
                int c = ((String)sig[0]).compareTo(name);
                if (c > 0) {
                    break;
                }
                if (c == 0 && sig[1].equals(p)) {
                    return true;
                }
            }
            if (p >= 0 && global) {
                // Index values tell whether some function or method of this name has by-reference
                // parameters. Both indexes are consulted, and the call is resolved only if any
                // value is true.
                final List<Boolean> candidates = FileBasedIndex.getInstance().getValues(PhpFunctionNameIndex.KEY, name,
                        PhpIndex.getInstance(parameter.getProject()).getSearchScope());
                candidates.addAll(FileBasedIndex.getInstance().getValues(PhpMethodNameIndex.KEY, name,
                        PhpIndex.getInstance(parameter.getProject()).getSearchScope()));
                boolean flag = false;
                for (Boolean hasRefParams : candidates) {
                    if (hasRefParams) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    // potentially has `pass by ref` parameters, check for concrete function/method
                    final ResolveResult[] results = functionReference.multiResolve(false);
                    // Every resolve candidate is checked, so one candidate with a by-reference
                    // parameter at p is enough.
                    for (ResolveResult result : results) {
                        final PsiElement function = result.getElement();
                        if (function instanceof Function) {
                            if (isPassByRef((Function) function, p)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if (parent instanceof NewExpression) {
            final int p = getParameterIndex(parameter);
            // The class reference may resolve to a method, or to a class whose constructor is
            // checked; a null constructor is skipped.
            if (p >= 0 && global) {
                final ClassReference reference = ((NewExpression) parent).getClassReference();
                if (reference != null) {
                    final ResolveResult[] results = reference.multiResolve(false);
                    for (ResolveResult result : results) {
                        PsiElement resolved = result.getElement();
                        final Method method = (resolved instanceof Method) ? (Method)resolved :
                                              (resolved instanceof PhpClass) ? ((PhpClass)resolved).getConstructor() : null;
                        if (method != null) {
                            if (isPassByRef(method, p)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the parameter at index p is by reference, or when the last parameter is a variadic
     * by-reference one. For f($a, &...$rest) with p = 4, the first test fails because there are
     * only two parameters, but the second test passes.
     */
    private static boolean isPassByRef(@NotNull Function function, int p) {
        final Parameter[] parameters = function.getParameters();
        // argument passed-by-ref
        if (parameters.length > p && parameters[p].isPassByRef()) {
            return true;
        }
        // argument of variadic function
        if (parameters.length > 0 && parameters[parameters.length - 1].isVariadic() && parameters[parameters.length - 1].isPassByRef()) {
            return true;
        }
        return false;
    }

    /**
     * True when the argument is preceded by the ... token, as in f(...$args).
     */
    public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
        return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true), PhpTokenTypes.opVARIADIC);
    }

    /**
     * Counts PSI siblings from the argument list's first child, so the first argument has index 0.
     * The value -1 means the element is not in an argument list or was not found among its
     * children.
     */
    public static int getParameterIndex(@NotNull PsiElement parameter) {
        if (!(parameter.getParent() instanceof ParameterList)) {
            return -1;
        }
        int i = 0;
        for (PhpPsiElement child = ((ParameterList)parameter.getParent()).getFirstPsiChild(); child != null; child = child.getNextPsiSibling(), i++) {
            if (parameter.equals(child)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the types of a reference for a file which contains it.
     *
     * @param  phpReference  the reference for which the types are built
     *
     * @return  the types of a reference
     */
    @NotNull
    public static PhpType getLocalType(@NotNull PhpReference phpReference) {
        PhpType type = new PhpType();
        Collection<? extends PhpNamedElement> targets = phpReference.resolveLocal();
        // When nothing resolves within the file, the type is rebuilt from the reference's
        // signature, one entry per |-separated part, so a signature a|b adds a and b. Otherwise
        // each resolved element is added.
        if (targets.size() == 0) {
            String signature = phpReference.getSignature();
            for (String sig : StringUtil.split(signature, "|")) {
                type.add(sig);
            }
        }
        else {
            for (PhpNamedElement target : targets) {
                type.add(target);
            }
        }
        return type;
    }

    /**
     * Renders a type for display as |-joined names, each FQN shortened by createQualifiedName for
     * the scope. Types starting with ? are dropped, and the flag places a separator only between
     * items that are kept. A null scope gives an empty string.
     */
    @NotNull
    public static String toQualifiedPresentation(@NotNull PhpType phpType, @Nullable PhpPsiElement scopeForUseOperator) {
        if (scopeForUseOperator == null) {
            return "";
        }
        // getTypesSorted fixes the order, so the same type always renders the same way.
        final Set<String> types = phpType.getTypesSorted();
        final StringBuilder typeBuilder = new StringBuilder();
        boolean flag = false;
        for (String type : types) {
            // do not show '?' prefix
            if (type.startsWith("?")) {
                continue;
            }
            if (!flag) {
                flag = true;
            }
            else {
                typeBuilder.append("|");
            }
            String normalizedType = PhpType.toString(type);
            // Names that PhpLangUtil.isFqn rejects are appended as PhpType.toString gave them.
            if (PhpLangUtil.isFqn(normalizedType)) {
                normalizedType = createQualifiedName(scopeForUseOperator, normalizedType, true, true);
            }
            typeBuilder.append(normalizedType);
        }
        return typeBuilder.toString();
    }

    /**
     * Joins the immediate namespace name and the short name; StringUtil.nullize turns an empty
     * result into null.
     */
    @Nullable
    public static String getImmediateFQN(@NotNull PhpReference phpReference) {
        return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
    }

    /**
     * Maps each short name visible in the scope to its FQN, putting use declarations first and
     * then classes. Classes are collected from the scope's children and from group statements,
     * which are the only elements this visitor recurses into. A class with the same name as an
     * import overwrites the import's entry, because it is put later.
     */
    @NotNull
    public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
        final Map<String, String> aliases = new THashMap<>();

        // imports
        for (PhpUseList list : collectImports(scopeHolder)) {
            for (PhpUse use : list.getDeclarations()) {
                String original = use.getFQN();
                String name = use.getName();
                aliases.put(name, original);
            }
        }

        // classes
        scopeHolder.acceptChildren(new PhpElementVisitor() {
            @Override
            public void visitPhpClass(PhpClass clazz) {
                aliases.put(clazz.getName(), clazz.getFQN());
            }

            @Override
            public void visitPhpGroupStatement(GroupStatement groupStatement) {
                // recurse into nested group statements
                groupStatement.acceptChildren(this);
            }
        });

        return aliases;
    }

    /**
     * Detects declare(strict_types=1) at the start of the file. It takes the first child of the
     * file's first child as the opening tag, looks past it with a not-Statement condition, and
     * requires a Declare there. A missing opening tag, no Declare at that position, or no
     * strict_types directive gives false.
     */
    public static boolean isStrictTypes(@NotNull PhpFile file) {
        final PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
        if (phpOpeningTag == null) return false;

        final PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
        if (declare instanceof Declare) {
            final PsiElement directive = DeclareImpl.getStrictTypesDirective((Declare) declare);

            if (directive != null) {
                final PhpExpression expression = (PhpExpression) PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF);

                // The comparison is on source text, so only the literal 1 counts and
                // strict_types=0 gives false.
                return expression != null && "1".equals(expression.getText());
            }
        }

        return false;
    }
}
