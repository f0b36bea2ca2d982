<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function collator_sort(\Collator $object, array &$array, int $flags = 0): bool {}

function collator_sort_with_sort_keys(\Collator $object, array &$array): bool {}

function collator_asort(\Collator $object, array &$array, int $flags = 0): bool {}

function collator_get_locale(\Collator $object, int $type): string|false {}

function collator_get_error_code(\Collator $object): int|false {}

function collator_get_error_message(\Collator $object): string|false {}

function collator_get_sort_key(\Collator $object, string $string): string|false {}

function intl_get_error_code(): int {}

function intl_get_error_message(): string {}

function intl_is_failure(int $errorCode): bool {}

function intl_error_name(int $errorCode): string {}

function datefmt_create(?string $locale, int $dateType = 0, int $timeType = 0, $timezone = null, \IntlCalendar|int|null $calendar = null, ?string $pattern = null): ?\IntlDateFormatter {}

function datefmt_get_datetype(\IntlDateFormatter $formatter): int|false {}

function datefmt_get_timetype(\IntlDateFormatter $formatter): int|false {}

function datefmt_get_calendar(\IntlDateFormatter $formatter): int|false {}

}
