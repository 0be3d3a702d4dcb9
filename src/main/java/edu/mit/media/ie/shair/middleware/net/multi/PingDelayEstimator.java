package edu.mit.media.ie.shair.middleware.net.multi;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of DelayEstimator based on sending pings and listening
 * for answers.
 */
public class PingDelayEstimator implements DelayEstimator {
	
	/**
	 * This field is mutable. Its value is copied into each instance at construction, so a later
	 * change affects only estimators created afterwards.
	 */
	public static int PING_REQUEST_INTERVAL_MILLISECONDS = 5000;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Milliseconds of elapsed time between two consecutive ping requests
	 */
	private int pingRequestIntervalMilliseconds = PING_REQUEST_INTERVAL_MILLISECONDS;
	
	private NetworkDriver driver = null;
	
	private ScheduledExecutorService executor = null;

	private Map<Peer, PingRequest> requestSent;
	
	private Map<Peer, PingAnswer> requestAnswered;
	
	/**
	 * Construct a PingDelayEstimator by setting up
	 * some infrastructure.
	 */
	public PingDelayEstimator() {
		requestSent = Collections.synchronizedMap(new HashMap<Peer, PingRequest>());
		requestAnswered = Collections.synchronizedMap(new HashMap<Peer, PingAnswer>());
	}
	
