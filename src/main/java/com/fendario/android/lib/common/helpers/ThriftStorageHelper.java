/*
 * Saves Thrift objects in binary form to files named DBCache_ plus a cache key inside one cache
 * folder, and reads them back. Opening a file through getFileInputProtocol or
 * getFileOutputProtocol closes the previous stream of the same direction and replaces the single
 * shared protocol field. So the helper keeps at most one reader and one writer open at a time.
 * Errors are printed and swallowed rather than thrown, and close releases both streams.
 */
package com.fendario.android.lib.common.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

public class ThriftStorageHelper {
	
	private static final String DB_CACHE_FILE = "DBCache";
	
	private BufferedOutputStream mBufferedOutputStream = null;
	private BufferedInputStream mBufferedInputStream = null;
	private TBinaryProtocol protocol = null;
	private String mCachePath;
	
	public ThriftStorageHelper(String cachePath) {
		mCachePath = cachePath;
	}
	
	public boolean isReadFromCache(String cacheKey) {
		boolean res = false;
		try {
			// Only the file's existence is checked; the key "poi" maps to DBCache_poi under the
			// cache path.
			File defaultFile = new File(mCachePath, DB_CACHE_FILE + "_" + cacheKey);
			if (defaultFile.exists()) {
				System.out.println("Retreiving data from local file - "+defaultFile.getAbsolutePath());
				res = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns null when the file cannot be opened, for example when it does not exist.
	 */
	public TBinaryProtocol getFileInputProtocol(String filePath) {
		try {
			if (mBufferedInputStream != null) {
				try {
					mBufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mBufferedInputStream = new BufferedInputStream(new FileInputStream(new File(filePath)), 2048);
			protocol = new TBinaryProtocol(new TIOStreamTransport(mBufferedInputStream));
		} catch (Exception e) {
			protocol = null;
			e.printStackTrace();
		}
		return protocol;
	}

	public TBinaryProtocol getFileOutputProtocol(String filePath) {
		try {
			if (mBufferedOutputStream != null) {
				try {
					mBufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)), 2048);
			protocol = new TBinaryProtocol(new TIOStreamTransport(mBufferedOutputStream));
		} catch (Exception e) {
			protocol = null;
			e.printStackTrace();
		}
		return protocol;
	}
	
	public boolean hasNext() throws IOException {
		// Peeks at one byte: mark, read and reset leave the stream where it was, so a read of -1
		// means end of file. An input stream must first be opened by getFileInputProtocol.
		mBufferedInputStream.mark(1);
		int b = mBufferedInputStream.read();
		mBufferedInputStream.reset();
		return !(b == -1);
	}

	public void readObjectFromFile(TBase obj, String cacheKey) {
		try {
			File defaultFile = new File(mCachePath, DB_CACHE_FILE + "_" + cacheKey);
			obj.read(getFileInputProtocol(defaultFile.getAbsolutePath()));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public <T> ArrayList<T> readObjectsFromFile(Class<T> clazz, String cacheKey) {
		ArrayList<T> resultList = new ArrayList<T>();
		try {
			File defaultFile = new File(mCachePath, DB_CACHE_FILE + "_" + cacheKey);
			TBinaryProtocol iProtocol = getFileInputProtocol(defaultFile.getAbsolutePath());
			// Objects sit back to back with no count in front, so reading stops only at end of
			// file. clazz needs a public no-argument constructor and must implement TBase.
			while (hasNext()) {
				T obj = clazz.newInstance();
				((TBase) obj).read(iProtocol);
				resultList.add(obj);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	public void writeObjectToFile(TBase object, String cacheKey) {
		try {
			File defaultFile = new File(mCachePath, DB_CACHE_FILE + "_" + cacheKey);
			object.write(getFileOutputProtocol(defaultFile.getAbsolutePath()));
			// Flushing pushes the 2048-byte buffer to the file; the stream stays open until close
			// or the next output open.
			mBufferedOutputStream.flush();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeObjectToFile(List objects, String cacheKey) {
		try {
			File defaultFile = new File(mCachePath, DB_CACHE_FILE + "_" + cacheKey);
			TBinaryProtocol oProtocol = getFileOutputProtocol(defaultFile.getAbsolutePath());
			// Each element is cast to TBase, so writing stops with a caught exception at the first
			// element of another type; earlier elements are already flushed.
			for (Object o: objects) {
				((TBase) o).write(oProtocol);
				mBufferedOutputStream.flush();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (mBufferedInputStream != null) {
			try {
				mBufferedInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mBufferedOutputStream != null) {
			try {
				mBufferedOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
