<?php
// The debugger validation script (PhpWebServerValidator): requested through the web server, it prints on one line what
// PhpWebServerEnvironmentConfiguration reads: the php.ini in use, the additional .ini files, the server's name and, for
// each debugger loaded (Xdebug 2 or 3, Zend Debugger), its settings.
function attrs(array $values) {
    $text = '';
    foreach ($values as $name => $value) {
        $text .= ' ' . $name . '="' . htmlspecialchars((string)$value, ENT_QUOTES) . '"';
    }
    return $text;
}
function flag($name) {
    return filter_var(ini_get($name), FILTER_VALIDATE_BOOLEAN) ? '1' : '0';
}
$out = '<validation><path_to_ini' . attrs(['path' => (string)php_ini_loaded_file()]) . '/>'
     . '<additional_php_ini' . attrs(['files' => str_replace(["\r", "\n"], '', (string)php_ini_scanned_files())]) . '/>'
     . '<server' . attrs(['server_name' => isset($_SERVER['SERVER_NAME']) ? $_SERVER['SERVER_NAME'] : '']) . '/>';
if (extension_loaded('xdebug')) {
    $version = phpversion('xdebug');
    $xdebug = ['name' => 'xdebug', 'version' => $version,
               'zend_extension' => in_array('Xdebug', get_loaded_extensions(true)) ? '1' : '0'];
    if (version_compare($version, '3.0.0', '>=')) {
        // The mode Xdebug runs in: XDEBUG_MODE in the environment overrides the ini value (xdebug_info since 3.1).
        $mode = function_exists('xdebug_info') ? implode(',', xdebug_info('mode')) : ini_get('xdebug.mode');
        $xdebug += ['xdebug3_debug_mode' => $mode, 'xdebug3_host' => ini_get('xdebug.client_host'),
                    'xdebug3_port' => ini_get('xdebug.client_port'), 'xdebug3_log' => ini_get('xdebug.log'),
                    'xdebug3_autostart' => ini_get('xdebug.start_with_request'),
                    'xdebug3_start_upon_error' => ini_get('xdebug.start_upon_error'),
                    'xdebug3_discover_client_host' => flag('xdebug.discover_client_host'),
                    'xdebug3_client_discovery_header' => ini_get('xdebug.client_discovery_header'),
                    'xdebug3_cloud_userid' => ini_get('xdebug.cloud_id')];
    }
    else {
        $xdebug += ['enable' => flag('xdebug.remote_enable'), 'host' => ini_get('xdebug.remote_host'),
                    'port' => ini_get('xdebug.remote_port'), 'mode' => ini_get('xdebug.remote_mode'),
                    'autostart' => flag('xdebug.remote_autostart'), 'connect_back' => flag('xdebug.remote_connect_back'),
                    'protocol' => ini_get('xdebug.remote_handler'), 'log' => ini_get('xdebug.remote_log')];
    }
    $out .= '<debugger' . attrs($xdebug) . '/>';
}
if (extension_loaded('Zend Debugger')) {
    $out .= '<debugger' . attrs(['name' => 'Zend Debugger', 'version' => phpversion('Zend Debugger'),
                                 'enable' => ini_get('zend_debugger.expose_remotely'),
                                 'host' => ini_get('zend_debugger.allow_hosts'),
                                 'deny_hosts' => ini_get('zend_debugger.deny_hosts')]) . '/>';
}
echo $out, '</validation>';
