/*
 * Static factory methods for network and storage drivers. Each returns a base driver type but
 * builds it as a private nested subclass whose constructor only passes its arguments on to the
 * superclass.
 */
package edu.mit.media.ie.shair.middleware;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.cloud.RabbitMQNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.multi.DelayNetworkQualityEstimator;
import edu.mit.media.ie.shair.middleware.net.multi.MultiNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.multi.NetworkQualityEstimator;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.FileStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * <p>
 * Factory for network and storage drivers.
 * </p>
 *
 */
public final class DriverFactory
{
	public static RabbitMQNetworkDriver newRabbitMQNetworkDriver(Peer localPeer, String host, int port, String networkTag)
	{
		// Each call creates its own single-thread scheduled executor for the new driver; the
		// factory keeps no reference to it.
		return new MyRabbitMQNetworkDriver(localPeer, host, port, networkTag, Executors.newSingleThreadScheduledExecutor());
	}

	public static VirtualNetworkDriver newVirtualNetworkDriver(Peer peer)
	{
		return new MyVirtualNetworkDriver(peer);
	}

	public static MultiNetworkDriver newMetaNetworkDriver(NetworkDriver... networks)
	{
		// Arrays.asList wraps the varargs array without copying, as a fixed-size list; every
		// multi-network driver made here uses DelayNetworkQualityEstimator.
		return new MyMetaNetworkDriver(Arrays.asList(networks), DelayNetworkQualityEstimator.class);
	}
	
	public static MultiNetworkDriver newMetaNetworkDriver(List<? extends NetworkDriver> networkList)
	{
		// Copies the list into an array in order and delegates to the varargs overload; an empty
		// list gives a driver over zero networks.
		NetworkDriver[] networks = new NetworkDriver[networkList.size()];
		for (int i = 0; i < networks.length; i++) {
			networks[i] = networkList.get(i);
		}
		return newMetaNetworkDriver(networks);
	}

	public static VirtualStorageDriver newVirtualStorageDriver()
	{
		return new MyVirtualStorageDriver();
	}

	public static FileStorageDriver newFileStorageDriver(String basePath) throws IOException
	{
		// Any IOException from the FileStorageDriver constructor for basePath is passed on to the
		// caller.
		return new MyFileStorageDriver(basePath);
	}
	
	public static VirtualNetworkStorageDriver newVirtualNetworkStorageDriver()
	{
		return new MyVirtualNetworkStorageDriver();
	}

	/**
	 * The factory methods can call the private constructors of these nested classes because they
	 * share the enclosing class.
	 */
	private static class MyRabbitMQNetworkDriver extends RabbitMQNetworkDriver
	{
		private MyRabbitMQNetworkDriver(Peer peer, String host, int port, String networkTag, ScheduledExecutorService executorService)
		{
			super(peer, host, port, networkTag, executorService);
		}
	}
	
	private static class MyVirtualNetworkDriver extends VirtualNetworkDriver
	{
		private MyVirtualNetworkDriver(Peer peer)
		{
			super(peer);
		}
	}
	
	private static class MyVirtualNetworkStorageDriver extends VirtualNetworkStorageDriver
	{
	}
	
	private static class MyMetaNetworkDriver extends MultiNetworkDriver
	{
		private MyMetaNetworkDriver(List<NetworkDriver> networks, Class<? extends NetworkQualityEstimator> estimatorClass)
		{
			super(networks, estimatorClass);
		}
	}
	
	private static class MyVirtualStorageDriver extends VirtualStorageDriver
	{
	}
	
	private static class MyFileStorageDriver extends FileStorageDriver
	{

		private MyFileStorageDriver(String basePath) throws IOException
		{
			super(basePath);
		}
		
	}
	
}
