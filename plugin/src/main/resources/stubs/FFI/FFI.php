<?php

// Declarations of PHP's FFI extension, as PHP 8.2.36's reflection gives them.

namespace {

final class FFI
{
    public const __BIGGEST_ALIGNMENT__ = 16;
    public static function cdef(string $code = '', ?string $lib = null): \FFI {}
    public static function load(string $filename): ?\FFI {}
    public static function scope(string $name): \FFI {}
    public static function new(\FFI\CType|string $type, bool $owned = true, bool $persistent = false): ?\FFI\CData {}
    public static function free(\FFI\CData &$ptr): void {}
    public static function cast(\FFI\CType|string $type, &$ptr): ?\FFI\CData {}
    public static function type(string $type): ?\FFI\CType {}
    public static function typeof(\FFI\CData &$ptr): \FFI\CType {}
    public static function arrayType(\FFI\CType $type, array $dimensions): \FFI\CType {}
    public static function addr(\FFI\CData &$ptr): \FFI\CData {}
    public static function sizeof(\FFI\CData|\FFI\CType &$ptr): int {}
    public static function alignof(\FFI\CData|\FFI\CType &$ptr): int {}
    public static function memcpy(\FFI\CData &$to, &$from, int $size): void {}
    public static function memcmp(&$ptr1, &$ptr2, int $size): int {}
    public static function memset(\FFI\CData &$ptr, int $value, int $size): void {}
    public static function string(\FFI\CData &$ptr, ?int $size = null): string {}
    public static function isNull(\FFI\CData &$ptr): bool {}
}

}
