<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

const U_IDNA_ERROR_LIMIT = 66569;

const U_STRINGPREP_PROHIBITED_ERROR = 66560;

const U_STRINGPREP_UNASSIGNED_ERROR = 66561;

const U_STRINGPREP_CHECK_BIDI_ERROR = 66562;

const U_ERROR_LIMIT = 66818;

function intlcal_create_instance($timezone = null, ?string $locale = null): ?\IntlCalendar {}

function intlcal_get_keyword_values_for_locale(string $keyword, string $locale, bool $onlyCommon): \IntlIterator|false {}

function intlcal_get_now(): float {}

function intlcal_get_available_locales(): array {}

function intlcal_get(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_time(\IntlCalendar $calendar): float|false {}

function intlcal_set_time(\IntlCalendar $calendar, float $timestamp): bool {}

function intlcal_add(\IntlCalendar $calendar, int $field, int $value): bool {}

function intlcal_set_time_zone(\IntlCalendar $calendar, $timezone): bool {}

function intlcal_after(\IntlCalendar $calendar, \IntlCalendar $other): bool {}

}
