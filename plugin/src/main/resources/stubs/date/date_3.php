<?php

// Declarations of PHP's date extension, as PHP 8.2.36's reflection gives them.

namespace {

function date_create_immutable(string $datetime = 'now', ?\DateTimeZone $timezone = null): \DateTimeImmutable|false {}

function date_create_from_format(string $format, string $datetime, ?\DateTimeZone $timezone = null): \DateTime|false {}

function date_create_immutable_from_format(string $format, string $datetime, ?\DateTimeZone $timezone = null): \DateTimeImmutable|false {}

function date_parse(string $datetime): array {}

function date_parse_from_format(string $format, string $datetime): array {}

function date_get_last_errors(): array|false {}

function date_format(\DateTimeInterface $object, string $format): string {}

function date_modify(\DateTime $object, string $modifier): \DateTime|false {}

function date_add(\DateTime $object, \DateInterval $interval): \DateTime {}

function date_sub(\DateTime $object, \DateInterval $interval): \DateTime {}

function date_timezone_get(\DateTimeInterface $object): \DateTimeZone|false {}

function date_timezone_set(\DateTime $object, \DateTimeZone $timezone): \DateTime {}

function date_offset_get(\DateTimeInterface $object): int {}

function date_diff(\DateTimeInterface $baseObject, \DateTimeInterface $targetObject, bool $absolute = false): \DateInterval {}

function date_time_set(\DateTime $object, int $hour, int $minute, int $second = 0, int $microsecond = 0): \DateTime {}

}
