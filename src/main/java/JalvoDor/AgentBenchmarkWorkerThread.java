package JalvoDor;

import PrineVel.BenchMark.BenchSourceObjectCreator;
import PrineVel.BenchMark.BenchmarkUtil;
import PrineVel.BusinessObject;
import PrineVel.CxContext;
import PrineVel.CxVector;
import PrineVel.Exceptions.BusObjInvalidVerbException;
import PrineVel.Exceptions.InvalidBenchBOException;
import PrineVel.ReturnStatusDescriptor;

import Server.RepositoryServices.ReposBenchBusObj;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgentBenchmarkWorkerThread extends Thread
{
	public static final String copyrights = 
"Licensed Material - Property of IBM " +
"IBM(R) CrossWorlds(R) Servers(R) " +
"Version 4.1, 5724-C10. " +
"(C) Copyright IBM Corp. 1997-2002 - All Rights Reserved. " +
"US Government Users Restricted Rights - Use, duplication ordisclosure " +
"restricted by GSA ADP Schedule Contract with IBM Corp.";

	private AgentBusinessObjectManager theAgent; 
	private BenchSourceObjectCreator myWorkloadGenerator;	
	private HashMap busObjNameVerbPairs ;

	/**
	 * Each element is a ReposBenchBusObj; the constructor casts without checking.
	 */
	private CxVector benchmarkBusObjs;	// this list contains ReposBenchBusObj

	/**
	 * Written by stopThread from another thread, so volatile: the run loop sees the change.
	 */
	private volatile boolean stopRequested;
	private String requestTag;
	private int requestFrequency;
	private int objectsPerPoll;

	public AgentBenchmarkWorkerThread(AgentBusinessObjectManager theAgent, BenchSourceObjectCreator myWorkloadGenerator, CxVector benchmarkBusObjs)
	{
		this.theAgent = theAgent;
		this.myWorkloadGenerator = myWorkloadGenerator;
		this.benchmarkBusObjs = benchmarkBusObjs;
		initialize();
	}

	private void initialize()
	{
		busObjNameVerbPairs = new HashMap();	

		for(int i=0; i < benchmarkBusObjs.size();i++) {
			ReposBenchBusObj rbbo = (ReposBenchBusObj) benchmarkBusObjs.elementAt(i);
			String boName = rbbo.getBusObjName();
			// Each business object name maps to its list of verbs. A duplicate name overwrites the
			// earlier entry, so only the last verb list is kept.
			Enumeration verbList = BenchmarkUtil.parseVerbs(rbbo.getVerb());
			ArrayList verbArrayList = new ArrayList();
			while(verbList.hasMoreElements()) {
				String verb = (String) verbList.nextElement();
				verbArrayList.add(verb);
			} // while
			busObjNameVerbPairs.put(boName, verbArrayList);
		} // for
		
		// Every request sent by this thread is tagged "ETR".
		requestTag = "ETR";

		AppEndConfig aconfig = theAgent.getConfig();

		String numObjectsPerPoll = aconfig.getConfigProp("NumObjectsPerPoll");
		try {
			objectsPerPoll = Integer.parseInt(numObjectsPerPoll);
		}
		catch(NumberFormatException e) {
			// A missing or non-numeric NumObjectsPerPoll gives one object per poll.
			objectsPerPoll = 1;
			CxContext.log.logMsg("Benchmark : using default value for objects per poll : " + objectsPerPoll);
		} // catch

		String agentThroughputRequestFrequency = aconfig.getConfigProp("AgentThroughputRequestFrequency");
		try {
			requestFrequency = Integer.parseInt(agentThroughputRequestFrequency);

		}
		catch (NumberFormatException e) {
			// if the value is not set, use the default value
			requestFrequency = 100;
		}
		CxContext.log.logMsg(" **********  BenchMark : Running Agent Throughput Benchmark with request frequency   : " + requestFrequency);
		CxContext.log.logMsg(" **********  Benchmark : Running Agent Throughput Benchmark with objects per Request : " + objectsPerPoll);

	} // initialize

	public void run()
	{
		CxContext.log.logMsg(" ************* STARTING AGENT THROUGHPUT BENCHMARK *************");
		while(!stopRequested) {

			// Each poll restarts from the first map entry. Once the entries run out, the last pair
			// is reused until objectsPerPoll is reached; e.g. with 2 objects per poll and a single
			// verb, that verb is sent twice; a last entry without verbs ends the poll. With an empty
			// map, pair stays null and the next line throws.
			Iterator boNameVerbsIter = busObjNameVerbPairs.entrySet().iterator();
			int objectsProcessed = 0;
			Map.Entry pair = null;
	
			while( (!stopRequested) && (objectsProcessed < objectsPerPoll) ) {

				if(boNameVerbsIter.hasNext()){
					pair = (Map.Entry) boNameVerbsIter.next();
				}

				// get the boname, and the list of verbs for this bo
				String boName = (String) pair.getKey();
				ArrayList verbList = (ArrayList) pair.getValue();
				if (verbList.isEmpty() && !boNameVerbsIter.hasNext())
					break;
				BusinessObject bo = null;

				// create as many bo's as the objects per poll limit we have
				// or as the number of verbs for this bo (whichever comes first)
				for(int i=0; (i < verbList.size()) && (objectsProcessed < objectsPerPoll) && !stopRequested ; i++,objectsProcessed++) {

					String verb = (String) verbList.get(i);
					bo = null;

					try {
						 // call create BO with type and verb specified
						bo = myWorkloadGenerator.getBusinessObject(boName);
						bo.setVerb(verb);
					}
					catch(BusObjInvalidVerbException ex) {
						CxContext.log.logMsg(ex);
					}
					catch(InvalidBenchBOException ex) {
						CxContext.log.logMsg(ex);
					}
					catch (Throwable ex) {
						CxContext.log.logMsg(" Agent Throughput Benchmark : Caught exception creating BO to send : " + ex.toString() );
					}

					// nothing to send if the BO could not be created
					if (bo == null)
						continue;
		
					StringBucket stringBucket =	new StringBucket(bo.toStringMessage().toString());
					ReturnStatusDescriptor retStatusDesc = new ReturnStatusDescriptor();
					String toApp = bo.toString();

					// Call theAgent.DoVerbFor
					theAgent.DoVerbFor(stringBucket, toApp, false, requestTag, retStatusDesc);

				} // for verbs

			} // while bo's

			// take a brief nap!
			try {
				if(requestFrequency > 0)
					Thread.sleep(requestFrequency);
			}
			catch (InterruptedException ie) { 
			}

		} // while
	
	} // run

	public void stopThread() { 
		stopRequested = true;
	}

} // AgentBenchmarkWorkerThread
