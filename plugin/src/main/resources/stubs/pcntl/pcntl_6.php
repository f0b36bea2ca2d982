<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const ILL_PRVOPC = 5;

const ILL_PRVREG = 6;

const ILL_COPROC = 7;

const ILL_BADSTK = 8;

const FPE_INTDIV = 1;

const FPE_INTOVF = 2;

const FPE_FLTDIV = 3;

const FPE_FLTOVF = 4;

const FPE_FLTUND = 5;

const FPE_FLTRES = 6;

const FPE_FLTINV = 7;

const FPE_FLTSUB = 8;

const SEGV_MAPERR = 1;

const SEGV_ACCERR = 2;

const BUS_ADRALN = 1;

}
