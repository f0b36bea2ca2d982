<?php

// Declarations of PHP's zlib extension, as PHP 8.2.36's reflection gives them.

namespace {

function gzopen(string $filename, string $mode, int $use_include_path = 0) {}

function readgzfile(string $filename, int $use_include_path = 0): int|false {}

function zlib_encode(string $data, int $encoding, int $level = -1): string|false {}

function zlib_decode(string $data, int $max_length = 0): string|false {}

function gzdeflate(string $data, int $level = -1, int $encoding = -15): string|false {}

function gzencode(string $data, int $level = -1, int $encoding = 31): string|false {}

function gzcompress(string $data, int $level = -1, int $encoding = 15): string|false {}

function gzinflate(string $data, int $max_length = 0): string|false {}

function gzdecode(string $data, int $max_length = 0): string|false {}

function gzuncompress(string $data, int $max_length = 0): string|false {}

function gzwrite($stream, string $data, ?int $length = null): int|false {}

function gzputs($stream, string $data, ?int $length = null): int|false {}

function gzrewind($stream): bool {}

function gzclose($stream): bool {}

function gzeof($stream): bool {}

}
