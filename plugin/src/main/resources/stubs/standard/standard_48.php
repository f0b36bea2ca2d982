<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function fdatasync($stream): bool {}

function fwrite($stream, string $data, ?int $length = null): int|false {}

function fputs($stream, string $data, ?int $length = null): int|false {}

function mkdir(string $directory, int $permissions = 511, bool $recursive = false, $context = null): bool {}

function rename(string $from, string $to, $context = null): bool {}

function copy(string $from, string $to, $context = null): bool {}

function tempnam(string $directory, string $prefix): string|false {}

function tmpfile() {}

function file(string $filename, int $flags = 0, $context = null): array|false {}

function file_get_contents(string $filename, bool $use_include_path = false, $context = null, int $offset = 0, ?int $length = null): string|false {}

function unlink(string $filename, $context = null): bool {}

function file_put_contents(string $filename, mixed $data, int $flags = 0, $context = null): int|false {}

function fputcsv($stream, array $fields, string $separator = ',', string $enclosure = '"', string $escape = '\\', string $eol = '
'): int|false {}

function fgetcsv($stream, ?int $length = null, string $separator = ',', string $enclosure = '"', string $escape = '\\'): array|false {}

function realpath(string $path): string|false {}

}
