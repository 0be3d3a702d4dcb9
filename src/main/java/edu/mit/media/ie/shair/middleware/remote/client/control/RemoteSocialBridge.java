/*
 * Implements SocialController on the client by sending each call through ClientCommandExecutor to
 * the remote host. Each command carries the SocialController class, the name
 * ReflectionHelper.getCurrentMethodName() returns inside the calling method, and its arguments.
 * All methods use execute, so any remote failure reaches the caller as RemoteException. Map and
 * collection results pass through TypeUtil.uncheckedCast instead of a direct cast.
 */
package edu.mit.media.ie.shair.middleware.remote.client.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TypeUtil;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

import java.util.Collection;
import java.util.Map;

@Singleton
public class RemoteSocialBridge implements SocialController {

	private static final Class<? extends Controller> C = SocialController.class;
	private final ClientCommandExecutor commandExecutor;

	@Inject
	public RemoteSocialBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	@Override
	public String getNickName() {
		// Overloads getNickName(Peer) under the same method name. The empty parameter list is what
		// tells the two commands apart.
		return (String)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public String getNickName(Peer peer) {
		// The peer is sent as the single command parameter.
		return (String)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), peer);
	}

	@Override
	public void setNickName(String nickName) {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), nickName);
	}

	@Override
	public void sendChatMessage(Peer peer, String message) {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), peer, message);
	}

	@Override
	public Object getProfileProperty(String propertyName) {
		// The reply is returned without a cast; a Void.class reply becomes null.
		return commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), propertyName);
	}

	@Override
	public void setProfileProperty(String propertyName, Object propertyValue) {
		// Both the name and the value go out as command parameters, in this order.
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), propertyName, propertyValue);
	}

	@Override
	public Object getRemoteProfileProperty(Peer peer, String propertyName) {
		return commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), peer, propertyName);
	}

	@Override
	public Map<String, Object> getProfile() {
		// The reply is handed to TypeUtil.uncheckedCast with null as its second argument.
		return TypeUtil.uncheckedCast(commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName()), null);
	}

	@Override
	public Map<String, Object> getRemoteProfile(Peer peer) {
		return TypeUtil.uncheckedCast(commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), peer), null);
	}

	@Override
	public Collection<Peer> getProfiledPeers() {
		// Same unchecked conversion as getProfile, here to a peer collection.
		return TypeUtil.uncheckedCast(commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName()), null);
	}

}
