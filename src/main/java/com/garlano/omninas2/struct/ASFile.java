/*
 * Holds a file's name, full path, directory and access flags and size, all set once by a
 * constructor, and derives the parent path from the name and path. The Parcel constructor and
 * writeToParcel form a matched pair that CREATOR relies on to rebuild entries.
 */
package com.garlano.omninas2.struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * File entry passed between the UI and the service as a Parcelable, and between screens in
 * serializable lists.
 */
public class ASFile implements Parcelable, Serializable {
	/**
	 * Fixed version id for Java serialization of these entries.
	 */
	private static final long serialVersionUID = 1L;

	public static final Creator<ASFile> CREATOR = new Creator<ASFile>() {

		public ASFile[] newArray(int size) {
			return new ASFile[size];
		}

		public ASFile createFromParcel(Parcel source) {
			return new ASFile(source);
		}
	};

	public ASFile(String name, String fullPath, boolean isDirectory,
			boolean canRead, boolean canWrite, long fileSize) {
		mName = name;
		mFullPath = fullPath;
		mIsDirectory = isDirectory;
		mCanRead = canRead;
		mCanWrite = canWrite;
		mFileSize = fileSize;
	}

	private String mName;
	private String mFullPath;
	private boolean mIsDirectory;
	private boolean mCanRead;
	private boolean mCanWrite;
	private long mFileSize;

	public String getName() {
		return mName;
	}

	public String getFullPath() {
		return mFullPath;
	}

	/**
	 * Cuts the path just before the last place the name occurs. For "/a/b/" with name "b", the
	 * slash is stripped to "/a/b", the name is found at index 3, and the result is "/a/"; the root
	 * gives "/", and a name absent from the path gives null.
	 */
	public String getParent() {
		String parent = null;
		String fullPath = getFullPath();

		if (getFullPath().compareTo("/") == 0) {
			parent = "/";
		} else {
			// strip the trailing slash before looking up the name
			if (getFullPath().endsWith("/")) {
				fullPath = getFullPath().substring(0,
						getFullPath().length() - 1);
			}
			int index = fullPath.lastIndexOf(getName());
			if (index < 0) {
				parent = null;
			} else {
				parent = fullPath.substring(0, index);
			}
		}
		return parent;
	}

	public boolean getIsDirectory() {
		return mIsDirectory;
	}

	public boolean getCanRead() {
		return mCanRead;
	}

	public boolean getCanWrite() {
		return mCanWrite;
	}

	public long getFileSize() {
		return mFileSize;
	}

	@Override
	public int describeContents() {
		// No file descriptors or other special objects are written, so the flags are 0.
		return 0;
	}

	public ASFile(Parcel source) {
		mName = source.readString();
		mFullPath = source.readString();
		// Booleans travel as the strings "true" or "false" and are parsed back, and the fields
		// must be read in exactly the order writeToParcel wrote them.
		mIsDirectory = Boolean.parseBoolean(source.readString());
		mCanRead = Boolean.parseBoolean(source.readString());
		mCanWrite = Boolean.parseBoolean(source.readString());
		mFileSize = source.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mFullPath);
		dest.writeString(String.valueOf(mIsDirectory));
		dest.writeString(String.valueOf(mCanRead));
		dest.writeString(String.valueOf(mCanWrite));
		dest.writeLong(mFileSize);
	}
}
