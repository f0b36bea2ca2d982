<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

const OPENSSL_VERSION_TEXT = 'OpenSSL 3.0.22 25 Aug 2026';

const OPENSSL_VERSION_NUMBER = 805306720;

const X509_PURPOSE_SSL_CLIENT = 1;

const X509_PURPOSE_SSL_SERVER = 2;

const X509_PURPOSE_NS_SSL_SERVER = 3;

const X509_PURPOSE_SMIME_SIGN = 4;

const X509_PURPOSE_SMIME_ENCRYPT = 5;

const X509_PURPOSE_CRL_SIGN = 6;

const X509_PURPOSE_ANY = 7;

const OPENSSL_ALGO_SHA1 = 1;

const OPENSSL_ALGO_MD5 = 2;

const OPENSSL_ALGO_MD4 = 3;

const OPENSSL_ALGO_SHA224 = 6;

const OPENSSL_ALGO_SHA256 = 7;

const OPENSSL_ALGO_SHA384 = 8;

}
