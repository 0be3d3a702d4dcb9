package edu.mit.media.ie.shair.middleware.remote.client;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.SizedInputStream;
import edu.mit.media.ie.shair.middleware.remote.common.Command;
import edu.mit.media.ie.shair.middleware.remote.common.RemoteException;
import edu.mit.media.ie.shair.middleware.remote.common.StreamHandler;
import edu.mit.media.ie.shair.middleware.remote.common.StreamId;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for requesting the command execution in the remote host.
 * It delegates the effective network communication to the underlying
 * {@link ClientPlugin}.
 */
@Singleton
public class ClientCommandExecutor {

	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The client used to communicate with remote host. */
	private final ClientPlugin client;

	/**
	 * Instantiates a new client command executor.
	 *
	 * @param client
	 *            the client
	 */
	@Inject
	public ClientCommandExecutor(ClientPlugin client) {
		this.client = client;
	}

	/**
	 * Executes command and returns the command result. In case of an exception,
	 * it rethrows the exception. Any data in any parameter that is an input
	 * stream is sent prior to the command execution.
	 *
	 * @param controllerClass
	 *            the controller class
	 * @param methodName
	 *            the method name
	 * @param params
	 *            the params
	 * @return the result of the command execution
	 * @throws Exception
	 *             the exception thrown by the command execution
	 */
	synchronized private Object executeWithException(Class<? extends Controller> controllerClass, String methodName,
			Object... params) throws Exception {
		// Replace the value of all input streams by a stream id and send stream
		// data before sending the command
		Object[] myParams = new Object[params.length];
		// Only top-level InputStream parameters are replaced. Streams nested inside other objects
		// or arrays are passed through unchanged.
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof InputStream) {
				// Read stream data
				SizedInputStream stream = SizedInputStream.create((InputStream) params[i]);
				// Send stream data
				StreamHandler streamHandler = new StreamHandler(new StreamId(), stream);
				// Stream data goes directly on the connection, not through sendCommand, so no
				// reply is awaited for it. It is sent ahead of the command that refers to it.
				try {
					client.getConnectionReaderWriter().send(streamHandler);
					// Replace the input stream by the stream id to be sent in the
					// command
					myParams[i] = streamHandler.getStreamId();
				} finally {
					// The stream is closed once sent, or when sending fails, so callers cannot reuse
					// it after the call.
					stream.close();
				}
			} else {
				// Simply copy the non streaming parameter to the new parameter
				// array
				myParams[i] = params[i];
			}
		}

		// Execute the command
		Command command = new Command(controllerClass, methodName, myParams);
		logger.debug("(1/4) Client issuing command " + command.getControllerClass().getSimpleName() + "."
				+ command.getMethod() + " to remote server: " + command);
		// Blocks until the reply arrives or the connection drops. An IOException from the client
		// propagates and is wrapped by the public methods below.
		Object result = client.sendCommand(command);

		// check if the result is an exception, and throw it again
		if (result instanceof Exception) {
			logger.debug("(4/4) Client received EXCEPTION while executing command at remote server. Exception is "
					+ result + ":" + result.getClass().getSimpleName());
			throw (Exception) result;
		}

		// sendCommand never returns null (it throws instead), so result can be dereferenced.
		// Void.class marks a void remote method and becomes null.
		if (result.equals(Void.class))
			result = null;

		logger.debug("(4/4) Client completed command " + command.getControllerClass().getSimpleName() + "."
				+ command.getMethod() + " at remote server. Result is: " + result + ":"
				+ (result != null ? result.getClass().getSimpleName() : "null"));
		return result;
	}

	/**
	 * Execute a command in the remote host. This is a synchronous call.
	 *
	 * @param controllerClass
	 *            the controller class
	 * @param methodName
	 *            the method name
	 * @param params
	 *            the method parameters
	 * @return the command result
	 * @throws RemoteException
	 *             wrapper around any checked exception thrown on the remote
	 *             execution
	 */
	synchronized public Object execute(Class<? extends Controller> controllerClass, String methodName,
			Object... params) {
		try {
			// All public entry points are synchronized on this singleton, so one call's streams
			// and command are never interleaved with another call's.
			return executeWithException(controllerClass, methodName, params);
		} catch (Exception e) {
			// Every failure reaches the caller as RemoteException, including unchecked exceptions
			// and a lost connection.
			throw new RemoteException(e);
		}
	}

	/**
	 * Execute IO.
	 *
	 * @param controllerClass
	 *            the controller class
	 * @param methodName
	 *            the method name
	 * @param params
	 *            the params
	 * @return the object
	 * @throws IOException
	 *             in case the command execution throw this exception
	 * @throws RemoteException
	 *             wrapper around any other exception that was not an IO
	 *             exception
	 */
	synchronized public Object executeIO(Class<? extends Controller> controllerClass, String methodName,
			Object... params) throws IOException {
		try {
			return executeWithException(controllerClass, methodName, params);
		} catch (IOException ioe) {
			// Wrapped once more, so the remote IOException is the cause of the one thrown.
			throw new IOException(ioe);
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Execute DAE.
	 *
	 * @param controllerClass
	 *            the controller class
	 * @param methodName
	 *            the method name
	 * @param params
	 *            the params
	 * @return the object
	 * @throws DataAccessException
	 *             in case the command execution throw this exception
	 * @throws RemoteException
	 *             wrapper around any other exception that was not a data
	 *             access exception
	 */
	synchronized public Object executeDAE(Class<? extends Controller> controllerClass, String methodName,
			Object... params) throws DataAccessException {
		try {
			return executeWithException(controllerClass, methodName, params);
		} catch (DataAccessException dae) {
			// Likewise wrapped, with the remote exception as cause.
			throw new DataAccessException("RemoteException", dae);
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Execute a command that may throw a data not ready exception or an IO
	 * exception; any other exception is wrapped in a {@link RemoteException}.
	 */
	synchronized public Object executeDNRE(Class<? extends Controller> controllerClass, String methodName,
			Object... params) throws DataNotReadyException, IOException {
		try {
			return executeWithException(controllerClass, methodName, params);
		} catch (DataNotReadyException dnre) {
			throw dnre;
		} catch (IOException ioe) {
			throw new IOException(ioe);
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

}
