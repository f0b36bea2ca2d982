<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function datefmt_get_error_message(\IntlDateFormatter $formatter): string {}

function numfmt_create(string $locale, int $style, ?string $pattern = null): ?\NumberFormatter {}

function numfmt_format(\NumberFormatter $formatter, int|float $num, int $type = 0): string|false {}

function numfmt_parse(\NumberFormatter $formatter, string $string, int $type = 3, &$offset = null): int|float|false {}

function numfmt_format_currency(\NumberFormatter $formatter, float $amount, string $currency): string|false {}

function numfmt_parse_currency(\NumberFormatter $formatter, string $string, &$currency, &$offset = null): float|false {}

function numfmt_set_attribute(\NumberFormatter $formatter, int $attribute, int|float $value): bool {}

function numfmt_get_attribute(\NumberFormatter $formatter, int $attribute): int|float|false {}

function numfmt_set_text_attribute(\NumberFormatter $formatter, int $attribute, string $value): bool {}

function numfmt_get_text_attribute(\NumberFormatter $formatter, int $attribute): string|false {}

function numfmt_set_symbol(\NumberFormatter $formatter, int $symbol, string $value): bool {}

function numfmt_get_symbol(\NumberFormatter $formatter, int $symbol): string|false {}

function numfmt_set_pattern(\NumberFormatter $formatter, string $pattern): bool {}

function numfmt_get_pattern(\NumberFormatter $formatter): string|false {}

function numfmt_get_locale(\NumberFormatter $formatter, int $type = 0): string|false {}

}
