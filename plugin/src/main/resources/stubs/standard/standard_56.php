<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function getrusage(int $mode = 0): array|false {}

function pack(string $format, mixed ...$values): string {}

function unpack(string $format, string $string, int $offset = 0): array|false {}

function password_get_info(string $hash): array {}

function password_hash(string $password, string|int|null $algo, array $options = []): string {}

function password_needs_rehash(string $hash, string|int|null $algo, array $options = []): bool {}

function password_verify(string $password, string $hash): bool {}

function password_algos(): array {}

function proc_open(array|string $command, array $descriptor_spec, &$pipes, ?string $cwd = null, ?array $env_vars = null, ?array $options = null) {}

function proc_close($process): int {}

function proc_terminate($process, int $signal = 15): bool {}

function proc_get_status($process): array {}

function quoted_printable_decode(string $string): string {}

function quoted_printable_encode(string $string): string {}

function soundex(string $string): string {}

}
