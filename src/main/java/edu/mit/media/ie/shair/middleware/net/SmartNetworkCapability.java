package edu.mit.media.ie.shair.middleware.net;

/**
 * A network that can be told when changing its topology is welcome.
 */
public interface SmartNetworkCapability {

	/**
	 * Suggests keeping the current topology, e.g. while content is being shared with the current
	 * peers.
	 */
	void suggestStopReconfiguration();

	/**
	 * Suggests that the topology may change again.
	 */
	void suggestStartReconfiguration();
}
