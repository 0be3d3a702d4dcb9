/*
 * Stores files as plain files in one directory fixed at construction. Every name passes through
 * buildFileName, which rejects names whose canonical path leaves that directory. Writers either
 * replace a file by copying a stream while counting bytes and updating a digest, or write a byte
 * array at an offset through RandomAccessFile. Readers return a stream, a whole file or a bounded
 * slice. All public methods synchronize on the instance, so calls on one driver run one at a time.
 */
package edu.mit.media.ie.shair.middleware.storage;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.io.ByteStreams;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

@Singleton
public class FileStorageDriver implements StorageDriver {
    /**
     * Chunk size for the stream copy in writeNewRawFileFromStream.
     */
    private static final int BUFFER_SIZE = 512 * 1024; // 512 KB
    private final String currentDirectory;

    protected FileStorageDriver() throws IOException {
        this( "." );
    }

    protected FileStorageDriver( String directory ) throws IOException {
        // Since we can be given whether the directory ends with a "/" or not and it's quite easier
        // to always have the path ending with "/", we just add it if it does not exist
        if( directory.endsWith( File.separator ) ) {
            this.currentDirectory = directory;
        } else {
            this.currentDirectory = directory + File.separator;
        }

        File file = new File( currentDirectory );

        // Construction fails unless the path exists and is a directory, so a regular file is
        // rejected here too.
        if( !file.isDirectory() ) {
            throw new IOException(
                    "The directory " + currentDirectory + " does not exist" );
        }

        if( !file.canRead() || !file.canWrite() ){
            throw new IOException(
                    "Not enough permissions to use the directory: " + currentDirectory );
        }
    }

	@Override
	public synchronized StreamInfo writeNewRawFileFromStream(String filename,
			InputStream fis) throws IOException {
		OutputStream os = null;
		File file = new File(buildFileName(checkNotNull(filename)));
		// Deleting first and then requiring createNewFile to succeed means an undeletable file
		// aborts the write before any byte is read from the stream.
		if (file.exists() && !file.delete()) {
			throw new IOException("Error overwriting the file");
		}
		if (!file.createNewFile()) {
			throw new IOException("Unable to create the file");
		}
		MessageDigest md = StreamInfo.getDigestAlgorithm();
		long totalBytes = 0;
		try {
			int bytesRead;
			os = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			// read may return fewer bytes than the buffer holds, so only bytesRead bytes are
			// written, hashed and counted.
			while ((bytesRead = fis.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
				md.update(buffer, 0, bytesRead);
				totalBytes += bytesRead;
			}
			os.flush();
		} finally {
			if (os != null)
				os.close();
		}
		// The digest is read as a positive BigInteger and printed as uppercase hex padded to at
		// least 32 digits, so a 16-byte digest gives exactly 32 characters with leading zeros
		// kept.
		String checkSum = String.format("%1$032X",
				new BigInteger(1, md.digest()));
		return new StreamInfo(checkSum, totalBytes);

	}

    @Override
    public synchronized void writeRawFile( String filename, long position, byte[] data ) throws IOException {
        File file = new File(buildFileName(checkNotNull(filename)));
        RandomAccessFile raf = null;
        try {
			// Mode rws writes content and metadata synchronously on each update. Writing past the
			// end extends the file: 3 bytes at position 10 of a 4-byte file give 13 bytes.
			raf = new RandomAccessFile( file, "rws" );
			raf.seek( position );
			raf.write( data );
        }
        finally {
        	if( raf != null ) {
        		raf.close();
        	}
        }
    }

    @Override
    public synchronized StreamInfo writeNewRawFile( String filename, byte[] data ) throws IOException {
        File file = new File(buildFileName(checkNotNull(filename)));
        if ( file.exists() && !file.delete() ) {
            throw new IOException( "Error overwriting the file" );
        }
        if ( !file.createNewFile() ) {
            throw new IOException( "Unable to create the file" );
        }

        // The file is already empty, so writing at offset 0 leaves exactly data in it.
        writeRawFile(filename, 0, data);
        return new StreamInfo(data);
    }

    @Override
    public synchronized InputStream getInputStreamFromFile( String filename ) throws IOException {
        File file = findFile(buildFileName(checkNotNull(filename)));
        return new FileInputStream( file );
    }
    
    @Override
    public synchronized byte[] readRawFile(String filename, long position, int maxdata)
            throws IOException {
    	File file = findFile(buildFileName(checkNotNull(filename)));
        long size = file.length();
        // A position equal to the length passes and yields an empty array.
        if (size < position)
            throw new IOException( "Position not found in the file" );
        
        // The read is clamped to the bytes left: a 100-byte file, position 90 and maxdata 50 give
        // 10. The cast runs only when the remainder is at most maxdata, so it fits an int.
        int readBytes = (file.length() - position) > maxdata ? maxdata
        		: (int) (file.length() - position);

    	byte[] data = new byte[ readBytes ];
        FileInputStream fis = null;
        try {
	        fis = new FileInputStream( file );
	        fis.getChannel().position(position);
	        // readFully fills the whole array or throws, so a file that shrank after length() was
	        // read surfaces as an IOException.
	        ByteStreams.readFully( fis, data );
        } finally {
        	if( fis != null ) {
        		fis.close();
        	}
        }
        return data;
    }

    @Override
    public synchronized byte[] readRawFile( String filename ) throws IOException {
    	// the overload below resolves the name against the directory itself
    	return readRawFile(checkNotNull(filename), 0, Integer.MAX_VALUE);
    }

    @Override
    public synchronized boolean haveFile( String filename ) {
        File file;
        try {
            file = new File( buildFileName(checkNotNull(filename)) );
        } catch ( IOException e ) {
            // A name that escapes the directory, or whose canonical path cannot be computed,
            // yields false rather than an exception.
            return false;
        }
        return file.exists();
    }

    @Override
    public synchronized void deleteFile( String filename ) throws IOException {
        File file = findFile(buildFileName(checkNotNull(filename)));
        if ( !file.delete() ) {
            throw new IOException( "Error deleting the file" );
        }
    }

    /**
     * The canonical check resolves . and .. segments, so with directory data/ the name ../x
     * throws. The separator appended to basePath keeps a sibling such as /srv/data2 from passing
     * the prefix test for /srv/data. The uncanonicalised name is returned.
     */
    private String buildFileName(String filename) throws IOException {
        String fullName = currentDirectory + filename;
        String basePath = new File( currentDirectory ).getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) ) {
            basePath = basePath + File.separator;
        }
        String filePath = new File( fullName ).getCanonicalPath();
        if ( !filePath.startsWith( basePath ) ) {
            throw new IOException( "Invalid file name: " + filename );
        }
        return fullName;
    }

    private static File findFile( String filename ) throws IOException {
        File file = new File( filename );
        if ( !file.exists() ) {
            throw new IOException( "File not found" );
        }
        return file;
    }


}
