<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

const OPENSSL_ALGO_SHA512 = 9;

const OPENSSL_ALGO_RMD160 = 10;

const PKCS7_DETACHED = 64;

const PKCS7_TEXT = 1;

const PKCS7_NOINTERN = 16;

const PKCS7_NOVERIFY = 32;

const PKCS7_NOCHAIN = 8;

const PKCS7_NOCERTS = 2;

const PKCS7_NOATTR = 256;

const PKCS7_BINARY = 128;

const PKCS7_NOSIGS = 4;

const OPENSSL_CMS_DETACHED = 64;

const OPENSSL_CMS_TEXT = 1;

const OPENSSL_CMS_NOINTERN = 16;

const OPENSSL_CMS_NOVERIFY = 32;

}
