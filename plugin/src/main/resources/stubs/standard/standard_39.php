<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function getmypid(): int|false {}

function getmyinode(): int|false {}

function getlastmod(): int|false {}

function sha1(string $string, bool $binary = false): string {}

function sha1_file(string $filename, bool $binary = false): string|false {}

function openlog(string $prefix, int $flags, int $facility): true {}

function closelog(): true {}

function syslog(int $priority, string $message): true {}

function inet_ntop(string $ip): string|false {}

function inet_pton(string $ip): string|false {}

function metaphone(string $string, int $max_phonemes = 0): string {}

function header(string $header, bool $replace = true, int $response_code = 0): void {}

function header_remove(?string $name = null): void {}

function setrawcookie(string $name, string $value = '', array|int $expires_or_options = 0, string $path = '', string $domain = '', bool $secure = false, bool $httponly = false): bool {}

function setcookie(string $name, string $value = '', array|int $expires_or_options = 0, string $path = '', string $domain = '', bool $secure = false, bool $httponly = false): bool {}

}
