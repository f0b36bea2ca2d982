<?php

// Declarations of PHP's libxml extension, as PHP 8.2.36's reflection gives them.

namespace {

const LIBXML_COMPACT = 65536;

const LIBXML_NOXMLDECL = 2;

const LIBXML_PARSEHUGE = 524288;

const LIBXML_BIGLINES = 4194304;

const LIBXML_NOEMPTYTAG = 4;

const LIBXML_SCHEMA_CREATE = 1;

const LIBXML_HTML_NOIMPLIED = 8192;

const LIBXML_HTML_NODEFDTD = 4;

const LIBXML_ERR_NONE = 0;

const LIBXML_ERR_WARNING = 1;

const LIBXML_ERR_ERROR = 2;

const LIBXML_ERR_FATAL = 3;

function libxml_set_streams_context($context): void {}

function libxml_use_internal_errors(?bool $use_errors = null): bool {}

function libxml_get_last_error(): \LibXMLError|false {}

}
