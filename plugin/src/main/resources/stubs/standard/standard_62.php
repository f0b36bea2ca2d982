<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function stream_filter_register(string $filter_name, string $class): bool {}

function convert_uuencode(string $string): string {}

function convert_uudecode(string $string): string|false {}

function var_dump(mixed $value, mixed ...$values): void {}

function var_export(mixed $value, bool $return = false): ?string {}

function debug_zval_dump(mixed $value, mixed ...$values): void {}

function serialize(mixed $value): string {}

function unserialize(string $data, array $options = []): mixed {}

function memory_get_usage(bool $real_usage = false): int {}

function memory_get_peak_usage(bool $real_usage = false): int {}

function memory_reset_peak_usage(): void {}

function version_compare(string $version1, string $version2, ?string $operator = null): int|bool {}

function dl(string $extension_filename): bool {}

function cli_set_process_title(string $title): bool {}

function cli_get_process_title(): ?string {}

}
