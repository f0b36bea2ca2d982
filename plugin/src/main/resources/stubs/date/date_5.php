<?php

// Declarations of PHP's date extension, as PHP 8.2.36's reflection gives them.

namespace {

function date_default_timezone_set(string $timezoneId): bool {}

function date_default_timezone_get(): string {}

/** @deprecated */
#[\Deprecated]
function date_sunrise(int $timestamp, int $returnFormat = 1, ?float $latitude = null, ?float $longitude = null, ?float $zenith = null, ?float $utcOffset = null): string|int|float|false {}

/** @deprecated */
#[\Deprecated]
function date_sunset(int $timestamp, int $returnFormat = 1, ?float $latitude = null, ?float $longitude = null, ?float $zenith = null, ?float $utcOffset = null): string|int|float|false {}

function date_sun_info(int $timestamp, float $latitude, float $longitude): array {}

interface DateTimeInterface
{
    public const ATOM = 'Y-m-d\\TH:i:sP';
    public const COOKIE = 'l, d-M-Y H:i:s T';
    public const ISO8601 = 'Y-m-d\\TH:i:sO';
    public const ISO8601_EXPANDED = 'X-m-d\\TH:i:sP';
    public const RFC822 = 'D, d M y H:i:s O';
    public const RFC850 = 'l, d-M-y H:i:s T';
    public const RFC1036 = 'D, d M y H:i:s O';
    public const RFC1123 = 'D, d M Y H:i:s O';
    public const RFC7231 = 'D, d M Y H:i:s \\G\\M\\T';
    public const RFC2822 = 'D, d M Y H:i:s O';
    public const RFC3339 = 'Y-m-d\\TH:i:sP';
    public const RFC3339_EXTENDED = 'Y-m-d\\TH:i:s.vP';
    public const RSS = 'D, d M Y H:i:s O';
    public const W3C = 'Y-m-d\\TH:i:sP';
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(string $format): string;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimezone(): \DateTimeZone|false;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getOffset(): int;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimestamp(): int;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function diff(\DateTimeInterface $targetObject, bool $absolute = false): \DateInterval;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void;
    public function __serialize(): array;
    public function __unserialize(array $data): void;
}

class DateTime implements \DateTimeInterface
{
    public function __construct(string $datetime = 'now', ?\DateTimeZone $timezone = null) {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function __set_state(array $array): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromImmutable(\DateTimeImmutable $object): static {}
    public static function createFromInterface(\DateTimeInterface $object): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromFormat(string $format, string $datetime, ?\DateTimeZone $timezone = null): \DateTime|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getLastErrors(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(string $format): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function modify(string $modifier): \DateTime|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function add(\DateInterval $interval): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function sub(\DateInterval $interval): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimezone(): \DateTimeZone|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTimezone(\DateTimeZone $timezone): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getOffset(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTime(int $hour, int $minute, int $second = 0, int $microsecond = 0): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setDate(int $year, int $month, int $day): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setISODate(int $year, int $week, int $dayOfWeek = 1): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTimestamp(int $timestamp): \DateTime {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimestamp(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function diff(\DateTimeInterface $targetObject, bool $absolute = false): \DateInterval {}
}

class DateTimeImmutable implements \DateTimeInterface
{
    public function __construct(string $datetime = 'now', ?\DateTimeZone $timezone = null) {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function __set_state(array $array): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromFormat(string $format, string $datetime, ?\DateTimeZone $timezone = null): \DateTimeImmutable|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getLastErrors(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(string $format): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimezone(): \DateTimeZone|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getOffset(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimestamp(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function diff(\DateTimeInterface $targetObject, bool $absolute = false): \DateInterval {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function modify(string $modifier): \DateTimeImmutable|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function add(\DateInterval $interval): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function sub(\DateInterval $interval): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTimezone(\DateTimeZone $timezone): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTime(int $hour, int $minute, int $second = 0, int $microsecond = 0): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setDate(int $year, int $month, int $day): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setISODate(int $year, int $week, int $dayOfWeek = 1): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTimestamp(int $timestamp): \DateTimeImmutable {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromMutable(\DateTime $object): static {}
    public static function createFromInterface(\DateTimeInterface $object): \DateTimeImmutable {}
}

class DateTimeZone
{
    public const AFRICA = 1;
    public const AMERICA = 2;
    public const ANTARCTICA = 4;
    public const ARCTIC = 8;
    public const ASIA = 16;
    public const ATLANTIC = 32;
    public const AUSTRALIA = 64;
    public const EUROPE = 128;
    public const INDIAN = 256;
    public const PACIFIC = 512;
    public const UTC = 1024;
    public const ALL = 2047;
    public const ALL_WITH_BC = 4095;
    public const PER_COUNTRY = 4096;
    public function __construct(string $timezone) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getOffset(\DateTimeInterface $datetime): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTransitions(int $timestampBegin = -9223372036854775807-1, int $timestampEnd = 9223372036854775807): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLocation(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function listAbbreviations(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function listIdentifiers(int $timezoneGroup = 2047, ?string $countryCode = null): array {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function __set_state(array $array): \DateTimeZone {}
}

class DateInterval
{
    public int $y;
    public int $m;
    public int $d;
    public int $h;
    public int $i;
    public int $s;
    public float $f;
    public int $invert;
    public int|false $days;
    public function __construct(string $duration) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromDateString(string $datetime): \DateInterval|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(string $format): string {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function __set_state(array $array): \DateInterval {}
}

class DatePeriod implements \IteratorAggregate
{
    public const EXCLUDE_START_DATE = 1;
    public const INCLUDE_END_DATE = 2;
    public ?\DateTimeInterface $start;
    public ?\DateTimeInterface $current;
    public ?\DateTimeInterface $end;
    public ?\DateInterval $interval;
    public int $recurrences;
    public bool $include_start_date;
    public bool $include_end_date;
    public function __construct($start, $interval = null, $end = null, $options = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStartDate(): \DateTimeInterface {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getEndDate(): ?\DateTimeInterface {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDateInterval(): \DateInterval {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getRecurrences(): ?int {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function __set_state(array $array): \DatePeriod {}
    public function getIterator(): \Iterator {}
}

}
