<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SOCKET_EINTR = 4;

const SOCKET_EIO = 5;

const SOCKET_ENXIO = 6;

const SOCKET_E2BIG = 7;

const SOCKET_EBADF = 9;

const SOCKET_EAGAIN = 11;

const SOCKET_ENOMEM = 12;

const SOCKET_EACCES = 13;

const SOCKET_EFAULT = 14;

const SOCKET_ENOTBLK = 15;

const SOCKET_EBUSY = 16;

const SOCKET_EEXIST = 17;

const SOCKET_EXDEV = 18;

const SOCKET_ENODEV = 19;

const SOCKET_ENOTDIR = 20;

}
