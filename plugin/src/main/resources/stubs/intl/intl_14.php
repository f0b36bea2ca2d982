<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function intlcal_get_minimum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_time_zone(\IntlCalendar $calendar): \IntlTimeZone|false {}

function intlcal_get_type(\IntlCalendar $calendar): string {}

function intlcal_get_weekend_transition(\IntlCalendar $calendar, int $dayOfWeek): int|false {}

function intlcal_in_daylight_time(\IntlCalendar $calendar): bool {}

function intlcal_is_lenient(\IntlCalendar $calendar): bool {}

function intlcal_is_set(\IntlCalendar $calendar, int $field): bool {}

function intlcal_is_equivalent_to(\IntlCalendar $calendar, \IntlCalendar $other): bool {}

function intlcal_is_weekend(\IntlCalendar $calendar, ?float $timestamp = null): bool {}

function intlcal_set_first_day_of_week(\IntlCalendar $calendar, int $dayOfWeek): bool {}

function intlcal_set_lenient(\IntlCalendar $calendar, bool $lenient): bool {}

function intlcal_get_repeated_wall_time_option(\IntlCalendar $calendar): int {}

function intlcal_equals(\IntlCalendar $calendar, \IntlCalendar $other): bool {}

function intlcal_get_skipped_wall_time_option(\IntlCalendar $calendar): int {}

function intlcal_set_repeated_wall_time_option(\IntlCalendar $calendar, int $option): bool {}

}
