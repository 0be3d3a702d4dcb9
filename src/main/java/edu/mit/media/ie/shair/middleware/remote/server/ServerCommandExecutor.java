/*
 * Runs remote calls on local controllers by reflection and sends each outcome back on the
 * connection that carried the command. Streams reach notifyStream ahead of the commands that use
 * them and wait in a map keyed by StreamId. execute swaps every StreamId argument for its stored
 * stream, picks a method by name and runtime argument types, and turns the return value or thrown
 * exception into a Reply. An InputStream result goes out first as its own StreamHandler, and the
 * reply carries only its id.
 */
package edu.mit.media.ie.shair.middleware.remote.server;

import com.google.common.primitives.Primitives;
import com.google.inject.Inject;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.common.SizedInputStream;
import edu.mit.media.ie.shair.middleware.remote.common.Command;
import edu.mit.media.ie.shair.middleware.remote.common.ReaderWriterConnectionDecorator;
import edu.mit.media.ie.shair.middleware.remote.common.Reply;
import edu.mit.media.ie.shair.middleware.remote.common.StreamHandler;
import edu.mit.media.ie.shair.middleware.remote.common.StreamId;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @section DESCRIPTION
 *
 * ServerCommandExecutor takes a command request, executes and return.
 *
 *
 */
public class ServerCommandExecutor {

	/** logger */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** ShAir interface */
	private ShAirInterface shair;

	/**
	 * Streams waiting for the command that names them; the synchronized wrapper makes each single
	 * put or remove atomic.
	 */
	private Map<StreamId, SizedInputStream> inputStreams = Collections.synchronizedMap(new HashMap<StreamId, SizedInputStream>());

	@Inject
	public ServerCommandExecutor(ShAirInterface shair) {
		this.shair = shair;
	}

	public void execute(Command command, ReaderWriterConnectionDecorator connection) throws IOException {
		logger.debug("(2/4) Server executing command " + command.getControllerClass().getSimpleName() + "." + command.getMethod() + " from remote client: " + command);

		Controller controller = shair.getController(command.getControllerClass());
		// Cloned so that swapping StreamIds for streams below leaves the command's own array
		// untouched; the clone is shallow.
		Object[] parameters = command.getParameters().clone();

		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i] instanceof StreamId) {
				StreamId streamId = (StreamId) parameters[i];
				// Removing rather than reading lets each received stream feed at most one call; an
				// unknown id yields null.
				parameters[i] = inputStreams.remove(streamId);
				if (parameters[i] == null) {
					logger.error("Invalid stream parameter received on server (null)");
					// The streams already taken for this command are closed
					for (int j = 0; j < i; j++) {
						// Only indices below i are checked, since later slots still hold StreamIds
						// rather than streams.
						if (parameters[j] instanceof SizedInputStream) {
							try {
								((SizedInputStream) parameters[j]).close();
							} catch (IOException e) {
							}
						}
					}
					// The controller is never invoked here; the client gets an IOException reply
					// under the same command id.
					connection.send(new Reply(command.getCommandId(), new IOException("Invalid protocol: Stream not received")));
					return;
				}
			}
		}

		// Types come from the runtime classes of the arguments, so a null argument has a null type
		// that parametersAreCompatible must handle.
		Class<?>[] parameterTypes = getParameterTypes(parameters);

		Object result = null;
		try {
			Method method = findMethod(controller.getClass(), command.getMethod(), parameterTypes);
			// Lets invoke succeed when the controller's class itself is not public, though the
			// method found is.
			method.setAccessible(true);
			result = method.invoke(controller, parameters);
		} catch (InvocationTargetException e) {
			// Unwraps the controller's own exception so the client sees it rather than the
			// reflection wrapper; lookup and access failures go back as they are.
			result = e.getCause();
		} catch (Exception e) {
			result = e;
		}

		if (result == null) {
			// A void or null return becomes the Void.class marker, which also keeps
			// result.getClass() in the log below from failing.
			result = Void.class;
		}

		if (result instanceof InputStream) {
			try {
				// The stream is sent ahead of the reply under a fresh StreamId, and the reply
				// carries only that id; if wrapping or sending fails, the IOException becomes the
				// result.
				StreamHandler streamHandler = new StreamHandler(new StreamId(), SizedInputStream.create((InputStream) result));
				connection.send(streamHandler);
				result = streamHandler.getStreamId();
			} catch (IOException e) {
				result = e;
			}
		}

		logger.debug("(3/4) Server completed command " + command.getControllerClass().getSimpleName() + "." + command.getMethod() + " from remote client. Result is: " + result + ":" + result.getClass().getSimpleName());

		// A reply is sent for every command that gets past stream resolution, success or failure.
		connection.send(new Reply(command.getCommandId(), result));
	}


	/**
	 * Must run before the command naming this stream arrives, or execute answers with the
	 * invalid-protocol error.
	 */
	public void notifyStream(StreamHandler streamHandler) {
		inputStreams.put(streamHandler.getStreamId(), streamHandler.getSizedInputStream());
	}

	public void reset() {
		// Close failures are ignored so that one bad stream does not stop the rest from closing.
		for (Map.Entry<StreamId, SizedInputStream> entry : inputStreams.entrySet()) {
			try {
				entry.getValue().close();
			} catch (IOException e) {
			}
		}
		inputStreams.clear();
	}

	private static Class<?>[] getParameterTypes(Object[] parameters) {
		Class<?>[] parameterTypes = new Class[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			parameterTypes[i] = parameters[i] == null ? null : parameters[i].getClass();
		}
		return parameterTypes;
	}

	private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameters) throws NoSuchMethodException {
		// The first match in getMethods order wins; that order is not specified, so when two
		// overloads both fit, either may be chosen.
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(methodName) && parametersAreCompatible(parameters, m.getParameterTypes())) {
				return m;
			}
		}
		throw new NoSuchMethodException();
	}

	private static boolean parametersAreCompatible(Class<?>[] actualParameters, Class<?>[] expectedParameters) {
		if (actualParameters.length != expectedParameters.length) {
			return false;
		}

		for (int i = 0; i < actualParameters.length; i++) {
			// A null argument fits any parameter but a primitive one
			if (actualParameters[i] == null ? expectedParameters[i].isPrimitive() : !Primitives.wrap(expectedParameters[i]).isAssignableFrom(actualParameters[i])) {
				return false;
			}
		}

		return true;
	}

}
