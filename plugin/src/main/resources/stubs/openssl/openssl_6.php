<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

function openssl_pkey_new(?array $options = null): \OpenSSLAsymmetricKey|false {}

function openssl_pkey_export_to_file($key, string $output_filename, ?string $passphrase = null, ?array $options = null): bool {}

function openssl_pkey_export($key, &$output, ?string $passphrase = null, ?array $options = null): bool {}

function openssl_pkey_get_public($public_key): \OpenSSLAsymmetricKey|false {}

function openssl_get_publickey($public_key): \OpenSSLAsymmetricKey|false {}

/** @deprecated */
#[\Deprecated]
function openssl_pkey_free(\OpenSSLAsymmetricKey $key): void {}

/** @deprecated */
#[\Deprecated]
function openssl_free_key(\OpenSSLAsymmetricKey $key): void {}

function openssl_pkey_get_private($private_key, ?string $passphrase = null): \OpenSSLAsymmetricKey|false {}

function openssl_get_privatekey($private_key, ?string $passphrase = null): \OpenSSLAsymmetricKey|false {}

function openssl_pkey_get_details(\OpenSSLAsymmetricKey $key): array|false {}

function openssl_pbkdf2(string $password, string $salt, int $key_length, int $iterations, string $digest_algo = 'sha1'): string|false {}

function openssl_pkcs7_verify(string $input_filename, int $flags, ?string $signers_certificates_filename = null, array $ca_info = [], ?string $untrusted_certificates_filename = null, ?string $content = null, ?string $output_filename = null): int|bool {}

function openssl_pkcs7_encrypt(string $input_filename, string $output_filename, $certificate, ?array $headers, int $flags = 0, int $cipher_algo = 5): bool {}

function openssl_pkcs7_sign(string $input_filename, string $output_filename, \OpenSSLCertificate|string $certificate, $private_key, ?array $headers, int $flags = 64, ?string $untrusted_certificates_filename = null): bool {}

function openssl_pkcs7_decrypt(string $input_filename, string $output_filename, $certificate, $private_key = null): bool {}

}
