<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function array_key_exists($key, array $array): bool {}

function key_exists($key, array $array): bool {}

function array_chunk(array $array, int $length, bool $preserve_keys = false): array {}

function array_combine(array $keys, array $values): array {}

function array_is_list(array $array): bool {}

function base64_encode(string $string): string {}

function base64_decode(string $string, bool $strict = false): string|false {}

function constant(string $name): mixed {}

function ip2long(string $ip): int|false {}

function long2ip(int $ip): string|false {}

function getenv(?string $name = null, bool $local_only = false): array|string|false {}

function putenv(string $assignment): bool {}

function getopt(string $short_options, array $long_options = [], &$rest_index = null): array|false {}

function flush(): void {}

function sleep(int $seconds): int {}

}
