// Stand-in for the MQ client library's constants, written from this project's callers.
package com.ibm.mq;

/**
 * Holds only a subset of the library's constants, and those here keep the library's values.
 */
public interface MQC
{
    int MQCC_OK = 0;
    int MQCC_FAILED = 2;

    int MQOO_INPUT_AS_Q_DEF = 1;
    int MQOO_BROWSE = 8;
    int MQOO_OUTPUT = 16;
    int MQOO_INQUIRE = 32;
    int MQOO_FAIL_IF_QUIESCING = 8192;

    int MQGMO_NO_WAIT = 0;
    int MQGMO_WAIT = 1;
    int MQGMO_BROWSE_FIRST = 16;
    int MQGMO_BROWSE_NEXT = 32;
    int MQWI_UNLIMITED = -1;

    byte[] MQMI_NONE = new byte[24];
    byte[] MQCI_NONE = new byte[24];

    int MQRC_CONNECTION_BROKEN = 2009;
    int MQRC_NO_MSG_AVAILABLE = 2033;
    int MQRC_Q_FULL = 2053;
    int MQRC_Q_MGR_NAME_ERROR = 2058;
    int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
    int MQRC_UNKNOWN_OBJECT_NAME = 2085;
}
