<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function is_callable(mixed $value, bool $syntax_only = false, &$callable_name = null): bool {}

function is_iterable(mixed $value): bool {}

function is_countable(mixed $value): bool {}

function uniqid(string $prefix = '', bool $more_entropy = false): string {}

function parse_url(string $url, int $component = -1): array|string|int|false|null {}

function urlencode(string $string): string {}

function urldecode(string $string): string {}

function rawurlencode(string $string): string {}

function rawurldecode(string $string): string {}

function get_headers(string $url, bool $associative = false, $context = null): array|false {}

function stream_bucket_make_writeable($brigade): ?object {}

function stream_bucket_prepend($brigade, object $bucket): void {}

function stream_bucket_append($brigade, object $bucket): void {}

function stream_bucket_new($stream, string $buffer): object {}

function stream_get_filters(): array {}

}
