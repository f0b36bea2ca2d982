<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const LOG_ERR = 3;

const LOG_WARNING = 4;

const LOG_NOTICE = 5;

const LOG_INFO = 6;

const LOG_DEBUG = 7;

const LOG_KERN = 0;

const LOG_USER = 8;

const LOG_MAIL = 16;

const LOG_DAEMON = 24;

const LOG_AUTH = 32;

const LOG_SYSLOG = 40;

const LOG_LPR = 48;

const LOG_NEWS = 56;

const LOG_UUCP = 64;

const LOG_CRON = 72;

}
