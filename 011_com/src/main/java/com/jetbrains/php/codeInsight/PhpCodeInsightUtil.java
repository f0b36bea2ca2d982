/*
 * Static helpers for PHP code insight: they evaluate constant expressions, classify how a variable
 * occurrence is read or written, decide whether a call argument is passed by reference, recognise
 * side-effect-free standard functions and constructors, and compute the shortest name under which
 * an FQN can be written given a scope's `use` imports. Name building runs from the public
 * createQualifiedName overloads through doCreateQualifiedName to the string-level overload, and
 * reads imports from collectImports, which caches the use lists of a file or namespace until the
 * next PSI modification. By-reference checks combine local resolution, the built-in
 * standard-library table and, when global search is allowed, name indexes and full
 * multi-resolution. Shared state is limited to static final tables, condition objects and one
 * cached-value provider.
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
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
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

public final class PhpCodeInsightUtil {

  /**
   * Each row is a function name followed by a map from language level to the set of zero-based
   * argument indexes passed by reference, and mayBePassByRefInStdLibCall picks the set of the
   * highest level not above the project's level. A -1 in a set means every argument from the
   * largest listed index onward is by reference. An empty set, as for getopt below PHP710, makes
   * every index answer NO. The scan stops at the first name greater than the one looked up, so new
   * rows have to keep the names in ascending String order.
   */
  @VisibleForTesting
  public static final  Object[][] STD_LIB_FUN_WITH_REF_ARGS = new Object[][]{
    {"apc_dec", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"apc_fetch", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"apc_inc", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"apcu_dec", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"apcu_fetch", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"apcu_inc", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"array_multisort", Map.of(PhpLanguageLevel.PHP560, set(-1, 0, 3), PhpLanguageLevel.PHP800, set(-1, 0, 1))},
    {"array_pop", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_push", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_shift", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_splice", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_unshift", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_walk", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"array_walk_recursive", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"arsort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"asort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"call_user_method", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"call_user_method_array", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"collator_asort", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"collator_sort", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"collator_sort_with_sort_keys", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"curl_multi_exec", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"curl_multi_info_read", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"datefmt_localtime", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"datefmt_parse", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"dns_get_mx", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"dns_get_record", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"each", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"enchant_dict_quick_check", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"end", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ereg", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"eregi", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"exec", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"exif_thumbnail", Map.of(PhpLanguageLevel.PHP560, set(1, 2, 3))},
    {"extract", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"flock", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"fscanf", Map.of(PhpLanguageLevel.PHP560, set(-1, 2))},
    {"fsockopen", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"ftp_alloc", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"getimagesize", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"getimagesizefromstring", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"getmxrr", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"getopt", Map.of(PhpLanguageLevel.PHP560, set(), PhpLanguageLevel.PHP710, set(2))},
    {"gnupg_decryptverify", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"gnupg_verify", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"grapheme_extract", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"headers_sent", Map.of(PhpLanguageLevel.PHP560, set(0, 1))},
    {"http_build_url", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"http_get", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"http_head", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"http_negotiate_charset", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"http_negotiate_content_type", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"http_negotiate_language", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"http_post_data", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"http_post_fields", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"http_put_data", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"http_put_file", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"http_put_stream", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"http_request", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"idn_to_ascii", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"idn_to_utf8", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"intltz_get_canonical_id", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"intltz_get_offset", Map.of(PhpLanguageLevel.PHP560, set(3, 4))},
    {"is_callable", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"krsort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ksort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ldap_control_paged_result_response", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"ldap_exop", Map.of(PhpLanguageLevel.PHP560, set(4, 5))},
    {"ldap_exop_passwd", Map.of(PhpLanguageLevel.PHP560, set(), PhpLanguageLevel.PHP730, set(4))},
    {"ldap_exop_sync", Map.of(PhpLanguageLevel.PHP560, set(4, 5))},
    {"ldap_get_option", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"ldap_parse_exop", Map.of(PhpLanguageLevel.PHP560, set(), PhpLanguageLevel.PHP720, set(2, 3))},
    {"ldap_parse_reference", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"ldap_parse_result", Map.of(PhpLanguageLevel.PHP560, set(2, 3, 4, 5), PhpLanguageLevel.PHP730, set(2, 3, 4, 5, 6))},
    {"mb_convert_variables", Map.of(PhpLanguageLevel.PHP560, set(-1, 2, 3))},
    {"mb_ereg", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mb_eregi", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mb_parse_str", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"mbereg", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mberegi", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"memcache_get", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mqseries_back", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"mqseries_begin", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"mqseries_close", Map.of(PhpLanguageLevel.PHP560, set(3, 4))},
    {"mqseries_cmit", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"mqseries_conn", Map.of(PhpLanguageLevel.PHP560, set(1, 2, 3))},
    {"mqseries_connx", Map.of(PhpLanguageLevel.PHP560, set(1, 2, 3, 4))},
    {"mqseries_disc", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"mqseries_get", Map.of(PhpLanguageLevel.PHP560, set(2, 3, 4, 5, 6, 7, 8))},
    {"mqseries_inq", Map.of(PhpLanguageLevel.PHP560, set(5, 7, 8, 9))},
    {"mqseries_open", Map.of(PhpLanguageLevel.PHP560, set(1, 3, 4, 5))},
    {"mqseries_put", Map.of(PhpLanguageLevel.PHP560, set(2, 3, 5, 6))},
    {"mqseries_put1", Map.of(PhpLanguageLevel.PHP560, set(1, 2, 3, 5, 6))},
    {"mqseries_set", Map.of(PhpLanguageLevel.PHP560, set(8, 9))},
    {"msg_receive", Map.of(PhpLanguageLevel.PHP560, set(2, 4, 7))},
    {"msg_send", Map.of(PhpLanguageLevel.PHP560, set(5))},
    {"mssql_bind", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mysqli_bind_result", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"mysqli_poll", Map.of(PhpLanguageLevel.PHP560, set(0, 1, 2))},
    {"mysqli_stmt_bind_param", Map.of(PhpLanguageLevel.PHP560, set(-1, 2, 3), PhpLanguageLevel.PHP800, set(-1, 2))},
    {"mysqli_stmt_bind_result", Map.of(PhpLanguageLevel.PHP560, set(-1, 1, 2), PhpLanguageLevel.PHP800, set(-1, 1))},
    {"natcasesort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"natsort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ncurses_color_content", Map.of(PhpLanguageLevel.PHP560, set(1, 2, 3))},
    {"ncurses_getmaxyx", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"ncurses_getmouse", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ncurses_getyx", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"ncurses_instr", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"ncurses_mouse_trafo", Map.of(PhpLanguageLevel.PHP560, set(0, 1))},
    {"ncurses_mousemask", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"ncurses_pair_content", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"ncurses_wmouse_trafo", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"next", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"numfmt_parse", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"numfmt_parse_currency", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"oci_bind_array_by_name", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"oci_bind_by_name", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"oci_define_by_name", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"oci_fetch_all", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"ocibindbyname", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"ocidefinebyname", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"ocifetchinto", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"ocifetchstatement", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"odbc_fetch_into", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_cms_read", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_csr_export", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_csr_new", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_encrypt", Map.of(PhpLanguageLevel.PHP560, set(), PhpLanguageLevel.PHP710, set(5))},
    {"openssl_open", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_pkcs12_export", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_pkcs12_read", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_pkcs7_read", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_pkey_export", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_private_decrypt", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_private_encrypt", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_public_decrypt", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_public_encrypt", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_random_pseudo_bytes", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_seal", Map.of(PhpLanguageLevel.PHP560, set(1, 2), PhpLanguageLevel.PHP700, set(1, 2, 5))},
    {"openssl_sign", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"openssl_x509_export", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"parse_str", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"passthru", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"pcntl_sigprocmask", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"pcntl_sigtimedwait", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"pcntl_sigwaitinfo", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"pcntl_wait", Map.of(PhpLanguageLevel.PHP560, set(0), PhpLanguageLevel.PHP700, set(0, 2))},
    {"pcntl_waitid", Map.of(PhpLanguageLevel.PHP560, set(2), PhpLanguageLevel.PHP850, set(2, 4))},
    {"pcntl_waitpid", Map.of(PhpLanguageLevel.PHP560, set(1), PhpLanguageLevel.PHP700, set(1, 3))},
    {"pfsockopen", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"preg_filter", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"preg_match", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"preg_match_all", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"preg_replace", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"preg_replace_callback", Map.of(PhpLanguageLevel.PHP560, set(4))},
    {"preg_replace_callback_array", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"prev", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"proc_open", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"reset", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"rsort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"settype", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"shuffle", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"similar_text", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"socket_create_pair", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"socket_getpeername", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"socket_getsockname", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"socket_recv", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"socket_recvfrom", Map.of(PhpLanguageLevel.PHP560, set(1, 4, 5))},
    {"socket_recvmsg", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"socket_select", Map.of(PhpLanguageLevel.PHP560, set(0, 1, 2))},
    {"sodium_add", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sodium_crypto_generichash_final", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sodium_crypto_generichash_update", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sodium_crypto_secretstream_xchacha20poly1305_rekey", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sodium_increment", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sodium_memzero", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"sqlite_exec", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"sqlite_factory", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"sqlite_open", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"sqlite_popen", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"sqlite_query", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"sqlite_unbuffered_query", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"sscanf", Map.of(PhpLanguageLevel.PHP560, set(-1, 2))},
    {"ssh2_poll", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"str_ireplace", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"str_replace", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"stream_select", Map.of(PhpLanguageLevel.PHP560, set(0, 1, 2))},
    {"stream_socket_accept", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"stream_socket_client", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"stream_socket_recvfrom", Map.of(PhpLanguageLevel.PHP560, set(3))},
    {"stream_socket_server", Map.of(PhpLanguageLevel.PHP560, set(1, 2))},
    {"system", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"uasort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"uksort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"usort", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"wincache_ucache_dec", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"wincache_ucache_get", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"wincache_ucache_inc", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"xml_parse_into_struct", Map.of(PhpLanguageLevel.PHP560, set(2, 3))},
    {"xmlrpc_decode_request", Map.of(PhpLanguageLevel.PHP560, set(1))},
    {"xmlrpc_set_type", Map.of(PhpLanguageLevel.PHP560, set(0))},
    {"yaml_parse", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"yaml_parse_file", Map.of(PhpLanguageLevel.PHP560, set(2))},
    {"yaml_parse_url", Map.of(PhpLanguageLevel.PHP560, set(2))},
  };

  /**
   * Lower-cased class FQNs with a leading backslash; isStdPureConstructor lower-cases the class
   * reference's FQN before the lookup, so entries must stay lower-case to match.
   */
  @VisibleForTesting
  public static final Set<String> STD_PURE_CONSTRUCTORS = Set.of(
    "\\amqpchannelexception",
    "\\amqpconnectionexception",
    "\\amqpenvelopeexception",
    "\\amqpexception",
    "\\amqpexchangeexception",
    "\\amqpexchangevalue",
    "\\amqpqueueexception",
    "\\amqpvalueexception",
    "\\argumentcounterror",
    "\\arithmeticerror",
    "\\assertionerror",
    "\\badfunctioncallexception",
    "\\badmethodcallexception",
    "\\closedgeneratorexception",
    "\\collator",
    "\\compileerror",
    "\\dateerror",
    "\\dateexception",
    "\\dateinvalidoperationexception",
    "\\dateinvalidtimezoneexception",
    "\\datemalformedintervalstringexception",
    "\\datemalformedperiodstringexception",
    "\\datemalformedstringexception",
    "\\dateobjecterror",
    "\\daterangeerror",
    "\\divisionbyzeroerror",
    "\\domainexception",
    "\\domexception",
    "\\error",
    "\\errorexception",
    "\\exception",
    "\\gearmanexception",
    "\\gmagickexception",
    "\\gmagickpixelexception",
    "\\httpencodingexception",
    "\\httpexception",
    "\\httpheaderexception",
    "\\httpinvalidparamexception",
    "\\httpmalformedheadersexception",
    "\\httpmessagetypeexception",
    "\\httpquerystringexception",
    "\\httprequestexception",
    "\\httprequestmethodexception",
    "\\httprequestpoolexception",
    "\\httpresponseexception",
    "\\httpruntimeexception",
    "\\httpsocketexception",
    "\\httpurlexception",
    "\\imagickdrawexception",
    "\\imagickexception",
    "\\imagickkernelexception",
    "\\imagickpixelexception",
    "\\imagickpixeliteratorexception",
    "\\intldateformatter",
    "\\intlexception",
    "\\intlrulebasedbreakiterator",
    "\\invalidargumentexception",
    "\\jsonexception",
    "\\jsonincrementalparser",
    "\\lengthexception",
    "\\logicexception",
    "\\memcachedexception",
    "\\messageformatter",
    "\\mongoconnectionexception",
    "\\mongocursorexception",
    "\\mongocursortimeoutexception",
    "\\mongoduplicatekeyexception",
    "\\mongoexception",
    "\\mongoexecutiontimeoutexception",
    "\\mongogridfsexception",
    "\\mongoprotocolexception",
    "\\mongoresultexception",
    "\\mongowriteconcernexception",
    "\\mysqli_sql_exception",
    "\\numberformatter",
    "\\oauthexception",
    "\\outofboundsexception",
    "\\outofrangeexception",
    "\\overflowexception",
    "\\parseerror",
    "\\pdflibexception",
    "\\pdoexception",
    "\\pharexception",
    "\\rangeexception",
    "\\rarexception",
    "\\redisclusterexception",
    "\\redisexception",
    "\\reflectionexception",
    "\\requestparsebodyexception",
    "\\resourcebundle",
    "\\runtimeexception",
    "\\simplexmlelement",
    "\\simplexmliterator",
    "\\snmpexception",
    "\\soapfault",
    "\\sodiumexception",
    "\\spoofchecker",
    "\\sqlite3exception",
    "\\sqliteexception",
    "\\typeerror",
    "\\uconverter",
    "\\underflowexception",
    "\\unexpectedvalueexception",
    "\\unhandledmatcherror",
    "\\v8jsmemorylimitexception",
    "\\v8jsscriptexception",
    "\\v8jstimelimitexception",
    "\\valueerror",
    "\\zmqcontextexception",
    "\\zmqdeviceexception",
    "\\zmqexception",
    "\\zmqpollexception",
    "\\zmqsocketexception"
  );

  /**
   * Lower-cased function FQNs with a leading backslash, matched against the candidates from
   * getFqnsToCheck. isStdPureFunction uses this set alone when allowGlobalScope is false.
   */
  @VisibleForTesting
  public static final Set<String> STD_PURE_FUNCTIONS = Set.of(
    "\\_",
    "\\abs",
    "\\acos",
    "\\acosh",
    "\\addcslashes",
    "\\addslashes",
    "\\apache_get_modules",
    "\\apache_get_version",
    "\\apache_getenv",
    "\\apache_request_headers",
    "\\array_change_key_case",
    "\\array_chunk",
    "\\array_column",
    "\\array_combine",
    "\\array_count_values",
    "\\array_diff",
    "\\array_diff_assoc",
    "\\array_diff_key",
    "\\array_fill",
    "\\array_fill_keys",
    "\\array_flip",
    "\\array_intersect",
    "\\array_intersect_assoc",
    "\\array_intersect_key",
    "\\array_is_list",
    "\\array_key_exists",
    "\\array_key_first",
    "\\array_key_last",
    "\\array_first",
    "\\array_last",
    "\\array_keys",
    "\\array_merge",
    "\\array_merge_recursive",
    "\\array_pad",
    "\\array_product",
    "\\array_replace",
    "\\array_replace_recursive",
    "\\array_reverse",
    "\\array_search",
    "\\array_slice",
    "\\array_sum",
    "\\array_unique",
    "\\array_values",
    "\\asin",
    "\\asinh",
    "\\atan",
    "\\atan2",
    "\\atanh",
    "\\base64_decode",
    "\\base64_encode",
    "\\base_convert",
    "\\basename",
    "\\bcadd",
    "\\bccomp",
    "\\bcdiv",
    "\\bcmod",
    "\\bcmul",
    "\\bcpow",
    "\\bcpowmod",
    "\\bcsqrt",
    "\\bcsub",
    "\\bin2hex",
    "\\bindec",
    "\\boolval",
    "\\bzcompress",
    "\\bzdecompress",
    "\\bzerrno",
    "\\bzerror",
    "\\bzerrstr",
    "\\bzopen",
    "\\ceil",
    "\\checkdate",
    "\\checkdnsrr",
    "\\chop",
    "\\chr",
    "\\chunk_split",
    "\\class_implements",
    "\\class_parents",
    "\\collator_compare",
    "\\collator_create",
    "\\collator_get_attribute",
    "\\collator_get_error_message",
    "\\collator_get_locale",
    "\\collator_get_sort_key",
    "\\collator_get_strength",
    "\\compact",
    "\\convert_cyr_string",
    "\\convert_uudecode",
    "\\convert_uuencode",
    "\\cos",
    "\\cosh",
    "\\count",
    "\\count_chars",
    "\\crc32",
    "\\crypt",
    "\\ctype_alnum",
    "\\ctype_alpha",
    "\\ctype_cntrl",
    "\\ctype_digit",
    "\\ctype_graph",
    "\\ctype_lower",
    "\\ctype_print",
    "\\ctype_punct",
    "\\ctype_space",
    "\\ctype_upper",
    "\\ctype_xdigit",
    "\\curl_copy_handle",
    "\\curl_escape",
    "\\curl_file_create",
    "\\curl_multi_getcontent",
    "\\curl_multi_info_read",
    "\\curl_share_strerror",
    "\\curl_strerror",
    "\\curl_unescape",
    "\\curl_version",
    "\\current",
    "\\date_default_timezone_get",
    "\\datefmt_create",
    "\\datefmt_format",
    "\\datefmt_format_object",
    "\\datefmt_get_calendar",
    "\\datefmt_get_calendar_object",
    "\\datefmt_get_datetype",
    "\\datefmt_get_locale",
    "\\datefmt_get_pattern",
    "\\datefmt_get_timetype",
    "\\datefmt_get_timezone",
    "\\datefmt_get_timezone_id",
    "\\datefmt_is_lenient",
    "\\dcngettext",
    "\\decbin",
    "\\dechex",
    "\\decoct",
    "\\deflate_init",
    "\\deg2rad",
    "\\dirname",
    "\\dngettext",
    "\\doubleval",
    "\\escapeshellarg",
    "\\escapeshellcmd",
    "\\exp",
    "\\explode",
    "\\expm1",
    "\\extension_loaded",
    "\\fdiv",
    "\\filter_has_var",
    "\\filter_id",
    "\\filter_input",
    "\\filter_input_array",
    "\\filter_list",
    "\\filter_var",
    "\\filter_var_array",
    "\\floatval",
    "\\floor",
    "\\fmod",
    "\\func_get_arg",
    "\\func_get_args",
    "\\func_num_args",
    "\\gd_info",
    "\\geoip_continent_code_by_name",
    "\\geoip_country_code3_by_name",
    "\\geoip_country_code_by_name",
    "\\geoip_country_name_by_name",
    "\\geoip_database_info",
    "\\geoip_db_avail",
    "\\geoip_db_filename",
    "\\geoip_db_get_all_info",
    "\\geoip_id_by_name",
    "\\geoip_isp_by_name",
    "\\geoip_org_by_name",
    "\\geoip_record_by_name",
    "\\geoip_region_by_name",
    "\\geoip_region_name_by_code",
    "\\geoip_time_zone_by_country_and_region",
    "\\get_called_class",
    "\\get_cfg_var",
    "\\get_class",
    "\\get_class_methods",
    "\\get_class_vars",
    "\\get_debug_type",
    "\\get_extension_funcs",
    "\\get_html_translation_table",
    "\\get_loaded_extensions",
    "\\get_parent_class",
    "\\get_resource_id",
    "\\getallheaders",
    "\\gethostbyaddr",
    "\\gethostbyname",
    "\\gethostbynamel",
    "\\gethostname",
    "\\getmygid",
    "\\getmyinode",
    "\\getmypid",
    "\\getmyuid",
    "\\getprotobyname",
    "\\getprotobynumber",
    "\\getrandmax",
    "\\getservbyname",
    "\\getservbyport",
    "\\gettext",
    "\\gettype",
    "\\gmp_abs",
    "\\gmp_add",
    "\\gmp_and",
    "\\gmp_binomial",
    "\\gmp_cmp",
    "\\gmp_com",
    "\\gmp_div",
    "\\gmp_div_q",
    "\\gmp_div_qr",
    "\\gmp_div_r",
    "\\gmp_divexact",
    "\\gmp_export",
    "\\gmp_fact",
    "\\gmp_gcd",
    "\\gmp_gcdext",
    "\\gmp_hamdist",
    "\\gmp_import",
    "\\gmp_init",
    "\\gmp_intval",
    "\\gmp_invert",
    "\\gmp_jacobi",
    "\\gmp_kronecker",
    "\\gmp_lcm",
    "\\gmp_legendre",
    "\\gmp_mod",
    "\\gmp_mul",
    "\\gmp_neg",
    "\\gmp_nextprime",
    "\\gmp_or",
    "\\gmp_perfect_power",
    "\\gmp_perfect_square",
    "\\gmp_popcount",
    "\\gmp_pow",
    "\\gmp_powm",
    "\\gmp_prob_prime",
    "\\gmp_root",
    "\\gmp_rootrem",
    "\\gmp_scan0",
    "\\gmp_scan1",
    "\\gmp_sign",
    "\\gmp_sqrt",
    "\\gmp_sqrtrem",
    "\\gmp_strval",
    "\\gmp_sub",
    "\\gmp_testbit",
    "\\gmp_xor",
    "\\grapheme_stripos",
    "\\grapheme_stristr",
    "\\grapheme_strlen",
    "\\grapheme_strpos",
    "\\grapheme_strripos",
    "\\grapheme_strrpos",
    "\\grapheme_strstr",
    "\\grapheme_substr",
    "\\gzcompress",
    "\\gzdecode",
    "\\gzdeflate",
    "\\gzencode",
    "\\gzinflate",
    "\\gzuncompress",
    "\\hash",
    "\\hash_algos",
    "\\hash_copy",
    "\\hash_equals",
    "\\hash_file",
    "\\hash_hkdf",
    "\\hash_hmac",
    "\\hash_hmac_algos",
    "\\hash_hmac_file",
    "\\hash_init",
    "\\hash_pbkdf2",
    "\\headers_list",
    "\\hebrev",
    "\\hexdec",
    "\\html_entity_decode",
    "\\htmlentities",
    "\\htmlspecialchars",
    "\\htmlspecialchars_decode",
    "\\http_build_cookie",
    "\\http_build_query",
    "\\http_build_str",
    "\\http_cache_etag",
    "\\http_cache_last_modified",
    "\\http_chunked_decode",
    "\\http_date",
    "\\http_deflate",
    "\\http_get_request_body",
    "\\http_get_request_body_stream",
    "\\http_get_request_headers",
    "\\http_inflate",
    "\\http_match_etag",
    "\\http_match_modified",
    "\\http_match_request_header",
    "\\http_parse_cookie",
    "\\http_parse_headers",
    "\\http_parse_message",
    "\\http_parse_params",
    "\\http_request_body_encode",
    "\\http_request_method_exists",
    "\\http_request_method_name",
    "\\http_support",
    "\\hypot",
    "\\iconv",
    "\\iconv_get_encoding",
    "\\iconv_mime_decode",
    "\\iconv_mime_decode_headers",
    "\\iconv_mime_encode",
    "\\iconv_strlen",
    "\\iconv_strpos",
    "\\iconv_strrpos",
    "\\iconv_substr",
    "\\image_type_to_extension",
    "\\image_type_to_mime_type",
    "\\imagecolorat",
    "\\imagecolorclosest",
    "\\imagecolorclosestalpha",
    "\\imagecolorclosesthwb",
    "\\imagecolorexact",
    "\\imagecolorexactalpha",
    "\\imagecolorresolve",
    "\\imagecolorresolvealpha",
    "\\imagecolorsforindex",
    "\\imagecolorstotal",
    "\\imagecreate",
    "\\imagecreatefromstring",
    "\\imagecreatetruecolor",
    "\\imagefontheight",
    "\\imagefontwidth",
    "\\imageftbbox",
    "\\imagegetinterpolation",
    "\\imagegrabscreen",
    "\\imagegrabwindow",
    "\\imageistruecolor",
    "\\imagesx",
    "\\imagesy",
    "\\imagettfbbox",
    "\\imagetypes",
    "\\implode",
    "\\in_array",
    "\\inet_ntop",
    "\\inet_pton",
    "\\inflate_get_read_len",
    "\\inflate_get_status",
    "\\inflate_init",
    "\\intcal_get_maximum",
    "\\intdiv",
    "\\intl_error_name",
    "\\intl_get",
    "\\intl_is_failure",
    "\\intlcal_after",
    "\\intlcal_before",
    "\\intlcal_create_instance",
    "\\intlcal_equals",
    "\\intlcal_field_difference",
    "\\intlcal_from_date_time",
    "\\intlcal_get",
    "\\intlcal_get_actual_maximum",
    "\\intlcal_get_actual_minimum",
    "\\intlcal_get_available_locales",
    "\\intlcal_get_day_of_week_type",
    "\\intlcal_get_first_day_of_week",
    "\\intlcal_get_greatest_minimum",
    "\\intlcal_get_keyword_values_for_locale",
    "\\intlcal_get_least_maximum",
    "\\intlcal_get_locale",
    "\\intlcal_get_maximum",
    "\\intlcal_get_minimal_days_in_first_week",
    "\\intlcal_get_minimum",
    "\\intlcal_get_repeated_wall_time_option",
    "\\intlcal_get_skipped_wall_time_option",
    "\\intlcal_get_time",
    "\\intlcal_get_time_zone",
    "\\intlcal_get_type",
    "\\intlcal_get_weekend_transition",
    "\\intlcal_greates_minimum",
    "\\intlcal_in_daylight_time",
    "\\intlcal_is_equivalent_to",
    "\\intlcal_is_lenient",
    "\\intlcal_is_set",
    "\\intlcal_is_weekend",
    "\\intlcal_to_date_time",
    "\\intlgregcal_create_instance",
    "\\intlgregcal_get_gregorian_change",
    "\\intlgregcal_is_leap_year",
    "\\intltz_count_equivalent_ids",
    "\\intltz_create_default",
    "\\intltz_create_enumeration",
    "\\intltz_create_time_zone",
    "\\intltz_create_time_zone_id_enumeration",
    "\\intltz_from_date_time_zone",
    "\\intltz_getGMT",
    "\\intltz_get_canonical_id",
    "\\intltz_get_display_name",
    "\\intltz_get_dst_savings",
    "\\intltz_get_equivalent_id",
    "\\intltz_get_gmt",
    "\\intltz_get_id",
    "\\intltz_get_offset",
    "\\intltz_get_raw_offset",
    "\\intltz_get_region",
    "\\intltz_get_tz_data_version",
    "\\intltz_get_unknown",
    "\\intltz_has_same_rules",
    "\\intltz_to_date_time_zone",
    "\\intltz_use_daylight_time",
    "\\intlz_create_default",
    "\\intval",
    "\\ip2long",
    "\\iptcparse",
    "\\is_a",
    "\\is_array",
    "\\is_bool",
    "\\is_countable",
    "\\is_double",
    "\\is_finite",
    "\\is_float",
    "\\is_infinite",
    "\\is_int",
    "\\is_integer",
    "\\is_iterable",
    "\\is_long",
    "\\is_nan",
    "\\is_null",
    "\\is_numeric",
    "\\is_object",
    "\\is_real",
    "\\is_resource",
    "\\is_scalar",
    "\\is_string",
    "\\is_subclass_of",
    "\\iterator_count",
    "\\join",
    "\\key",
    "\\key_exists",
    "\\lcfirst",
    "\\locale_accept_from_http",
    "\\locale_canonicalize",
    "\\locale_compose",
    "\\locale_filter_matches",
    "\\locale_get_all_variants",
    "\\locale_get_default",
    "\\locale_get_display_language",
    "\\locale_get_display_name",
    "\\locale_get_display_region",
    "\\locale_get_display_script",
    "\\locale_get_display_variant",
    "\\locale_get_keywords",
    "\\locale_get_primary_language",
    "\\locale_get_region",
    "\\locale_get_script",
    "\\locale_lookup",
    "\\locale_parse",
    "\\log",
    "\\log10",
    "\\log1p",
    "\\long2ip",
    "\\ltrim",
    "\\max",
    "\\mb_check_encoding",
    "\\mb_chr",
    "\\mb_convert_case",
    "\\mb_convert_encoding",
    "\\mb_convert_kana",
    "\\mb_decode_mimeheader",
    "\\mb_decode_numericentity",
    "\\mb_detect_encoding",
    "\\mb_encode_mimeheader",
    "\\mb_encode_numericentity",
    "\\mb_encoding_aliases",
    "\\mb_ereg_match",
    "\\mb_ereg_replace",
    "\\mb_ereg_search",
    "\\mb_ereg_search_getpos",
    "\\mb_ereg_search_getregs",
    "\\mb_ereg_search_pos",
    "\\mb_ereg_search_regs",
    "\\mb_ereg_search_setpos",
    "\\mb_eregi_replace",
    "\\mb_get_info",
    "\\mb_http_input",
    "\\mb_lcfirst",
    "\\mb_list_encodings",
    "\\mb_ltrim",
    "\\mb_ord",
    "\\mb_output_handler",
    "\\mb_preferred_mime_name",
    "\\mb_rtrim",
    "\\mb_scrub",
    "\\mb_split",
    "\\mb_str_split",
    "\\mb_strcut",
    "\\mb_strimwidth",
    "\\mb_stripos",
    "\\mb_stristr",
    "\\mb_strlen",
    "\\mb_strpos",
    "\\mb_strrchr",
    "\\mb_strrichr",
    "\\mb_strripos",
    "\\mb_strrpos",
    "\\mb_strstr",
    "\\mb_strtolower",
    "\\mb_strtoupper",
    "\\mb_strwidth",
    "\\mb_substr",
    "\\mb_substr_count",
    "\\mb_trim",
    "\\mb_ucfirst",
    "\\mbereg_search_setpos",
    "\\md5",
    "\\metaphone",
    "\\method_exists",
    "\\mhash",
    "\\mhash_count",
    "\\mhash_get_block_size",
    "\\mhash_get_hash_name",
    "\\mhash_keygen_s2k",
    "\\min",
    "\\msgfmt_create",
    "\\msgfmt_format",
    "\\msgfmt_format_message",
    "\\msgfmt_get_locale",
    "\\msgfmt_get_pattern",
    "\\msgfmt_parse",
    "\\msgfmt_parse_message",
    "\\mt_getrandmax",
    "\\net_get_interfaces",
    "\\ngettext",
    "\\nl2br",
    "\\normalizer_get_raw_decomposition",
    "\\normalizer_is_normalized",
    "\\normalizer_normalize",
    "\\number_format",
    "\\numfmt_create",
    "\\numfmt_format",
    "\\numfmt_format_currency",
    "\\numfmt_get_attribute",
    "\\numfmt_get_locale",
    "\\numfmt_get_pattern",
    "\\numfmt_get_symbol",
    "\\numfmt_get_text_attribute",
    "\\numfmt_parse",
    "\\ob_etaghandler",
    "\\ob_iconv_handler",
    "\\octdec",
    "\\ord",
    "\\pack",
    "\\parse_ini_string",
    "\\parse_url",
    "\\pcntl_getpriority",
    "\\pcntl_strerror",
    "\\pcntl_wexitstatus",
    "\\pcntl_wifcontinued",
    "\\pcntl_wifexited",
    "\\pcntl_wifsignaled",
    "\\pcntl_wifstopped",
    "\\pcntl_wstopsig",
    "\\pcntl_wtermsig",
    "\\pdo_drivers",
    "\\php_ini_loaded_file",
    "\\php_ini_scanned_files",
    "\\php_logo_guid",
    "\\php_sapi_name",
    "\\phpversion",
    "\\pi",
    "\\pos",
    "\\posix_ctermid",
    "\\posix_getegid",
    "\\posix_geteuid",
    "\\posix_getgid",
    "\\posix_getgrgid",
    "\\posix_getgrnam",
    "\\posix_getgroups",
    "\\posix_getlogin",
    "\\posix_getpgid",
    "\\posix_getpgrp",
    "\\posix_getpid",
    "\\posix_getppid",
    "\\posix_getpwnam",
    "\\posix_getpwuid",
    "\\posix_getrlimit",
    "\\posix_getsid",
    "\\posix_getuid",
    "\\posix_initgroups",
    "\\posix_isatty",
    "\\posix_strerror",
    "\\posix_times",
    "\\posix_ttyname",
    "\\posix_uname",
    "\\pow",
    "\\preg_grep",
    "\\preg_quote",
    "\\preg_split",
    "\\property_exists",
    "\\quoted_printable_decode",
    "\\quoted_printable_encode",
    "\\quotemeta",
    "\\rad2deg",
    "\\range",
    "\\rawurldecode",
    "\\rawurlencode",
    "\\resourcebundle_count",
    "\\resourcebundle_create",
    "\\resourcebundle_get",
    "\\resourcebundle_locales",
    "\\round",
    "\\rtrim",
    "\\sha1",
    "\\sin",
    "\\sinh",
    "\\sizeof",
    "\\soundex",
    "\\spl_classes",
    "\\spl_object_hash",
    "\\sprintf",
    "\\sqrt",
    "\\str_contains",
    "\\str_ends_with",
    "\\str_getcsv",
    "\\str_pad",
    "\\str_repeat",
    "\\str_rot13",
    "\\str_split",
    "\\str_starts_with",
    "\\str_word_count",
    "\\strcasecmp",
    "\\strchr",
    "\\strcmp",
    "\\strcoll",
    "\\strcspn",
    "\\stream_is_local",
    "\\stream_isatty",
    "\\strip_tags",
    "\\stripcslashes",
    "\\stripos",
    "\\stripslashes",
    "\\stristr",
    "\\strlen",
    "\\strnatcasecmp",
    "\\strnatcmp",
    "\\strncasecmp",
    "\\strncmp",
    "\\strpbrk",
    "\\strpos",
    "\\strrchr",
    "\\strrev",
    "\\strripos",
    "\\strrpos",
    "\\strspn",
    "\\strstr",
    "\\strtolower",
    "\\strtoupper",
    "\\strtr",
    "\\strval",
    "\\substr",
    "\\substr_compare",
    "\\substr_count",
    "\\substr_replace",
    "\\tan",
    "\\tanh",
    "\\timezone_abbreviations_list",
    "\\timezone_name_get",
    "\\timezone_version_get",
    "\\token_get_all",
    "\\token_name",
    "\\transliterator_create",
    "\\transliterator_create_from_rules",
    "\\transliterator_create_inverse",
    "\\transliterator_list_ids",
    "\\transliterator_transliterate",
    "\\trim",
    "\\ucfirst",
    "\\ucwords",
    "\\unpack",
    "\\urldecode",
    "\\urlencode",
    "\\utf8_decode",
    "\\utf8_encode",
    "\\version_compare",
    "\\vsprintf",
    "\\wordwrap",
    "\\xml_error_string",
    "\\xml_get_current_byte_index",
    "\\xml_get_current_column_number",
    "\\xml_get_current_line_number",
    "\\xml_get_error_code",
    "\\xml_parser_create",
    "\\xml_parser_create_ns",
    "\\xml_parser_get_option",
    "\\zend_version",
    "\\zlib_decode",
    "\\zlib_encode",
    "\\zlib_get_coding_type"
  );

  /**
   * Second group of function FQNs, consulted by isStdPureFunction only when allowGlobalScope is
   * true, and through the union below by mayBePassByRef to answer NO for calls to listed
   * functions.
   */
  @VisibleForTesting
  public static final Set<String> STD_GLOBAL_PURE_FUNCTIONS = Set.of(
    "\\cli_get_process_title",
    "\\collator_get_error_code",
    "\\connection_aborted",
    "\\connection_status",
    "\\constant",
    "\\curl_errno",
    "\\curl_error",
    "\\curl_getinfo",
    "\\curl_multi_errno",
    "\\curl_share_errno",
    "\\date",
    "\\date_create",
    "\\date_create_from_format",
    "\\date_create_immutable",
    "\\date_create_immutable_from_format",
    "\\date_diff",
    "\\date_format",
    "\\date_get_last_errors",
    "\\date_interval_create_from_date_string",
    "\\date_interval_format",
    "\\date_offset_get",
    "\\date_parse",
    "\\date_parse_from_format",
    "\\date_sun_info",
    "\\date_sunrise",
    "\\date_sunset",
    "\\date_timestamp_get",
    "\\date_timezone_get",
    "\\datefmt_get_error_code",
    "\\datefmt_get_error_message",
    "\\debug_backtrace",
    "\\defined",
    "\\disk_free_space",
    "\\error_get_last",
    "\\disk_total_space",
    "\\diskfreespace",
    "\\feof",
    "\\file",
    "\\file_exists",
    "\\file_get_contents",
    "\\fileatime",
    "\\filectime",
    "\\filegroup",
    "\\fileinode",
    "\\filemtime",
    "\\fileowner",
    "\\fileperms",
    "\\filesize",
    "\\filetype",
    "\\fnmatch",
    "\\fstat",
    "\\ftell",
    "\\ftok",
    "\\function_exists",
    "\\gc_enabled",
    "\\gc_status",
    "\\get_browser",
    "\\get_current_user",
    "\\get_declared_classes",
    "\\get_declared_interfaces",
    "\\get_declared_traits",
    "\\get_defined_constants",
    "\\get_defined_functions",
    "\\get_defined_vars",
    "\\get_headers",
    "\\get_include_path",
    "\\get_included_files",
    "\\get_meta_tags",
    "\\get_object_vars",
    "\\get_required_files",
    "\\get_resource_type",
    "\\get_resources",
    "\\getcwd",
    "\\getdate",
    "\\getenv",
    "\\getlastmod",
    "\\getopt",
    "\\getrusage",
    "\\gettimeofday",
    "\\glob",
    "\\gmdate",
    "\\gmmktime",
    "\\hrtime",
    "\\idate",
    "\\ini_get",
    "\\ini_get_all",
    "\\intl_get_error_code",
    "\\intl_get_error_message",
    "\\intlcal_get_error_code",
    "\\intlcal_get_error_message",
    "\\intlcal_get_now",
    "\\intltz_get_error_code",
    "\\intltz_get_error_message",
    "\\is_dir",
    "\\is_executable",
    "\\is_file",
    "\\is_link",
    "\\is_readable",
    "\\is_uploaded_file",
    "\\is_writable",
    "\\is_writeable",
    "\\json_last_error",
    "\\json_last_error_msg",
    "\\libxml_get_errors",
    "\\libxml_get_last_error",
    "\\linkinfo",
    "\\localeconv",
    "\\localtime",
    "\\lstat",
    "\\mb_str_pad",
    "\\md5_file",
    "\\memory_get_peak_usage",
    "\\memory_get_usage",
    "\\microtime",
    "\\mktime",
    "\\msgfmt_get_error_code",
    "\\msgfmt_get_error_message",
    "\\nl_langinfo",
    "\\numfmt_get_error_code",
    "\\numfmt_get_error_message",
    "\\ob_get_contents",
    "\\ob_get_length",
    "\\ob_get_level",
    "\\ob_get_status",
    "\\parse_ini_file",
    "\\pathinfo",
    "\\pcntl_errno",
    "\\pcntl_get_last_error",
    "\\php_strip_whitespace",
    "\\php_uname",
    "\\posix_errno",
    "\\posix_get_last_error",
    "\\posix_getcwd",
    "\\preg_last_error",
    "\\preg_last_error_msg",
    "\\readlink",
    "\\realpath",
    "\\realpath_cache_get",
    "\\realpath_cache_size",
    "\\resourcebundle_get_error_code",
    "\\resourcebundle_get_error_message",
    "\\sha1_file",
    "\\stat",
    "\\stream_get_filters",
    "\\stream_get_transports",
    "\\stream_get_wrappers",
    "\\strptime",
    "\\strtotime",
    "\\sys_getloadavg",
    "\\timezone_identifiers_list",
    "\\timezone_location_get",
    "\\timezone_name_from_abbr",
    "\\timezone_offset_get",
    "\\timezone_open",
    "\\timezone_transitions_get",
    "\\transliterator_get_error_code",
    "\\transliterator_get_error_message",
    "\\uniqid"
  );

  /**
   * Union of both pure-function sets, built once when the class loads; both source sets must be
   * initialised before this field, which their declaration order guarantees.
   */
  private static final Set<String> STD_ALL_PURE_FUNCTIONS =
    ContainerUtil.union(STD_PURE_FUNCTIONS, STD_GLOBAL_PURE_FUNCTIONS);

  /**
   * Matches the PSI elements that own `use` imports: the file itself or a namespace block. Shared
   * by isScopeForUseOperator and findScopeForUseOperator so both agree on what counts as a scope.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION =
    element -> element instanceof PhpFile || element instanceof PhpNamespace;

  /**
   * Matches constructs that a break or continue can target; a switch is included alongside the
   * four loop kinds.
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = element -> element instanceof PhpSwitch || element instanceof For ||
                                                                         element instanceof While || element instanceof DoWhile ||
                                                                         element instanceof ForeachStatement;

  /**
   * Tokens of the '+' and '.' operators, exposed for callers that regroup chains of these binary
   * operations.
   */
  public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);

  /**
   * Reads a numeric literal as an int, or returns null. Integer literals go through
   * Integer.parseInt, so "42" gives 42 while "2147483648" overflows, throws, and gives null. Float
   * literals are truncated toward zero, so "3.9" gives 3 and "-3.9" gives -3. Anything other than
   * a NUMBER element, including a constant name or an arithmetic expression, gives null.
   */
  @Nullable
  public static Integer toInt(@Nullable PsiElement label) {
    if (label == null) return null;
    // Strips surrounding parentheses first so "(5)" is read the same as "5"; unparenthesize can
    // itself yield null, hence the second null check.
    label = PhpPsiUtil.unparenthesize(label);

    if (label == null) return null;
    ASTNode elementNode = label.getNode();
    IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(elementType)) {
      // A NUMBER element wraps a single literal token; its token type decides between the integer
      // and float branches.
      elementNode = elementNode.getFirstChildNode();
      if (elementNode == null) return null;
      elementType = elementNode.getElementType();
      if (PhpTokenTypes.tsINTEGERS.contains(elementType)) {
        try {
          // Any literal text that Integer.parseInt rejects lands in the catch below and gives null
          // rather than an exception.
          return Integer.parseInt(PhpPsiUtil.getLiteralText(elementNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
      else if (PhpTokenTypes.FLOAT_LITERAL.equals(elementType)) {
        try {
          // Parsed as a float and then cast, so large values lose precision before truncation and
          // values beyond int range clamp to Integer.MIN_VALUE or MAX_VALUE.
          return (int)Float.parseFloat(PhpPsiUtil.getLiteralText(elementNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * A string literal with any PSI children, such as an interpolated variable in a double-quoted
   * string, has no fixed value and yields null; otherwise its contents without quotes are
   * returned.
   */
  @Nullable
  public static String toString(@NotNull final StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) { // there can be no injects
      return stringLiteralExpression.getContents();
    }

    return null;
  }

  /**
   * Convenience form that lets numeric literals be turned into their text.
   */
  @Nullable
  public static String toString(@NotNull final PsiElement element) {
    return toString(element, true);
  }

  // statically computed string value of an expression, or null if it can't be determined
  @Nullable
  public static String toString(@Nullable final PsiElement element, boolean allowCasting) {
    if (element == null) return null;

    ASTNode elementNode = element.getNode();
    IElementType elementType = elementNode.getElementType();

    if (element instanceof StringLiteralExpression) {
      return toString((StringLiteralExpression)element);
    }
    else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
      // Numbers become their literal text unchanged, so 0x1F stays "0x1F" and is not converted to
      // decimal.
      return PhpPsiUtil.getLiteralText(element);
    }
    else if (element instanceof ClassConstantReference && PhpLangUtil
      .equalsClassConstantNames(((ClassConstantReference)element).getName(), "class")) {
      // For Foo::class the value is the FQN of the class reference; a non-class qualifier such as
      // static or an expression falls through and gives null.
      PhpExpression reference = ((ClassConstantReference)element).getClassReference();

      if (reference instanceof ClassReference) {
        return ((ClassReference)reference).getFQN();
      }
    }
    else if (PhpDefineImpl.isNamespaceConstant(element)) {
      // When PhpDefineImpl treats the element as the namespace constant, the value is the name of
      // the namespace enclosing it.
      return PhpLangUtil.toName(PhpNamedElementImpl.getNamespace(element));
    }
    else if (element instanceof ConcatenationExpression) {
      // Both operands are evaluated recursively with the same casting flag and joined only when
      // both are known. With casting allowed, 'a' . 1 gives "a1"; without it the right side is
      // null and the whole result is null.
      String left = toString(((ConcatenationExpression)element).getLeftOperand(), allowCasting);
      String right = toString(((ConcatenationExpression)element).getRightOperand(), allowCasting);

      if (left != null && right != null) {
        return left + right;
      }
    }

    return null;
  }

  /**
   * Returns true when the function has no GroupStatement descendant, or when that body contains no
   * PHP element other than doc comments. PsiTreeUtil.findChildOfType searches all descendants, and
   * only the direct children of the first group found are checked.
   */
  public static boolean isEmptyBody(@NotNull final Function function) {
    final GroupStatement child = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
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
   * True only for a constant reference spelled null in any letter case, so NULL and Null match; a
   * variable that merely holds null does not.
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

  public static boolean isResultUsed(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();

    if (parent instanceof PhpUse) return false;

    IElementType parentNodeType = parent.getNode().getElementType();
    // The element-type check narrows Statement to plain expression statements, so other statement
    // kinds that wrap an expression count as using it.
    if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) return false;
    if (parent instanceof For) {
      // For a for loop only an expression among its condition expressions is treated as used;
      // initialisers and step expressions are not.
      if (ArrayUtil.contains(element, ((For)parent).getConditionalExpressions())) {
        return true;
      }
      return false;
    }
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) return false;
    // Recursion climbs through any number of nested '@' operators until a parent that actually
    // decides is reached.
    if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) return isResultUsed(parent);
    // The ternary condition is always used because it picks the branch; the branch values are used
    // only if the ternary itself is.
    if (parent instanceof TernaryExpression &&
        element != ((TernaryExpression)parent).getCondition()) return isResultUsed(parent);

    return true;
  }

  /**
   * Matches ++/-- in both prefix (infix write) and postfix form by PSI element type rather than by
   * token.
   */
  public static boolean isIncrementOrDecrementExpression(@NotNull final UnaryExpression expression) {
    return PhpPsiUtil
      .isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  /**
   * True for the '@' error-suppression operator.
   */
  public static boolean isSilenceExpression(@NotNull final UnaryExpression expression){
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * {@code foreach ($a as $k => &$v) }
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
    // The '&' token must be the nearest preceding non-whitespace sibling of the key or value
    // variable; comments are skipped as well because of the true flag.
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
  }

  /**
   * Looks through every class the type can denote and reports whether any of them has a method
   * with the given name that is declared somewhere other than the root object class. A null name
   * answers false at once.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName == null) return false;

    for (String fqn : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(fqn);
      for (PhpClass aClass : classes) {
        Method method = aClass.findMethodByName(magicName);
        if (method != null) {
          PhpClass containingClass = method.getContainingClass();
          if (containingClass != null) {
            // A method found on the root object class is ignored, so an inherited base declaration
            // does not count as a user-defined magic method.
            if (!PhpLangUtil.isObject(containingClass)) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * File or namespace
   */
  public static boolean isScopeForUseOperator(@NotNull final PhpPsiElement element) {
    // Kept in step with findScopeForUseOperator through the shared condition.
    return USE_OPERATOR_SCOPES_CONDITION.value(element);
  }

  @Nullable
  public static PhpPsiElement findScopeForUseOperator(@Nullable final PsiElement psiElement) {
    // Walks up from the element itself, inclusive because of the false flag, to the nearest
    // namespace or file, which is where its applicable imports live.
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  /**
   * @return {@code true} for qualified {@code A\B}
   *         and namespace-relative {@code namespace\B} references
   */
  public static boolean hasQualifier(@NotNull PhpReferenceBase reference) {
    // A namespace-reference child means the name has a prefix such as A\ in A\B.
    PsiElement namespaceReference = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespaceReference != null) {
      return true;
    }
    else {
      // Without a namespace part, a leading namespace keyword marks the relative form namespace\B.
      return PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
    }
  }

  /**
   * Plain text check: "A\B" and "\B" are qualified, "B" is not.
   */
  public static boolean hasQualifier(@NotNull String name) {
    return name.contains("\\");
  }

  /**
   * @return shortest possible qualified name in terms of given use statements
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases, null);
  }

  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases,
                                           @Nullable PhpNamedElement targetElement) {
    // The FQN may denote an intersection type, so each component is shortened separately and then
    // recombined by PhpType.
    return PhpType.applyIntersectionTypesAware(fqn, qualifiedFqn -> doCreateQualifiedName(scopeForUseOperator, qualifiedFqn,
                                                                                          useCurrentNamespace, allowClassAliases,
                                                                                          targetElement));
  }

  /**
   * Shortens one FQN. Primitive types are returned in presentable form. A name from the scope's
   * own namespace becomes its short name unless some import already uses that short name, in which
   * case the full FQN is kept. Otherwise the name is made relative to the current namespace when
   * allowed, then every import declaration is tried and a candidate replaces the best so far if it
   * is unqualified or shorter.
   */
  @NotNull
  private static String doCreateQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                              @NotNull String fqn,
                                              boolean useCurrentNamespace,
                                              boolean allowClassAliases,
                                              @Nullable PhpNamedElement targetElement) {
    PhpContractUtil.assertFqn(fqn);
    if (PhpType.isPrimitiveType(fqn)) {
      return PhpLangUtil.toPresentableFQN(fqn); // primitive types are never qualified
    }
    // For a file scope this holds for global names such as \Foo, for a namespace scope for names
    // whose parent namespace equals the namespace's FQN.
    if (isSameNamespace(scopeForUseOperator, fqn)) {
      String shortName = PhpLangUtil.toShortName(fqn);
      // Writing the short name would resolve to the import instead of the local class, so the full
      // FQN is returned.
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }
      else {
        return shortName;
      }
    }

    String qualifiedName = fqn;
    // Namespace-relative start: inside namespace \Foo, the FQN \Foo\Bar\Baz begins as Bar\Baz. The
    // global namespace is skipped because stripping a lone backslash prefix would turn every FQN
    // into a relative name.
    if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
      String namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN();
      if (PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
        String prefix = namespaceFqn + "\\";
        qualifiedName = StringUtil.trimStart(fqn, prefix);
      }
    }

    // Reads the cached use lists of the scope; the loop below only compares strings, so it does
    // not touch the PSI of the imports beyond their declarations.
    List<PhpUseList> imports = collectImports(scopeForUseOperator);

    ImportElementType importType = targetElement == null ? null : ImportElementType.fromElement(targetElement);
    for (PhpUseList anImport : imports) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        // With a known target, a `use function` or `use const` with the same FQN as a class, or
        // the reverse, is skipped because it imports a different kind of symbol under that name.
        if (importType != null && equalsClassNamesIgnoringPlural(fqn, declaration.getFQN()) &&
            !useKindMatchesLeaf(declaration, importType)) {
          continue; // a `use` of another kind doesn't import the target under the same FQN
        }
        String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
        // An unqualified candidate wins even if it is not shorter than the current one, so an
        // alias longer than the relative path is still preferred over a qualified name.
        if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
          qualifiedName = name;
        }
      }
    }

    return qualifiedName;
  }

  /**
   * Maps the target kind to the import kind: functions need `use function`, constants need `use
   * const`, classes and namespaces need a plain `use`.
   */
  private static boolean useKindMatchesLeaf(@NotNull PhpUse declaration, @NotNull ImportElementType importType) {
    boolean isFunction = PhpUseImpl.isOfFunction(declaration);
    boolean isConstant = PhpUseImpl.isOfConst(declaration);
    return switch (importType) {
      case FUNCTION -> isFunction;
      case CONSTANT -> isConstant;
      case CLASS, NAMESPACE -> !isFunction && !isConstant;
    };
  }

  /**
   * Drops a trailing [] so Foo[] in an array type still matches an import of Foo.
   */
  private static boolean equalsClassNamesIgnoringPlural(@NotNull String fqn, @NotNull String otherFqn) {
    return PhpLangUtil.equalsClassNames(StringUtil.trimEnd(fqn, "[]"), otherFqn);
  }

  /**
   * True when any import in the scope declares the given short name; comparison follows class-name
   * rules, so letter case is ignored.
   */
  private static boolean isAliasUsed(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String name) {
    List<PhpUseList> imports = collectImports(scopeForUseOperator);
    for (PhpUseList anImport : imports) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return shortest possible qualified name in terms of given use statements
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Relative to the current namespace and with aliases allowed.
    return createQualifiedName(scopeForUseOperator, fqn, true, true);
  }

  /**
   * If nameHolder is qualified then just return FQN without leading slash.
   *
   * @return shortest possible qualified name in terms of given use statements
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace) {
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
  }

  /**
   * If nameHolder is qualified then just return FQN without leading slash.
   *
   * @return shortest possible qualified name in terms of given use statements
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, allowClassAliases, null);
  }

  /**
   * If nameHolder is qualified then just return FQN without leading slash.
   *
   * @return shortest possible qualified name in terms of given use statements
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases,
                                           @Nullable PhpNamedElement targetElement) {
    // An FQN written inside a `use` declaration must be spelled fully, so it is returned without
    // its leading backslash instead of being shortened against other imports.
    if (nameHolder != null) {
      PsiElement parent = nameHolder.getParent();
      // Trait `use` inside a class body is not an import declaration, so it goes through the
      // normal shortening.
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\");
      }
    }
    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases, targetElement);
  }

  /**
   * Tries to express fqn through one import of importedFqn with an optional alias, returning null
   * when that import cannot help. An exact match gives the alias, or the short name when there is
   * none; an alias on a plural type keeps the [] suffix. A partial match means the import names an
   * enclosing namespace, and the rest of the FQN is appended to it.
   */
  @Nullable
  public static String createQualifiedName(@NotNull String fqn,
                                           @NotNull String importedFqn,
                                           @Nullable String alias,
                                           boolean allowClassAliases) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertFqn(importedFqn);
    PhpContractUtil.assertNoQualifier(alias);

    // When aliases are not allowed, an aliased import of exactly this FQN is unusable and null is
    // returned so the caller keeps looking.
    if (equalsClassNamesIgnoringPlural(fqn, importedFqn)) {
      if (!allowClassAliases && alias != null) {
        return null;
      }
      return alias != null
             ? PhpType.isPluralType(fqn) ? alias + "[]" : alias
             : PhpLangUtil.toShortName(fqn);
    }
    String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
    // Uses the parent namespace of fqn, so the import must name that namespace or one of its
    // ancestors for the remainder to be appended.
    if (isAliassed(importedFqn, parentNamespaceFQN)) {
      if (alias != null) {
        // With fqn \A\B\C, import \A\B and alias X, trimming the imported prefix leaves \C and the
        // result is X\C.
        return alias + StringUtil.trimStart(fqn, importedFqn);
      }
      else {
        // Without an alias the import's last segment is kept: for import \A\B, the text up to \A
        // is trimmed from \A\B\C, leaving \B\C and then B\C.
        String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
        return StringUtil.trimStart(qualifiedName, "\\");
      }
    }

    return null;
  }

  /**
   * Checks that importedFqn is parentNamespaceFQN itself or one of its ancestors on a
   * whole-segment boundary.
   */
  private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
      return false;
    }
    // The character after the prefix must be a backslash, so import \A\B covers \A\B\C (next char
    // '\') but not \A\BC (next char 'C'); equal lengths mean the import is the parent namespace
    // itself.
    return parentNamespaceFQN.length() == importedFqn.length() || (parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0));
  }

  /**
   * Builds the use-list view of a scope. Use lists directly inside the scope's group statement are
   * taken first; when the scope has more than one child and use lists sit directly under the
   * scope, those replace the first result. An empty list is returned when neither exists. The
   * value is recomputed after any PSI modification, which is what lets many callers here call
   * collectImports repeatedly.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<List<PhpUseList>, PhpPsiElement> COLLECT_IMPORTS_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.collectImports", scopeForUseOperator -> {

      List<PhpUseList> out = Collections.emptyList();

      final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
      if (groupStatement != null) {
        // Braced namespaces and files keep their statements in a group statement, so imports are
        // usually found here.
        final List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
        if (!children.isEmpty()) {
          out = children;
        }

        // A scope with several children may hold its use lists beside the group statement rather
        // than inside it; when that happens those lists are the ones returned.
        if (scopeForUseOperator.getChildren().length > 1) {
          final List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
          if (!scopeChildren.isEmpty()) {
            out = scopeChildren;
          }
        }
      }

      // Depending on the global modification count means an edit anywhere in the project drops the
      // cached lists for every scope.
      return CachedValueProvider.Result.create(out, PsiModificationTracker.MODIFICATION_COUNT);
    });

  @NotNull
  public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    // The stub-build-optimised variant of the cache is used, so the value can be computed and kept
    // while stubs are being built as well.
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(scopeForUseOperator, COLLECT_IMPORTS_PROVIDER);
  }

  /**
   * Returns the namespace blocks that sit directly in the file's top-level group statement, or an
   * empty list; nested elements are not searched.
   */
  @NotNull
  public static List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
    final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      final List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    return Collections.emptyList();
  }

  /**
   * A file scope counts as the global namespace, so \Foo is in it and \A\Foo is not. A namespace
   * scope matches when the FQN's parent namespace equals the namespace's FQN under class-name
   * (case-insensitive) comparison; any other scope kind answers false.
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
   * Elements whose kind cannot be imported, as decided by ImportElementType.fromElement, never
   * conflict.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
    ImportElementType type = ImportElementType.fromElement(element);
    return type != null && hasNameConflicts(scope, element.getFQN(), type);
  }

  /**
   * Checks whether importing elementFqn under its short name would clash with something already
   * visible in the scope, first in the scope's own namespace.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                         @NotNull String elementFqn,
                                         @NotNull ImportElementType elementType) {
    PsiFile file = scope.getContainingFile();
    if (file instanceof PhpFile) {
      String elementName = PhpLangUtil.toShortName(elementFqn);
      String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);
      // A namespace scope compares against its own FQN followed by a backslash, and a file scope
      // against a lone backslash, so both are in the form that the definitions' namespace names
      // are compared in.
      String scopeNamespace = PhpLangUtil.concat(scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : "", "\\");
      if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
        return true;
      }
      // PHP resolves unqualified function and constant names with a fallback to the global
      // namespace, so for those kinds a global definition with the same short name is also a
      // conflict.
      if ((elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT)
          && !PhpLangUtil.isGlobalNamespaceFQN(elementNamespace)) {
        return hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\");
      }
    }
    return false;
  }

  /**
   * Looks for a conflicting definition first among the file's top-level definitions, which include
   * its `use` declarations, and then among project-wide index entries with the same short name for
   * the element's kind. The first conflict ends the search with true.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull PhpFile file,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace) {
    // Checked first because these are local and cheap compared with the index lookups below.
    for (PhpNamedElement def : file.getTopLevelDefs().values()) {
      if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, def)) {
        return true;
      }
    }
    // Classes, interfaces and traits share one name space in PHP, so all three index lookups are
    // done for CLASS; NAMESPACE has no index lookup here.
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
   * A definition conflicts only if it lives in the compared namespace. Imports count only when
   * they belong to the same scope and have the same short name but another FQN, so re-importing
   * the same element is not a clash. Declarations of the matching kind conflict on the short name
   * alone.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace,
                                          @NotNull PhpNamedElement def) {
    // Filters out definitions from other namespaces before any name comparison.
    if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
      String defName = def.getName();
      String defFqn = def.getFQN();
      if (def instanceof PhpUse) {
        // An import in another namespace block of the same file is not visible from this scope and
        // is ignored.
        if (findScopeForUseOperator(def) == scope) {
          if (PhpUseImpl.isOfConst((PhpUse)def)) {
            if (elementType == ImportElementType.CONSTANT) {
              // Constant names follow constant comparison rules, and the FQN check separates the
              // short name from the namespace so each part uses its own rule.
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
            // A plain `use` imports classes or namespaces, which compare case-insensitively here
            // regardless of the element's kind.
            if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
              return true;
            }
          }
        }
      }
      else if (def instanceof PhpClass) {
        // A class declaration conflicts only with a class import; functions and constants of the
        // same name live in separate PHP name spaces.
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
   * Two constant FQNs are equal when their short names match under constant rules and their
   * namespaces match under namespace rules, so \A\FOO and \a\FOO are equal while \A\FOO and \A\foo
   * depend on the constant rule.
   */
  private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
    return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(elementFqn), PhpLangUtil.toShortName(defFqn)) &&
           PhpLangUtil.equalsNamespaceNames(PhpLangUtil.getParentNamespaceFQN(elementFqn), PhpLangUtil.getParentNamespaceFQN(defFqn));
  }

  /**
   * Reads the global auto-import settings: namespace scopes and file scopes each have their own
   * switch, and any other value, including null, gives false.
   */
  @Contract(value = "null->false")
  public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
    PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
    return scopeForUseOperator instanceof PhpNamespace && configuration.isAutoImportInNamespaceScope()
           || scopeForUseOperator instanceof PhpFile && configuration.isAutoImportInFileScope();
  }

  @Contract(value = "null,_->false")
  public static boolean isGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    return resolveGlobalFunctionCallWithName(functionCall, name) != null;
  }

  /**
   * Returns the resolved function only when the call is written with exactly the given name and
   * resolves to a function of that name in the global namespace. The name check is case-sensitive,
   * so STRLEN( does not match "strlen".
   */
  @Nullable
  public static Function resolveGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    if (functionCall == null) return null;
    // The text check runs first so the costly resolve is skipped for calls with other names.
    if (!StringUtil.equals(functionCall.getName(), name)) return null;

    Function function = ObjectUtils.tryCast(functionCall.resolve(), Function.class);

    if (isGlobalFunctionWithName(name, function)) {
      return function;
    }

    return null;
  }

  /**
   * The function may be null, in which case the answer is false.
   */
  public static boolean isGlobalFunctionWithName(@NotNull String name, Function function) {
    return function != null && PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName()) &&
           StringUtil.equals(function.getName(), name);
  }

  /**
   * Only a definite YES from the built-in table counts; UNSURE, as for method calls or names not
   * in the table, gives false.
   */
  public static boolean isPassByRefStdLibCall(FunctionReference call, int index) {
    return call != null && index >= 0 && mayBePassByRefInStdLibCall(call.getProject(), index, call) == ThreeState.YES;
  }

  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    return canImport(scopeForUseOperator, fqn, PhpLangUtil.toShortName(fqn), keyword);
  }

  /**
   * Visits everything under the scope and reports whether the short name is still free for an
   * import of the given keyword kind. A `use` of the same kind with the same name but a different
   * FQN, or a class, function or constant declaration of the matching kind with that name, makes
   * it unavailable.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull String name,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpContractUtil.assertFqn(fqn);
    Ref<Boolean> isNameAvailable = new Ref<>(true);
    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        // All comparisons use class-name rules, so names differing only in letter case also block
        // the import.
        if (PhpLangUtil.equalsClassNames(name, use.getName())
            && !fqn.equals(use.getFQN())
            && StringUtil.equals(
              PhpGroupUseElement.getKeyword(use, PhpPsiUtil.getParentOfClass(use, PhpUseList.class)),
              keyword.getValue())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Declarations block only imports of their own kind: a class named Foo does not stop `use
        // function X\Foo`.
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CLASS && PhpLangUtil.equalsClassNames(name, clazz.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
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

      // Once a clash is found, descent into further children stops, so the traversal ends early
      // without an exception.
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (isNameAvailable.get()) {
          super.visitElement(element);
        }
      }
    });
    return isNameAvailable.get();
  }

  /**
   * Finds the first import of fqn made with the given keyword kind and returns the name it
   * introduces there: the alias if present, otherwise the declared short name; null when no such
   * import exists.
   */
  @Nullable
  public static String findImportedName(@NotNull PhpPsiElement scopeHolder,
                                        @NotNull String fqn,
                                        @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    // Declaration order decides which import wins when several of the same kind import the same
    // FQN.
    final PhpUse declaration = findDeclarations(scopeHolder, fqn).stream()
      .filter(phpUse -> StringUtil
        .equals(PhpGroupUseElement.getKeyword(phpUse, PhpPsiUtil.getParentOfClass(phpUse, PhpUseList.class)),
                keyword.getValue()))
      .findFirst()
      .orElse(null);
    if (declaration == null) {
      return null;
    }
    String aliasName = declaration.getAliasName();
    return aliasName == null ? declaration.getName() : aliasName;
  }

  /**
   * Collects every import declaration in the scope whose target reference has the given FQN,
   * compared with class-name rules; declarations without a target reference are skipped.
   */
  @NotNull
  public static Collection<PhpUse> findDeclarations(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    List<PhpUseList> lists = collectImports(scopeHolder);
    List<PhpUse> result = new SmartList<>();
    for (final PhpUseList list : lists) {
      for (final PhpUse declaration : list.getDeclarations()) {
        PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
          result.add(declaration);
        }
      }
    }
    return result;
  }

  /**
   * Purely textual: a reference whose text starts with a backslash, such as \Foo\Bar, is fully
   * qualified.
   */
  public static boolean isFullyQualified(@NotNull PhpReferenceBase reference) {
    return reference.getText().startsWith("\\");
  }

  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    return isFullyQualified((PhpReferenceBase)reference);
  }

  /**
   * Returns false only for references that are the target of a namespace import; a trait `use`
   * inside a class does not count as an import, so references there give true.
   */
  public static boolean isNotInImport(@NotNull PsiElement reference) {
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
      return ((PhpUse)parent).isTraitImport();
    }
    return true;
  }

  public static boolean isImportSupported(@NotNull PhpReferenceBase reference) {
    return isNotInImport(reference);
  }

  /**
   * Classifies how the anchor is accessed, from its syntactic parent. Destructuring is checked
   * first because a variable inside list(...) or [...] = has an assignment parent chain that the
   * later checks would misread. Examples: $a in $a = 1 is WRITE, $a in $a += 1 is READ_WRITE, $a
   * in $b =& $a is READ_REF, $v in foreach ($x as &$v) is WRITE_REF, and anything unmatched is
   * READ.
   */
  @NotNull
  public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
    MultiassignmentExpression multiAssignmentExpression = PhpPsiUtil.getParentOfClass(anchor, MultiassignmentExpression.class);

    // Any enclosing destructuring assignment is found, not only the direct parent, so nested
    // elements such as list($a, list($b)) are seen here.
    if (multiAssignmentExpression != null) {
      if (MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiAssignmentExpression).contains(anchor)) {
        return PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      // The right-hand side of a destructuring assignment is read.
      if (multiAssignmentExpression.getValue_2() == anchor) {
        return PhpAccessInstruction.Access.READ_ACCESS;
      }
    }

    PsiElement variableParent = anchor.getParent();
    // For compound assignments like $a .= 'x' the target is read and written; operands on the
    // right are only read.
    if (variableParent instanceof SelfAssignmentExpression) {
      if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
      return PhpAccessInstruction.Access.READ_ACCESS;
    }
    else if (variableParent instanceof AssignmentExpression) {
      // Reference assignment marks both sides: the target as WRITE_REF and the source as READ_REF,
      // since the source becomes bound to the target.
      boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
      if (((AssignmentExpression)variableParent).getVariable() == anchor) {
        return assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      return assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    }
    else if (variableParent instanceof ForeachStatement) {
      ForeachStatement foreach = ((ForeachStatement)variableParent);
      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        // Only the key or value variable counts; the iterated expression falls through to READ. If
        // no sibling precedes the variable, the method also falls through to READ.
        PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        if (prevSibling != null) {
          return PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType() ? PhpAccessInstruction.Access.WRITE_REF_ACCESS
                                                                                   : PhpAccessInstruction.Access.WRITE_ACCESS;
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList && (anchor instanceof Variable || anchor instanceof ArrayAccessExpression)) {
      // A variable or array element passed as an argument gets its access from the control-flow
      // builder, which needs the argument index; the call is null when the list belongs to
      // something other than a function reference.
      return PhpControlFlowBuilder.getArgumentAccess(ObjectUtils.tryCast(variableParent.getParent(), FunctionReference.class),
                                                     getParameterIndex(anchor), anchor);
    }
    else if (variableParent instanceof PhpUnset) {
      // unset($a) removes the variable, while unset($a['k']) only reads $a.
      return anchor instanceof Variable ? PhpAccessInstruction.Access.UNSET_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    }

    else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      // isset and empty probe a value without a notice, so they get the lighter read kind.
      return PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
    }
    else if (variableParent instanceof Global) {
      // global $a binds the local name to the global by reference.
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    }
    else if (variableParent instanceof Catch) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    }
    else if (variableParent instanceof PhpUseList) { // closure use
      // Closure `use` captures are reads, by reference when written &$x.
      return PhpWorkaroundUtil.isReadReference(anchor) ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    }
    else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    }

    // Default for every parent not listed above, including ordinary operands and call receivers.
    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  /**
   * True when the anchor is $variable->field for the given variable and field names, compared with
   * variable and field naming rules; nested receivers such as $a->b->field do not match because
   * the receiver must be a plain variable.
   */
  public static boolean isSameElementFieldReference(@Nullable PsiElement anchor, @NotNull CharSequence variableName,
                                                    @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if (classReference instanceof Variable && PhpLangUtil
        .equalsVariableNames(variableName, ((Variable)classReference).getNameCS()) && PhpLangUtil
              .equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects references inside the import's scope that use the name introduced by a `use`. A trait
   * use or an import outside any scope gives an empty list.
   */
  public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return Collections.emptyList();
    }
    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return Collections.emptyList();
    }
    if (phpUse.getAliasName() != null) {
      // With an alias the references point at the `use` itself and are searched by its alias name;
      // constant aliases are matched case-sensitively, everything else ignoring case.
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !PhpUseImpl.isOfConst(phpUse));
    }
    else {
      List<PsiReference> references = new ArrayList<>();
      // Without an alias each resolved target is searched separately, and case sensitivity again
      // depends on whether the target is a constant.
      for (PhpNamedElement namedElement : PhpCodeInsightUtil.resolveTargetReferenceAvoidingDuplicates(phpUse)) {
        references.addAll(searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false, !(namedElement instanceof Constant)));
      }
      return references;
    }
  }

  /**
   * An unaliased, non-trait import is redundant when it imports a name from the namespace it is
   * written in, as in use App\Foo; inside namespace App.
   */
  public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return false;
    }
    if (phpUse.getAliasName() != null) {
      return false;
    }
    return PhpLangUtil.equalsClassNames(phpUse.getNamespaceName(), PhpLangUtil.getParentNamespaceFQN(phpUse.getFQN()));
  }

  /**
   * Resolves the imported name and keeps the first result of each runtime class, so two classes
   * with the same FQN yield one element while a class and a function with that FQN yield both. The
   * map's value order is not the resolve order.
   */
  @NotNull
  public static Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
    PhpReference targetReference = phpUse.getTargetReference();
    if (targetReference != null) {
      return targetReference.resolveGlobal(false).stream()
        .collect(Collectors.toMap(Object::getClass, e -> e, (e1, e2) -> e1))
        .values();
    }
    else {
      return Collections.emptyList();
    }
  }

  /**
   * Runs a reference search restricted to the scope and keeps only references whose text starts
   * with the aliased name; with findFirstOnly it stops after the first accepted result.
   */
  @NotNull
  private static Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator,
                                                                  @NotNull PhpNamedElement aliasedNamedElement,
                                                                  @NotNull String aliasedName,
                                                                  boolean findFirstOnly,
                                                                  boolean ignoreCase) {
    LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
    CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<>() {
      @Override
      public boolean process(PsiReference reference) {
        // super.process adds the reference when accept passes; returning false afterwards ends the
        // search once one result exists in find-first mode.
        return super.process(reference) && (!findFirstOnly || getResults().isEmpty());
      }

      @Override
      protected boolean accept(PsiReference reference) {
        // Filtering happens in accept, so rejected references neither count as results nor stop
        // the search.
        return PhpCodeInsightUtil.isReferenceToAlias(reference, aliasedName, ignoreCase);
      }
    };
    ReferencesSearch.search(new PhpAliasSearchParameters(aliasedNamedElement, searchScope)).forEach(collector);
    return collector.getResults();
  }

  public static boolean isReferenceToAlias(@NotNull PsiReference reference, @NotNull String aliasedName, boolean ignoreCase) {
    PsiElement psiElement = reference.getElement();
    if (!canBeReferenceToUse(psiElement)) {
      return false;
    }
    // The check is a prefix test, so Foo\Bar matches alias Foo through its first segment.
    String referenceText = StringUtil.trimStart(psiElement.getText(), "@");
    return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName)
                      : StringUtil.startsWith(referenceText, aliasedName);
  }

  /**
   * True when the element is not inside a `use` declaration, searching up to the nearest group
   * statement, or when a class is met among its ancestors before any namespace.
   */
  public static boolean canBeReferenceToUse(PsiElement psiElement) {
    return PhpPsiUtil.getParentByCondition(psiElement, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null ||
           PhpPsiUtil.getParentByCondition(psiElement, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null;
  }

  /**
   * @return possibly qualified name without any use (namespace or class) aliases, for example, {@code \My\Space\MyClass}
   * or {@code \Space2\MyClass}
   */
  @Nullable
  public static String getImmediateFQN(@NotNull PhpReferenceBase phpReference) {
    // Joins the namespace part as written with the name, without resolving imports; an empty
    // result becomes null.
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  @Nullable
  public static String getImmediateFQN(@NotNull PhpReference phpReference) {
    return getImmediateFQN((PhpReferenceBase)phpReference);
  }

  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    return getAliasesInScope(scopeHolder, PhpGroupUseElement.PhpUseKeyword.values());
  }

  /**
   * Builds a case-insensitive map from short name to FQN for the imports of the chosen keyword
   * kinds, then adds classes declared in the scope. Classes are added after imports, so a declared
   * class overrides an import of the same short name.
   */
  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder,
                                                      PhpGroupUseElement.PhpUseKeyword... keywords) {
    // Case-insensitive keys mirror PHP's class-name lookup, so "foo" and "Foo" share one entry and
    // the later put wins.
    Map<String, String> aliases = CollectionFactory.createCaseInsensitiveStringMap();
    List<PhpUseList> lists = collectImports(scopeHolder);
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        String keyword = PhpGroupUseElement.getKeyword(declaration, list);
        if (Arrays.stream(keywords).anyMatch(s -> StringUtil.equals(s.getValue(), keyword))) {
          String original = declaration.getFQN();
          String name = declaration.getName();
          aliases.put(name, original);
        }
      }
    }
    // The non-recursive visitor only enters group statements explicitly, so classes nested inside
    // functions or other constructs are not collected.
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // The class's own name maps to its FQN, so a call for namespace App that declares class
        // User gets User -> \App\User.
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        groupStatement.acceptChildren(this);
      }
    });
    return aliases;
  }

  /**
   * Caches the strict_types result per file; the value depends on the file, so any change to the
   * file recomputes it.
   */
  public static boolean isStrictTypes(@NotNull PhpFile file) {
    return CachedValuesManager.getCachedValue(file, () -> {
      boolean strictTypes = isStrictTypesInner(file);
      return CachedValueProvider.Result.create(strictTypes, file);
    });
  }

  /**
   * Looks for a declare statement right after the opening tag and reports whether its strict_types
   * value is written as exactly 1. declare(strict_types=1) gives true; =0, a missing directive, or
   * a declare later in the file gives false.
   */
  private static boolean isStrictTypesInner(@NotNull PhpFile file) {
    // The opening tag is expected as the first child of the file's first child; a file without it
    // answers false.
    final PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
    if (phpOpeningTag == null) return false;

    // Takes the first following sibling that does not match Statement.INSTANCEOF and accepts it
    // only if it is a Declare.
    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    if (declare instanceof Declare) {
      PhpExpression expression = getStrictTypeDirectiveValue((Declare)declare);
      // Compared as text, so only the literal 1 counts; any other expression is not evaluated.
      return expression != null && "1".equals(expression.getText());
    }

    return false;
  }

  /**
   * Returns the value expression of the strict_types directive of a declare, or null when the
   * declare has no such directive.
   */
  public @Nullable static PhpExpression getStrictTypeDirectiveValue(Declare declare) {
    PsiElement directive = DeclareImpl.getStrictTypesDirective(declare);
    if (directive == null) {
      return null;
    }
    return (PhpExpression)PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF);
  }

  /**
   * True for an argument written with the ... spread operator, as in f(...$args).
   */
  public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true), PhpTokenTypes.opVARIADIC);
  }

  /**
   * Method calls never count. Otherwise the candidate lower-cased FQNs from getFqnsToCheck are
   * intersected with the chosen set, so both a namespaced call and its global fallback can match.
   */
  public static boolean isStdPureFunction(@NotNull FunctionReference reference, boolean allowGlobalScope) {
    if (reference instanceof MethodReference) {
      return false;
    }
    // allowGlobalScope widens the check from the first set to the union with the second one.
    Set<String> functions = allowGlobalScope ? STD_ALL_PURE_FUNCTIONS : STD_PURE_FUNCTIONS;
    Collection<String> fqnsToCheck = getFqnsToCheck(reference);
    return ContainerUtil.intersects(fqnsToCheck, functions);
  }

  /**
   * Lists the lower-cased FQNs a function call may refer to. When the reference may fall back to
   * the global namespace, both \name and its resolved FQN are returned, so strlen() inside
   * namespace App gives \strlen and \app\strlen; otherwise only the resolved FQN. A missing name
   * or FQN yields an empty list.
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
   * True when the new expression's class FQN, lower-cased, is in STD_PURE_CONSTRUCTORS; a null
   * expression, a missing class reference or a missing FQN give false.
   */
  public static boolean isStdPureConstructor(@Nullable NewExpression expression) {
    ClassReference reference = expression != null ? expression.getClassReference() : null;
    if (reference == null) {
      return false;
    }
    String fqn = reference.getFQN();
    return fqn != null && STD_PURE_CONSTRUCTORS.contains(StringUtil.toLowerCase(fqn));
  }

  /**
   * Collapses the three-way answer: UNSURE is treated as not by reference.
   */
  public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
    return mayBePassByRef(parameter, global) == ThreeState.YES;
  }

  /**
   * @param global search globally
   * @return yes if argument is passed by reference or unsure if it is impossible to figure out for sure
   */
  public static ThreeState mayBePassByRef(@NotNull PsiElement parameter, boolean global) {
    // Decides by-reference passing for an argument of a function call, a new expression or an
    // anonymous class. For calls, the order is: locally resolved functions, the built-in table,
    // the pure-function sets, and then global resolution guarded by an index pre-check. When
    // nothing proves a reference, global mode answers NO and local mode UNSURE, because only the
    // global mode looked everywhere.
    PsiElement parameterList = parameter.getParent();
    if (!(parameterList instanceof ParameterList)) {
      return ThreeState.NO;
    }
    PsiElement parent = parameterList.getParent();
    if (parent instanceof FunctionReference) {
      FunctionReference functionReference = ((FunctionReference)parent);

      int index = getParameterIndex(parameter);
      Stream<Function> localResolvedFunctions = localResolveFunctions(functionReference);
      // Local resolution covers closures stored in a variable and $this method calls, and is tried
      // before anything that needs indexes.
      if (localResolvedFunctions.anyMatch(e -> isPassByRef(e, parameter))) {
        return ThreeState.YES;
      }
      if (StringUtil.isEmpty(functionReference.getName())) {
        return ThreeState.NO;
      }
      String name = getFunctionName(functionReference);
      if (StringUtil.isEmpty(name)) {
        return ThreeState.NO;
      }
      // A table hit is final: YES or NO for listed standard functions, UNSURE for methods and
      // unlisted names so the checks below run.
      ThreeState mayBePassByRefInStdLibCall = mayBePassByRefInStdLibCall(functionReference.getProject(), index, functionReference);
      if (mayBePassByRefInStdLibCall != ThreeState.UNSURE) {
        return mayBePassByRefInStdLibCall;
      }
      // Known pure standard functions take no arguments by reference, so such calls stop here with
      // NO.
      if (!(functionReference instanceof MethodReference) && ContainerUtil.intersects(getFqnsToCheck(functionReference), STD_ALL_PURE_FUNCTIONS)) {
        return ThreeState.NO;
      }
      // Full multi-resolution is costly, so it only runs in global mode, for a real argument
      // index, and after the name index says some definition of that name could have by-reference
      // parameters.
      if (index >= 0 && global && mayHaveRefParams(functionReference, name)) {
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
      // For new expressions the class reference may resolve to a constructor method directly or to
      // a class whose constructor is then checked.
      int index = getParameterIndex(parameter);
      if (index >= 0 && global) {
        ClassReference reference = ((NewExpression)parent).getClassReference();
        if (reference != null) {
          ResolveResult[] results = reference.multiResolve(false);

          for (ResolveResult result : results) {
            PsiElement resolved = result.getElement();
            Method method =
              resolved instanceof Method ? (Method)resolved : resolved instanceof PhpClass ? ((PhpClass)resolved).getConstructor() : null;
            if (method != null && isPassByRef(method, parameter)) {
              return ThreeState.YES;
            }
          }
        }
      }
    }
    else if (parent instanceof PhpClass) {
      // Arguments of new class(...) belong to the anonymous class's own constructor, which is
      // checked only in global mode.
      PhpClass anonymousClass = (PhpClass)parent;
      if (anonymousClass.isAnonymous() && global) {
        Method constructor = anonymousClass.getConstructor();
        if (constructor != null && isPassByRef(constructor, parameter)) {
          return ThreeState.YES;
        }
      }
    }
    return global ? ThreeState.NO : ThreeState.UNSURE;
  }

  /**
   * The short name of the resolved FQN, so \App\preg_match gives preg_match; null when the
   * reference has no FQN.
   */
  @Nullable
  private static String getFunctionName(FunctionReference functionReference) {
    String fqn = functionReference.getFQN();
    return fqn != null ? PhpLangUtil.toShortName(fqn) : null;
  }

  /**
   * Looks the call up in STD_LIB_FUN_WITH_REF_ARGS by short name and answers for one argument
   * index; methods, nameless calls and names not in the table give UNSURE.
   */
  @NotNull
  private static ThreeState mayBePassByRefInStdLibCall(@NotNull Project project, int index, FunctionReference functionReference) {
    String name = getFunctionName(functionReference);
    if (functionReference instanceof MethodReference || StringUtil.isEmpty(name)) {
      return ThreeState.UNSURE;
    }
    // the table is sorted by name, so the scan can stop at the first greater entry
    for (Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
      // compareTo is case-sensitive and by UTF-16 code unit, so lookups depend on the exact
      // lower-case names in the table.
      int comparison = ((String)sig[0]).compareTo(name);
      if (comparison > 0) break;
      if (comparison == 0) {
        // The project language level chooses which set of the row applies; it is read only after a
        // name matches.
        PhpLanguageLevel current = PhpLanguageLevel.current(project);
        PhpLanguageLevel[] values = PhpLanguageLevel.values();
        //noinspection unchecked
        Map<PhpLanguageLevel, IntSet> map = (Map<PhpLanguageLevel, IntSet>)sig[1];
        // Walks levels from the highest ordinal down and takes the first one not above the current
        // level that has a set. For array_multisort on PHP800 or later the set is {-1,0,1}: index
        // 1 is YES, and index 2 is YES because -1 is present and the largest entry 1 is at most 2.
        // On a level between PHP560 and PHP800 the set {-1,0,3} makes index 1 NO and index 4 YES.
        // If no level applies, the scan goes on and ends with UNSURE.
        for (int i = values.length - 1; i >= 0; i--) {
          if (values[i].compareTo(current) <= 0) {
            IntSet set = map.get(values[i]);
            if (set != null) {
              // -1 marks variadic by-ref arguments starting at the largest listed index
              return ThreeState.fromBoolean(index >= 0 && set.contains(index) ||
                                            set.contains(-1) && set.intStream().max().orElse(Integer.MAX_VALUE) <= index);
            }
          }
        }
      }
    }
    return ThreeState.UNSURE;
  }

  /**
   * Builds the int sets used in the table rows; set() with no arguments gives an empty set, which
   * answers NO for every index.
   */
  private static IntSet set(int... i) {
    return new IntOpenHashSet(i);
  }

  /**
   * Resolves a call without the index: $f() yields closures assigned to $f, and $this->m() yields
   * methods found through the this-reference; anything else gives an empty stream.
   */
  public static Stream<Function> localResolveFunctions(@NotNull FunctionReference functionReference) {
    if (StringUtil.isEmpty(functionReference.getName())) {
      // A call with no name is a variable call, so its first child is the variable holding the
      // callable.
      PhpPsiElement nameIdentifier = functionReference.getFirstPsiChild();
      if (nameIdentifier instanceof Variable) {
        Set<PhpNamedElement> localClosures = new HashSet<>();
        FunctionReferenceImpl.addAssignedClosures((Variable)nameIdentifier, localClosures);
        return StreamEx.of(localClosures).select(Function.class);
      }
    }
    else if (functionReference instanceof MethodReferenceImpl && PhpLangUtil.isThisReference(((MethodReference)functionReference).getClassReference())) {
      // resolveThisReference may return null, in which case the empty stream is returned.
      Set<? extends PhpNamedElement> localMethods = MemberReferenceImpl.resolveThisReference((MethodReferenceImpl)functionReference);
      if (localMethods != null) {
        return StreamEx.of(localMethods).select(Function.class);
      }
    }
    return Stream.empty();
  }

  /**
   * Index pre-check used by mayBePassByRef before full resolution. For methods of a class that
   * uses traits it answers true without the index, since trait use rules can change which method
   * is called. Otherwise it scans the function or method name index for the name within the
   * project search scope.
   */
  private static boolean mayHaveRefParams(@NotNull FunctionReference functionReference, String name) {
    final GlobalSearchScope scope = PhpIndex.getInstance(functionReference.getProject()).getSearchScope();
    if (functionReference instanceof MethodReference) {
      if (classHasTraitUseRules((MethodReference)functionReference)) {
        return true;
      }
      // The processor returns false, stopping the scan, at the first true value; processValues
      // then returns false and the negation yields true. With no entries or only false values the
      // answer is false.
      return !FileBasedIndex.getInstance().processValues(PhpMethodNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
    else {
      return !FileBasedIndex.getInstance().processValues(PhpFunctionNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
  }

  /**
   * True when any class the receiver's global type can denote uses traits; a receiver-less method
   * reference gives false.
   */
  private static boolean classHasTraitUseRules(MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }
    PhpIndex index = PhpIndex.getInstance(reference.getProject());
    return classReference.getGlobalType().getTypes().stream()
             .anyMatch(fqn -> index.getClassesByFQN(fqn).stream()
             .anyMatch(PhpClass::hasTraitUses));
  }

  /**
   * Maps the argument's position onto the function's declared parameters through the params
   * inspection's mapping, and reports whether that parameter is declared by reference. An argument
   * outside a parameter list or with no mapped parameter gives false.
   */
  public static boolean isPassByRef(@NotNull Function function, PsiElement argument) {
    ParameterList parameterList = ObjectUtils.tryCast(argument.getParent(), ParameterList.class);
    if (parameterList == null) return false;
    Parameter parameter = PhpParamsInspection.getMappedParam(
      Arrays.asList(parameterList.getParameters()),
      Arrays.asList(function.getParameters()),
      getParameterIndex(argument)
    );
    return parameter != null && parameter.isPassByRef();
  }

  /**
   * Zero-based position among the call's arguments, or -1 when the element is not an argument or
   * not found in the list.
   */
  public static int getParameterIndex(@NotNull PsiElement parameter) {
    PsiElement parent = parameter.getParent();
    if (!(parent instanceof ParameterList)) {
      return -1;
    }
    return ArrayUtil.indexOf(((ParameterList)parent).getParameters(), parameter);
  }

  /**
   * The type comes from local resolution only, without global lookups.
   */
  @NotNull
  public static PhpType getLocalType(@NotNull PhpReference phpReference) {
    return getLocalType(phpReference, phpReference.resolveLocal());
  }

  @NotNull
  public static PhpType getLocalType(@NotNull PhpReference phpReference, Collection<? extends PhpNamedElement> targets) {
    // With no resolved targets the reference's own signature parts are kept unresolved in the
    // type; otherwise the type is the union of the targets.
    PhpType type = new PhpType();
    if (targets.isEmpty()) {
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
   * Search parameters used for alias searches; the true flag passes ignoreAccessScope to the
   * platform's search parameters.
   */
  public static class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
    public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      super(elementToSearch, scope, true);
    }
  }

  /**
   * The kinds of symbol a `use` can import, which decide which name rules and which kind of `use`
   * apply in the checks above.
   */
  public enum ImportElementType {
    CLASS,
    NAMESPACE,
    FUNCTION,
    CONSTANT;

    @Nullable
    public static ImportElementType fromElement(@NotNull PsiElement element) {
      // Declarations and references of the same kind map to the same value; anything else, such as
      // a variable, gives null, which callers treat as not importable.
      if (element instanceof PhpClass || element instanceof ClassReference) {
        return CLASS;
      }
      else if (element instanceof PhpNamespace || element instanceof PhpNamespaceReference) {
        return NAMESPACE;
      }
      else if (element instanceof Function || element instanceof FunctionReference) {
        return FUNCTION;
      }
      else if (element instanceof Constant || element instanceof ConstantReference) {
        return CONSTANT;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Private constructor: the class only offers static members.
   */
  private PhpCodeInsightUtil() {
  }
}
