<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function transliterator_create_from_rules(string $rules, int $direction = 0): ?\Transliterator {}

function transliterator_list_ids(): array|false {}

function transliterator_create_inverse(\Transliterator $transliterator): ?\Transliterator {}

function transliterator_transliterate(\Transliterator|string $transliterator, string $string, int $start = 0, int $end = -1): string|false {}

function transliterator_get_error_code(\Transliterator $transliterator): int|false {}

function transliterator_get_error_message(\Transliterator $transliterator): string|false {}

class Collator
{
    public const DEFAULT_VALUE = -1;
    public const PRIMARY = 0;
    public const SECONDARY = 1;
    public const TERTIARY = 2;
    public const DEFAULT_STRENGTH = 2;
    public const QUATERNARY = 3;
    public const IDENTICAL = 15;
    public const OFF = 16;
    public const ON = 17;
    public const SHIFTED = 20;
    public const NON_IGNORABLE = 21;
    public const LOWER_FIRST = 24;
    public const UPPER_FIRST = 25;
    public const FRENCH_COLLATION = 0;
    public const ALTERNATE_HANDLING = 1;
    public const CASE_FIRST = 2;
    public const CASE_LEVEL = 3;
    public const NORMALIZATION_MODE = 4;
    public const STRENGTH = 5;
    public const HIRAGANA_QUATERNARY_MODE = 6;
    public const NUMERIC_COLLATION = 7;
    public const SORT_REGULAR = 0;
    public const SORT_STRING = 1;
    public const SORT_NUMERIC = 2;
    public function __construct(string $locale) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(string $locale): ?\Collator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compare(string $string1, string $string2): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function sort(array &$array, int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function sortWithSortKeys(array &$array): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function asort(array &$array, int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttribute(int $attribute): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAttribute(int $attribute, int $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStrength(): int {}
    public function setStrength(int $strength) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLocale(int $type): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSortKey(string $string): string|false {}
}

class NumberFormatter
{
    public const PATTERN_DECIMAL = 0;
    public const DECIMAL = 1;
    public const CURRENCY = 2;
    public const PERCENT = 3;
    public const SCIENTIFIC = 4;
    public const SPELLOUT = 5;
    public const ORDINAL = 6;
    public const DURATION = 7;
    public const PATTERN_RULEBASED = 9;
    public const IGNORE = 0;
    public const CURRENCY_ACCOUNTING = 12;
    public const DEFAULT_STYLE = 1;
    public const ROUND_CEILING = 0;
    public const ROUND_FLOOR = 1;
    public const ROUND_DOWN = 2;
    public const ROUND_UP = 3;
    public const ROUND_HALFEVEN = 4;
    public const ROUND_HALFDOWN = 5;
    public const ROUND_HALFUP = 6;
    public const PAD_BEFORE_PREFIX = 0;
    public const PAD_AFTER_PREFIX = 1;
    public const PAD_BEFORE_SUFFIX = 2;
    public const PAD_AFTER_SUFFIX = 3;
    public const PARSE_INT_ONLY = 0;
    public const GROUPING_USED = 1;
    public const DECIMAL_ALWAYS_SHOWN = 2;
    public const MAX_INTEGER_DIGITS = 3;
    public const MIN_INTEGER_DIGITS = 4;
    public const INTEGER_DIGITS = 5;
    public const MAX_FRACTION_DIGITS = 6;
    public const MIN_FRACTION_DIGITS = 7;
    public const FRACTION_DIGITS = 8;
    public const MULTIPLIER = 9;
    public const GROUPING_SIZE = 10;
    public const ROUNDING_MODE = 11;
    public const ROUNDING_INCREMENT = 12;
    public const FORMAT_WIDTH = 13;
    public const PADDING_POSITION = 14;
    public const SECONDARY_GROUPING_SIZE = 15;
    public const SIGNIFICANT_DIGITS_USED = 16;
    public const MIN_SIGNIFICANT_DIGITS = 17;
    public const MAX_SIGNIFICANT_DIGITS = 18;
    public const LENIENT_PARSE = 19;
    public const POSITIVE_PREFIX = 0;
    public const POSITIVE_SUFFIX = 1;
    public const NEGATIVE_PREFIX = 2;
    public const NEGATIVE_SUFFIX = 3;
    public const PADDING_CHARACTER = 4;
    public const CURRENCY_CODE = 5;
    public const DEFAULT_RULESET = 6;
    public const PUBLIC_RULESETS = 7;
    public const DECIMAL_SEPARATOR_SYMBOL = 0;
    public const GROUPING_SEPARATOR_SYMBOL = 1;
    public const PATTERN_SEPARATOR_SYMBOL = 2;
    public const PERCENT_SYMBOL = 3;
    public const ZERO_DIGIT_SYMBOL = 4;
    public const DIGIT_SYMBOL = 5;
    public const MINUS_SIGN_SYMBOL = 6;
    public const PLUS_SIGN_SYMBOL = 7;
    public const CURRENCY_SYMBOL = 8;
    public const INTL_CURRENCY_SYMBOL = 9;
    public const MONETARY_SEPARATOR_SYMBOL = 10;
    public const EXPONENTIAL_SYMBOL = 11;
    public const PERMILL_SYMBOL = 12;
    public const PAD_ESCAPE_SYMBOL = 13;
    public const INFINITY_SYMBOL = 14;
    public const NAN_SYMBOL = 15;
    public const SIGNIFICANT_DIGIT_SYMBOL = 16;
    public const MONETARY_GROUPING_SEPARATOR_SYMBOL = 17;
    public const TYPE_DEFAULT = 0;
    public const TYPE_INT32 = 1;
    public const TYPE_INT64 = 2;
    public const TYPE_DOUBLE = 3;
    public const TYPE_CURRENCY = 4;
    public function __construct(string $locale, int $style, ?string $pattern = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(string $locale, int $style, ?string $pattern = null): ?\NumberFormatter {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(int|float $num, int $type = 0): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function parse(string $string, int $type = 3, &$offset = null): int|float|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function formatCurrency(float $amount, string $currency): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function parseCurrency(string $string, &$currency, &$offset = null): float|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAttribute(int $attribute, int|float $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttribute(int $attribute): int|float|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTextAttribute(int $attribute, string $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTextAttribute(int $attribute): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setSymbol(int $symbol, string $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSymbol(int $symbol): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPattern(string $pattern): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPattern(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLocale(int $type = 0): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string {}
}

class Normalizer
{
    public const FORM_D = 4;
    public const NFD = 4;
    public const FORM_KD = 8;
    public const NFKD = 8;
    public const FORM_C = 16;
    public const NFC = 16;
    public const FORM_KC = 32;
    public const NFKC = 32;
    public const FORM_KC_CF = 48;
    public const NFKC_CF = 48;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function normalize(string $string, int $form = 16): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function isNormalized(string $string, int $form = 16): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getRawDecomposition(string $string, int $form = 16): ?string {}
}

class Locale
{
    public const ACTUAL_LOCALE = 0;
    public const VALID_LOCALE = 1;
    public const DEFAULT_LOCALE = null;
    public const LANG_TAG = 'language';
    public const EXTLANG_TAG = 'extlang';
    public const SCRIPT_TAG = 'script';
    public const REGION_TAG = 'region';
    public const VARIANT_TAG = 'variant';
    public const GRANDFATHERED_LANG_TAG = 'grandfathered';
    public const PRIVATE_TAG = 'private';
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDefault(): string {}
    public static function setDefault(string $locale) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getPrimaryLanguage(string $locale): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getScript(string $locale): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getRegion(string $locale): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getKeywords(string $locale): array|false|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDisplayScript(string $locale, ?string $displayLocale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDisplayRegion(string $locale, ?string $displayLocale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDisplayName(string $locale, ?string $displayLocale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDisplayLanguage(string $locale, ?string $displayLocale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getDisplayVariant(string $locale, ?string $displayLocale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function composeLocale(array $subtags): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function parseLocale(string $locale): ?array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getAllVariants(string $locale): ?array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function filterMatches(string $languageTag, string $locale, bool $canonicalize = false): ?bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function lookup(array $languageTag, string $locale, bool $canonicalize = false, ?string $defaultLocale = null): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function canonicalize(string $locale): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function acceptFromHttp(string $header): string|false {}
}

class MessageFormatter
{
    public function __construct(string $locale, string $pattern) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(string $locale, string $pattern): ?\MessageFormatter {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format(array $values): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function formatMessage(string $locale, string $pattern, array $values): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function parse(string $string): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function parseMessage(string $locale, string $pattern, string $message): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPattern(string $pattern): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPattern(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLocale(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string {}
}

class IntlDateFormatter
{
    public const FULL = 0;
    public const LONG = 1;
    public const MEDIUM = 2;
    public const SHORT = 3;
    public const NONE = -1;
    public const RELATIVE_FULL = 128;
    public const RELATIVE_LONG = 129;
    public const RELATIVE_MEDIUM = 130;
    public const RELATIVE_SHORT = 131;
    public const GREGORIAN = 1;
    public const TRADITIONAL = 0;
    public function __construct(?string $locale, int $dateType = 0, int $timeType = 0, $timezone = null, $calendar = null, ?string $pattern = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(?string $locale, int $dateType = 0, int $timeType = 0, $timezone = null, \IntlCalendar|int|null $calendar = null, ?string $pattern = null): ?\IntlDateFormatter {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDateType(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimeType(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCalendar(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setCalendar(\IntlCalendar|int|null $calendar): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimeZoneId(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCalendarObject(): \IntlCalendar|false|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTimeZone(): \IntlTimeZone|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setTimeZone($timezone): ?bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPattern(string $pattern): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPattern(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLocale(int $type = 0): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setLenient(bool $lenient): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isLenient(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function format($datetime): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function formatObject($datetime, $format = null, ?string $locale = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function parse(string $string, &$offset = null): int|float|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function localtime(string $string, &$offset = null): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string {}
}

class IntlDatePatternGenerator
{
    public function __construct(?string $locale = null) {}
    public static function create(?string $locale = null): ?\IntlDatePatternGenerator {}
    public function getBestPattern(string $skeleton): string|false {}
}

class ResourceBundle implements \IteratorAggregate, \Countable
{
    public function __construct(?string $locale, ?string $bundle, bool $fallback = true) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(?string $locale, ?string $bundle, bool $fallback = true): ?\ResourceBundle {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function get($index, bool $fallback = true): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getLocales(string $bundle): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string {}
    public function getIterator(): \Iterator {}
}

class Transliterator
{
    public const FORWARD = 0;
    public const REVERSE = 1;
    public readonly string $id;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function create(string $id, int $direction = 0): ?\Transliterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function createFromRules(string $rules, int $direction = 0): ?\Transliterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function createInverse(): ?\Transliterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function listIDs(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function transliterate(string $string, int $start = 0, int $end = -1): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorCode(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getErrorMessage(): string|false {}
}

}
