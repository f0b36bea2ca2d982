<?php

// Declarations of PHP's hash extension, as PHP 8.2.36's reflection gives them.

namespace {

const MHASH_FNV1A64 = 32;

const MHASH_JOAAT = 33;

const MHASH_CRC32C = 34;

const MHASH_MURMUR3A = 35;

const MHASH_MURMUR3C = 36;

const MHASH_MURMUR3F = 37;

const MHASH_XXH32 = 38;

const MHASH_XXH64 = 39;

const MHASH_XXH3 = 40;

const MHASH_XXH128 = 41;

function hash(string $algo, string $data, bool $binary = false, array $options = []): string {}

function hash_file(string $algo, string $filename, bool $binary = false, array $options = []): string|false {}

function hash_hmac(string $algo, string $data, string $key, bool $binary = false): string {}

function hash_hmac_file(string $algo, string $filename, string $key, bool $binary = false): string|false {}

function hash_init(string $algo, int $flags = 0, string $key = '', array $options = []): \HashContext {}

}
