<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function umask(?int $mask = null): int {}

function fclose($stream): bool {}

function feof($stream): bool {}

function fgetc($stream): string|false {}

function fgets($stream, ?int $length = null): string|false {}

function fread($stream, int $length): string|false {}

function fopen(string $filename, string $mode, bool $use_include_path = false, $context = null) {}

function fscanf($stream, string $format, mixed &...$vars): array|int|false|null {}

function fpassthru($stream): int {}

function ftruncate($stream, int $size): bool {}

function fstat($stream): array|false {}

function fseek($stream, int $offset, int $whence = 0): int {}

function ftell($stream): int|false {}

function fflush($stream): bool {}

function fsync($stream): bool {}

}
