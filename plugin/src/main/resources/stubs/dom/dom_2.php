<?php

// Declarations of PHP's dom extension, as PHP 8.2.36's reflection gives them.

namespace {

const XML_ATTRIBUTE_DECL_NODE = 16;

const XML_ENTITY_DECL_NODE = 17;

const XML_NAMESPACE_DECL_NODE = 18;

const XML_LOCAL_NAMESPACE = 18;

const XML_ATTRIBUTE_CDATA = 1;

const XML_ATTRIBUTE_ID = 2;

const XML_ATTRIBUTE_IDREF = 3;

const XML_ATTRIBUTE_IDREFS = 4;

const XML_ATTRIBUTE_ENTITY = 6;

const XML_ATTRIBUTE_NMTOKEN = 7;

const XML_ATTRIBUTE_NMTOKENS = 8;

const XML_ATTRIBUTE_ENUMERATION = 9;

const XML_ATTRIBUTE_NOTATION = 10;

const DOM_PHP_ERR = 0;

const DOM_INDEX_SIZE_ERR = 1;

}
