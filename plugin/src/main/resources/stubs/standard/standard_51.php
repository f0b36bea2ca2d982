<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function diskfreespace(string $directory): float|false {}

function realpath_cache_get(): array {}

function realpath_cache_size(): int {}

function sprintf(string $format, mixed ...$values): string {}

function printf(string $format, mixed ...$values): int {}

function vprintf(string $format, array $values): int {}

function vsprintf(string $format, array $values): string {}

function fprintf($stream, string $format, mixed ...$values): int {}

function vfprintf($stream, string $format, array $values): int {}

function fsockopen(string $hostname, int $port = -1, &$error_code = null, &$error_message = null, ?float $timeout = null) {}

function pfsockopen(string $hostname, int $port = -1, &$error_code = null, &$error_message = null, ?float $timeout = null) {}

function http_build_query(object|array $data, string $numeric_prefix = '', ?string $arg_separator = null, int $encoding_type = 1): string {}

function image_type_to_mime_type(int $image_type): string {}

function image_type_to_extension(int $image_type, bool $include_dot = true): string|false {}

function getimagesize(string $filename, &$image_info = null): array|false {}

}
