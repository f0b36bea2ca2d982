<?php

// Declarations of PHP's hash extension, as PHP 8.2.36's reflection gives them.

namespace {

function hash_update(\HashContext $context, string $data): bool {}

function hash_update_stream(\HashContext $context, $stream, int $length = -1): int {}

function hash_update_file(\HashContext $context, string $filename, $stream_context = null): bool {}

function hash_final(\HashContext $context, bool $binary = false): string {}

function hash_copy(\HashContext $context): \HashContext {}

function hash_algos(): array {}

function hash_hmac_algos(): array {}

function hash_pbkdf2(string $algo, string $password, string $salt, int $iterations, int $length = 0, bool $binary = false, array $options = []): string {}

function hash_equals(string $known_string, string $user_string): bool {}

function hash_hkdf(string $algo, string $key, int $length = 0, string $info = '', string $salt = ''): string {}

/** @deprecated */
#[\Deprecated]
function mhash_get_block_size(int $algo): int|false {}

/** @deprecated */
#[\Deprecated]
function mhash_get_hash_name(int $algo): string|false {}

/** @deprecated */
#[\Deprecated]
function mhash_keygen_s2k(int $algo, string $password, string $salt, int $length): string|false {}

/** @deprecated */
#[\Deprecated]
function mhash_count(): int {}

/** @deprecated */
#[\Deprecated]
function mhash(int $algo, string $data, ?string $key = null): string|false {}

}
