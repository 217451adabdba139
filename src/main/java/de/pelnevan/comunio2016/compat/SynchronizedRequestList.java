/*
 * Queues pending requests under a lock on the list itself and remembers each request it hands out.
 * Requests enter through `OfferRequest` and leave through `PollNextRequest`, which moves them into
 * `completedRequests`. `isAlreadyQueued` checks both lists, so a request already handed out still
 * counts as a duplicate.
 */
package de.pelnevan.comunio2016.compat;

import de.pelnevan.comunio2016.PendingRequest;

import java.util.LinkedList;

public class SynchronizedRequestList extends LinkedList<PendingRequest> {

	private static final long serialVersionUID = -7661989595980547288L;
	private LinkedList<PendingRequest> completedRequests;
	
	public SynchronizedRequestList(){
		completedRequests = new LinkedList<PendingRequest>();
	}
	
	//if more than maxRequests requests are already queued, do not offer any new ones
	public synchronized boolean OfferRequest(PendingRequest r, int maxRequests){
		// The test is strictly greater, so with a `maxRequests` of 5 a list holding 5 still
		// accepts a sixth.
		if(this.size() > maxRequests){
			return false;
		}else{
			offer(r);
			return true;
		}
	}
	
	public synchronized boolean isAlreadyQueued(PendingRequest r){
		return r.isContainedIn(this) || r.isContainedIn(completedRequests);
	}
	
	public synchronized PendingRequest PollNextRequest(){
		PendingRequest r = poll();
		// Each polled request is kept here, and nothing in this class removes it again.
		if(r != null) completedRequests.offer(r);
		return r;
	}
	
}