	@Override
	public void setNetworkDriver(NetworkDriver driver) {
		// An estimator binds to one driver only; a second call throws.
		if (this.driver != null) {
			throw new IllegalStateException("Driver has already been set");
		}
		
		/*
		 * Set up connection to the bus
		 */
		EventBus eventBus = new EventBus();
		// The estimator uses its own bus, so it sees the driver's events independently of other
		// listeners.
		driver.addEventBus(eventBus);
		eventBus.register(this);
		
		this.driver = driver;
		
		/*
		 * Set up connection to the executor
		 */
		this.executor = Executors.newSingleThreadScheduledExecutor();
		// The first job runs after one interval. The job reschedules itself only while the driver
		// is started.
		executor.schedule(new PingRequestJob(), pingRequestIntervalMilliseconds, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Set the ping interval between two requests.
	 * @param milliseconds
	 */
	public void setPingRequestInterval(int milliseconds) {
		// The job reads this value each time it reschedules, so a change takes effect from the
		// next scheduling.
		this.pingRequestIntervalMilliseconds = milliseconds;
	}
	
	/**
	 * Return the ping interval set for this estimator.
	 * @return
	 */
	public synchronized int getPingRequestInterval() {
		return this.pingRequestIntervalMilliseconds;
	}
	
	/**
	 * Return the elapsed time from the last ping sent to a peer.
	 * If there is no one, it returns Integer.MAX_VALUE.
	 * @param peer
	 * @return
	 */
	private int elapsedTimeFromLastPingSent(Peer peer) {
		PingRequest pingRequest = requestSent.get(peer);
		// The missing-request value Integer.MAX_VALUE always exceeds the interval, so a peer that
		// has never been pinged is pinged on the next run.
		return (pingRequest != null) ? (int) (System.currentTimeMillis() - pingRequest.getTimestamp()) : Integer.MAX_VALUE; 
	}
	
	/**
	 * Return how much time ping messages have elapsed, in milliseconds.
	 * If no ping answer has been received, then return Integer.MAX_VALUE.
	 */
	public int getDelayInMilliseconds(Peer peer) {
		PingRequest pingRequest = requestSent.get(peer);
		PingAnswer pingAnswer = requestAnswered.get(peer);
		final int delay;
		// Both a request and an answer are needed. Otherwise the result is Integer.MAX_VALUE,
		// which ranks the driver last.
		if (pingRequest != null && pingAnswer != null) {
			/*
			 * If there is an open request, then interval is calculated
			 * considering the currently pending message.
			 */
			if (pingRequest.getTimestamp() > pingAnswer.getTimestamp()) {
				// A ping is pending. With an interval of 5000, an answer at 1000 and a request at
				// 6000, this gives 10000.
				delay = (int) ( pingRequestIntervalMilliseconds + pingRequest.getTimestamp() - pingAnswer.getTimestamp() );
			} else {
				
				// The answer followed the request. A request at 6000 and an answer at 6040 give
				// 40.
				delay = (int) ( pingAnswer.getTimestamp() - pingRequest.getTimestamp() );
			}
		} else {
			delay = Integer.MAX_VALUE;
		}
		return delay;		
	}
	
	/*
	 * ==========================================
	 * Job for periodically checking if a peer needs a new ping request.
	 * ========================================== 
	 */	
	private class PingRequestJob implements Runnable {

		@Override
		public void run() {
			if (driver.isStarted()) {
				for (Peer peer : driver.getPeers()) {
					/*
					 * Check if the existing ping request is older than the ping interval.
					 */
					if (elapsedTimeFromLastPingSent(peer) > pingRequestIntervalMilliseconds) {
						// Timestamps use the local wall clock only.
						PingRequest request = new PingRequest(System.currentTimeMillis());
						requestSent.put(peer, request);
						driver.sendToOne(peer, request);
					}
				}
				
				/*
				 * Schedule again the job
				 */
				executor.schedule(this, pingRequestIntervalMilliseconds, TimeUnit.MILLISECONDS);
			}
		}		
	}
	
	/*
	 * ==========================================
	 * Event Listeners
	 * ========================================== 
	 */
	@Subscribe
	public void notifyNewPeer(NewPeerEvent event) {
		/*
		 * If a new peer is seen, we send a new ping request and then we will wait
		 * for the answer or for the request to expire.
		 */
		PingRequest request = new PingRequest(System.currentTimeMillis());
		requestSent.put(event.getPeer(), request);
		driver.sendToOne(event.getPeer(), request);
	}
	
	@Subscribe
	public void notifyLostPeer(LostPeerEvent event) {	
		// The peer is forgotten, so a returning peer reports Integer.MAX_VALUE until it answers
		// again.
		requestSent.remove(event.getPeer());			
		requestAnswered.remove(event.getPeer());
	}		
	
	@Subscribe
	public void notifyNetworkStopped(NetworkStoppedEvent event) {	
		// The ping job stops for good. setNetworkDriver refuses a second call, so the executor is
		// not recreated.
		executor.shutdownNow();
		requestSent.clear();
		requestAnswered.clear();
	}		
	
	@Subscribe
	public void notifyMessageReceived(MessageReceivedEvent event) {				
		if (!driver.isStarted()) {
			return;
		}
		
		/*
		 * If is a ping answer, save it to respective structure.
		 */
		if (event.getMessage() instanceof PingAnswer) {
			// The local receive time is stored, and the sender's timestamp is ignored. The answer
			// is matched to the latest request only by sender.
			PingAnswer answer = new PingAnswer(System.currentTimeMillis());
			requestAnswered.put(event.getSender(), answer);			
			logger.debug("[" + driver.getLocalPeer() + "] delay for " + event.getSender() + " is: " + getDelayInMilliseconds(event.getSender()));
		}
		
		/*
		 * If is a ping request, then send an answer
		 */
		if (event.getMessage() instanceof PingRequest) {
			// Every request is answered, whether or not the sender is known.
			PingAnswer answer = new PingAnswer(System.currentTimeMillis());
			driver.sendToOne(event.getSender(), answer);
		}
	}
	

	
	/*
	 * ==========================================
	 * Support Types
	 * ========================================== 
	 */
	
	private static class PingRequest extends RawMessage {
		private static final long serialVersionUID = -2846064890413153629L;
		
		private final long timeStamp;
		
		private PingRequest(long timeStamp) {
			this.timeStamp = timeStamp;
		}
		
		private long getTimestamp() {
			return this.timeStamp;
		}
	}
	
	private static class PingAnswer extends RawMessage {
		private static final long serialVersionUID = 3616613348263289068L;
		
		private final long timeStamp;
		
		private PingAnswer(long timeStamp) {
			this.timeStamp = timeStamp;
		}
		
		private long getTimestamp() {
			return this.timeStamp;
		}
		
	}


}
