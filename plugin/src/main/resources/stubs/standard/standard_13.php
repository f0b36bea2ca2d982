<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const SEEK_CUR = 1;

const SEEK_END = 2;

const LOCK_SH = 1;

const LOCK_EX = 2;

const LOCK_UN = 3;

const LOCK_NB = 4;

const STREAM_NOTIFY_CONNECT = 2;

const STREAM_NOTIFY_AUTH_REQUIRED = 3;

const STREAM_NOTIFY_AUTH_RESULT = 10;

const STREAM_NOTIFY_MIME_TYPE_IS = 4;

const STREAM_NOTIFY_FILE_SIZE_IS = 5;

const STREAM_NOTIFY_REDIRECTED = 6;

const STREAM_NOTIFY_PROGRESS = 7;

const STREAM_NOTIFY_FAILURE = 9;

const STREAM_NOTIFY_COMPLETED = 8;

}
