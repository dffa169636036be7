/*
 * Carries out file actions on the device's own storage: listing, counting and sizing folders,
 * making folders, and copying, moving, deleting and renaming files, plus uploading local files and
 * folders to the NAS. The current folder is not kept here but read from and written to the shared
 * ASDirector instance, and paste-style actions (copy, move, same-file checks) always target that
 * folder. Copy and move failures are sent out as broadcast intents rather than thrown, while the
 * upload methods throw. Uploads ask ASDirector's NAS operator which remote files and folders
 * exist, create missing remote folders, then post each file as a multipart request.
 */
package com.garlano.omninas2.fileoperator;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.ASFileOperatorType;
import com.garlano.omninas2.ASFileProcessType;
import com.garlano.omninas2.R;
import com.garlano.omninas2.STPreference;
import com.garlano.omninas2.net.ASUrlPostRequest;
import com.garlano.omninas2.net.FileBodyCounter;
import com.garlano.omninas2.struct.ASFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ASLocalFileOperator extends ASFileOperator
{
	
	public ASLocalFileOperator()
	{
	}
	
	/**
	 * Counts files only, not folders, with count carried through the recursion as a running total:
	 * a folder holding 2 files and a subfolder of 3 files, called with 0, gives 5.
	 */
	public int getDirectoryFileCount(String dirPath, int count)	throws Exception
	{
		File dirfile = new File(dirPath);
		File[] dirfiles = dirfile.listFiles();
		String downloadedDir = "/sdcard/Downloaded";
		// A folder that cannot be listed counts as empty.
		if (dirfiles == null)
			return count;
		for (File file : dirfiles)
		{
			// A folder whose path is exactly "/sdcard/Downloaded" is skipped with all its
			// contents, so it adds nothing to the count; the size and listing methods below skip
			// it the same way.
			if (downloadedDir != null && file.isDirectory()
					&& downloadedDir.compareTo(file.getPath()) == 0)
				continue;

			if (file.isDirectory())
			{
				count = getDirectoryFileCount(file.getPath(), count);
			}
			else
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Sums file lengths in bytes, recursing like getDirectoryFileCount; folders add nothing
	 * themselves, and an unlistable folder leaves totalSize unchanged.
	 */
	public long getDirectoryFileSize(String dirPath, long totalSize) throws Exception
	{
		File dirfile = new File(dirPath);
		File[] dirfiles = dirfile.listFiles();
		String downloadedDir = "/sdcard/Downloaded";
		if (dirfiles == null)
			return totalSize;
		for (File file : dirfiles)
		{
			if (downloadedDir != null && file.isDirectory()
					&& downloadedDir.compareTo(file.getPath()) == 0)
				continue;

			if (file.isDirectory())
			{
				totalSize = getDirectoryFileSize(file.getPath(), totalSize);
			}
			else
			{
				totalSize += file.length();
			}
		}
		return totalSize;
	}
	
	/**
	 * Lists one level only, with no recursion into subfolders. A folder that cannot be listed
	 * gives an empty list.
	 */
	public ArrayList<ASFile> getDirectoryFiles(String dirPath)
	{
		File dirfile = new File(dirPath);
		File[] dirfiles = dirfile.listFiles();
		String downloadedDir = "/sdcard/Downloaded";
		ArrayList<ASFile> files = new ArrayList<ASFile>();
		if (dirfiles == null)
			return files;
		for (File file : dirfiles)
		{
			if (downloadedDir != null && file.isDirectory()
					&& downloadedDir.compareTo(file.getPath()) == 0)
				continue;

			// Flags and length are read from the file system at listing time, so the ASFile is a
			// snapshot that later changes on disk do not update.
			ASFile thefile = new ASFile(file.getName(), file.getPath(), file.isDirectory(), file.canRead(), file.canWrite(), file.length());
			files.add(thefile);
		}
		return files;
	}
	
	public ASFile makeDirectory(String name)
			throws Exception
	{
		return makeDirectoryByPath(this.getCurrentPath(), name);
	}

	public ASFile makeDirectoryByPath(String parentDirectory, String name)
			throws Exception
	{

		// The folder is created inside parentDirectory, with or without its trailing "/".
		File file = new File(parentDirectory, name);

		// mkdirs returns false when the folder already exists, so an existing folder also gives
		// null.
		if (false == file.mkdirs())
		{
			return null;
		}
		// Size is fixed at 0 because the folder has just been made.
		ASFile result = new ASFile(file.getName(), file.getPath(),
				file.isDirectory(), file.canRead(), file.canWrite(), 0);
		return result;
	}

	public void copyFile(ASFile file)
	{
		File sourceFile = new File(file.getFullPath());
		// The copy keeps the source's name and lands in the current folder, replacing a file of
		// the same name there.
		File targetFile = new File(this.getCurrentPath(), file.getName());
		try
		{
			this.copyDirectory(sourceFile, targetFile);
		}
		catch (IOException e)
		{
			// An IOException is broadcast as a Paste error instead of being thrown to the caller.
			showErrorMessage(e.getMessage(), ASFileProcessType.Paste);
		}
	}

	public void moveFile(ASFile file)
	{
		File sourceFile = new File(file.getFullPath());
		// A move that renameTo cannot make, such as one to another volume, is reported like a
		// failed copy.
		if (!sourceFile.renameTo(new File(this.getCurrentPath(), file.getName())))
		{
			showErrorMessage(String.format(mContext.getString(R.string.target_directory_cannot_write), getCurrentPath()), ASFileProcessType.Paste);
		}
	}

	public void deleteFile(ASFile file)
	{
		File targetFile = new File(file.getFullPath());
		if (targetFile.isDirectory())
		{
			ASLocalFileOperator.deleteDirectory(targetFile);
		}
		else
		{
			targetFile.delete();
		}
	}
	
	/**
	 * Deletes children depth-first, because File.delete only removes an empty folder; it stops at
	 * the first child that fails, leaving the rest and the folder in place.
	 */
	private static boolean deleteDirectory(File dir) 
	{
		if (dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
			{
				boolean success = deleteDirectory(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Recurses through folders, making each missing target folder before copying its entries into
	 * it; plain files are streamed 1024 bytes at a time.
	 */
	private void copyDirectory(File srcPath, File dstPath) throws IOException
	{
		if (srcPath.isDirectory())
		{
			if (!dstPath.exists())
			{
				dstPath.mkdir();
			}
			String files[] = srcPath.list();
			for (int i = 0; i < files.length; i++)
			{
				copyDirectory(new File(srcPath, files[i]),
						new File(dstPath, files[i]));
			}
		}
		else
		{
			if (srcPath.exists())
			{
				InputStream in = new FileInputStream(srcPath);
				OutputStream out = null;
				try
				{
					out = new FileOutputStream(dstPath);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
				}
				finally
				{
					// Both streams are closed even when opening the output or writing fails; the
					// input is opened first, outside the try.
					in.close();
					if (out != null)
						out.close();
				}
			}
		}
	}

	public void renameFile(ASFile file, String newFileName)
	{
		File sourceFile = new File(file.getFullPath());
		// The file stays in its parent folder; only its name changes.
		sourceFile.renameTo(new File(sourceFile.getParent(), newFileName));
	}

	public String getCurrentPath()
	{
		// Held by the ASDirector shared instance, so every user of it sees the same local folder.
		return ASDirector.getSharedInstance().getLocalCurrentPath();
	}

	public void setCurrentPath(String newPath)
	{
		ASDirector.getSharedInstance().setLocalCurrentPath(newPath);
	}

	/**
	 * With external storage mounted, the download folder is created if needed and returned;
	 * otherwise the file system root "/" is the root.
	 */
	public String getRoot()
	{
		String root;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
		{
			File downloaddir = new File("/sdcard/shuttle/OMNINAS/Download");
			if (false == downloaddir.exists())
			{
				downloaddir.mkdirs();
			}
			root = "/sdcard/shuttle/OMNINAS/Download";
		}
		else
		{
			root = "/";
		}
		return root;
	}

	public boolean checkCurrentDirectoryfileExists(String fileName)
	{
		return new File(getCurrentPath(), fileName).exists();
	}

	/**
	 * True when pasting this file into the current folder would put it back on itself, comparing
	 * the source path with current folder plus name.
	 */
	public boolean areTheSameFile(ASFile file)
	{
		File localFile = new File(file.getFullPath());
		File currentFile = new File(getCurrentPath(), file.getName());
		return localFile.getPath().compareTo(currentFile.getPath()) == 0;
	}
	
	public boolean areTheSameDirectory(ASFile file)
	{
		// Compared as File paths, since the current path is kept with a trailing slash and a
		// listed folder's path has none.
		return file.getIsDirectory()
				&& (new File(file.getFullPath()).getPath().compareTo(new File(getCurrentPath()).getPath()) == 0);
	}
	
	/**
	 * Posts the error as an app broadcast tagged with this operator's type, the FileEditError
	 * action and the process type.
	 */
	private void showErrorMessage(String errorMessage, ASFileProcessType processType)
	{
		Intent intent = new Intent("com.garlano.omninas.action");
		intent.putExtra("fileOperatorType", getFileOperatorType());
		intent.putExtra("actionType", ASActionType.FileEditError);
		intent.putExtra("processType", processType);
		intent.putExtra("errorMessage", errorMessage);
		mContext.sendBroadcast(intent);
	}
	
	public String getParent() 
	{
		File currentDir = new File(getCurrentPath());
		// Null when the current path has no parent, as for "/".
		return currentDir.getParent();
	}
	
	/**
	 * Uploads into the NAS current folder unless a remote entry of the same name exists and the
	 * override preference is off; e.g. "a.jpg" already on the NAS with override off is skipped
	 * without any error.
	 */
	public void transportFile(ASFile file) throws Exception
	{
		ArrayList<ASFile> fileList = new ArrayList<ASFile>();
		try 
		{
			fileList = ASDirector.getSharedInstance().mNasFileOperator.getDirectoryFiles(
					ASDirector.getSharedInstance().getNasCurrentPath());

			boolean canupload = true;
			for (ASFile theremotefile : fileList) 
			{
				Log.v("Vic", theremotefile.getName());
				// Only the first remote entry with a matching name decides, through the break
				// below; with no match canupload stays true.
				if (file.getName().compareTo(theremotefile.getName()) != 0)
					continue;
				
				if (STPreference.getFileOverride(mContext)) 
				{
					canupload = true;
				} 
				else 
				{
					canupload = false;
				}
				break;
			}
			if (canupload) 
			{
				transportFile(file, ASDirector.getSharedInstance().getNasCurrentPath());
			}
		} 
		catch (Exception e) 
		{
			// Errors are logged and passed on, so the transport reports them.
			e.printStackTrace();
			throw e;
		}
	}
	
	public void transportFile(ASFile file, String dirPath) throws Exception
	{
		try 
		{
			// A trailing "/" is ensured so child paths can be formed as fixdirPath plus a name:
			// "/share" and "photos" give "/share/photos".
			String fixdirPath;
			if (dirPath.endsWith("/"))
			{
				fixdirPath = dirPath;
			}
			else
			{
				fixdirPath = dirPath + "/";
			}
			if (file.getIsDirectory())
			{
				// An unreadable local folder is skipped without error, unlike an unreadable file,
				// which throws.
				if (file.getCanRead()) 
				{
					ArrayList<ASFile> fileList = new ArrayList<ASFile>();
					fileList = ASDirector.getSharedInstance().mNasFileOperator.getDirectoryFiles(fixdirPath + file.getName());
					// A null listing is taken to mean the remote folder does not exist yet, so it
					// is made under dirPath before its contents are sent.
					if (null == fileList) 
					{
						ASDirector.getSharedInstance().mNasFileOperator.makeDirectoryByPath(dirPath, file.getName());
					}
					// Each local child is uploaded into the matching remote subfolder, recursing
					// for nested folders.
					for (ASFile thefile : getDirectoryFiles(file.getFullPath())) 
					{
						transportFile(thefile, fixdirPath + file.getName());
					}
					
				}
			}
			else
			{
				if (file.getCanRead())
				{
					File theFile = new File(file.getFullPath());
					// Empty files are refused by throwing, which ends the upload of any folder
					// they are in.
					if (theFile.length() == 0)
					{
						throw new Exception(String.format(mContext.getString(R.string.file_size_is_zero_can_not_upload), file.getFullPath()));
					}
					
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("type", new StringBody("upload"));
					// The target folder is sent as given, without the added trailing slash.
					entity.addPart("p", new StringBody(dirPath));
					FileBodyCounter filebody = new FileBodyCounter(theFile);
					filebody.setFileOperator(this);
					entity.addPart("userfile", filebody);
					ASUrlPostRequest urlrequest = new ASUrlPostRequest();
					urlrequest.parameters = entity;
					urlrequest.prepareUploadRequest(theFile.getName(), dirPath);
					String returnvalue = urlrequest.executeRequest();
					// One progress broadcast with a file count increment of 1 is sent after every
					// request, whatever the reply; a second one, without that count, follows only
					// when CheckXmlResult returns true.
					Intent intent = new Intent("com.garlano.omninas.action");
					intent.putExtra("fileOperatorType", this.getFileOperatorType());
					intent.putExtra("actionType", ASActionType.FileEditIncrementProgress);
					intent.putExtra("fileCountIncrement", 1);
					mContext.sendBroadcast(intent);
					if (CheckXmlResult(returnvalue, ASFileProcessType.UploadFile)) 
					{
						Intent successIntent = new Intent("com.garlano.omninas.action");
						successIntent.putExtra("fileOperatorType", this.getFileOperatorType());
						successIntent.putExtra("actionType", ASActionType.FileEditIncrementProgress);
						mContext.sendBroadcast(successIntent);
					}
				}
				else 
				{
					throw new Exception(String.format(mContext.getString(R.string.file_cannot_read), file.getFullPath()));
				}
			}
		} 
		catch (Exception e) 
		{
			throw e;
		}
	}
	
	public boolean getCurrentPathCanWrite()
	{
		File file = new File(getCurrentPath());
		return file.canWrite();
	}
	
	public ASFileOperatorType getFileOperatorType()
	{
		return ASFileOperatorType.Local;
	}
	
	public String getDataSource(ASFile file)
	{
		return file.getFullPath();
	}
	
	public File getLocalFile(ASFile file)
	{
		// Folders have no single local file, so null is returned for them.
		return file.getIsDirectory() ? null : new File(file.getFullPath());
	}
}
