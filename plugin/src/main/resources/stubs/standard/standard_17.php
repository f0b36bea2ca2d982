<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const STREAM_SOCK_DGRAM = 2;

const STREAM_SOCK_RAW = 3;

const STREAM_SOCK_SEQPACKET = 5;

const STREAM_SOCK_RDM = 4;

const STREAM_PEEK = 2;

const STREAM_OOB = 1;

const STREAM_SERVER_BIND = 4;

const STREAM_SERVER_LISTEN = 8;

const FILE_USE_INCLUDE_PATH = 1;

const FILE_IGNORE_NEW_LINES = 2;

const FILE_SKIP_EMPTY_LINES = 4;

const FILE_APPEND = 8;

const FILE_NO_DEFAULT_CONTEXT = 16;

const FILE_TEXT = 0;

const FILE_BINARY = 0;

}
