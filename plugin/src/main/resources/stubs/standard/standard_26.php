<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const STREAM_USE_PATH = 1;

const STREAM_IGNORE_URL = 2;

const STREAM_REPORT_ERRORS = 8;

const STREAM_MUST_SEEK = 16;

const STREAM_URL_STAT_LINK = 1;

const STREAM_URL_STAT_QUIET = 2;

const STREAM_MKDIR_RECURSIVE = 1;

const STREAM_IS_URL = 1;

const STREAM_OPTION_BLOCKING = 1;

const STREAM_OPTION_READ_TIMEOUT = 4;

const STREAM_OPTION_READ_BUFFER = 2;

const STREAM_OPTION_WRITE_BUFFER = 3;

const STREAM_BUFFER_NONE = 0;

const STREAM_BUFFER_LINE = 1;

const STREAM_BUFFER_FULL = 2;

}
