<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

const OPENSSL_CIPHER_AES_256_CBC = 7;

const OPENSSL_KEYTYPE_RSA = 0;

const OPENSSL_KEYTYPE_DSA = 1;

const OPENSSL_KEYTYPE_DH = 2;

const OPENSSL_KEYTYPE_EC = 3;

const OPENSSL_RAW_DATA = 1;

const OPENSSL_ZERO_PADDING = 2;

const OPENSSL_DONT_ZERO_PAD_KEY = 4;

const OPENSSL_TLSEXT_SERVER_NAME = 1;

const OPENSSL_ENCODING_DER = 0;

const OPENSSL_ENCODING_SMIME = 1;

const OPENSSL_ENCODING_PEM = 2;

function openssl_x509_export_to_file(\OpenSSLCertificate|string $certificate, string $output_filename, bool $no_text = true): bool {}

function openssl_x509_export(\OpenSSLCertificate|string $certificate, &$output, bool $no_text = true): bool {}

function openssl_x509_fingerprint(\OpenSSLCertificate|string $certificate, string $digest_algo = 'sha1', bool $binary = false): string|false {}

}
