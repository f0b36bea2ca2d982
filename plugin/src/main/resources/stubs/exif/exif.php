<?php

// Declarations of PHP's exif extension, as PHP 8.2.36's reflection gives them.

namespace {

const EXIF_USE_MBSTRING = 1;

function exif_tagname(int $index): string|false {}

function exif_read_data($file, ?string $required_sections = null, bool $as_arrays = false, bool $read_thumbnail = false): array|false {}

function exif_thumbnail($file, &$width = null, &$height = null, &$image_type = null): string|false {}

function exif_imagetype(string $filename): int|false {}

}
