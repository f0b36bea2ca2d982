/*
 * Stub-backed PHP variable element that is at once a named element, a reference, an expression and
 * a read/write access site, together with shared lookup data about variables. Its constants give
 * the this name with and without the dollar sign, a table pairing standard-library functions with
 * argument positions, and the names of predefined global variables. Its methods classify one
 * variable occurrence: whether its name can be worked out, whether it declares the variable,
 * globally or locally, and whether it is written. Implementations answer these per occurrence,
 * while the constants are shared by every implementation and caller.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Set;

/**
 * Because Variable inherits from PhpReference and PhpExpression as well as PhpNamedElement, one
 * occurrence such as $x can be resolved as a reference, typed as an expression and named, and
 * checks for any of those types also match it. StubBasedPsiElement<NamedStub> lets the element be
 * represented by an index stub that carries its name.
 */
public interface Variable extends PhpNamedElement, PhpReference, RWAccess, PhpExpression, 
        StubBasedPsiElement<NamedStub> {
    /**
     * Bare name of the pseudo-variable, for comparing with names stored without the dollar sign,
     * such as those in SUPERGLOBALS. Compare text that keeps the sign against $THIS instead, since
     * "$this".equals(THIS) is false. String equality is case-sensitive, so "This" matches neither
     * constant.
     */
    public static final String THIS = "this";
    /**
     * Name with the dollar sign, as $this is written in source text. In the table that follows,
     * each row pairs a function name with a zero-based argument position, so array_pop, whose only
     * parameter is the array, appears as {"array_pop", 0}, and a function with several listed
     * positions takes one row each, as array_multisort does for 0 to 3. Rows are Object arrays, so
     * row[0] must be cast to String and row[1] to Integer. Rows are in alphabetical order of name,
     * with indices ascending within a name.
     */
    public static final String $THIS = "$this";

    // fun name / num of argument
    public static final Object[][] STD_LIB_FUN_WITH_REF_ARGS = new Object[][]{
            {"array_multisort", 0},
            {"array_multisort", 1},
            {"array_multisort", 2},
            {"array_multisort", 3},
            {"array_pop", 0},
            {"array_push", 0},
            {"array_push", 1},
            {"array_push", 2},
            {"array_replace", 0},
            {"array_replace", 1},
            {"array_replace", 2},
            {"array_replace", 3},
            {"array_replace_recursive", 0},
            {"array_replace_recursive", 1},
            {"array_replace_recursive", 2},
            {"array_replace_recursive", 3},
            {"array_shift", 0},
            {"array_splice", 0},
            {"array_splice", 1},
            {"array_splice", 2},
            {"array_splice", 3},
            {"array_unshift", 0},
            {"array_unshift", 1},
            {"array_unshift", 2},
            {"array_walk", 0},
            {"array_walk", 1},
            {"array_walk", 2},
            {"array_walk_recursive", 0},
            {"array_walk_recursive", 1},
            {"array_walk_recursive", 2},
            {"arsort", 0},
            {"arsort", 1},
            {"asort", 0},
            {"asort", 1},
            {"call_user_method", 1},
            {"call_user_method", 2},
            {"call_user_method", 3},
            {"call_user_method_array", 1},
            {"call_user_method_array", 2},
            {"collator_asort", 1},
            {"collator_asort", 2},
            {"collator_sort", 1},
            {"collator_sort", 2},
            {"collator_sort_with_sort_keys", 1},
            {"collator_sort_with_sort_keys", 2},
            {"curl_multi_exec", 1},
            {"curl_multi_info_read", 1},
            {"current", 0},
            {"datefmt_localtime", 2},
            {"datefmt_parse", 2},
            {"dns_get_mx", 1},
            {"dns_get_mx", 2},
            {"dns_get_record", 2},
            {"dns_get_record", 3},
            {"each", 0},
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
            {"fsockopen", 4},
            {"ftp_alloc", 2},
            {"getimagesize", 1},
            {"getmxrr", 1},
            {"getmxrr", 2},
            {"gmp_clrbit", 0},
            {"gmp_clrbit", 1},
            {"gmp_setbit", 0},
            {"gmp_setbit", 1},
            {"gmp_setbit", 2},
            {"grapheme_extract", 4},
            {"headers_sent", 0},
            {"headers_sent", 1},
            {"idn_to_ascii", 1},
            {"idn_to_ascii", 2},
            {"idn_to_ascii", 3},
            {"idn_to_utf8", 1},
            {"idn_to_utf8", 2},
            {"idn_to_utf8", 3},
            {"is_callable", 2},
            {"key", 0},
            {"krsort", 0},
            {"krsort", 1},
            {"ksort", 0},
            {"ksort", 1},
            {"ldap_get_option", 2},
            {"ldap_parse_reference", 2},
            {"ldap_parse_result", 2},
            {"ldap_parse_result", 3},
            {"ldap_parse_result", 4},
            {"ldap_parse_result", 5},
            {"mb_convert_variables", 2},
            {"mb_convert_variables", 3},
            {"mb_parse_str", 1},
            {"mbereg", 2},
            {"mberegi", 2},
            {"msg_receive", 2},
            {"msg_receive", 3},
            {"msg_receive", 4},
            {"msg_receive", 5},
            {"msg_receive", 6},
            {"msg_receive", 7},
            {"msg_send", 5},
            {"mssql_bind", 2},
            {"mssql_bind", 3},
            {"mssql_bind", 4},
            {"mssql_bind", 5},
            {"mssql_bind", 6},
            {"mysqli_poll", 0},
            {"mysqli_poll", 1},
            {"mysqli_poll", 2},
            {"mysqli_poll", 3},
            {"mysqli_poll", 4},
            {"natcasesort", 0},
            {"natsort", 0},
            {"ncurses_color_content", 1},
            {"ncurses_color_content", 2},
            {"ncurses_color_content", 3},
            {"ncurses_pair_content", 1},
            {"ncurses_pair_content", 2},
            {"next", 0},
            {"numfmt_parse", 3},
            {"numfmt_parse_currency", 2},
            {"numfmt_parse_currency", 3},
            {"openssl_csr_export", 1},
            {"openssl_csr_export", 2},
            {"openssl_csr_new", 1},
            {"openssl_csr_new", 2},
            {"openssl_csr_new", 3},
            {"openssl_open", 1},
            {"openssl_open", 2},
            {"openssl_open", 3},
            {"openssl_pkcs12_export", 1},
            {"openssl_pkcs12_export", 2},
            {"openssl_pkcs12_export", 3},
            {"openssl_pkcs12_export", 4},
            {"openssl_pkcs12_read", 1},
            {"openssl_pkcs12_read", 2},
            {"openssl_pkey_export", 1},
            {"openssl_pkey_export", 2},
            {"openssl_pkey_export", 3},
            {"openssl_private_decrypt", 1},
            {"openssl_private_decrypt", 2},
            {"openssl_private_decrypt", 3},
            {"openssl_private_encrypt", 1},
            {"openssl_private_encrypt", 2},
            {"openssl_private_encrypt", 3},
            {"openssl_public_decrypt", 1},
            {"openssl_public_decrypt", 2},
            {"openssl_public_decrypt", 3},
            {"openssl_public_encrypt", 1},
            {"openssl_public_encrypt", 2},
            {"openssl_public_encrypt", 3},
            {"openssl_random_pseudo_bytes", 1},
            {"openssl_seal", 1},
            {"openssl_seal", 2},
            {"openssl_seal", 3},
            {"openssl_sign", 1},
            {"openssl_sign", 2},
            {"openssl_sign", 3},
            {"openssl_x509_export", 1},
            {"openssl_x509_export", 2},
            {"parse_str", 1},
            {"passthru", 1},
            {"pcntl_sigprocmask", 2},
            {"pcntl_sigtimedwait", 1},
            {"pcntl_sigtimedwait", 2},
            {"pcntl_sigtimedwait", 3},
            {"pcntl_sigwaitinfo", 1},
            {"pcntl_wait", 0},
            {"pcntl_wait", 1},
            {"pcntl_waitpid", 1},
            {"pcntl_waitpid", 2},
            {"pfsockopen", 2},
            {"pfsockopen", 3},
            {"pfsockopen", 4},
            {"pos", 0},
            {"preg_filter", 4},
            {"preg_match", 2},
            {"preg_match", 3},
            {"preg_match", 4},
            {"preg_match_all", 2},
            {"preg_match_all", 3},
            {"preg_match_all", 4},
            {"preg_replace", 4},
            {"preg_replace_callback", 4},
            {"prev", 0},
            {"proc_open", 2},
            {"proc_open", 3},
            {"proc_open", 4},
            {"proc_open", 5},
            {"reset", 0},
            {"rsort", 0},
            {"rsort", 1},
            {"settype", 0},
            {"settype", 1},
            {"shuffle", 0},
            {"similar_text", 2},
            {"socket_create_pair", 3},
            {"socket_getpeername", 1},
            {"socket_getpeername", 2},
            {"socket_getsockname", 1},
            {"socket_getsockname", 2},
            {"socket_recv", 1},
            {"socket_recv", 2},
            {"socket_recv", 3},
            {"socket_recvfrom", 1},
            {"socket_recvfrom", 2},
            {"socket_recvfrom", 3},
            {"socket_recvfrom", 4},
            {"socket_recvfrom", 5},
            {"socket_select", 0},
            {"socket_select", 1},
            {"socket_select", 2},
            {"socket_select", 3},
            {"socket_select", 4},
            {"sort", 0},
            {"sort", 1},
            {"sqlite_exec", 1},
            {"sqlite_factory", 2},
            {"sqlite_open", 2},
            {"sqlite_popen", 2},
            {"sqlite_query", 2},
            {"sqlite_unbuffered_query", 2},
            {"sscanf", 2},
            {"str_ireplace", 3},
            {"str_replace", 3},
            {"stream_select", 0},
            {"stream_select", 1},
            {"stream_select", 2},
            {"stream_select", 3},
            {"stream_select", 4},
            {"stream_socket_accept", 2},
            {"stream_socket_client", 1},
            {"stream_socket_client", 2},
            {"stream_socket_client", 3},
            {"stream_socket_client", 4},
            {"stream_socket_client", 5},
            {"stream_socket_recvfrom", 3},
            {"stream_socket_server", 1},
            {"stream_socket_server", 2},
            {"stream_socket_server", 3},
            {"stream_socket_server", 4},
            {"system", 1},
            {"uasort", 0},
            {"uasort", 1},
            {"uksort", 0},
            {"uksort", 1},
            {"usort", 0},
            {"usort", 1},
            {"xml_parse_into_struct", 2},
            {"xml_parse_into_struct", 3},
            {"xml_set_object", 1},
            {"xmlrpc_decode_request", 1},
            {"xmlrpc_decode_request", 2},
            {"xmlrpc_set_type", 0},
            {"xmlrpc_set_type", 1}
    };

    /**
     * Predefined variable names stored without the leading dollar sign, so a lookup must strip it
     * first: contains("_GET") is true but contains("$_GET") is false. Matching uses String equals
     * and hashCode, so it is case-sensitive and "_get" misses. The set is a single shared instance
     * built from the listed names, so any change to it changes the answer for every caller.
     */
    public static final Set<String> SUPERGLOBALS = new THashSet(Arrays.asList("GLOBALS", "_COOKIE", "_ENV", "_FILES", "_GET",
            "_POST", "_REQUEST", "_SERVER", "_SESSION", "http_response_header", "php_errormsg"));


    /**
     * ex $var = "value", stdLib_fun($$var)
     *
     * @return can resolve name of variable
     */
    public boolean canReadName();

    /**
     * global $foo; -> "global" is declaration
     * ex: static $foo;
     * ex: function p($foo){}
     * ex foreach ($foo as $bar)
     * ex list()
     *
     * @return is declaration of variable
     */
    public boolean isDeclarationGlobal();

    /**
     * ex: function p($foo){}
     * ex foreach ($foo as $bar)
     * ex list()
     */
    public boolean isDeclaration();

    /**
     * ex: foo = 2
     * ex: $foo[1] = 3
     * ex: function q(&$foo)
     */
    public boolean isWriteAccess(boolean recursive);

    /**
     * Shared filter telling whether a PSI element is a Variable, for any API that takes a
     * Condition<PsiElement>. Declaring it here hides the INSTANCEOF field inherited through
     * PhpExpression, so Variable.INSTANCEOF tests for Variable and not for PhpExpression.
     */
    public static final Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
        // Returns false for null, because instanceof is false for null, so callers need no
        // separate null check.
        public boolean value(PsiElement use) {
            // Matches any object implementing Variable, directly or through a subinterface, not
            // just one implementation class.
            return use instanceof Variable;
        }
    };
}
