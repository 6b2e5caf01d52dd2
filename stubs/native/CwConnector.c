/*
 * Stand-in for the connector framework's native library (CwConnector), which
 * BusObjNativeInterface loads before the application library. The JNI methods live in the
 * application library stand-in (SampleApp.c); this library only names the framework.
 */
const char *cw_connector_framework(void)
{
    return "CwConnector stand-in 4.1.0";
}
