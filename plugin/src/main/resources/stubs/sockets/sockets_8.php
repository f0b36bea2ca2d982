<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_EISDIR = 21;

const SOCKET_EINVAL = 22;

const SOCKET_ENFILE = 23;

const SOCKET_EMFILE = 24;

const SOCKET_ENOTTY = 25;

const SOCKET_ENOSPC = 28;

const SOCKET_ESPIPE = 29;

const SOCKET_EROFS = 30;

const SOCKET_EMLINK = 31;

const SOCKET_EPIPE = 32;

const SOCKET_ENAMETOOLONG = 36;

const SOCKET_ENOLCK = 37;

const SOCKET_ENOSYS = 38;

const SOCKET_ENOTEMPTY = 39;

const SOCKET_ELOOP = 40;

}
