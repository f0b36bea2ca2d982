<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_EWOULDBLOCK = 11;

const SOCKET_ENOMSG = 42;

const SOCKET_EIDRM = 43;

const SOCKET_ECHRNG = 44;

const SOCKET_EL2NSYNC = 45;

const SOCKET_EL3HLT = 46;

const SOCKET_EL3RST = 47;

const SOCKET_ELNRNG = 48;

const SOCKET_EUNATCH = 49;

const SOCKET_ENOCSI = 50;

const SOCKET_EL2HLT = 51;

const SOCKET_EBADE = 52;

const SOCKET_EBADR = 53;

const SOCKET_EXFULL = 54;

const SOCKET_ENOANO = 55;

}
