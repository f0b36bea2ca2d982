<?php
class HTTPClient {}
