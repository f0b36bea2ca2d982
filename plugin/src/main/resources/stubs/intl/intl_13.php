<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function intlcal_before(\IntlCalendar $calendar, \IntlCalendar $other): bool {}

function intlcal_set(\IntlCalendar $calendar, int $year, int $month, int $dayOfMonth = null, int $hour = null, int $minute = null, int $second = null): bool {}

function intlcal_roll(\IntlCalendar $calendar, int $field, $value): bool {}

function intlcal_clear(\IntlCalendar $calendar, ?int $field = null): bool {}

function intlcal_field_difference(\IntlCalendar $calendar, float $timestamp, int $field): int|false {}

function intlcal_get_actual_maximum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_actual_minimum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_day_of_week_type(\IntlCalendar $calendar, int $dayOfWeek): int|false {}

function intlcal_get_first_day_of_week(\IntlCalendar $calendar): int|false {}

function intlcal_get_least_maximum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_greatest_minimum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_locale(\IntlCalendar $calendar, int $type): string|false {}

function intlcal_get_maximum(\IntlCalendar $calendar, int $field): int|false {}

function intlcal_get_minimal_days_in_first_week(\IntlCalendar $calendar): int|false {}

function intlcal_set_minimal_days_in_first_week(\IntlCalendar $calendar, int $days): bool {}

}
