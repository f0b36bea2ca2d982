<?php

// Declarations of PHP's openssl extension, as PHP 8.2.36's reflection gives them.

namespace {

function openssl_get_md_methods(bool $aliases = false): array {}

function openssl_get_cipher_methods(bool $aliases = false): array {}

function openssl_get_curve_names(): array|false {}

function openssl_digest(string $data, string $digest_algo, bool $binary = false): string|false {}

function openssl_encrypt(string $data, string $cipher_algo, string $passphrase, int $options = 0, string $iv = '', &$tag = null, string $aad = '', int $tag_length = 16): string|false {}

function openssl_decrypt(string $data, string $cipher_algo, string $passphrase, int $options = 0, string $iv = '', ?string $tag = null, string $aad = ''): string|false {}

function openssl_cipher_iv_length(string $cipher_algo): int|false {}

function openssl_cipher_key_length(string $cipher_algo): int|false {}

function openssl_dh_compute_key(string $public_key, \OpenSSLAsymmetricKey $private_key): string|false {}

function openssl_pkey_derive($public_key, $private_key, int $key_length = 0): string|false {}

function openssl_random_pseudo_bytes(int $length, &$strong_result = null): string {}

function openssl_spki_new(\OpenSSLAsymmetricKey $private_key, string $challenge, int $digest_algo = 2): string|false {}

function openssl_spki_verify(string $spki): bool {}

function openssl_spki_export(string $spki): string|false {}

function openssl_spki_export_challenge(string $spki): string|false {}

}
