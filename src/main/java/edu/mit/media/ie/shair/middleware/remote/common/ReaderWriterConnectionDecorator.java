/*
 * Wraps a Connection so whole objects travel over it as length-prefixed frames: send serializes an
 * object and writes a 4-byte length then the bytes, and receiveObject reads one such frame back. A
 * StreamHandler goes out as a StreamHandShake frame with its id and size, followed by that many
 * raw bytes. run loops on receiveObject, spools any announced stream into a temporary file, and
 * posts each result as a ReceivedDataEvent until a read fails, then posts a
 * ConnectionExceptionEvent.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.common.SizedInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class decorating a generic connection to send serializable objects as bytes
public class ReaderWriterConnectionDecorator implements Connection, Runnable {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Reads and writes are guarded by separate locks, so one thread may receive while another
	 * sends, but two senders or two readers cannot interleave frames.
	 */
	private final ReentrantLock receiveLock = new ReentrantLock();
	private final ReentrantLock sendLock = new ReentrantLock();
	
	private final Connection connection;
	private final EventBus bus;
	
	/**
	 * connect rebuilds both wrappers over whatever streams the connection returns after
	 * connecting.
	 */
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	
	public ReaderWriterConnectionDecorator(Connection connection, EventBus bus) {
		this.connection = connection;
		this.bus = bus;
		this.inputStream = new DataInputStream(connection.getInputStream());
		this.outputStream = new DataOutputStream(connection.getOutputStream());
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * An object that is neither Serializable nor a StreamHandler writes nothing.
	 */
	public void send(Object data) throws IOException {
		// Atomic lock around serialization/write operation
		this.sendLock.lock();
		try {
			if (data instanceof Serializable) {
				sendObject(data);
			} else if (data instanceof StreamHandler) {
				StreamHandler streamHandler = (StreamHandler) data;
				sendObject(new StreamHandShake(streamHandler.getStreamId(), streamHandler.getStreamSize()));
				// The raw bytes follow the handshake directly, so the receiver must read exactly
				// getStreamSize bytes before the next length prefix; holding sendLock throughout
				// keeps another frame from landing in between.
				StreamCopier.copy(streamHandler.getSizedInputStream(), connection.getOutputStream());
			}
		} catch(IOException e) {
			this.logger.info(getDescription() + ": Connection error while writing socket: " + e.getClass().getSimpleName() + ":" + e.getMessage());
			// A message or stream cut short leaves the peer out of step: the connection is closed
			connection.disconnect();
			throw new IOException(e);
		} finally {
			this.sendLock.unlock();
		}
	}
	
	// Server loop receiving bytes and de-serialize them as objects
	@Override
	public void run() {
		try {
			// Read loop until connection is closed
			while(true) {
				// Read data (potentially serializableObject)
				Object data = receiveObject();
				
				// If stream, do handshake and replace original object in data with StreamHandler containing read stream
				if (data instanceof StreamHandShake) {
					StreamHandShake streamHandshake = (StreamHandShake) data;
					// The stream is spooled to a temp file inside the read loop, since the next
					// frame cannot be read until these bytes are consumed; a failed copy deletes
					// the partial file.
					File tempFile = File.createTempFile(UUID.randomUUID().toString(), null);
					
					// initial read of the content
					FileOutputStream output = new FileOutputStream(tempFile);
					try {
						StreamCopier.copy(connection.getInputStream(), output, streamHandshake.getSize());
					} catch (IOException e) {
						tempFile.delete();
						throw e;
					} finally {
						output.close();
					}
					
					// replace value in handler with the new local file
					try {
						SizedInputStream receivedStream = SizedInputStream.create(new FileInputStream(tempFile), streamHandshake.getSize());
						data = new StreamHandler(streamHandshake.getId(), receivedStream);
					} finally {
						tempFile.delete();
					}
				}
				
				if (data == null) {
					throw new IOException("Read null object");
				}
				
				bus.post(new ReceivedDataEvent(this, data));
			}
		} catch (IOException e) {
			// Any IOException, including end of input when the peer closes, ends the loop; the
			// failure is reported once as a ConnectionExceptionEvent and the thread returns.
			logger.warn(getDescription() + ": Protocol error while reading socket: " + e.getClass().getSimpleName() + ":" + e.getMessage());
			bus.post(new ConnectionExceptionEvent(e, connection));
		}
	}
	
	// Receive one serializable object (or stream) or throws IOException
	public Object receiveObject() throws IOException {
		// Atomic lock around read/de-serialization operation
		
		this.receiveLock.lock();
		
		try {
			int bufferLength;
			try {
				// Get next 32-bit to get buffer length
				bufferLength = this.inputStream.readInt();
				
				// Each frame is a 4-byte big-endian length from readInt followed by that many
				// serialized bytes; e.g. a 120-byte object arrives as 00 00 00 78 then 120 bytes.
				// A length of zero or less is rejected before the buffer is allocated.
				if (bufferLength <= 0) {
					this.logger.warn("Buffer length must be positive");
					throw new IOException("Invalid buffer length");
				}
			} catch(IOException e) {
				this.logger.warn("Error reading buffer length from socket: " + e.getClass() + " (" + e.getMessage() + ")");
				throw new IOException(e);
			}
			
			// Create buffer
			byte[] buffer = new byte[bufferLength];
			
			// Read data to fill buffer
			try {
				this.inputStream.readFully(buffer);
			} catch (IOException e) {
				this.logger.warn("Error reading data from socket: " + e.getMessage());
				throw new IOException(e);
			}
			
			// De-serialize buffer
			Object data;
			try {
				// Deserialization failures arrive as IllegalArgumentException and are converted,
				// so callers only ever see IOException.
				data = SerializationUtils.byteArrayToObject(buffer);
			} catch(IllegalArgumentException e) {
				this.logger.warn(getDescription() + ": Error deserializing data already read from socket (" + bufferLength + "): " + e.getMessage());
				throw new IOException(e);
			}
			
			return data;
		} finally {
			// Unlock atomic read/de-serialization operations
			this.receiveLock.unlock();
		}
	}
	
	/**
	 * Serialized control frame announcing that size raw bytes of the stream with this id follow
	 * it.
	 */
	private static class StreamHandShake implements Serializable {
		private static final long serialVersionUID = -5628182538189708577L;
		
		private final StreamId id;
		private final long size;
		
		StreamHandShake(StreamId id, long size) {
			this.id = id;
			this.size = size;
		}
		
		long getSize() {
			return size;
		}
		
		StreamId getId() {
			return id;
		}
	}
	
	// Serialize object and send it as byte array
	private void sendObject(Object object) throws IOException {
		Preconditions.checkNotNull(object);
		
		byte[] buffer = SerializationUtils.objectToByteArray(object);
		
		// The flush pushes the complete frame out so the peer can read it without waiting for
		// further output.
		outputStream.writeInt(buffer.length);
		outputStream.write(buffer);
		outputStream.flush();
	}

	@Override
	public void connect(Address destination) throws IOException {
		connection.connect(destination);
		
		this.inputStream = new DataInputStream(connection.getInputStream());
		this.outputStream = new DataOutputStream(connection.getOutputStream());
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	public void disconnect() {
		connection.disconnect();
	}
	
	@Override
	public void setDescription(String description) {
		connection.setDescription(description);
	}
	
	@Override
	public String getDescription() {
		return connection.getDescription();
	}
	
	@Override
	public int hashCode() {
		return connection.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality and hashing delegate to the wrapped connection, so two decorators over the same
		// connection are equal.
		return object instanceof ReaderWriterConnectionDecorator && connection.equals(((ReaderWriterConnectionDecorator) object).connection);
	}
}
