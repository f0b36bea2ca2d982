<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function locale_accept_from_http(string $header): string|false {}

function msgfmt_create(string $locale, string $pattern): ?\MessageFormatter {}

function msgfmt_format(\MessageFormatter $formatter, array $values): string|false {}

function msgfmt_format_message(string $locale, string $pattern, array $values): string|false {}

function msgfmt_parse(\MessageFormatter $formatter, string $string): array|false {}

function msgfmt_parse_message(string $locale, string $pattern, string $message): array|false {}

function msgfmt_set_pattern(\MessageFormatter $formatter, string $pattern): bool {}

function msgfmt_get_pattern(\MessageFormatter $formatter): string|false {}

function msgfmt_get_locale(\MessageFormatter $formatter): string {}

function msgfmt_get_error_code(\MessageFormatter $formatter): int {}

function msgfmt_get_error_message(\MessageFormatter $formatter): string {}

function normalizer_normalize(string $string, int $form = 16): string|false {}

function normalizer_is_normalized(string $string, int $form = 16): bool {}

function normalizer_get_raw_decomposition(string $string, int $form = 16): ?string {}

function resourcebundle_create(?string $locale, ?string $bundle, bool $fallback = true): ?\ResourceBundle {}

}
