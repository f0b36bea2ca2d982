<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function datefmt_set_calendar(\IntlDateFormatter $formatter, \IntlCalendar|int|null $calendar): bool {}

function datefmt_get_timezone_id(\IntlDateFormatter $formatter): string|false {}

function datefmt_get_calendar_object(\IntlDateFormatter $formatter): \IntlCalendar|false|null {}

function datefmt_get_timezone(\IntlDateFormatter $formatter): \IntlTimeZone|false {}

function datefmt_set_timezone(\IntlDateFormatter $formatter, $timezone): ?bool {}

function datefmt_set_pattern(\IntlDateFormatter $formatter, string $pattern): bool {}

function datefmt_get_pattern(\IntlDateFormatter $formatter): string|false {}

function datefmt_get_locale(\IntlDateFormatter $formatter, int $type = 0): string|false {}

function datefmt_set_lenient(\IntlDateFormatter $formatter, bool $lenient): void {}

function datefmt_is_lenient(\IntlDateFormatter $formatter): bool {}

function datefmt_format(\IntlDateFormatter $formatter, $datetime): string|false {}

function datefmt_format_object($datetime, $format = null, ?string $locale = null): string|false {}

function datefmt_parse(\IntlDateFormatter $formatter, string $string, &$offset = null): int|float|false {}

function datefmt_localtime(\IntlDateFormatter $formatter, string $string, &$offset = null): array|false {}

function datefmt_get_error_code(\IntlDateFormatter $formatter): int {}

}
