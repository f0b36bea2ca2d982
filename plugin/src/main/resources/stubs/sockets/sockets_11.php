<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_ENOTUNIQ = 76;

const SOCKET_EBADFD = 77;

const SOCKET_EREMCHG = 78;

const SOCKET_ERESTART = 85;

const SOCKET_ESTRPIPE = 86;

const SOCKET_EUSERS = 87;

const SOCKET_ENOTSOCK = 88;

const SOCKET_EDESTADDRREQ = 89;

const SOCKET_EMSGSIZE = 90;

const SOCKET_EPROTOTYPE = 91;

const SOCKET_ENOPROTOOPT = 92;

const SOCKET_EPROTONOSUPPORT = 93;

const SOCKET_ESOCKTNOSUPPORT = 94;

const SOCKET_EOPNOTSUPP = 95;

const SOCKET_EPFNOSUPPORT = 96;

}
