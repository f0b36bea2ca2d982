<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function http_response_code(int $response_code = 0): int|bool {}

function headers_sent(&$filename = null, &$line = null): bool {}

function headers_list(): array {}

function htmlspecialchars(string $string, int $flags = 11, ?string $encoding = null, bool $double_encode = true): string {}

function htmlspecialchars_decode(string $string, int $flags = 11): string {}

function html_entity_decode(string $string, int $flags = 11, ?string $encoding = null): string {}

function htmlentities(string $string, int $flags = 11, ?string $encoding = null, bool $double_encode = true): string {}

function get_html_translation_table(int $table = 0, int $flags = 11, string $encoding = 'UTF-8'): array {}

function assert(mixed $assertion, \Throwable|string|null $description = null): bool {}

function assert_options(int $option, mixed $value = null): mixed {}

function bin2hex(string $string): string {}

function hex2bin(string $string): string|false {}

function strspn(string $string, string $characters, int $offset = 0, ?int $length = null): int {}

function strcspn(string $string, string $characters, int $offset = 0, ?int $length = null): int {}

function nl_langinfo(int $item): string|false {}

}
