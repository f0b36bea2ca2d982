<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

function openssl_pkcs7_read(string $data, &$certificates): bool {}

function openssl_cms_verify(string $input_filename, int $flags = 0, ?string $certificates = null, array $ca_info = [], ?string $untrusted_certificates_filename = null, ?string $content = null, ?string $pk7 = null, ?string $sigfile = null, int $encoding = 1): bool {}

function openssl_cms_encrypt(string $input_filename, string $output_filename, $certificate, ?array $headers, int $flags = 0, int $encoding = 1, int $cipher_algo = 5): bool {}

function openssl_cms_sign(string $input_filename, string $output_filename, \OpenSSLCertificate|string $certificate, $private_key, ?array $headers, int $flags = 0, int $encoding = 1, ?string $untrusted_certificates_filename = null): bool {}

function openssl_cms_decrypt(string $input_filename, string $output_filename, $certificate, $private_key = null, int $encoding = 1): bool {}

function openssl_cms_read(string $input_filename, &$certificates): bool {}

function openssl_private_encrypt(string $data, &$encrypted_data, $private_key, int $padding = 1): bool {}

function openssl_private_decrypt(string $data, &$decrypted_data, $private_key, int $padding = 1): bool {}

function openssl_public_encrypt(string $data, &$encrypted_data, $public_key, int $padding = 1): bool {}

function openssl_public_decrypt(string $data, &$decrypted_data, $public_key, int $padding = 1): bool {}

function openssl_error_string(): string|false {}

function openssl_sign(string $data, &$signature, $private_key, string|int $algorithm = 1): bool {}

function openssl_verify(string $data, string $signature, $public_key, string|int $algorithm = 1): int|false {}

function openssl_seal(string $data, &$sealed_data, &$encrypted_keys, array $public_key, string $cipher_algo, &$iv = null): int|false {}

function openssl_open(string $data, &$output, string $encrypted_key, $private_key, string $cipher_algo, ?string $iv = null): bool {}

}
