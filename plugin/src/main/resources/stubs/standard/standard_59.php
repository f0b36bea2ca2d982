<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function stream_get_line($stream, int $length, string $ending = ''): string|false {}

function stream_resolve_include_path(string $filename): string|false {}

function stream_get_wrappers(): array {}

function stream_get_transports(): array {}

function stream_is_local($stream): bool {}

function stream_isatty($stream): bool {}

function stream_set_chunk_size($stream, int $size): int {}

function stream_set_timeout($stream, int $seconds, int $microseconds = 0): bool {}

function socket_set_timeout($stream, int $seconds, int $microseconds = 0): bool {}

function gettype(mixed $value): string {}

function get_debug_type(mixed $value): string {}

function settype(mixed &$var, string $type): bool {}

function intval(mixed $value, int $base = 10): int {}

function floatval(mixed $value): float {}

function doubleval(mixed $value): float {}

}
