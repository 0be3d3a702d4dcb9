/*
 * Implements ContentController on the client by forwarding each call to a remote host through
 * ClientCommandExecutor. Each method passes the ContentController class, the name
 * ReflectionHelper.getCurrentMethodName() returns inside it, and its own arguments, then casts the
 * reply to its return type. The executor method chosen decides which remote exceptions reach the
 * caller with their checked type; any other failure arrives as RemoteException. The bridge and the
 * executor are Guice singletons, and the executor's methods are synchronized, so calls made
 * through one executor run one at a time.
 */
package edu.mit.media.ie.shair.middleware.remote.client.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

@Singleton
public class RemoteContentBridge implements ContentController {

	/**
	 * Controller class sent in every command built here; it pairs with the method name to identify
	 * the remote operation.
	 */
	private static final Class<? extends Controller> C = ContentController.class;
	private final ClientCommandExecutor commandExecutor;

	@Inject
	public RemoteContentBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	@Override
	public ContentHeader putSerializableContent(ContentId contentId, Serializable object) throws IOException {
		// With executeIO, a remote IOException reaches the caller wrapped in a new IOException,
		// and any other exception arrives as RemoteException.
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), contentId,
				object);
	}

	@Override
	public ContentHeader putStreamContent(ContentId contentId, InputStream stream) throws IOException {
		// Before the command goes out, the executor reads this stream and sends it as stream data.
		// In the command the stream is replaced by its stream id. The executor then closes the
		// stream, even when sending fails, so the caller cannot read it again.
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), contentId, stream);
	}

	@Override
	public Serializable getSerializableContent(ContentId cid) throws DataNotReadyException, IOException {
		// With executeDNRE, a DataNotReadyException is rethrown unchanged, while an IOException is
		// wrapped in a new IOException.
		return (Serializable) commandExecutor.executeDNRE(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public InputStream getStreamContent(ContentId cid) throws DataNotReadyException, IOException {
		// The reply carries a stream id. The client swaps that id for the stream it received under
		// it, and throws IOException if no such stream arrived.
		return (InputStream) commandExecutor.executeDNRE(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public ContentHeader getContentHeader(ContentId cid) throws IOException {
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public boolean haveContent(ContentId cid) {
		// Uses execute, so every remote failure reaches the caller as RemoteException. The cast
		// unboxes a Boolean reply.
		return (boolean) commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public ContentHeader delete(ContentId cid) throws IOException {
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public Collection<ContentId> search(ContentFilter filter) {
		// The cast is unchecked; the element types of the returned collection are not verified
		// here.
		return (Collection<ContentId>) commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), filter);
	}

	@Override
	public Collection<ContentId> getAllContent() {
		return (Collection<ContentId>) commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public void subscribe(ContentFilter filter) {
		// The result, null when the reply is Void.class, is ignored.
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), filter);
	}

	@Override
	public void unsubscribe(ContentFilter filter) throws DataAccessException {
		// With executeDAE, a remote DataAccessException comes back as a new DataAccessException
		// with message "RemoteException" and the original as its cause.
		commandExecutor.executeDAE(C, ReflectionHelper.getCurrentMethodName(), filter);
	}

	@Override
	public Collection<ContentFilter> getSubscriptions() {
		return (Collection<ContentFilter>) commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public boolean shareContent(ContentId cid) throws IOException {
		return (boolean) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public boolean unshareContent(ContentId cid) throws IOException {
		return (boolean) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public boolean isShared(ContentId cid) throws DataAccessException {
		return (boolean) commandExecutor.executeDAE(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public ContentHeader addLocalProperty(ContentId contentId, String propertyName, byte[]... propertyValues) throws IOException {
		// The byte[] varargs travel as one argument. For example, with two values the command
		// carries three parameters: contentId, propertyName and a byte[][] of length 2.
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), contentId, propertyName, propertyValues);
	}

	@Override
	public ContentHeader addSharedProperty(ContentId contentId, String propertyName, byte[]... propertyValues) throws IOException {
		return (ContentHeader) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), contentId, propertyName, propertyValues);
	}

	@Override
	public void subscribeAll() {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public boolean shareContentTo(ContentId cid, Peer... recipients) throws IOException {
		// recipients goes as a single Peer[] parameter, so the command has two parameters whatever
		// the number of peers.
		return (boolean) commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), cid, recipients);

	}

	@Override
	public boolean isSharedToAll(ContentId cid) throws DataAccessException {
		return (boolean) commandExecutor.executeDAE(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

	@Override
	public Collection<Peer> getRecipients(ContentId cid) throws DataAccessException {
		// Unchecked cast, like the other collection results in this bridge.
		return (Collection<Peer>) commandExecutor.executeDAE(C, ReflectionHelper.getCurrentMethodName(), cid);
	}

}
