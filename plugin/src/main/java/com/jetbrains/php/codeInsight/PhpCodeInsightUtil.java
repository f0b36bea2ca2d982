/*
 * Static helpers that the PHP code-insight layer calls on PSI trees. They fold literals to ints
 * and strings, decide whether a call argument may be passed by reference, classify how a variable
 * occurrence is accessed, and work out how a fully qualified name should be written in a file or
 * namespace scope given its use clauses. Name shortening runs from createQualifiedName through
 * doCreateQualifiedName over the import lists cached by collectImports; conflict checks combine a
 * file's top-level definitions with project index lookups. By-reference questions pass through
 * local resolution, the name-ordered STD_LIB_FUN_WITH_REF_ARGS table, the pure-function sets, and
 * finally index and resolve lookups. The class keeps no instance state: what is shared is the
 * static tables and per-element cached values.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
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
import com.jetbrains.php.lang.psi.elements.MethodReference;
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
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

import static com.jetbrains.php.config.PhpLanguageLevel.PHP560;
import static com.jetbrains.php.config.PhpLanguageLevel.PHP700;
import static com.jetbrains.php.config.PhpLanguageLevel.PHP710;
import static com.jetbrains.php.config.PhpLanguageLevel.PHP720;
import static com.jetbrains.php.config.PhpLanguageLevel.PHP730;
import static com.jetbrains.php.config.PhpLanguageLevel.PHP800;
import static com.jetbrains.php.lang.parser.PhpElementTypes.STATIC_STATEMENT;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;
import static com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl.isOfConst;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.applyIntersectionTypesAware;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.util.PhpContractUtil.assertFqn;
import static com.jetbrains.php.util.PhpContractUtil.assertNoQualifier;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;

public final class PhpCodeInsightUtil {

  /**
   * Matches switch statements as well as the four loop forms. Only the element's own class is
   * tested, never its ancestors.
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = element -> element instanceof PhpSwitch ||
                                                                         element instanceof For ||
                                                                         element instanceof While ||
                                                                         element instanceof DoWhile ||
                                                                         element instanceof ForeachStatement;
  /**
   * Token set holding just the plus and concatenation operators; callers that test an operator
   * against it treat those two as the associative ones.
   */
  public final static TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);

  /**
   * For each standard-library function, lists the zero-based argument positions that are passed by
   * reference, keyed by the lowest language level each set applies from.
   * mayBePassByRefInStdLibCall scans the rows in order and stops at the first name greater than
   * the wanted one, so rows must stay in ascending order of their lowercase names or later rows
   * become unreachable. An index of -1 marks a variadic tail: every position at or past the set's
   * largest index also counts, so set(-1, 2) covers 2, 3, 4 and on. An empty set means no
   * by-reference argument at that level.
   */
  @VisibleForTesting public static final Object[][] STD_LIB_FUN_WITH_REF_ARGS = new Object[][]{
    {"apc_dec", Map.of(PHP560, set(2))},
    {"apc_fetch", Map.of(PHP560, set(1))},
    {"apc_inc", Map.of(PHP560, set(2))},
    {"apcu_dec", Map.of(PHP560, set(2))},
    {"apcu_fetch", Map.of(PHP560, set(1))},
    {"apcu_inc", Map.of(PHP560, set(2))},
    {"array_multisort", Map.of(PHP560, set(-1, 0, 3), PHP800, set(-1, 0, 1))},
    {"array_pop", Map.of(PHP560, set(0))},
    {"array_push", Map.of(PHP560, set(0))},
    {"array_shift", Map.of(PHP560, set(0))},
    {"array_splice", Map.of(PHP560, set(0))},
    {"array_unshift", Map.of(PHP560, set(0))},
    {"array_walk", Map.of(PHP560, set(0))},
    {"array_walk_recursive", Map.of(PHP560, set(0))},
    {"arsort", Map.of(PHP560, set(0))},
    {"asort", Map.of(PHP560, set(0))},
    {"call_user_method", Map.of(PHP560, set(1))},
    {"call_user_method_array", Map.of(PHP560, set(1))},
    {"collator_asort", Map.of(PHP560, set(1))},
    {"collator_sort", Map.of(PHP560, set(1))},
    {"collator_sort_with_sort_keys", Map.of(PHP560, set(1))},
    {"curl_multi_exec", Map.of(PHP560, set(1))},
    {"curl_multi_info_read", Map.of(PHP560, set(1))},
    {"datefmt_localtime", Map.of(PHP560, set(2))},
    {"datefmt_parse", Map.of(PHP560, set(2))},
    {"dns_get_mx", Map.of(PHP560, set(1, 2))},
    {"dns_get_record", Map.of(PHP560, set(2, 3))},
    {"each", Map.of(PHP560, set(0))},
    {"enchant_dict_quick_check", Map.of(PHP560, set(2))},
    {"end", Map.of(PHP560, set(0))},
    {"ereg", Map.of(PHP560, set(2))},
    {"eregi", Map.of(PHP560, set(2))},
    {"exec", Map.of(PHP560, set(1, 2))},
    {"exif_thumbnail", Map.of(PHP560, set(1, 2, 3))},
    {"extract", Map.of(PHP560, set(0))},
    {"flock", Map.of(PHP560, set(2))},
    {"fscanf", Map.of(PHP560, set(-1, 2))},
    {"fsockopen", Map.of(PHP560, set(2, 3))},
    {"ftp_alloc", Map.of(PHP560, set(2))},
    {"getimagesize", Map.of(PHP560, set(1))},
    {"getimagesizefromstring", Map.of(PHP560, set(1))},
    {"getmxrr", Map.of(PHP560, set(1, 2))},
    {"getopt", Map.of(PHP560, set(), PHP710, set(2))},
    {"gnupg_decryptverify", Map.of(PHP560, set(2))},
    {"gnupg_verify", Map.of(PHP560, set(3))},
    {"grapheme_extract", Map.of(PHP560, set(4))},
    {"headers_sent", Map.of(PHP560, set(0, 1))},
    {"http_build_url", Map.of(PHP560, set(3))},
    {"http_get", Map.of(PHP560, set(2))},
    {"http_head", Map.of(PHP560, set(2))},
    {"http_negotiate_charset", Map.of(PHP560, set(1))},
    {"http_negotiate_content_type", Map.of(PHP560, set(1))},
    {"http_negotiate_language", Map.of(PHP560, set(1))},
    {"http_post_data", Map.of(PHP560, set(3))},
    {"http_post_fields", Map.of(PHP560, set(4))},
    {"http_put_data", Map.of(PHP560, set(3))},
    {"http_put_file", Map.of(PHP560, set(3))},
    {"http_put_stream", Map.of(PHP560, set(3))},
    {"http_request", Map.of(PHP560, set(4))},
    {"idn_to_ascii", Map.of(PHP560, set(3))},
    {"idn_to_utf8", Map.of(PHP560, set(3))},
    {"intltz_get_canonical_id", Map.of(PHP560, set(1))},
    {"intltz_get_offset", Map.of(PHP560, set(3, 4))},
    {"is_callable", Map.of(PHP560, set(2))},
    {"krsort", Map.of(PHP560, set(0))},
    {"ksort", Map.of(PHP560, set(0))},
    {"ldap_control_paged_result_response", Map.of(PHP560, set(2, 3))},
    {"ldap_exop", Map.of(PHP560, set(4,5))},
    {"ldap_exop_passwd", Map.of(PHP560, set(), PHP730, set(4))},
    {"ldap_get_option", Map.of(PHP560, set(2))},
    {"ldap_parse_exop", Map.of(PHP560, set(), PHP720, set(2, 3))},
    {"ldap_parse_reference", Map.of(PHP560, set(2))},
    {"ldap_parse_result", Map.of(PHP560, set(2, 3, 4, 5), PHP730, set(2, 3, 4, 5, 6))},
    {"mb_convert_variables", Map.of(PHP560, set(-1, 2, 3))},
    {"mb_ereg", Map.of(PHP560, set(2))},
    {"mb_eregi", Map.of(PHP560, set(2))},
    {"mb_parse_str", Map.of(PHP560, set(1))},
    {"mbereg", Map.of(PHP560, set(2))},
    {"mberegi", Map.of(PHP560, set(2))},
    {"mqseries_back", Map.of(PHP560, set(1, 2))},
    {"mqseries_begin", Map.of(PHP560, set(2, 3))},
    {"mqseries_close", Map.of(PHP560, set(3, 4))},
    {"mqseries_cmit", Map.of(PHP560, set(1, 2))},
    {"mqseries_conn", Map.of(PHP560, set(1, 2, 3))},
    {"mqseries_connx", Map.of(PHP560, set(1, 2, 3, 4))},
    {"mqseries_disc", Map.of(PHP560, set(1, 2))},
    {"mqseries_get", Map.of(PHP560, set(2, 3, 4, 5, 6, 7, 8))},
    {"mqseries_inq", Map.of(PHP560, set(5, 7, 8, 9))},
    {"mqseries_open", Map.of(PHP560, set(1, 3, 4, 5))},
    {"mqseries_put", Map.of(PHP560, set(2, 3, 5, 6))},
    {"mqseries_put1", Map.of(PHP560, set(1, 2, 3, 5, 6))},
    {"mqseries_set", Map.of(PHP560, set(8, 9))},
    {"msg_receive", Map.of(PHP560, set(2, 4, 7))},
    {"msg_send", Map.of(PHP560, set(5))},
    {"mssql_bind", Map.of(PHP560, set(2))},
    {"mysqli_bind_result", Map.of(PHP560, set(2))},
    {"mysqli_poll", Map.of(PHP560, set(0, 1, 2))},
    {"mysqli_stmt_bind_param", Map.of(PHP560, set(-1, 2, 3), PHP800, set(-1, 2))},
    {"mysqli_stmt_bind_result", Map.of(PHP560, set(-1, 1, 2), PHP800, set(-1, 1))},
    {"natcasesort", Map.of(PHP560, set(0))},
    {"natsort", Map.of(PHP560, set(0))},
    {"ncurses_color_content", Map.of(PHP560, set(1, 2, 3))},
    {"ncurses_getmaxyx", Map.of(PHP560, set(1, 2))},
    {"ncurses_getmouse", Map.of(PHP560, set(0))},
    {"ncurses_getyx", Map.of(PHP560, set(1, 2))},
    {"ncurses_instr", Map.of(PHP560, set(0))},
    {"ncurses_mouse_trafo", Map.of(PHP560, set(0, 1))},
    {"ncurses_mousemask", Map.of(PHP560, set(1))},
    {"ncurses_pair_content", Map.of(PHP560, set(1, 2))},
    {"ncurses_wmouse_trafo", Map.of(PHP560, set(1, 2))},
    {"next", Map.of(PHP560, set(0))},
    {"numfmt_parse", Map.of(PHP560, set(3))},
    {"numfmt_parse_currency", Map.of(PHP560, set(2, 3))},
    {"oci_bind_array_by_name", Map.of(PHP560, set(2))},
    {"oci_bind_by_name", Map.of(PHP560, set(2))},
    {"oci_define_by_name", Map.of(PHP560, set(2))},
    {"oci_fetch_all", Map.of(PHP560, set(1))},
    {"ocibindbyname", Map.of(PHP560, set(2))},
    {"ocidefinebyname", Map.of(PHP560, set(2))},
    {"ocifetchinto", Map.of(PHP560, set(1))},
    {"ocifetchstatement", Map.of(PHP560, set(1))},
    {"odbc_fetch_into", Map.of(PHP560, set(1))},
    {"openssl_cms_read", Map.of(PHP560, set(1))},
    {"openssl_csr_export", Map.of(PHP560, set(1))},
    {"openssl_csr_new", Map.of(PHP560, set(1))},
    {"openssl_encrypt", Map.of(PHP560, set(), PHP710, set(5))},
    {"openssl_open", Map.of(PHP560, set(1))},
    {"openssl_pkcs12_export", Map.of(PHP560, set(1))},
    {"openssl_pkcs12_read", Map.of(PHP560, set(1))},
    {"openssl_pkcs7_read", Map.of(PHP560, set(1))},
    {"openssl_pkey_export", Map.of(PHP560, set(1))},
    {"openssl_private_decrypt", Map.of(PHP560, set(1))},
    {"openssl_private_encrypt", Map.of(PHP560, set(1))},
    {"openssl_public_decrypt", Map.of(PHP560, set(1))},
    {"openssl_public_encrypt", Map.of(PHP560, set(1))},
    {"openssl_random_pseudo_bytes", Map.of(PHP560, set(1))},
    {"openssl_seal", Map.of(PHP560, set(1, 2), PHP700, set(1, 2, 5))},
    {"openssl_sign", Map.of(PHP560, set(1))},
    {"openssl_x509_export", Map.of(PHP560, set(1))},
    {"parse_str", Map.of(PHP560, set(1))},
    {"passthru", Map.of(PHP560, set(1))},
    {"pcntl_sigprocmask", Map.of(PHP560, set(2))},
    {"pcntl_sigtimedwait", Map.of(PHP560, set(1))},
    {"pcntl_sigwaitinfo", Map.of(PHP560, set(1))},
    {"pcntl_wait", Map.of(PHP560, set(0), PHP700, set(0, 2))},
    {"pcntl_waitpid", Map.of(PHP560, set(1), PHP700, set(1, 3))},
    {"pfsockopen", Map.of(PHP560, set(2, 3))},
    {"preg_filter", Map.of(PHP560, set(4))},
    {"preg_match", Map.of(PHP560, set(2))},
    {"preg_match_all", Map.of(PHP560, set(2))},
    {"preg_replace", Map.of(PHP560, set(4))},
    {"preg_replace_callback", Map.of(PHP560, set(4))},
    {"preg_replace_callback_array", Map.of(PHP560, set(3))},
    {"prev", Map.of(PHP560, set(0))},
    {"proc_open", Map.of(PHP560, set(2))},
    {"reset", Map.of(PHP560, set(0))},
    {"rsort", Map.of(PHP560, set(0))},
    {"settype", Map.of(PHP560, set(0))},
    {"shuffle", Map.of(PHP560, set(0))},
    {"similar_text", Map.of(PHP560, set(2))},
    {"socket_create_pair", Map.of(PHP560, set(3))},
    {"socket_getpeername", Map.of(PHP560, set(1, 2))},
    {"socket_getsockname", Map.of(PHP560, set(1, 2))},
    {"socket_recv", Map.of(PHP560, set(1))},
    {"socket_recvfrom", Map.of(PHP560, set(1, 4, 5))},
    {"socket_recvmsg", Map.of(PHP560, set(1))},
    {"socket_select", Map.of(PHP560, set(0, 1, 2))},
    {"sodium_add", Map.of(PHP560, set(0))},
    {"sodium_crypto_generichash_final", Map.of(PHP560, set(0))},
    {"sodium_crypto_generichash_update", Map.of(PHP560, set(0))},
    {"sodium_crypto_secretstream_xchacha20poly1305_rekey", Map.of(PHP560, set(0))},
    {"sodium_increment", Map.of(PHP560, set(0))},
    {"sodium_memzero", Map.of(PHP560, set(0))},
    {"sort", Map.of(PHP560, set(0))},
    {"sqlite_exec", Map.of(PHP560, set(2))},
    {"sqlite_factory", Map.of(PHP560, set(2))},
    {"sqlite_open", Map.of(PHP560, set(2))},
    {"sqlite_popen", Map.of(PHP560, set(2))},
    {"sqlite_query", Map.of(PHP560, set(3))},
    {"sqlite_unbuffered_query", Map.of(PHP560, set(3))},
    {"sscanf", Map.of(PHP560, set(-1, 2))},
    {"ssh2_poll", Map.of(PHP560, set(0))},
    {"str_ireplace", Map.of(PHP560, set(3))},
    {"str_replace", Map.of(PHP560, set(3))},
    {"stream_select", Map.of(PHP560, set(0, 1, 2))},
    {"stream_socket_accept", Map.of(PHP560, set(2))},
    {"stream_socket_client", Map.of(PHP560, set(1, 2))},
    {"stream_socket_recvfrom", Map.of(PHP560, set(3))},
    {"stream_socket_server", Map.of(PHP560, set(1, 2))},
    {"system", Map.of(PHP560, set(1))},
    {"uasort", Map.of(PHP560, set(0))},
    {"uksort", Map.of(PHP560, set(0))},
    {"usort", Map.of(PHP560, set(0))},
    {"wincache_ucache_dec", Map.of(PHP560, set(2))},
    {"wincache_ucache_get", Map.of(PHP560, set(1))},
    {"wincache_ucache_inc", Map.of(PHP560, set(2))},
    {"xml_parse_into_struct", Map.of(PHP560, set(2, 3))},
    {"xmlrpc_decode_request", Map.of(PHP560, set(1))},
    {"xmlrpc_set_type", Map.of(PHP560, set(0))},
    {"yaml_parse", Map.of(PHP560, set(2))},
    {"yaml_parse_file", Map.of(PHP560, set(2))},
    {"yaml_parse_url", Map.of(PHP560, set(2))}
  };

  /**
   * Lowercase FQNs, each with a leading backslash, of classes whose new expression
   * isStdPureConstructor accepts. The lookup lowercases the reference's FQN before testing
   * membership, so entries must stay lowercase to be found.
   */
  @VisibleForTesting public static final Set<String> STD_PURE_CONSTRUCTORS = Set.of(
    "\\amqpchannelexception", "\\amqpconnectionexception", "\\amqpenvelopeexception", "\\amqpexception", "\\amqpexchangeexception",
    "\\amqpexchangevalue", "\\amqpqueueexception", "\\argumentcounterror", "\\arithmeticerror", "\\assertionerror",
    "\\badfunctioncallexception", "\\badmethodcallexception", "\\closedgeneratorexception", "\\collator", "\\compileerror",
    "\\divisionbyzeroerror", "\\domainexception", "\\domexception", "\\error", "\\errorexception", "\\exception", "\\gearmanexception",
    "\\gmagickexception", "\\gmagickpixelexception", "\\httpencodingexception", "\\httpexception", "\\httpheaderexception",
    "\\httpinvalidparamexception", "\\httpmalformedheadersexception", "\\httpmessagetypeexception", "\\httpquerystringexception",
    "\\httprequestexception", "\\httprequestmethodexception", "\\httprequestpoolexception", "\\httpresponseexception",
    "\\httpruntimeexception", "\\httpsocketexception", "\\httpurlexception", "\\imagickdrawexception", "\\imagickexception",
    "\\imagickkernelexception", "\\imagickpixelexception", "\\imagickpixeliteratorexception", "\\intldateformatter", "\\intlexception",
    "\\intlrulebasedbreakiterator", "\\invalidargumentexception", "\\jsonexception", "\\jsonincrementalparser", "\\lengthexception",
    "\\logicexception", "\\memcachedexception", "\\messageformatter", "\\mongoconnectionexception", "\\mongocursorexception",
    "\\mongocursortimeoutexception", "\\mongoduplicatekeyexception", "\\mongoexception", "\\mongoexecutiontimeoutexception",
    "\\mongogridfsexception", "\\mongoprotocolexception", "\\mongoresultexception", "\\mongowriteconcernexception",
    "\\mysqli_sql_exception", "\\numberformatter", "\\oauthexception", "\\outofboundsexception", "\\outofrangeexception",
    "\\overflowexception", "\\parseerror", "\\pdoexception", "\\pharexception", "\\rangeexception", "\\rarexception",
    "\\redisclusterexception", "\\redisexception", "\\reflectionexception", "\\resourcebundle", "\\runtimeexception",
    "\\simplexmlelement", "\\simplexmliterator", "\\snmpexception", "\\soapfault", "\\sodiumexception", "\\spoofchecker",
    "\\sqliteexception", "\\typeerror", "\\uconverter", "\\underflowexception", "\\unexpectedvalueexception", "\\unhandledmatcherror",
    "\\v8jsmemorylimitexception", "\\v8jsscriptexception", "\\v8jstimelimitexception", "\\valueerror", "\\zmqcontextexception",
    "\\zmqdeviceexception", "\\zmqexception", "\\zmqpollexception", "\\zmqsocketexception"
  );

  /**
   * FQNs, each with a leading backslash, that isStdPureFunction always accepts and that make
   * mayBePassByRef answer NO. Candidates from getFqnsToCheck are lowercased before the lookup, so
   * an entry can only match if it is written in lowercase.
   */
  @VisibleForTesting public static final Set<String> STD_PURE_FUNCTIONS = Set.of(
    "\\_", "\\abs", "\\acos", "\\acosh", "\\addcslashes", "\\addslashes", "\\apache_get_modules", "\\apache_get_version",
    "\\apache_getenv", "\\apache_request_headers", "\\array_change_key_case", "\\array_chunk", "\\array_column", "\\array_combine",
    "\\array_count_values", "\\array_diff", "\\array_diff_assoc", "\\array_diff_key", "\\array_fill", "\\array_fill_keys",
    "\\array_flip", "\\array_intersect", "\\array_intersect_assoc", "\\array_intersect_key", "\\array_is_list", "\\array_key_exists",
    "\\array_key_first", "\\array_key_last", "\\array_keys", "\\array_merge", "\\array_merge_recursive", "\\array_pad",
    "\\array_product", "\\array_replace", "\\array_replace_recursive", "\\array_reverse", "\\array_search", "\\array_slice", "\\array_sum",
    "\\array_uintersect_uassoc", "\\array_unique", "\\array_values", "\\asin", "\\asinh", "\\atan", "\\atan2", "\\atanh",
    "\\base64_decode", "\\base64_encode", "\\base_convert", "\\basename", "\\bcadd", "\\bccomp", "\\bcdiv", "\\bcmod", "\\bcmul",
    "\\bcpow", "\\bcpowmod", "\\bcsqrt", "\\bcsub", "\\bin2hex", "\\bindec", "\\boolval", "\\bzcompress", "\\bzdecompress", "\\bzerrno",
    "\\bzerror", "\\bzerrstr", "\\bzopen", "\\ceil", "\\checkdnsrr", "\\chop", "\\chr", "\\chunk_split", "\\class_implements",
    "\\class_parents", "\\collator_compare", "\\collator_create", "\\collator_get_attribute", "\\collator_get_error_message",
    "\\collator_get_locale", "\\collator_get_sort_key", "\\collator_get_strength", "\\compact", "\\convert_cyr_string", "\\convert_uudecode",
    "\\convert_uuencode", "\\cos", "\\cosh", "\\count", "\\count_chars", "\\crc32", "\\crypt", "\\ctype_alnum", "\\ctype_alpha",
    "\\ctype_cntrl", "\\ctype_digit", "\\ctype_graph", "\\ctype_lower", "\\ctype_print", "\\ctype_punct", "\\ctype_space", "\\ctype_upper",
    "\\ctype_xdigit", "\\curl_copy_handle", "\\curl_escape", "\\curl_file_create", "\\curl_multi_getcontent", "\\curl_multi_info_read",
    "\\curl_share_strerror", "\\curl_strerror", "\\curl_unescape", "\\curl_version", "\\current", "\\date_default_timezone_get",
    "\\datefmt_create", "\\datefmt_format", "\\datefmt_format_object", "\\datefmt_get_calendar", "\\datefmt_get_calendar_object",
    "\\datefmt_get_datetype", "\\datefmt_get_locale", "\\datefmt_get_pattern", "\\datefmt_get_timetype", "\\datefmt_get_timezone",
    "\\datefmt_get_timezone_id", "\\datefmt_is_lenient", "\\dcngettext", "\\decbin", "\\dechex", "\\decoct", "\\deflate_init", "\\deg2rad",
    "\\dirname", "\\dngettext", "\\doubleval", "\\escapeshellarg", "\\escapeshellcmd", "\\exp", "\\explode", "\\expm1",
    "\\extension_loaded", "\\fdiv", "\\filter_has_var", "\\filter_id", "\\filter_input", "\\filter_input_array", "\\filter_list",
    "\\filter_var", "\\filter_var_array", "\\floatval", "\\floor", "\\fmod", "\\func_get_arg", "\\func_get_args", "\\func_num_args",
    "\\gd_info", "\\geoip_continent_code_by_name", "\\geoip_country_code3_by_name", "\\geoip_country_code_by_name",
    "\\geoip_country_name_by_name", "\\geoip_database_info", "\\geoip_db_avail", "\\geoip_db_filename", "\\geoip_db_get_all_info",
    "\\geoip_id_by_name", "\\geoip_isp_by_name", "\\geoip_org_by_name", "\\geoip_record_by_name", "\\geoip_region_by_name",
    "\\geoip_region_name_by_code", "\\geoip_time_zone_by_country_and_region", "\\get_called_class", "\\get_cfg_var", "\\get_class",
    "\\get_class_methods", "\\get_class_vars", "\\get_debug_type", "\\get_extension_funcs", "\\get_html_translation_table",
    "\\get_loaded_extensions", "\\get_object_vars", "\\get_parent_class", "\\get_resource_id", "\\getallheaders", "\\gethostbyaddr",
    "\\gethostbyname", "\\gethostbynamel", "\\gethostname", "\\getmygid", "\\getmyinode", "\\getmypid", "\\getmyuid", "\\getprotobyname",
    "\\getprotobynumber", "\\getrandmax", "\\getservbyname", "\\getservbyport", "\\gettext", "\\gettype", "\\gmp_abs", "\\gmp_add",
    "\\gmp_and", "\\gmp_binomial", "\\gmp_cmp", "\\gmp_com", "\\gmp_div", "\\gmp_div_q", "\\gmp_div_qr", "\\gmp_div_r",
    "\\gmp_divexact", "\\gmp_export", "\\gmp_fact", "\\gmp_gcd", "\\gmp_gcdext", "\\gmp_hamdist", "\\gmp_import", "\\gmp_init", "\\gmp_intval",
    "\\gmp_invert", "\\gmp_jacobi", "\\gmp_kronecker", "\\gmp_lcm", "\\gmp_legendre", "\\gmp_mod", "\\gmp_mul", "\\gmp_neg",
    "\\gmp_nextprime", "\\gmp_or", "\\gmp_perfect_power", "\\gmp_perfect_square", "\\gmp_popcount", "\\gmp_pow", "\\gmp_powm",
    "\\gmp_prob_prime", "\\gmp_root", "\\gmp_rootrem", "\\gmp_scan0", "\\gmp_scan1", "\\gmp_sign", "\\gmp_sqrt", "\\gmp_sqrtrem",
    "\\gmp_strval", "\\gmp_sub", "\\gmp_testbit", "\\gmp_xor", "\\grapheme_stripos", "\\grapheme_stristr", "\\grapheme_strlen",
    "\\grapheme_strpos", "\\grapheme_strripos", "\\grapheme_strrpos", "\\grapheme_strstr", "\\grapheme_substr", "\\gzcompress",
    "\\gzdecode", "\\gzdeflate", "\\gzencode", "\\gzinflate", "\\gzuncompress", "\\hash", "\\hash_algos", "\\hash_copy",
    "\\hash_equals", "\\hash_file", "\\hash_hkdf", "\\hash_hmac", "\\hash_hmac_algos", "\\hash_hmac_file", "\\hash_init", "\\hash_pbkdf2",
    "\\headers_list", "\\hebrev", "\\hexdec", "\\html_entity_decode", "\\htmlentities", "\\htmlspecialchars",
    "\\htmlspecialchars_decode", "\\http_build_cookie", "\\http_build_query", "\\http_build_str", "\\http_cache_etag",
    "\\http_cache_last_modified", "\\http_chunked_decode", "\\http_date", "\\http_deflate", "\\http_get_request_body",
    "\\http_get_request_body_stream", "\\http_get_request_headers", "\\http_inflate", "\\http_match_etag", "\\http_match_modified",
    "\\http_match_request_header", "\\http_parse_cookie", "\\http_parse_headers", "\\http_parse_message", "\\http_parse_params",
    "\\http_request_body_encode", "\\http_request_method_exists", "\\http_request_method_name", "\\http_support", "\\hypot", "\\iconv",
    "\\iconv_get_encoding", "\\iconv_mime_decode", "\\iconv_mime_decode_headers", "\\iconv_mime_encode", "\\iconv_strlen",
    "\\iconv_strpos", "\\iconv_strrpos", "\\iconv_substr", "\\image_type_to_extension", "\\image_type_to_mime_type", "\\imagecolorat",
    "\\imagecolorclosest", "\\imagecolorclosestalpha", "\\imagecolorclosesthwb", "\\imagecolorexact", "\\imagecolorexactalpha",
    "\\imagecolorresolve", "\\imagecolorresolvealpha", "\\imagecolorsforindex", "\\imagecolorstotal", "\\imagecreate",
    "\\imagecreatefromstring", "\\imagecreatetruecolor", "\\imagefontheight", "\\imagefontwidth", "\\imageftbbox",
    "\\imagegetinterpolation", "\\imagegrabscreen", "\\imagegrabwindow", "\\imageistruecolor", "\\imagesx", "\\imagesy", "\\imagettfbbox",
    "\\imagetypes", "\\implode", "\\in_array", "\\inet_ntop", "\\inet_pton", "\\inflate_get_read_len", "\\inflate_get_status",
    "\\inflate_init", "\\intcal_get_maximum", "\\intdiv", "\\intl_error_name", "\\intl_get", "\\intl_is_failure", "\\intlcal_after",
    "\\intlcal_before", "\\intlcal_create_instance", "\\intlcal_equals", "\\intlcal_field_difference", "\\intlcal_from_date_time",
    "\\intlcal_get", "\\intlcal_get_actual_maximum", "\\intlcal_get_actual_minimum", "\\intlcal_get_available_locales",
    "\\intlcal_get_day_of_week_type", "\\intlcal_get_first_day_of_week", "\\intlcal_get_greatest_minimum",
    "\\intlcal_get_keyword_values_for_locale", "\\intlcal_get_least_maximum", "\\intlcal_get_locale", "\\intlcal_get_maximum",
    "\\intlcal_get_minimal_days_in_first_week", "\\intlcal_get_minimum", "\\intlcal_get_repeated_wall_time_option",
    "\\intlcal_get_skipped_wall_time_option", "\\intlcal_get_time", "\\intlcal_get_time_zone", "\\intlcal_get_type",
    "\\intlcal_get_weekend_transition", "\\intlcal_greates_minimum", "\\intlcal_in_daylight_time", "\\intlcal_is_equivalent_to",
    "\\intlcal_is_lenient", "\\intlcal_is_set", "\\intlcal_is_weekend", "\\intlcal_to_date_time", "\\intlgregcal_create_instance",
    "\\intlgregcal_get_gregorian_change", "\\intlgregcal_is_leap_year", "\\intltz_count_equivalent_ids", "\\intltz_create_default",
    "\\intltz_create_enumeration", "\\intltz_create_time_zone", "\\intltz_create_time_zone_id_enumeration", "\\intltz_from_date_time_zone",
    "\\intltz_getGMT", "\\intltz_get_canonical_id", "\\intltz_get_display_name", "\\intltz_get_dst_savings", "\\intltz_get_equivalent_id",
    "\\intltz_get_gmt", "\\intltz_get_id", "\\intltz_get_offset", "\\intltz_get_raw_offset", "\\intltz_get_region",
    "\\intltz_get_tz_data_version", "\\intltz_get_unknown", "\\intltz_has_same_rules", "\\intltz_to_date_time_zone",
    "\\intltz_use_daylight_time", "\\intlz_create_default", "\\intval", "\\ip2long", "\\iptcparse", "\\is_a", "\\is_array", "\\is_bool",
    "\\is_countable", "\\is_double", "\\is_finite", "\\is_float", "\\is_infinite", "\\is_int", "\\is_integer", "\\is_iterable",
    "\\is_long", "\\is_nan", "\\is_null", "\\is_numeric", "\\is_object", "\\is_real", "\\is_resource", "\\is_scalar", "\\is_string",
    "\\is_subclass_of", "\\iterator_count", "\\join", "\\json_last_error_msg", "\\key", "\\key_exists", "\\lcfirst",
    "\\locale_accept_from_http", "\\locale_canonicalize", "\\locale_compose", "\\locale_filter_matches", "\\locale_get_all_variants",
    "\\locale_get_default", "\\locale_get_display_language", "\\locale_get_display_name", "\\locale_get_display_region",
    "\\locale_get_display_script", "\\locale_get_display_variant", "\\locale_get_keywords", "\\locale_get_primary_language",
    "\\locale_get_region", "\\locale_get_script", "\\locale_lookup", "\\locale_parse", "\\log", "\\log10", "\\log1p", "\\long2ip",
    "\\ltrim", "\\max", "\\mb_check_encoding", "\\mb_chr", "\\mb_convert_case", "\\mb_convert_encoding", "\\mb_convert_kana",
    "\\mb_decode_mimeheader", "\\mb_decode_numericentity", "\\mb_detect_encoding", "\\mb_encode_mimeheader", "\\mb_encode_numericentity",
    "\\mb_encoding_aliases", "\\mb_ereg_match", "\\mb_ereg_replace", "\\mb_ereg_search", "\\mb_ereg_search_getpos", "\\mb_ereg_search_getregs",
    "\\mb_ereg_search_pos", "\\mb_ereg_search_regs", "\\mb_ereg_search_setpos", "\\mb_eregi_replace", "\\mb_get_info", "\\mb_http_input",
    "\\mb_list_encodings", "\\mb_ord", "\\mb_output_handler", "\\mb_preferred_mime_name", "\\mb_scrub", "\\mb_split", "\\mb_str_split",
    "\\mb_strcut", "\\mb_strimwidth", "\\mb_stripos", "\\mb_stristr", "\\mb_strlen", "\\mb_strpos", "\\mb_strrchr", "\\mb_strrichr",
    "\\mb_strripos", "\\mb_strrpos", "\\mb_strstr", "\\mb_strtolower", "\\mb_strtoupper", "\\mb_strwidth", "\\mb_substr",
    "\\mb_substr_count", "\\mbereg_search_setpos", "\\md5", "\\metaphone", "\\method_exists", "\\mhash", "\\mhash_count",
    "\\mhash_get_block_size", "\\mhash_get_hash_name", "\\mhash_keygen_s2k", "\\min", "\\msgfmt_create", "\\msgfmt_format",
    "\\msgfmt_format_message", "\\msgfmt_get_locale", "\\msgfmt_get_pattern", "\\msgfmt_parse", "\\msgfmt_parse_message",
    "\\mt_getrandmax", "\\net_get_interfaces", "\\ngettext", "\\nl2br", "\\normalizer_get_raw_decomposition",
    "\\normalizer_is_normalized", "\\normalizer_normalize", "\\number_format", "\\numfmt_create", "\\numfmt_format",
    "\\numfmt_format_currency", "\\numfmt_get_attribute", "\\numfmt_get_locale", "\\numfmt_get_pattern", "\\numfmt_get_symbol",
    "\\numfmt_get_text_attribute", "\\numfmt_parse", "\\ob_etaghandler", "\\ob_iconv_handler", "\\octdec", "\\ord", "\\pack",
    "\\parse_ini_string", "\\parse_url", "\\pcntl_getpriority", "\\pcntl_strerror", "\\pcntl_wexitstatus", "\\pcntl_wifcontinued",
    "\\pcntl_wifexited", "\\pcntl_wifsignaled", "\\pcntl_wifstopped", "\\pcntl_wstopsig", "\\pcntl_wtermsig", "\\pdo_drivers",
    "\\php_ini_loaded_file", "\\php_ini_scanned_files", "\\php_logo_guid", "\\php_sapi_name", "\\phpversion", "\\pi", "\\pos",
    "\\posix_ctermid", "\\posix_getegid", "\\posix_geteuid", "\\posix_getgid", "\\posix_getgrgid", "\\posix_getgrnam",
    "\\posix_getgroups", "\\posix_getlogin", "\\posix_getpgid", "\\posix_getpgrp", "\\posix_getpid", "\\posix_getppid", "\\posix_getpwnam",
    "\\posix_getpwuid", "\\posix_getrlimit", "\\posix_getsid", "\\posix_getuid", "\\posix_initgroups", "\\posix_isatty",
    "\\posix_strerror", "\\posix_times", "\\posix_ttyname", "\\posix_uname", "\\pow", "\\preg_grep", "\\preg_quote", "\\preg_split",
    "\\property_exists", "\\quoted_printable_decode", "\\quoted_printable_encode", "\\quotemeta", "\\rad2deg", "\\range",
    "\\rawurldecode", "\\rawurlencode", "\\resourcebundle_count", "\\resourcebundle_create", "\\resourcebundle_get",
    "\\resourcebundle_locales", "\\round", "\\rtrim", "\\sha1", "\\sin", "\\sinh", "\\sizeof", "\\soundex", "\\spl_classes",
    "\\spl_object_hash", "\\sprintf", "\\sqrt", "\\str_contains", "\\str_ends_with", "\\str_getcsv", "\\str_pad", "\\str_repeat",
    "\\str_rot13", "\\str_split", "\\str_starts_with", "\\str_word_count", "\\strcasecmp", "\\strchr", "\\strcmp", "\\strcoll",
    "\\strcspn", "\\stream_is_local", "\\stream_isatty", "\\strip_tags", "\\stripcslashes", "\\stripos", "\\stripslashes", "\\stristr",
    "\\strlen", "\\strnatcasecmp", "\\strnatcmp", "\\strncasecmp", "\\strncmp", "\\strpbrk", "\\strpos", "\\strrchr", "\\strrev",
    "\\strripos", "\\strrpos", "\\strspn", "\\strstr", "\\strtolower", "\\strtoupper", "\\strtr", "\\strval", "\\substr",
    "\\substr_compare", "\\substr_count", "\\substr_replace", "\\tan", "\\tanh", "\\timezone_abbreviations_list",
    "\\timezone_name_get", "\\timezone_version_get", "\\token_get_all", "\\token_name", "\\transliterator_create",
    "\\transliterator_create_from_rules", "\\transliterator_create_inverse", "\\transliterator_list_ids", "\\transliterator_transliterate",
    "\\trim", "\\ucfirst", "\\ucwords", "\\unpack", "\\urldecode", "\\urlencode", "\\utf8_decode", "\\utf8_encode", "\\vsprintf",
    "\\wordwrap", "\\xml_error_string", "\\xml_get_current_byte_index", "\\xml_get_current_column_number", "\\xml_get_current_line_number",
    "\\xml_get_error_code", "\\xml_parser_create", "\\xml_parser_create_ns", "\\xml_parser_get_option", "\\zend_version", "\\zlib_decode",
    "\\zlib_encode", "\\zlib_get_coding_type"
  );

  /**
   * Second pure-function set. isStdPureFunction consults it only when allowGlobalScope is true,
   * while mayBePassByRef always consults it through the union below. Entries use the same
   * leading-backslash form.
   */
  @VisibleForTesting public static final Set<String> STD_GLOBAL_PURE_FUNCTIONS = Set.of(
    "\\checkdate", "\\cli_get_process_title", "\\collator_get_error_code", "\\connection_aborted", "\\connection_status",
    "\\constant", "\\curl_errno", "\\curl_error", "\\curl_getinfo", "\\curl_multi_errno", "\\curl_share_errno", "\\date",
    "\\date_create", "\\date_create_from_format", "\\date_create_immutable", "\\date_create_immutable_from_format", "\\date_diff",
    "\\date_format", "\\date_get_last_errors", "\\date_interval_create_from_date_string", "\\date_interval_format", "\\date_offset_get",
    "\\date_parse", "\\date_parse_from_format", "\\date_sun_info", "\\date_sunrise", "\\date_sunset", "\\date_timestamp_get",
    "\\date_timezone_get", "\\datefmt_get_error_code", "\\datefmt_get_error_message", "\\defined", "\\disk_free_space", "\\error_get_last",
    "\\disk_total_space", "\\diskfreespace", "\\feof", "\\file", "\\file_exists", "\\file_get_contents", "\\fileatime", "\\filectime",
    "\\filegroup", "\\fileinode", "\\filemtime", "\\fileowner", "\\fileperms", "\\filesize", "\\filetype", "\\fnmatch", "\\fstat", "\\ftell",
    "\\ftok", "\\function_exists", "\\gc_enabled", "\\gc_status", "\\get_browser", "\\get_current_user", "\\get_declared_classes",
    "\\get_declared_interfaces", "\\get_declared_traits", "\\get_defined_constants", "\\get_defined_functions", "\\get_defined_vars",
    "\\get_headers", "\\get_include_path", "\\get_included_files", "\\get_meta_tags", "\\get_required_files", "\\get_resources", "\\getcwd",
    "\\getdate", "\\getenv", "\\getlastmod", "\\getrusage", "\\gettimeofday", "\\glob", "\\gmdate", "\\gmmktime", "\\hrtime", "\\idate",
    "\\ini_get", "\\ini_get_all", "\\intl_get_error_code", "\\intl_get_error_message", "\\intlcal_get_error_code",
    "\\intlcal_get_error_message", "\\intlcal_get_now", "\\intltz_get_error_code", "\\intltz_get_error_message", "\\is_dir",
    "\\is_executable", "\\is_file", "\\is_link", "\\is_readable", "\\is_uploaded_file", "\\is_writable", "\\is_writeable", "\\json_last_error",
    "\\libxml_get_errors", "\\libxml_get_last_error", "\\linkinfo", "\\localeconv", "\\localtime", "\\lstat", "\\md5_file",
    "\\memory_get_peak_usage", "\\memory_get_usage", "\\microtime", "\\mktime", "\\msgfmt_get_error_code", "\\msgfmt_get_error_message",
    "\\nl_langinfo", "\\numfmt_get_error_code", "\\numfmt_get_error_message", "\\ob_get_contents", "\\parse_ini_file", "\\pathinfo",
    "\\pcntl_errno", "\\pcntl_get_last_error", "\\php_strip_whitespace", "\\php_uname", "\\posix_errno", "\\posix_get_last_error",
    "\\posix_getcwd", "\\preg_last_error", "\\preg_last_error_msg", "\\readlink", "\\realpath", "\\realpath_cache_get",
    "\\realpath_cache_size", "\\resourcebundle_get_error_code", "\\resourcebundle_get_error_message", "\\sha1_file", "\\stat",
    "\\stream_get_filters", "\\stream_get_transports", "\\stream_get_wrappers", "\\strptime", "\\strtotime", "\\sys_getloadavg",
    "\\timezone_identifiers_list", "\\timezone_location_get", "\\timezone_name_from_abbr", "\\timezone_offset_get", "\\timezone_open",
    "\\timezone_transitions_get", "\\transliterator_get_error_code", "\\transliterator_get_error_message"
  );

  /**
   * Union of both pure sets, built once at class initialization and used wherever global-scope
   * functions are accepted too.
   */
  private static final Set<String> STD_ALL_PURE_FUNCTIONS = ContainerUtil.union(STD_PURE_FUNCTIONS, STD_GLOBAL_PURE_FUNCTIONS);

  /**
   * Private constructor: the class has only static members.
   */
  private PhpCodeInsightUtil() {
  }

  /**
   * Folds a numeric literal, after unparenthesize, to an int; anything else, including null input,
   * gives null. Integer tokens go through Integer.parseInt, so text it rejects, such as a value
   * above 2147483647, yields null instead of throwing. Float tokens are parsed and truncated
   * toward zero, so 3.9 becomes 3 and -2.5 becomes -2. A float beyond int range saturates to
   * Integer.MAX_VALUE or MIN_VALUE, following Java's cast rules.
   */
  @Nullable
  public static Integer toInt(@Nullable PsiElement label) {
    if (label == null) return null;
    // unparenthesize can itself return null, hence the second null check.
    label = unparenthesize(label);
    if (label == null) return null;
    final ASTNode elementNode = label.getNode();
    final IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(elementType)) {
      final ASTNode childNode = elementNode.getFirstChildNode();
      // A NUMBER node without a first child token cannot be classified, so it folds to null.
      if (childNode == null) return null;
      final IElementType childNodeType = childNode.getElementType();
      if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
        try {
          return Integer.parseInt(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
      else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
        try {
          //noinspection NumericCastThatLosesPrecision
          return (int)Float.parseFloat(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Returns the literal's contents only when it has no PSI children. A literal with any child
   * elements is not treated as a constant and yields null.
   */
  @Nullable
  public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) {
      return stringLiteralExpression.getContents();
    }
    return null;
  }

  /**
   * Same as the two-argument form with number-to-string casting enabled.
   */
  @Nullable
  public static String toString(@NotNull PsiElement element) {
    return toString(element, true);
  }

  /**
   * Folds a constant string expression to its text, or returns null. It handles string literals,
   * numbers (their literal text, only when allowCasting is true), Foo::class (the class
   * reference's FQN), the namespace constant (the enclosing namespace's name) and concatenations,
   * folding both sides recursively. For example, 'a' . 'b' gives "ab", while 'a' . 1 gives "a1"
   * only with allowCasting; otherwise it is null because the right side does not fold.
   */
  @Nullable
  public static String toString(@Nullable PsiElement element, boolean allowCasting) {
    if (element == null) return null;

    final ASTNode elementNode = element.getNode();
    final IElementType elementType = elementNode.getElementType();
    if (element instanceof StringLiteralExpression sle) {
      return toString(sle);
    }
    else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
      return PhpPsiUtil.getLiteralText(element);
    }
    else if (element instanceof ClassConstantReference classConstantReference &&
             PhpLangUtil.equalsClassConstantNames(classConstantReference.getName(), "class")) {
      // Only a plain class reference on the left of ::class has an FQN to return; any other left
      // side falls through to null.
      PhpExpression reference = classConstantReference.getClassReference();
      if (reference instanceof ClassReference) {
        return ((ClassReference)reference).getFQN();
      }
    }
    else if (PhpDefineImpl.isNamespaceConstant(element)) {
      // The element's enclosing namespace, converted to a plain name by PhpLangUtil.toName.
      return PhpLangUtil.toName(PhpNamedElementImpl.getNamespace(element));
    }
    else if (element instanceof ConcatenationExpression) {
      String left = toString(((ConcatenationExpression)element).getLeftOperand(), allowCasting);
      String right = toString(((ConcatenationExpression)element).getRightOperand(), allowCasting);
      // If either side fails to fold, the whole concatenation is unknown.
      if (left != null && right != null) {
        return left + right;
      }
    }
    return null;
  }

  /**
   * The body counts as empty when the first GroupStatement found by a descendant search has no
   * child that is a PhpPsiElement other than a doc element. Children that are not PhpPsiElements
   * are ignored. A function with no GroupStatement at all also counts as empty.
   */
  public static boolean isEmptyBody(@NotNull Function function) {
    GroupStatement child = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
    if (child != null) {
      for (PsiElement psiElement : child.getChildren()) {
        if (psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True only for a constant reference named null in any letter case, such as NULL or Null. A
   * string 'null' or a variable holding null is not recognized.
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
   * Decides from the parent alone whether an expression's value is consumed. The value is
   * discarded when the expression forms a whole statement, sits directly in a group, or is part of
   * a use clause. In a for header only the condition expressions count as used, so $i++ in the
   * increment part does not. An @-silenced expression or a ternary branch takes its parent's
   * answer by recursion, while a ternary condition is always used. Anything else counts as used.
   */
  public static boolean isResultUsed(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof PhpUse) {
      return false;
    }
    IElementType parentNodeType = parent.getNode().getElementType();
    // Requiring the plain STATEMENT element type means Statement subclasses with another element
    // type do not end the check here.
    if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
      return false;
    }
    if (parent instanceof For forStatement) {
      return ArrayUtil.contains(element, forStatement.getConditionalExpressions());
    }
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
      return false;
    }
    if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) {
      return isResultUsed(parent);
    }
    if (parent instanceof TernaryExpression && element != ((TernaryExpression)parent).getCondition()) {
      return isResultUsed(parent);
    }
    return true;
  }

  /**
   * True for the two element types INFIX_WRITE_EXPRESSION and POSTFIX_EXPRESSION, which getAccess
   * also treats as read-write.
   */
  public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
    return isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  /**
   * True when the unary operator token is the @ error-silencing operator.
   */
  public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
    return isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * True when the nearest non-whitespace sibling before the foreach key or value is the & token,
   * as in foreach ($a as &$v). getAccess applies the same test.
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
  }

  /**
   * Looks up every class the index knows for each FQN in the type and asks each one for a method
   * named magicName. A hit counts only when the method's declaring class is not one that
   * PhpLangUtil.isObject recognizes. A null name, or a type with no known classes, gives false.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName == null) return false;

    for (String fqn : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(fqn);
      for (PhpClass aClass : classes) {
        Method method = aClass.findMethodByName(magicName);
        if (method != null) {
          PhpClass containingClass = method.getContainingClass();
          if (containingClass != null && !PhpLangUtil.isObject(containingClass)) return true;
        }
      }
    }
    return false;
  }

  /**
   * The scope of a use clause is the closest enclosing namespace, or the file when there is none.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = scopeHolder -> scopeHolder instanceof PhpFile ||
                                                                                           scopeHolder instanceof PhpNamespace;

  /** @see {@link PhpAutoImportConfiguration}, {@link PhpCodeInsightUtil#findScopeForUseOperator} **/
  public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
    // Tests only the element itself against the file-or-namespace condition; ancestors are not
    // examined.
    return USE_OPERATOR_SCOPES_CONDITION.value(element);
  }

  /**
   * Returns the nearest element found by PhpPsiUtil.getParentByCondition that is a file or a
   * namespace. Null input, or no such element, gives null.
   */
  @Nullable
  public static PhpPsiElement findScopeForUseOperator(@Nullable PsiElement psiElement) {
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  /**
   * The reference is written with a qualifier that a use statement (or the enclosing namespace)
   * makes needless: its name can be written short in its scope.
   */
  public static boolean hasUnnecessaryQualifier(@NotNull ClassReference reference) {
    // Returns early for unqualified references and for references inside a non-trait use clause,
    // where shortening does not apply.
    if (!hasQualifier(reference) || !isImportSupported(reference)) return false;
    String fqn = reference.getFQN();
    PhpPsiElement scope = findScopeForUseOperator(reference);
    if (fqn == null || scope == null) return false;
    // The qualifier is unnecessary when the short name already works, when the scope already
    // imports the FQN, or when an import could be added without a clash. For example, \A\B written
    // inside namespace A needs no import, because the same-namespace rule turns it into B.
    return !requireImport(scope, fqn) || hasUse(scope, fqn) || canImport(scope, fqn);
  }

  /** The class is not reachable by its short name in the scope without a use statement. */
  public static boolean requireImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Asks createQualifiedName for the shortest form in the scope; any backslash left in it means
    // the short name alone does not reach the class. In namespace \A, \A\C becomes C (no import
    // needed) while \A\B\C becomes B\C (import needed), unless a use clause yields a shorter name.
    String qualifiedName = createQualifiedName(scopeForUseOperator, fqn);
    return qualifiedName == null || hasQualifier(qualifiedName);
  }

  /** The scope holds a use statement importing the class. */
  public static boolean hasUse(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Goes through the deprecated lookup, which passes the class keyword, so only class imports
    // are seen.
    return alreadyImported(scopeForUseOperator, fqn) != null;
  }

  /**
   * A reference is qualified when it has a namespace reference child, or when it begins with the
   * namespace keyword, as in namespace\Foo.
   */
  public static boolean hasQualifier(@NotNull PhpReference reference) {
    return PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF) != null ||
           PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
  }

  /**
   * String form: any backslash counts, including a leading one, so "\Foo" is qualified.
   */
  public static boolean hasQualifier(@NotNull String name) {
    return name.contains("\\");
  }

  /**
   * Runs doCreateQualifiedName on each single FQN that applyIntersectionTypesAware passes to the
   * lambda, and returns whatever applyIntersectionTypesAware produces from those results.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    return applyIntersectionTypesAware(fqn, singleFqn -> {
      return doCreateQualifiedName(scopeForUseOperator, singleFqn, useCurrentNamespace, allowClassAliases);
    });
  }

  /**
   * Picks the shortest written form of one FQN in three stages. Primitive types get their
   * presentable form. A name from the scope's own namespace becomes its short name. Otherwise the
   * current namespace prefix is stripped and every use clause of the scope is tried, keeping a
   * candidate that is unqualified or shorter than the best so far. For example, in namespace \App
   * with use \Lib\Foo as F, the FQN \Lib\Foo becomes F.
   */
  private static @NotNull String doCreateQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                                       @NotNull String fqn,
                                                       boolean useCurrentNamespace,
                                                       boolean allowClassAliases) {
    assertFqn(fqn);
    if (PhpType.isPrimitiveType(fqn)) {
      return PhpLangUtil.toPresentableFQN(fqn);
    }
    if (isSameNamespace(scopeForUseOperator, fqn)) {
      String shortName = PhpLangUtil.toShortName(fqn);
      // If a use clause already claims this short name, the short form would name the imported
      // class instead, so the full FQN is kept.
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }
      return shortName;
    }

    String qualifiedName = fqn;
    // With useCurrentNamespace, \App\Sub\Foo inside namespace \App is first cut to Sub\Foo. The
    // global namespace, and namespace names that are not FQNs, strip nothing.
    if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace namespace) {
      String namespaceFqn = namespace.getFQN();
      if (PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
        String prefix = namespaceFqn + "\\";
        qualifiedName = StringUtil.trimStart(fqn, prefix);
      }
    }

    List<PhpUseList> imports = collectImports(scopeForUseOperator);
    for (@NotNull PhpUseList anImport : imports) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
        // An unqualified candidate always replaces the current one, even an earlier unqualified
        // one, so among several matches the last clause giving a short name wins.
        if (name != null && (!PhpCodeInsightUtil.hasQualifier(name) || name.length() < qualifiedName.length())) {
          qualifiedName = name;
        }
      }
    }
    return qualifiedName;
  }

  /**
   * True when any use clause in the scope has a name equal to the given short name under
   * class-name comparison; the clause's target is not checked.
   */
  private static boolean isAliasUsed(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String name) {
    List<PhpUseList> imports = collectImports(scopeForUseOperator);
    for (@NotNull PhpUseList anImport : imports) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** The type as written in the given scope: '|'-joined, FQNs shortened by its use statements; empty without a scope. */
  @NotNull
  public static String toQualifiedPresentation(@NotNull PhpType phpType, @Nullable PhpPsiElement scopeForUseOperator) {
    if (scopeForUseOperator == null) {
      return "";
    }
    final StringBuilder typeBuilder = new StringBuilder();
    for (String type : phpType.getTypes()) {
      // Types starting with "?" are skipped.
      if (type.startsWith("?")) continue;
      // Separators go only between kept entries, so two kept types give "A|B" with no leading or
      // trailing bar.
      if (typeBuilder.length() > 0) typeBuilder.append("|");
      // Only FQN entries are shortened; other type strings are copied unchanged.
      typeBuilder.append(PhpLangUtil.isFqn(type) ? createQualifiedName(scopeForUseOperator, type) : type);
    }
    return typeBuilder.toString();
  }

  /**
   * Defaults allowClassAliases to true.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, boolean useCurrentNamespace) {
    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, true);
  }

  /**
   * Defaults both useCurrentNamespace and allowClassAliases to true.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    return createQualifiedName(scopeForUseOperator, fqn, true, true);
  }

  /**
   * Defaults allowClassAliases to true.
   */
  public static @NotNull String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                                    @NotNull String fqn,
                                                    @Nullable PhpReference nameHolder,
                                                    boolean useCurrentNamespace) {
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
  }

  /**
   * When the name holder is the target of a non-trait use clause, the name is written inside that
   * clause. It is then returned as the FQN without its leading backslash (\Lib\Foo becomes
   * Lib\Foo), and no shortening against the scope happens. Otherwise this is the plain scope-based
   * shortening.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    if (nameHolder != null) {
      PsiElement parent = nameHolder.getParent();
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\");
      }
    }

    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases);
  }

  /**
   * Returns the name under which one use clause makes fqn reachable, or null when the clause does
   * not cover it. An exact target match gives the alias (keeping [] for a plural type) or the
   * short name; aliases are refused when allowClassAliases is false. A clause importing an
   * enclosing namespace gives the alias plus the remainder: use \Lib\Pkg as P turns
   * \Lib\Pkg\Sub\Foo into P\Sub\Foo. Without an alias the result is Pkg\Sub\Foo.
   */
  @Nullable
  public static String createQualifiedName(@NotNull String fqn,
                                           @NotNull String importedFqn,
                                           @Nullable String alias,
                                           boolean allowClassAliases) {
    assertFqn(fqn);
    assertFqn(importedFqn);
    assertNoQualifier(alias);

    // A trailing [] is removed first so that an array-of-class type still matches its import.
    if (PhpLangUtil.equalsClassNames(StringUtil.trimEnd(fqn, "[]"), importedFqn)) {
      if (!allowClassAliases && alias != null) return null;
      return alias != null ? (isPluralType(fqn) ? alias + "[]" : alias) : PhpLangUtil.toShortName(fqn);
    }

    String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
    if (isAliassed(importedFqn, parentNamespaceFQN)) {
      if (alias != null) {
        return alias + StringUtil.trimStart(fqn, importedFqn);
      }
      String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
      return StringUtil.trimStart(qualifiedName, "\\");
    }
    return null;
  }

  /**
   * Prefix test that respects namespace boundaries. \Lib\Pkg covers \Lib\Pkg and \Lib\Pkg\Sub but
   * not \Lib\Pkgx, because the character right after the prefix must be a backslash.
   */
  private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
      return false;
    }
    return parentNamespaceFQN.length() == importedFqn.length() ||
           parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0);
  }

  /**
   * Returns a scope's use lists, cached on the scope element and dropped on any PSI change in the
   * project (the global modification count). Every caller gets the same cached list until it is
   * invalidated. Lists come from the scope's GroupStatement child; when the scope has more than
   * one child and use lists sit directly under it, those replace the group's lists. No
   * GroupStatement child, or no lists in either place, gives an empty list.
   */
  @NotNull
  public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    return CachedValuesManager.getCachedValue(scopeForUseOperator, () -> {
      List<PhpUseList> out = Collections.emptyList();
      final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
      if (groupStatement != null) {
        List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
        if (!children.isEmpty()) out = children;
        if (scopeForUseOperator.getChildren().length > 1) {
          List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
          if (!scopeChildren.isEmpty()) out = scopeChildren;
        }
      }
      return CachedValueProvider.Result.create(out, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * Returns the namespaces sitting directly in the file's GroupStatement child; an empty list when
   * there is no group or no namespace in it.
   */
  @NotNull
  public static List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
    final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Compares the parent part of fqn with the scope under class-name rules. A file scope matches
   * only names whose parent part is empty; a namespace scope matches when its FQN equals the
   * parent. Any other scope element gives false.
   */
  public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    PhpContractUtil.assertFqn(fqn);
    String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);
    if (scopeForUseOperator instanceof PhpFile) {
      return StringUtil.isEmpty(parentNamespace);
    }
    if (scopeForUseOperator instanceof PhpNamespace) {
      return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace)scopeForUseOperator).getFQN());
    }
    return false;
  }

  /**
   * An element that fromElement maps to no kind never conflicts.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
    ImportElementType type = ImportElementType.fromElement(element);
    return type != null && hasNameConflicts(scope, element.getFQN(), type);
  }

  /**
   * A conflict means the element's short name is already taken, for its kind, in the scope's
   * namespace. The taker can be a top-level definition of the scope's file or any project
   * definition the index returns under that short name. Only scopes inside a PHP file are
   * examined; elsewhere the answer is false.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                         @NotNull String elementFqn,
                                         @NotNull ImportElementType elementType) {
    PsiFile file = scope.getContainingFile();
    if (file instanceof PhpFile) {
      String elementName = PhpLangUtil.toShortName(elementFqn);
      String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);

      String scopeNamespace = PhpLangUtil.concat(scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : "", "\\");
      if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
        return true;
      }
      // for non-global functions and constants, also check for conflicts in the global namespace
      if ((elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT) &&
          !PhpLangUtil.isGlobalNamespaceFQN(elementNamespace) &&
          hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the file's top-level definitions first, then the index entries with the same short name
   * for the element's kind: classes, interfaces and traits for CLASS, functions for FUNCTION,
   * constants for CONSTANT. NAMESPACE has no index pass and relies on the file's definitions
   * alone.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull PhpFile file,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace) {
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
      default:
    }
    return false;
  }

  /**
   * One candidate conflicts only when its namespace equals the scope namespace. A use clause
   * counts only if it belongs to this same scope and imports a different FQN under the same name.
   * Const clauses clash only with constants, function clauses only with functions, and other
   * clauses with an element of any kind. A declaration clashes with a same-named element of its
   * own kind without any FQN comparison, so a same-named declaration in that namespace conflicts
   * even if it is the element itself.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace,
                                          @NotNull PhpNamedElement def) {
    if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
      String defName = def.getName();
      String defFqn = def.getFQN();
      if (def instanceof PhpUse) {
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
              if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
                return true;
              }
            }
          }
          else {
            if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
              return true;
            }
          }
        }
      }
      else if (def instanceof PhpClass) {
        if (elementType == ImportElementType.CLASS && PhpLangUtil.equalsClassNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof PhpNamespace) {
        if (elementType == ImportElementType.NAMESPACE && PhpLangUtil.equalsNamespaceNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Function) {
        if (elementType == ImportElementType.FUNCTION && PhpLangUtil.equalsFunctionNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Constant) {
        if (elementType == ImportElementType.CONSTANT && PhpLangUtil.equalsConstantNames(elementName, defName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Constants match when their short names are equal under constant-name rules and their parent
   * namespaces are equal under namespace rules. Splitting the FQN lets each part use its own
   * comparison.
   */
  private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
    return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(elementFqn), PhpLangUtil.toShortName(defFqn)) &&
           PhpLangUtil.equalsNamespaceNames(PhpLangUtil.getParentNamespaceFQN(elementFqn), PhpLangUtil.getParentNamespaceFQN(defFqn));
  }

  /**
   * Reads the global auto-import configuration: namespace scopes follow the namespace-scope flag
   * and file scopes the file-scope flag. Null or any other element gives false.
   */
  @Contract("null -> false")
  public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
    PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
    return (scopeForUseOperator instanceof PhpNamespace && configuration.isAutoImportInNamespaceScope()) ||
           (scopeForUseOperator instanceof PhpFile && configuration.isAutoImportInFileScope());
  }

  /**
   * @param functionCall candidate of a global function call
   * @param name a name to be used for comparison
   * @return {@code true} if {@code functionCall} is a global function call to the global function with the given {@code name}
   */
  @Contract("null,_ -> false")
  public static boolean isGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    return resolveGlobalFunctionCallWithName(functionCall, name) != null;
  }

  /**
   * @param functionCall candidate of a global function call
   * @param name a name to be used for comparison
   * @return {@code Function} if {@code functionCall} is a global function call to the global function with the given {@code name}
   */
  @Nullable
  public static Function resolveGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    if (functionCall == null) return null;

    // The cheap, exact and case-sensitive name comparison comes first, so resolve runs only for
    // calls spelled with this name.
    if (!StringUtil.equals(functionCall.getName(), name)) return null;

    // A resolve target that is not a Function counts as no match.
    Function function = ObjectUtils.tryCast(functionCall.resolve(), Function.class);
    if (isGlobalFunctionWithName(name, function)) {
      return function;
    }
    return null;
  }

  /**
   * Both conditions must hold: the function lives in the global namespace, and its name equals
   * name exactly (case-sensitive). A null function gives false.
   */
  public static boolean isGlobalFunctionWithName(@NotNull String name, Function function) {
    return function != null && PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName()) &&
           StringUtil.equals(function.getName(), name);
  }

  /**
   * Answers from the standard-library table alone. Null calls, negative indexes, method calls and
   * names absent from the table give false, as does any answer other than YES.
   */
  public static boolean isPassByRefStdLibCall(FunctionReference call, int index) {
    return call != null && index >= 0 &&
           mayBePassByRefInStdLibCall(call.getProject(), index, call) == ThreeState.YES;
  }

  /** Whether a class FQN can be imported into the scope without its short name clashing. */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    return canImport(scopeForUseOperator, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
  }

  /**
   * Uses the last FQN segment as the name to check.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    return canImport(scopeForUseOperator, fqn, PhpLangUtil.toShortName(fqn), keyword);
  }

  /**
   * Walks every descendant of the scope and reports whether name is still free for keyword. A use
   * clause blocks it when it has the same name, a different FQN (exact, case-sensitive string
   * comparison) and the same keyword. A declared class, function or constant blocks it only under
   * the matching keyword. For example, importing \Lib\Bar into a scope holding use \Other\Bar; or
   * class Bar {} gives false for the class keyword, while use \Lib\Bar; does not block.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull String name,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpContractUtil.assertFqn(fqn);

    // Held in a Ref so the anonymous visitor can clear it; it starts as true.
    Ref<Boolean> isNameAvailable = new Ref<>(true);
    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        if (PhpLangUtil.equalsClassNames(name, use.getName()) &&
            !fqn.equals(use.getFQN())) {
          if (StringUtil.equals(PhpGroupUseElement.getKeyword(use, getParentOfClass(use, PhpUseList.class)), keyword.getValue())) {
            isNameAvailable.set(false);
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CLASS && PhpLangUtil.equalsClassNames(name, clazz.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Function and constant names are compared here with class-name rules as well.
        if (keyword == PhpGroupUseElement.PhpUseKeyword.FUNCTION && PhpLangUtil.equalsClassNames(name, function.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpConstant(Constant constant) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CONSTANT && PhpLangUtil.equalsClassNames(name, constant.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Once the flag is false the visitor stops descending, which ends the walk early.
        if (isNameAvailable.get()) super.visitElement(element);
      }
    });
    return isNameAvailable.get();
  }

  /**
   * @deprecated {@link #findImportedName(PhpPsiElement, String, PhpGroupUseElement.PhpUseKeyword) use this method instead}
   */
  @Deprecated(forRemoval = true)
  @Nullable
  public static String alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    // Same as findImportedName with the class keyword.
    return findImportedName(scopeHolder, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
  }

  /**
   * Returns the name under which the first matching use clause of the requested keyword imports
   * fqn: its alias when it has one, otherwise its getName(). Returns null when no clause matches.
   */
  @Nullable
  public static String findImportedName(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn, @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpUse declaration = findDeclarations(scopeHolder, fqn).stream()
                                                           .filter(
                                                             it -> StringUtil.equals(PhpGroupUseElement.getKeyword(it, getParentOfClass(it, PhpUseList.class)), keyword.getValue()))
                                                           .findFirst()
                                                           .orElse(null);
    if (declaration == null) return null;
    String aliasName = declaration.getAliasName();
    return aliasName == null ? declaration.getName() : aliasName;
  }

  /**
   * Collects every use clause in the scope's cached import lists whose target reference FQN equals
   * fqn under class-name rules, in list order. Clauses without a target reference are skipped.
   */
  @NotNull
  public static Collection<PhpUse> findDeclarations(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    List<PhpUseList> lists = collectImports(scopeHolder);
    List<PhpUse> result = new SmartList<>();
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
          result.add(declaration);
        }
      }
    }
    return result;
  }

  /**
   * Judged from the source text only: a leading backslash means fully qualified.
   */
  public static boolean isFullyQualified(@NotNull PhpReferenceBase reference) {
    return reference.getText().startsWith("\\");
  }

  /**
   * The cast requires every PhpReference passed here to also be a PhpReferenceBase.
   */
  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    return isFullyQualified((PhpReferenceBase)reference);
  }

  /**
   * Uses the stub-or-PSI parent, so the check also works on stub-backed trees. Inside a use clause
   * only a trait use counts as not an import; any other parent gives true.
   */
  public static boolean isNotInImport(@NotNull PsiElement reference) {
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
      return ((PhpUse)parent).isTraitImport();
    }
    return true;
  }

  /**
   * Importing applies exactly where the reference is not itself part of an import clause.
   */
  public static boolean isImportSupported(@NotNull PhpReference reference) {
    return isNotInImport(reference);
  }

  /**
   * Classifies how the code at anchor touches it, testing contexts in a fixed order:
   * destructuring, compound assignment, assignment, foreach, increment or decrement, call
   * argument, unset, empty or isset, global, catch, use list, static declaration. Anything else is
   * a plain read. For example, $a in $a += 1 is READ_WRITE_ACCESS, $b in $a = &$b is
   * READ_REF_ACCESS, and $x in global $x is WRITE_REF_ACCESS.
   */
  @NotNull
  public static Access getAccess(@NotNull PhpPsiElement anchor) {
    // An ancestor is searched, not just the direct parent, so targets nested inside a
    // destructuring are classified before any of the direct-parent checks below.
    MultiassignmentExpression multiAssignmentExpression = PhpPsiUtil.getParentOfClass(anchor, MultiassignmentExpression.class);
    if (multiAssignmentExpression != null) {
      if (MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiAssignmentExpression).contains(anchor)) {
        return Access.WRITE_ACCESS;
      }
      // The value being destructured is only read; other positions inside it fall through to the
      // checks below.
      if (multiAssignmentExpression.getValue() == anchor) {
        return Access.READ_ACCESS;
      }
    }
    PsiElement variableParent = anchor.getParent();
    if (variableParent instanceof SelfAssignmentExpression) {
      if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
        return Access.READ_WRITE_ACCESS;
      }
      // The right-hand operand of a compound assignment is only read.
      return Access.READ_ACCESS;
    }
    if (variableParent instanceof AssignmentExpression) {
      // A by-reference assignment turns the write into WRITE_REF_ACCESS and the read into
      // READ_REF_ACCESS.
      boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
      if (((AssignmentExpression)variableParent).getVariable() == anchor) {
        return assignByReference ? Access.WRITE_REF_ACCESS : Access.WRITE_ACCESS;
      }

      return assignByReference ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
    }
    else if (variableParent instanceof ForeachStatement) {
      ForeachStatement foreach = (ForeachStatement)variableParent;
      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        // A & before the key or value marks a by-reference loop variable. With no preceding
        // sibling, the branch falls through to the final READ_ACCESS.
        PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        if (prevSibling != null) {
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return Access.WRITE_REF_ACCESS;
          }
          else {
            return Access.WRITE_ACCESS;
          }
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      if (isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList && (anchor instanceof Variable || anchor instanceof ArrayAccessExpression)) {
      // Arguments defer to the control-flow builder, passing the call and the argument's position.
      // The call is null when the list belongs to something other than a function reference.
      return PhpControlFlowBuilder.getArgumentAccess(ObjectUtils.tryCast(variableParent.getParent(), FunctionReference.class), getParameterIndex(anchor), anchor);
    }
    else if (variableParent instanceof PhpUnset) {
      // Unsetting a variable is its own access kind; any other argument, such as $a['k'], counts
      // as a read here.
      return anchor instanceof Variable ? Access.UNSET_ACCESS : Access.READ_ACCESS;
    }
    else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      // Arguments of isset and empty get the separate LIGHT_READ_ACCESS kind.
      return Access.LIGHT_READ_ACCESS;
    }
    else if (variableParent instanceof Global) {
      // global $x binds $x by reference to the global variable.
      return Access.WRITE_REF_ACCESS;
    }
    else if (variableParent instanceof Catch) {
      // The variable in a catch clause is written when the exception is caught.
      return Access.WRITE_ACCESS;
    }
    else if (variableParent instanceof PhpUseList) {
      // PhpWorkaroundUtil.isReadReference decides when an entry is a by-reference read.
      if (PhpWorkaroundUtil.isReadReference(anchor)) return Access.READ_REF_ACCESS;
      return Access.READ_ACCESS;
    }
    else if (isOfType(variableParent, STATIC_STATEMENT)) {
      // A static declaration assigns the variable, so it counts as a write.
      return Access.WRITE_ACCESS;
    }
    return Access.READ_ACCESS;
  }

  /**
   * True when anchor is a field access whose object part is a plain variable named variableName
   * and whose field is named fieldName. Names are compared with PhpLangUtil's variable and field
   * rules.
   */
  public static boolean isSameElementFieldReference(@Nullable PsiElement anchor,
                                                    @NotNull CharSequence variableName,
                                                    @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if (classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS()) &&
          PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
        return true;
      }
    }
    return false;
  }

  /**
   * For an aliased clause, searches the scope for references to the clause itself. Without an
   * alias, resolves the target (one element per kind) and gathers references to each. Trait
   * imports, and clauses with no file or namespace scope, give an empty list. References to
   * constants are matched case-sensitively; other names ignore case.
   */
  public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) return Collections.emptyList();
    final PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) return Collections.emptyList();
    if (phpUse.getAliasName() != null) {
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !isOfConst(phpUse));
    }
    else {
      final List<PsiReference> references = new ArrayList<>();
      for (PhpNamedElement namedElement : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
        references.addAll(searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false, !(namedElement instanceof Constant)));
      }
      return references;
    }
  }

  /**
   * Runs the same search as collectReferencesToAlias but stops at the first hit. An unaliased
   * target that resolves to nothing counts as used, so it is never reported; otherwise every
   * resolved element must have no references.
   */
  public static boolean isUnused(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) return false;
    final PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) return false;

    if (phpUse.getAliasName() != null) {
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), true, !isOfConst(phpUse)).isEmpty();
    }
    else {
      final Collection<? extends PhpNamedElement> elements = resolveTargetReferenceAvoidingDuplicates(phpUse);
      if (elements.isEmpty()) return false;
      for (PhpNamedElement element : elements) {
        if (!searchReferencesToAlias(scopeForUseOperator, element, phpUse.getName(), true, !(element instanceof Constant)).isEmpty()) return false;
      }
    }
    return true;
  }

  /**
   * An unaliased, non-trait clause is unnecessary when some resolved target that is not a
   * namespace has the namespace that phpUse.getNamespaceName() reports, compared under class-name
   * rules.
   */
  public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) return false;
    if (phpUse.getAliasName() != null) return false;
    for (PhpNamedElement element : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
      if (element instanceof PhpNamespace) continue;
      if (PhpLangUtil.equalsClassNames(element.getNamespaceName(), phpUse.getNamespaceName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps one resolved element per runtime class, the first one seen; the order of the map's
   * values is not specified. A clause without a target reference gives an empty list.
   */
  @NotNull
  public static Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
    PhpReference targetReference = phpUse.getTargetReference();
    if (targetReference != null) {
      // elements of different kinds (e.g. a constant and a function) may share a name and yet are not duplicates
      return targetReference.resolveGlobal(false).stream().collect(Collectors.toMap(Object::getClass, e -> e, (e1, e2) -> e1)).values();
    }
    return Collections.emptyList();
  }

  /**
   * Runs a ReferencesSearch for aliasedNamedElement limited to the scope element, keeping only
   * references that isReferenceToAlias accepts. With findFirstOnly, the processor returns false
   * after the first accepted reference, which stops the search; otherwise all matches are
   * collected.
   */
  @NotNull
  private static Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator,
                                                                  @NotNull PhpNamedElement aliasedNamedElement,
                                                                  @NotNull String aliasedName,
                                                                  boolean findFirstOnly,
                                                                  boolean ignoreCase) {
    LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
    final CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<>() {
      @Override
      public boolean process(PsiReference reference) {
        // super.process adds the reference when accept agrees and always returns true; the second
        // term then halts the search once anything has been kept.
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
    if (!canBeReferenceToUse(psiElement)) return false;
    String referenceText = StringUtil.trimStart(psiElement.getText(), "@");
    return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName)
                      : StringUtil.startsWith(referenceText, aliasedName);
  }

  /**
   * True when no use clause encloses the element below its nearest group statement. It is also
   * true when a class encloses the element below any namespace, even inside a use clause.
   */
  public static boolean canBeReferenceToUse(PsiElement psiElement) {
    return PhpPsiUtil.getParentByCondition(psiElement, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null ||
           PhpPsiUtil.getParentByCondition(psiElement, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null;
  }

  /**
   * Distinct parameter type for the alias searches; it passes true for the superclass's
   * ignoreAccessScope flag.
   */
  static public class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
    public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      super(elementToSearch, scope, true);
    }
  }

  /**
   * Namespace part as written plus the name, without resolving imports; an empty result becomes
   * null.
   */
  @Nullable
  public static String getImmediateFQN(@NotNull PhpReferenceBase phpReference) {
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  /**
   * The cast requires every PhpReference passed here to also be a PhpReferenceBase.
   */
  @Nullable
  public static String getImmediateFQN(@NotNull PhpReference phpReference) {
    return getImmediateFQN((PhpReferenceBase)phpReference);
  }

  /**
   * Kind of name that an import or conflict check concerns; fromElement maps both declarations and
   * references onto it.
   */
  public enum ImportElementType {
    CLASS, NAMESPACE, FUNCTION, CONSTANT;

    @Nullable
    public static ImportElementType fromElement(@NotNull PsiElement element) {
      // Anything that is none of the four kinds, as a declaration or as a reference, gives null.
      if (element instanceof PhpClass || element instanceof ClassReference) {
        return CLASS;
      }
      if (element instanceof PhpNamespace || element instanceof PhpNamespaceReference) {
        return NAMESPACE;
      }
      if (element instanceof Function || element instanceof FunctionReference) {
        return FUNCTION;
      }
      if (element instanceof Constant || element instanceof ConstantReference) {
        return CONSTANT;
      }
      return null;
    }
  }

  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    // Includes imports of every use keyword.
    return getAliasesInScope(scopeHolder, PhpGroupUseElement.PhpUseKeyword.values());
  }

  /**
   * Builds a case-insensitive map from the name visible in the scope to the FQN behind it. Entries
   * come first from use clauses of the requested keywords, keyed by each clause's getName(), then
   * from classes declared directly in the scope or in its group statements. A declared class
   * replaces an import of the same name because it is put later. The keyword filter applies only
   * to imports; classes are always added.
   */
  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder, PhpGroupUseElement.PhpUseKeyword... keywords) {
    Map<String, String> aliases = CollectionFactory.createCaseInsensitiveStringMap();
    for (PhpUseList list : collectImports(scopeHolder)) {
      for (PhpUse declaration : list.getDeclarations()) {
        String keyword = PhpGroupUseElement.getKeyword(declaration, list);
        if (Arrays.stream(keywords).anyMatch(s -> StringUtil.equals(s.getValue(), keyword))) {
          String original = declaration.getFQN();
          String name = declaration.getName();
          aliases.put(name, original);
        }
      }
    }
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        // Only group statements are descended into, so classes nested in any other construct are
        // not collected.
        groupStatement.acceptChildren(this);
      }
    });
    return aliases;
  }

  /**
   * Cached per file and recomputed after the file changes, because the file itself is the
   * dependency.
   */
  public static boolean isStrictTypes(@NotNull PhpFile file) {
    return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(isStrictTypesInner(file), file));
  }

  /**
   * Strict only when the declare found after the opening tag sets strict_types to the exact text
   * 1. That declare is located with PhpPsiUtil.getNextSibling under a not-Statement condition. A
   * value of 0, no directive, or no opening tag gives false.
   */
  private static boolean isStrictTypesInner(@NotNull PhpFile file) {
    PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
    if (phpOpeningTag == null) {
      return false;
    }

    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    if (declare instanceof Declare) {
      PhpExpression expression = getStrictTypeDirectiveValue((Declare)declare);
      return expression != null && "1".equals(expression.getText());
    }
    return false;
  }

  /**
   * Returns the first expression child of the strict_types directive, or null when the declare has
   * no such directive or value.
   */
  @Nullable
  public static PhpExpression getStrictTypeDirectiveValue(Declare declare) {
    PsiElement directive = DeclareImpl.getStrictTypesDirective(declare);
    if (directive == null) return null;
    return (PhpExpression)PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF);
  }

  /**
   * True when the argument is preceded by the ... spread token.
   */
  public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
    return isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true), PhpTokenTypes.opVARIADIC);
  }

  /**
   * Method calls never qualify. A call counts as pure when any candidate FQN from getFqnsToCheck
   * is in the chosen set; allowGlobalScope widens the set with the second list.
   */
  public static boolean isStdPureFunction(@NotNull FunctionReference reference, boolean allowGlobalScope) {
    if (reference instanceof MethodReference) return false;
    Set<String> functions = allowGlobalScope ? STD_ALL_PURE_FUNCTIONS : STD_PURE_FUNCTIONS;
    Collection<String> fqnsToCheck = getFqnsToCheck(reference);
    return ContainerUtil.intersects(fqnsToCheck, functions);
  }

  /**
   * Returns the lowercase FQNs a call may resolve to. When PhpReferenceImpl.allowGlobal accepts
   * the reference, the global form of the bare name is added, since an unqualified call can fall
   * back to the global function: strlen() in namespace App yields \strlen and \app\strlen.
   * Otherwise only the reference's own FQN is used. A null name or FQN gives an empty list.
   */
  @NotNull
  public static Collection<String> getFqnsToCheck(@NotNull FunctionReference reference) {
    String name = reference.getName();
    String fqn = reference.getFQN();
    if (name == null || fqn == null) {
      return Collections.emptyList();
    }
    if (PhpReferenceImpl.allowGlobal(reference)) {
      return Arrays.asList(StringUtil.toLowerCase(PhpLangUtil.toFQN(name)), StringUtil.toLowerCase(fqn));
    }
    else {
      return Collections.singleton(StringUtil.toLowerCase(fqn));
    }
  }

  /**
   * Lowercases the class FQN of the new expression and looks it up in STD_PURE_CONSTRUCTORS, so
   * new \Exception matches \exception. A null expression or class reference, or a null FQN, gives
   * false.
   */
  public static boolean isStdPureConstructor(@Nullable NewExpression expression) {
    ClassReference reference = expression != null ? expression.getClassReference() : null;
    if (reference == null) return false;
    String fqn = reference.getFQN();
    return fqn != null && STD_PURE_CONSTRUCTORS.contains(StringUtil.toLowerCase(fqn));
  }

  /**
   * Only a definite YES counts; UNSURE is treated as false.
   */
  public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
    return mayBePassByRef(parameter, global) == ThreeState.YES;
  }

  /**
   * Decides whether an argument may be bound to a by-reference parameter. For a call it tries, in
   * order: locally resolved functions (YES on any by-ref match), the standard-library table, the
   * pure-function sets (NO), and, only when global is true, index-guarded full resolution. For new
   * it resolves the constructor, again only when global is true. Undecided cases give NO when
   * global is true and UNSURE otherwise, so callers that skip global resolution learn the answer
   * is open.
   */
  public static ThreeState mayBePassByRef(@NotNull PsiElement parameter, boolean global) {
    PsiElement parameterList = parameter.getParent();
    if (!(parameterList instanceof ParameterList)) return ThreeState.NO;
    PsiElement parent = parameterList.getParent();
    if (parent instanceof FunctionReference functionReference) {
      int parameterIndex = getParameterIndex(parameter);
      Stream<Function> localResolvedFunctions = localResolveFunctions((FunctionReference)parent);
      // A local by-ref match proves YES, but a local non-match rules nothing out, so the search
      // goes on.
      if (localResolvedFunctions.anyMatch(e -> isPassByRef(e, parameter))) return ThreeState.YES;

      // Calls without a static name, such as $f(), are decided by local resolution alone.
      if (StringUtil.isEmpty(functionReference.getName())) return ThreeState.NO;
      String name = getFunctionName(functionReference);
      if (StringUtil.isEmpty(name)) return ThreeState.NO;

      // The table answers YES or NO for listed names and UNSURE for others; only a definite answer
      // ends the search.
      ThreeState mayBePassByRefInStdLibCall = mayBePassByRefInStdLibCall(functionReference.getProject(), parameterIndex, functionReference);
      if (mayBePassByRefInStdLibCall != ThreeState.UNSURE) {
        return mayBePassByRefInStdLibCall;
      }

      // A call to a listed pure function is answered NO without resolving it.
      if (!(functionReference instanceof MethodReference) && ContainerUtil.intersects(getFqnsToCheck(functionReference), STD_ALL_PURE_FUNCTIONS)) {
        return ThreeState.NO;
      }

      // The index check runs before multiResolve, so a name with no true entry in the index never
      // triggers resolution.
      if (parameterIndex >= 0 && global && mayHaveRefParams(functionReference, name)) {
        ResolveResult[] results = functionReference.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement function = result.getElement();
          if (function instanceof Function && isPassByRef((Function)function, parameter)) {
            return ThreeState.YES;
          }
        }
      }
    }
    else if (parent instanceof NewExpression) {
      int parameterIndex = getParameterIndex(parameter);
      if (parameterIndex >= 0 && global) {
        ClassReference reference = ((NewExpression)parent).getClassReference();
        if (reference != null) {
          ResolveResult[] results = reference.multiResolve(false);
          for (ResolveResult result : results) {
            PsiElement resolved = result.getElement();
            // A resolved constructor method is used directly; a resolved class contributes its
            // constructor, which may be null.
            Method method = resolved instanceof Method ? (Method)resolved :
                            resolved instanceof PhpClass ? ((PhpClass)resolved).getConstructor() : null;

            if (method != null && isPassByRef(method, parameter)) {
              return ThreeState.YES;
            }
          }
        }
      }
    }
    return global ? ThreeState.NO : ThreeState.UNSURE;
  }

  /**
   * Takes the short name from the reference's FQN rather than from the text as written; a null FQN
   * gives null.
   */
  @Nullable
  private static String getFunctionName(FunctionReference functionReference) {
    String fqn = functionReference.getFQN();
    return fqn != null ? PhpLangUtil.toShortName(fqn) : null;
  }

  /**
   * Looks up the call's lowercase short name in STD_LIB_FUN_WITH_REF_ARGS. Method calls, unnamed
   * calls and names absent from the table give UNSURE. For a listed name, the set comes from the
   * highest level in the row that is not above the project's level. For example, getopt at level
   * 7.0 uses the empty PHP560 set and answers NO, while at 7.1 or later position 2 answers YES. A
   * project level below every listed level finds no set and ends as UNSURE.
   */
  private static @NotNull ThreeState mayBePassByRefInStdLibCall(@NotNull Project project,
                                                                int index,
                                                                FunctionReference functionReference) {
    String name = StringUtil.toLowerCase(getFunctionName(functionReference));
    if (!(functionReference instanceof MethodReference) && !StringUtil.isEmpty(name)) {
      for (Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
        // Because the table is in ascending order, the scan can stop at the first name that sorts
        // after the wanted one.
        int c = ((String)sig[0]).compareTo(name);
        if (c > 0) break;
        if (c == 0) {
          PhpLanguageLevel current = PhpLanguageLevel.current(project);
          PhpLanguageLevel[] values = PhpLanguageLevel.values();
          //noinspection unchecked
          Map<PhpLanguageLevel, IntSet> map = (Map<PhpLanguageLevel, IntSet>)sig[1];
          // values() is in ascending level order, so walking it backwards finds the nearest listed
          // level at or below the current one.
          for (int i = values.length - 1; i >= 0; i--) {
            if (values[i].compareTo(current) <= 0) {
              IntSet set = map.get(values[i]);
              if (set != null) {
                // YES when the exact position is listed, or when -1 marks a variadic tail and the
                // position is at or past the largest listed index. For array_multisort before PHP
                // 8, set(-1, 0, 3) gives YES for positions 0, 3, 4, 5 and on, and NO for 1 and 2.
                // orElse never applies, since such a set holds at least -1.
                return ThreeState.fromBoolean(
                  (index >= 0 && set.contains(index)) ||
                  (set.contains(-1) && set.intStream().max().orElse(Integer.MAX_VALUE) <= index));
              }
            }
          }
        }
      }
      return ThreeState.UNSURE;
    }
    else {
      return ThreeState.UNSURE;
    }
  }

  /**
   * Resolves without the index. A call through a variable ($f()) yields the closures assigned to
   * that variable, found by FunctionReferenceImpl.addAssignedClosures. A method call on $this
   * yields what resolveThisReference returns. Other calls, or a null result, give an empty stream.
   */
  public static Stream<Function> localResolveFunctions(@NotNull FunctionReference functionReference) {
    if (StringUtil.isEmpty(functionReference.getName())) {
      PhpPsiElement nameIdentifier = functionReference.getFirstPsiChild();
      if (nameIdentifier instanceof Variable) {
        Set<PhpNamedElement> localClosures = new HashSet<>();
        FunctionReferenceImpl.addAssignedClosures((Variable)nameIdentifier, localClosures);
        return StreamEx.of(localClosures).select(Function.class);
      }
    }
    else if (functionReference instanceof MethodReferenceImpl && PhpLangUtil.isThisReference(((MethodReference)functionReference).getClassReference())) {
      Set<? extends PhpNamedElement> localMethods = MemberReferenceImpl.resolveThisReference((MethodReferenceImpl)functionReference);
      if (localMethods != null) {
        return StreamEx.of(localMethods).select(Function.class);
      }
    }
    return Stream.empty();
  }

  /**
   * Asks the function or method name index whether any entry for name in the project scope has the
   * value true. processValues stops at the first true value and then returns false, which the
   * negation turns into true. Method calls whose receiver class uses traits skip the index and
   * answer true.
   */
  private static boolean mayHaveRefParams(@NotNull FunctionReference functionReference, String name) {
    GlobalSearchScope scope = PhpIndex.getInstance(functionReference.getProject()).getSearchScope();
    if (functionReference instanceof MethodReference) {
      if (classHasTraitUseRules((MethodReference) functionReference)) {
        return true;
      }
      return !FileBasedIndex.getInstance()
        .processValues(PhpMethodNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
    else {
      return !FileBasedIndex.getInstance()
        .processValues(PhpFunctionNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
  }

  /**
   * True when any class the index finds for any FQN of the receiver's global type reports
   * hasTraitUses. A call without a receiver expression gives false.
   */
  private static boolean classHasTraitUseRules(MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) return false;
    PhpIndex index = PhpIndex.getInstance(reference.getProject());
    return classReference.getGlobalType().getTypes().stream().anyMatch(fqn -> index.getClassesByFQN(fqn).stream().anyMatch(PhpClass::hasTraitUses));
  }

  /**
   * Maps the argument's position to a declared parameter with PhpParamsInspection.getMappedParam,
   * giving it both the call's arguments and the function's parameters, and returns that
   * parameter's by-reference flag. An argument outside a ParameterList, or one with no mapped
   * parameter, gives false.
   */
  public static boolean isPassByRef(@NotNull Function function, PsiElement argument) {
    ParameterList parameterList = ObjectUtils.tryCast(argument.getParent(), ParameterList.class);
    if (parameterList == null) return false;
    Parameter parameter =
      PhpParamsInspection.getMappedParam(Arrays.asList(parameterList.getParameters()),
                                         Arrays.asList(function.getParameters()),
                                         getParameterIndex(argument));
    return parameter != null && parameter.isPassByRef();
  }

  /**
   * Zero-based position among the call's arguments. Returns -1 when the parent is not a
   * ParameterList or the element is not among its arguments.
   */
  public static int getParameterIndex(@NotNull PsiElement parameter) {
    PsiElement parent = parameter.getParent();
    if (!(parent instanceof ParameterList)) {
      return -1;
    }
    return ArrayUtil.indexOf(((ParameterList) parent).getParameters(), parameter);
  }

  /**
   * Uses targets from local resolution only.
   */
  @NotNull
  public static PhpType getLocalType(@NotNull PhpReference phpReference) {
    return getLocalType(phpReference, phpReference.resolveLocal());
  }

  /**
   * With no targets, the type is built from the reference's signature parts; otherwise each target
   * adds its own type through PhpType.add.
   */
  @NotNull
  public static PhpType getLocalType(@NotNull PhpReference phpReference, Collection<? extends PhpNamedElement> targets) {
    PhpType type = new PhpType();
    if (targets.size() == 0) {
      for (String sig : phpReference.getSignatureParts()) {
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
   * Builds the fastutil int sets used in the table above; duplicate indexes collapse into one.
   */
  private static IntSet set(int... indexes) {
    return new IntOpenHashSet(indexes);
  }


  /**
   * Array of the four element classes listed as scope holders.
   */
  public static Class<? extends PhpScopeHolder>[] SCOPE_HOLDERS = new Class[]{PhpFile.class, PhpNamespace.class, Function.class, Method.class};

  /**
   * Condition matching a file, a namespace or a function, each tested with instanceof.
   */
  public static final Condition<PsiElement> SCOPE_HOLDERS_ = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpFile
             || element instanceof PhpNamespace
             || element instanceof Function;
    }
  };

  /**
   * Returns an array index's key as text. A constant reference gives its name as written, so
   * $a[FOO] gives FOO. Anything else goes through toString with casting, so $a['k'] gives k and
   * $a[1] gives 1. Expressions that do not fold, such as $a[$i], and an index with no value give
   * null.
   */
  @Nullable
  public static String getKey(@NotNull ArrayIndex arrayIndex) {
    PsiElement value = arrayIndex.getValue();
    if (value != null) {
      return value instanceof ConstantReference ? ((ConstantReference) value).getName() : toString(value);
    }

    return null;
  }

  public static boolean isDeclaredAsVoid(@NotNull Function function) {
    PhpDocComment docComment = function.getDocComment();
    if (docComment != null) {
      PhpDocReturnTag returnTag = docComment.getReturnTag();
      if (returnTag != null) {
        return PhpType.equals(returnTag.getType(), PhpType.VOID);
      }
    }
    return false;
  }

  /**
   * Uncached variant limited to use lists that have no USE_BRACES child.
   */
  @NotNull
  public static List<PhpUseList> collectSimpleImports(@NotNull PhpPsiElement scopeForUseOperator) {
    return collectImports(scopeForUseOperator, SIMPLE_USE_LIST);
  }


  /**
   * Matches a use list that has no USE_BRACES child.
   */
  private static final Condition<PsiElement> SIMPLE_USE_LIST = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpUseList && PhpPsiUtil.getChildOfType(element, PhpElementTypes.USE_BRACES) == null;
    }
  };

  /**
   * Unlike the cached collectImports, direct children of the scope are consulted only when the
   * group statement holds no matching list, and only when the scope has more than one child.
   * Without a GroupStatement child the result is empty.
   */
  @NotNull
  private static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator, @NotNull Condition<PsiElement> condition) {
    GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
    if (groupStatement != null) {
      List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, condition);
      if (!children.isEmpty()) {
        return children;
      }
      else if (scopeForUseOperator.getChildren().length > 1) {
        List<PhpUseList> childrenFromScope = PhpPsiUtil.getChildren(scopeForUseOperator, condition);
        if (!childrenFromScope.isEmpty()) {
          return childrenFromScope;
        }
      }
    }

    return Collections.emptyList();
  }
}
