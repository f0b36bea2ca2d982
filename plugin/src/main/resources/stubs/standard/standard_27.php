<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const STREAM_CAST_AS_STREAM = 0;

const STREAM_CAST_FOR_SELECT = 3;

const STREAM_META_TOUCH = 1;

const STREAM_META_OWNER = 3;

const STREAM_META_OWNER_NAME = 2;

const STREAM_META_GROUP = 5;

const STREAM_META_GROUP_NAME = 4;

const STREAM_META_ACCESS = 6;

function set_time_limit(int $seconds): bool {}

function header_register_callback(callable $callback): bool {}

function ob_start($callback = null, int $chunk_size = 0, int $flags = 112): bool {}

function ob_flush(): bool {}

function ob_clean(): bool {}

function ob_end_flush(): bool {}

function ob_end_clean(): bool {}

}
