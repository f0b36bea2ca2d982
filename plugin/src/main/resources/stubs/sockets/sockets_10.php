<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_EBADRQC = 56;

const SOCKET_EBADSLT = 57;

const SOCKET_ENOSTR = 60;

const SOCKET_ENODATA = 61;

const SOCKET_ETIME = 62;

const SOCKET_ENOSR = 63;

const SOCKET_ENONET = 64;

const SOCKET_EREMOTE = 66;

const SOCKET_ENOLINK = 67;

const SOCKET_EADV = 68;

const SOCKET_ESRMNT = 69;

const SOCKET_ECOMM = 70;

const SOCKET_EPROTO = 71;

const SOCKET_EMULTIHOP = 72;

const SOCKET_EBADMSG = 74;

}
