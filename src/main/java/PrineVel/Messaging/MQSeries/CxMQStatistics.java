package PrineVel.Messaging.MQSeries;

/**
 * Statistics of a connector's MQ queues; the agent keeps a reference but records nothing yet.
 */
public class CxMQStatistics
{
}
