/*
 * Keeps files in memory as a map from name to a growable byte array, so they last only as long as
 * this instance. Names are used as map keys exactly as given, with no path checks. Whole-file
 * writes replace the entry, positional writes grow it in place, and readers always get copies of
 * the bytes. Every public method synchronizes on the instance, and that lock also guards the map.
 */
package edu.mit.media.ie.shair.middleware.storage;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class VirtualStorageDriver implements StorageDriver {

	/**
	 * The map itself is not thread-safe; all access goes through synchronized methods.
	 */
	private Map<String, ByteArray> fs = new HashMap<String, ByteArray>();

	private final static class ByteArray {
		private byte data[];

		public ByteArray() {
			this.data = new byte[0];
		}

		public ByteArray(byte[] data) { 
			// The copy keeps later changes to the caller's array from altering the stored file.
			this.data = data.clone();
		}
		
		public void appendData(byte[] newData, int size) throws IOException {
			// Appending writes at the current length, so each call grows the array by exactly
			// size.
			writeData(newData, this.data.length, size);
		}

		/**
		 * Requires size > 0 and newData of at least size bytes, so a zero-length write throws. The
		 * array grows to offset + size with zero-filled gaps. For example, length 4 with 3
		 * bytes written at offset 6 gives length 9, with bytes 4 and 5 set to 0.
		 */
		public void writeData(byte[] newData, int offset, int size)
				throws IOException {
			if (size > 0 && newData != null && newData.length >= size) {
				if ((offset + size) > this.data.length) {
					byte[] oldData = this.data;
					this.data = new byte[offset + size];
					System.arraycopy(oldData, 0, this.data, 0, oldData.length);
				}
				System.arraycopy(newData, 0, this.data, offset, size);
			} else {
				throw new IOException("Error inserting data!");
			}
		}

		public byte[] getData() {
			return this.data.clone();
		}

		public byte[] getData(int offset, int size) throws IOException {
			if (offset >= 0 && offset < this.data.length) {
				// The read is truncated to the bytes left: length 10, offset 7 and size 5 return 3
				// bytes. A negative offset, or one at or past the end, throws.
				size = Math.min(size, this.data.length - offset);
				byte[] newData = new byte[size];
				for (int i = 0; i < size; i++) {
					newData[i] = this.data[offset + i];
				}
				return newData;
			} else {
				throw new IOException("Error reading data!");
			}
		}
	}

	private final static int BUFFER = 1024;

	protected VirtualStorageDriver() {

	}

	@Override
	public synchronized StreamInfo writeNewRawFileFromStream(String filename,
			InputStream fis) throws IOException {
		checkNotNull(filename);
		checkNotNull(fis);

		byte[] buffer = new byte[BUFFER];
		ByteArray array = new ByteArray();
		// Each chunk reallocates and copies the whole array. The entry goes into fs only after the
		// stream ends, so a failed read leaves any earlier file of that name untouched.
		for (;;) {
			int readBytes = fis.read(buffer);
			if (readBytes < 0)
				break;
			array.appendData(buffer, readBytes);
		}
		fs.put(filename, array);
		return new StreamInfo(array.getData());
	}

	@Override
    public synchronized void writeRawFile(String filename, long position, byte[] data) throws IOException {
        // A missing name starts as an empty array, so a positional write can create a file.
        ByteArray array = fs.get(filename);
        if (array == null)
            array = new ByteArray();
        array.writeData(data, (int)position, data.length);
        fs.put(filename, array);
    }
    
    @Override
    public synchronized StreamInfo writeNewRawFile( String filename, byte[] data ) throws IOException {
        fs.put(filename, new ByteArray(data));
        return new StreamInfo(data);
    }

    @Override
    public synchronized InputStream getInputStreamFromFile( String filename ) throws IOException {
        checkFile( checkNotNull(filename) );
        return new ByteArrayInputStream(fs.get(filename).getData());
    }
    
    @Override
    public synchronized byte[] readRawFile(String filename, long position,
            int maxdata) throws IOException {
        checkFile( checkNotNull(filename) );
        return fs.get(filename).getData((int)position, maxdata);
    }

    @Override
    public synchronized byte[] readRawFile( String filename ) throws IOException {
        checkFile( checkNotNull(filename)  );
        return fs.get(filename).getData();
    }

    @Override
    public synchronized boolean haveFile( String filename ) {
        return fs.containsKey(checkNotNull(filename)  );
    }

    @Override
    public synchronized void deleteFile( String filename ) throws IOException {
        // Removing an absent name does nothing, whereas the file driver throws.
        fs.remove(checkNotNull(filename) );
    }

    /**
     * Returns a copy of the names, so callers can iterate it while other threads write.
     */
    public synchronized Set<String> getFiles() {
        return new HashSet<String>(this.fs.keySet());
    }

    /**
     * Callers already hold this instance's lock, so the nested synchronized call re-enters it.
     */
    private synchronized void checkFile( String filename ) throws IOException {
        if ( !haveFile(checkNotNull(filename)) ) {
            throw new IOException( "File not found!" );
        }
    }


}
