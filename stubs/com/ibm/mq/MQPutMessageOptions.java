// Stand-in for the MQ client library: options of a put.
package com.ibm.mq;

public class MQPutMessageOptions
{
    public int options = 0;
}
