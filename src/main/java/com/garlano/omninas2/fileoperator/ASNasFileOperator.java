/*
 * Implements the file-operator contract against a NAS reached over HTTP at the director's web
 * base. Listings come from one XML directory endpoint whose article element holds a result child
 * on success and a content child of data entries; the count and size totals walk that listing
 * recursively. Edits such as add, copy, move, delete and rename are multipart POSTs whose
 * responses go through CheckXmlResult, and downloads stream to local storage. The current path
 * lives in the shared director, so copy, move, rename and makeDirectory act on whatever it holds
 * when they are called. Progress and errors reach the UI only as broadcast intents.
 */
package com.garlano.omninas2.fileoperator;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.ASFileOperatorType;
import com.garlano.omninas2.ASFileProcessType;
import com.garlano.omninas2.R;
import com.garlano.omninas2.STPreference;
import com.garlano.omninas2.net.ASUrlGetRequest;
import com.garlano.omninas2.net.ASUrlPostRequest;
import com.garlano.omninas2.net.ASUrlPostRequestType;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.utilities.XMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ASNasFileOperator extends ASFileOperator {
	@Override
	public String getCurrentPath() {
		// Kept on the shared director rather than on this instance, so anything reading it through
		// the director sees the same value.
		return ASDirector.getSharedInstance().getNasCurrentPath();
	}
	
	@Override
	public void setCurrentPath(String path) {
		ASDirector.getSharedInstance().setNasCurrentPath(path);
	}

	@Override
	public String getRoot() {
		return "/";
	}
	
	@Override
	public int getDirectoryFileCount(String dirPath, int currentCount) throws Exception {		
		// Adds to currentCount rather than starting from zero, so the recursion can thread one
		// running total through every subdirectory.
		try {//returns -1 on failure
			String fixdirPath;
			
			// Child names are joined straight onto this path, so it must end in a slash: "/a"
			// becomes "/a/", and child "b" then gives "/a/b".
			if(dirPath.endsWith("/") == true) {
				fixdirPath = dirPath;
			} else {
				fixdirPath = dirPath + "/";
			}
			
			ASUrlGetRequest getRequest = new ASUrlGetRequest();
			
			// Uri.encode is given no allowed characters, so the whole path, slashes included, is
			// percent-encoded into the query.
			getRequest.prepareRequest(String.format("%sapi/dir_xml_s.php?h=n1n505&t=evt2&c=1&p=%s", ASDirector.getSharedInstance().mWebBase, 
					Uri.encode(fixdirPath, null)));
			String result = getRequest.executeRequest();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The response goes through the inherited escape-replacement step first, and getBytes
			// uses the platform default charset, so the parser sees those bytes.
			result = ReplaceXmlEscapeCharacters(result);
			byte[] barray = result.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(barray);
			Document dom = builder.parse(bais);
			Node rootNode = XMLUtilities.getChildNodeByName(dom, "article");
			
			// A present result element marks success; without it the article carries errorNo and
			// msg instead.
			Node resultNode = XMLUtilities.getChildNodeByName(rootNode, "result");
			
			if(resultNode != null) {
				Node contentNode = XMLUtilities.getChildNodeByName(rootNode, "content");
				ArrayList<Node> dataList = XMLUtilities.getChildrenByName(contentNode, "data");
				
				for(Node data : dataList) {
					String dataType = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "type"));
					Boolean isDirectory = dataType.compareTo("dir") == 0; 
					
					if(isDirectory == true) {
						String name = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "name"));
						// The recursive call's return value replaces the running total, so a -1
						// from a subdirectory whose listing failed becomes the value this loop
						// continues from.
						currentCount = getDirectoryFileCount(fixdirPath + name, currentCount);
					}
					else {
						String sizeStr = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "size"));
						
						// Only files under 2^31 bytes are counted, so a size of 2147483648 or more
						// is skipped. A size string that is not a number throws
						// NumberFormatException out of the method.
						if(new Long(sizeStr) < 2147483648L) {
							currentCount++;
						}
					}
				}
			}
			else  {
				String errorNo = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "errorNo"));
				String msg = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "msg"));
						
				// The error goes to the UI as a broadcast tagged as a download failure, with the
				// code and message formatted into the localized template.
				Intent intentBroadcast = new Intent("com.garlano.omninas.action");
				intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
				intentBroadcast.putExtra("actionType", ASActionType.FileEditError);
				intentBroadcast.putExtra("processType", ASFileProcessType.DownloadFile);
				intentBroadcast.putExtra("errorMessage", String.format(mContext.getString(R.string.error_code_and_message), errorNo, msg));
				mContext.sendBroadcast(intentBroadcast);
				
				// Callers get -1 as the failure signal rather than an exception.
				currentCount = -1;	
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return currentCount;
	}

	@Override
	public long getDirectoryFileSize(String dirPath, long currentSize) throws Exception {
		// Same listing walk as getDirectoryFileCount, but sums byte sizes. Example: starting from
		// 0, files of 10 and 20 bytes plus a subdirectory holding one 5-byte file return 35.
		try {
			String fixdirPath;
			
			if(dirPath.endsWith("/") == true) {
				fixdirPath = dirPath;
			} else {
				fixdirPath = dirPath + "/";
			}
			
			ASUrlGetRequest getRequest = new ASUrlGetRequest();
			getRequest.prepareRequest(String.format("%sapi/dir_xml_s.php?h=n1n505&t=evt2&c=1&p=%s", ASDirector.getSharedInstance().mWebBase, 
					Uri.encode(fixdirPath, null)));
			String result = getRequest.executeRequest();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			result = ReplaceXmlEscapeCharacters(result);
			byte[] barray = result.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(barray);
			Document dom = builder.parse(bais);
			Node rootNode = XMLUtilities.getChildNodeByName(dom, "article");
			
			Node resultNode = XMLUtilities.getChildNodeByName(rootNode, "result");
			
			if(resultNode != null) {					
				Node contentNode = XMLUtilities.getChildNodeByName(rootNode, "content");
				ArrayList<Node> dataList = XMLUtilities.getChildrenByName(contentNode, "data");
				
				for(Node data : dataList) {
					String dataType = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "type"));
					Boolean isDirectory = dataType.compareTo("dir") == 0; 
					
					if(isDirectory == true) {
						String name = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "name"));
						currentSize = getDirectoryFileSize(fixdirPath + name, currentSize);
					}
					else {
						String sizeStr = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "size"));
						
						// The same 2^31 cutoff applies, so a file of that size or larger adds
						// nothing to the total.
						if(new Long(sizeStr) < 2147483648L) {
							currentSize += new Long(sizeStr);
						}
					}
				}
			}
			else  {
				String errorNo = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "errorNo"));
				String msg = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "msg"));
						
				Intent intentBroadcast = new Intent("com.garlano.omninas.action");
				intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
				intentBroadcast.putExtra("actionType", ASActionType.FileEditError);
				intentBroadcast.putExtra("processType", ASFileProcessType.DownloadFile);
				intentBroadcast.putExtra("errorMessage", String.format(mContext.getString(R.string.error_code_and_message),
						errorNo, msg));
				mContext.sendBroadcast(intentBroadcast);
				
				// -1 marks failure, as in the count method.
				currentSize = -1;	
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return currentSize;
	}
	
	@Override
	public ArrayList<ASFile> getDirectoryFiles(String dirPath) throws Exception {
		// Returns one ASFile per data entry, with full paths built under the normalized directory.
		// On an error response it broadcasts and returns null rather than an empty list, so
		// callers must check for null.
		ArrayList<ASFile> files = new ArrayList<ASFile>();
	
		try {
			String fixdirPath;
			
			if(dirPath.endsWith("/") == true) {
				fixdirPath = dirPath;
			} else {
				fixdirPath = dirPath + "/";
			}

			ASUrlGetRequest getRequest = new ASUrlGetRequest();
			getRequest.prepareRequest(String.format("%sapi/dir_xml_s.php?h=n1n505&t=evt2&c=1&p=%s", ASDirector.getSharedInstance().mWebBase, 
					Uri.encode(fixdirPath, null)));
			String result = getRequest.executeRequest();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			result = ReplaceXmlEscapeCharacters(result);
			byte[] barray = result.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(barray);
			Document dom = builder.parse(bais);
			Node rootNode = XMLUtilities.getChildNodeByName(dom, "article");
			
			Node resultNode = XMLUtilities.getChildNodeByName(rootNode, "result");
			if(resultNode != null) {
				Node contentNode = XMLUtilities.getChildNodeByName(rootNode, "content");
				ArrayList<Node> dataList = XMLUtilities.getChildrenByName(contentNode, "data");
				
				for(Node data : dataList) {
					String name = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "name"));
					Boolean isDirectory = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "type")).compareTo("dir") == 0; 
					String size = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "size"));
					String mod = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(data, "mod"));
					// mod is a permission string read by position: index 1 'r' means readable and
					// index 2 'w' writable, so "-rw-r--r--" gives read and write true. A mod
					// shorter than three characters throws StringIndexOutOfBoundsException.
					Boolean canRead = mod.substring(1,2).compareTo("r") == 0;
					Boolean canWrite = mod.substring(2,3).compareTo("w") == 0;
					
					// The size string is parsed as a long; a non-numeric size throws out of the
					// method.
					files.add(new ASFile(name, fixdirPath + name, isDirectory, canRead, canWrite, new Long(size)));
				}
			}
			else  {					
				String errorNo = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "errorNo"));
				String msg = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(rootNode, "msg"));
						
				Intent intentBroadcast = new Intent("com.garlano.omninas.action");
				intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
				intentBroadcast.putExtra("actionType", ASActionType.FileEditError);
				intentBroadcast.putExtra("processType", ASFileProcessType.GetDirectoryFiles);
				intentBroadcast.putExtra("errorMessage", String.format(mContext.getString(R.string.error_code_and_message), 
						errorNo, msg));
				mContext.sendBroadcast(intentBroadcast);
				
				files = null;
			}
		}
		catch(Exception e) {
			throw e;
		}
		
		return files;
	}

	@Override
	public ASFile makeDirectory(String name) throws Exception {
		MultipartEntity parameters = new MultipartEntity();
		try {
			parameters.addPart("type", new StringBody("add"));
			// The name is appended to the current path with no separator added, unlike
			// makeDirectoryByPath, which normalizes its parent first.
			parameters.addPart("p", new StringBody(getCurrentPath() + name, Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.CreateNewDirectory);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();
			
			// The returned ASFile is built locally, marked readable and writable with size 0, not
			// read back from the server; a failed check gives null.
			return CheckXmlResult(result, ASFileProcessType.CreateNewDirectory) == true ? 
					new ASFile(name, getCurrentPath() + name, true, true, true, 0L) : null;
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public ASFile makeDirectoryByPath(String parentDirectory, String name) throws Exception {
		String fixdirPath;
		
		// Normalizes the parent to end in a slash, so "/a" and "/a/" both give "/a/name".
		if(parentDirectory.endsWith("/") == true) {
			fixdirPath = parentDirectory;
		} else {
			fixdirPath = parentDirectory + "/";
		}
		
		String path = fixdirPath + name;		
		MultipartEntity parameters = new MultipartEntity();

		try {
			parameters.addPart("type", new StringBody("add"));
			parameters.addPart("p", new StringBody(path, Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.CreateNewDirectory);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();
			
			return CheckXmlResult(result, ASFileProcessType.CreateNewDirectory) == true ? 
					new ASFile(name, path, true, true, true, 0L) : null;
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public void copyFile(ASFile file) throws Exception {
		MultipartEntity parameters = new MultipartEntity();

		try {
			parameters.addPart("type", new StringBody("copy"));
			parameters.addPart("p", new StringBody(file.getFullPath(), Charset.forName("UTF-8")));
			// The destination is the current path, so it must already point at the paste target
			// before this call.
			parameters.addPart("new_path", new StringBody(getCurrentPath(), Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.CopyDirectory);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();			
			// The check's outcome is not returned, so this method completes normally whether or
			// not the server reports success.
			CheckXmlResult(result, ASFileProcessType.Paste);
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	@Override
	public void moveFile(ASFile file) throws Exception {
		MultipartEntity parameters = new MultipartEntity();

		try {
			parameters.addPart("type", new StringBody("move"));
			parameters.addPart("p", new StringBody(file.getFullPath(), Charset.forName("UTF-8")));
			// As in copyFile, the target is the current path.
			parameters.addPart("new_path", new StringBody(getCurrentPath(), Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.MoveFile);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();			
			CheckXmlResult(result, ASFileProcessType.Paste);
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public void deleteFile(ASFile file) throws Exception {
		MultipartEntity parameters = new MultipartEntity();

		try {
			parameters.addPart("type", new StringBody("del"));
			parameters.addPart("p", new StringBody(file.getFullPath(), Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.DeleteFile);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();
			
			// Reported as a Delete process, unlike the Paste tag that copy and move use.
			CheckXmlResult(result, ASFileProcessType.Delete);
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public void renameFile(ASFile file, String newFileName) throws Exception {
		MultipartEntity parameters = new MultipartEntity();
		
		try {
			parameters.addPart("type", new StringBody("rename"));
			parameters.addPart("p", new StringBody(file.getFullPath(), Charset.forName("UTF-8")));
			// new_name carries a full path made from the current path plus the new name, not the
			// bare name, so the target is placed under the current path rather than under the
			// file's own parent.
			parameters.addPart("new_name", new StringBody(getCurrentPath() + newFileName, Charset.forName("UTF-8")));

			ASUrlPostRequest pr = new ASUrlPostRequest();
			pr.setRequestType(ASUrlPostRequestType.RenameFile);
			pr.parameters = parameters;
			pr.prepareRequest();
			String result = pr.executeRequest();
			
			CheckXmlResult(result, ASFileProcessType.Rename);
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public boolean checkCurrentDirectoryfileExists(String fileName) {
		// Constant false whatever the name, so no clash is ever reported for the current NAS
		// directory.
		return false;
	}

	@Override
	public boolean areTheSameFile(ASFile file) {
		// Constant false for any file.
		return false;
	}

	@Override
	public boolean areTheSameDirectory(ASFile file) {
		// Constant false for any directory.
		return false;
	}

	@Override
	public String getParent() {
		String currentPath = getCurrentPath();
		
		if(currentPath != getRoot()) {
			// The search starts at length-2 so a trailing slash is skipped: "/a/b/" finds the
			// slash at index 2 and yields "/a", without a trailing slash. When the only earlier
			// slash is at index 0, as in "/a/", the result is the root "/".
			int lastItem = currentPath.lastIndexOf("/", currentPath.length() - 2);
			
			if(lastItem > 0) {
				currentPath = currentPath.substring(0, lastItem);
			}
			else {
				currentPath = getRoot();
			}
		}

		return currentPath;
	}
	
	@Override
	public void transportFile(ASFile file) throws Exception {
		// Without mounted external storage the download is abandoned with a toast rather than an
		// error.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intentBroadcast = new Intent("com.garlano.omninas.action");
			intentBroadcast.putExtra("fileOperatorType", this.getFileOperatorType());
			intentBroadcast.putExtra("actionType", ASActionType.ShowToast);			
			intentBroadcast.putExtra("message", mContext.getString(R.string.not_enough_memory));
			mContext.sendBroadcast(intentBroadcast);
		}
		else {
			ArrayList<ASFile> fs= new ArrayList<ASFile>();	
			try {
				// This overload always downloads into this fixed folder, listed through the local
				// operator to detect a same-named entry.
				String downloadLocation = "/sdcard/shuttle/OMNINAS/Download";
				fs = ASDirector.getSharedInstance().mLoaclFileOperator.getDirectoryFiles(downloadLocation);
				boolean isContinue = true;
				for(ASFile f:fs) {
					Log.v("Trace", f.getName());
					// A same-named entry in the download folder stops the download unless the
					// overwrite preference is on.
					if (file.getName().compareTo(f.getName()) == 0) {
						if (STPreference.getFileOverride(mContext) == false)
							isContinue = false;
						break;
					}
				}
				// No clash, or a clash with overwrite allowed, goes on to the two-argument
				// overload.
				if (isContinue){
					transportFile(file,downloadLocation);
				}				
			}catch (Exception e){
				// The stack trace is printed before rethrowing, so the caller still receives the
				// exception.
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	public void transportFile(ASFile file, String targetDirectory) throws Exception {
		try {
			// The name must resolve inside the target directory, so a remote name such as "../x"
			// is rejected before anything is written.
			if(!isInsideDirectory(targetDirectory, file.getName())) {
				throw new IOException("Invalid file name: " + file.getName());
			}
			
			String fixdirPath;
			
			if(targetDirectory.endsWith("/") == true) {
				fixdirPath = targetDirectory;
			} else {
				fixdirPath = targetDirectory + "/";
			}
			
			// Directories are recreated locally, then the remote listing is fetched and each child
			// is downloaded into the new local folder, recursing for subdirectories.
			if(file.getIsDirectory()) {
				File dir = new File(targetDirectory, file.getName());

				if(!dir .exists()) {
					dir.mkdirs();
				}

				ArrayList<ASFile> files = getDirectoryFiles(file.getFullPath());
				
				for(ASFile thefile : files) {
					transportFile(thefile, fixdirPath + file.getName());
				}
			}
			else {
				ASUrlGetRequest getRequest = new ASUrlGetRequest();
				getRequest.mFileOperator = this;		
				getRequest.prepareRequest(String.format("%sapi/download.php?p=%s", ASDirector.getSharedInstance().mWebBase, 
						Uri.encode(file.getFullPath(), null)));
				
				// The result string decides what follows: "000" triggers a progress broadcast with
				// no count, and any other non-null value is handed to CheckXmlResult as an error
				// document.
				String result = getRequest.execute2Disk(targetDirectory, file.getName());
				
				if(result.compareTo("000") == 0) {
					Intent intentBroadcast = new Intent("com.garlano.omninas.action");
					intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
					intentBroadcast.putExtra("actionType", ASActionType.FileEditIncrementProgress);
					mContext.sendBroadcast(intentBroadcast);
				}
				
				if(result != "000" && result != null) {
					CheckXmlResult(result, ASFileProcessType.DownloadFile);
				}
				
				// This broadcast carries fileCountIncrement 1 and follows whatever the check above
				// did, so each file that gets this far without an exception advances the count
				// once.
				Intent intentBroadcast = new Intent("com.garlano.omninas.action");
				intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
				intentBroadcast.putExtra("actionType", ASActionType.FileEditIncrementProgress);
				intentBroadcast.putExtra("fileCountIncrement", 1);
				mContext.sendBroadcast(intentBroadcast);
			}
		}
		catch(Exception e) {
			// Logs the failing remote path before rethrowing.
			Log.e("test", file.getFullPath());
			throw e;
		}
	}
	
	@Override
	public boolean getCurrentPathCanWrite() {
		// Constant true, so the NAS side counts as writable for any current path.
		return true;
	}
	
	@Override
	public ASFileOperatorType getFileOperatorType() {
		return ASFileOperatorType.Nas;
	}
	
	@Override
	public String getDataSource(ASFile file) {
		// Same download URL that transportFile and getLocalFile fetch, returned for the caller to
		// open directly rather than downloaded here.
		String link = String.format("%sapi/download.php?p=%s", ASDirector.getSharedInstance().mWebBase, 
				Uri.encode(file.getFullPath(), null));
		return link;
	}
	
	@Override
	public File getLocalFile(ASFile file) {
		File localFile;
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intentBroadcast = new Intent("com.garlano.omninas.action");
			intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
			intentBroadcast.putExtra("actionType", ASActionType.ShowToast);
			intentBroadcast.putExtra("message", mContext.getString(R.string.not_enough_memory));			
			mContext.sendBroadcast(intentBroadcast);
			
			localFile = null;
		}
		else {
		    // A name that would resolve outside the temp directory returns null without any
		    // broadcast.
		    if(!isInsideDirectory(getDownloadTempDirectory(), file.getName())) {
		    	return null;
		    }
		    
		    String path = getDownloadTempDirectory() + "/" + file.getName();
		
		    // The temp directory works as a cache: an existing file with the same name is returned
		    // without contacting the NAS.
		    localFile = new File(path);
			if(localFile.exists()){
			  return localFile;
			}
			else {
				// Directories are never fetched here; a missing one gives null.
				if(file.getIsDirectory() == true){
				  return null;
				}
				else {
					Intent intentBroadcast = new Intent("com.garlano.omninas.action");
					intentBroadcast.putExtra("isFileTransport", true);
					intentBroadcast.putExtra("fileOperatorType", getFileOperatorType());
					intentBroadcast.putExtra("actionType", ASActionType.ShowProgressDialog);
					// The dialog's max is the file size in bytes and count is 1, marking one
					// cancellable transfer.
					intentBroadcast.putExtra("max", file.getFileSize());
					intentBroadcast.putExtra("canCancel", true);
					intentBroadcast.putExtra("count", 1);
					intentBroadcast.putExtra("message", String.format(mContext.getString(R.string.doing_something), 
							mContext.getString(R.string.download_file)));
					mContext.sendBroadcast(intentBroadcast);

					ASUrlGetRequest getRequest = new ASUrlGetRequest();
					getRequest.mFileOperator = this;					
					getRequest.prepareRequest(String.format("%sapi/download.php?p=%s", ASDirector.getSharedInstance().mWebBase, 
							Uri.encode(file.getFullPath(), null)));
					
					try {
						String result = getRequest.execute2Disk(getDownloadTempDirectory(), file.getName());
						
						// The result is compared against the "000" literal; a mismatch returns
						// null with no error broadcast.
						if(result != "000") {
							return null;
						}
					}
					catch(Exception e) {
						// A cancelled transfer ends silently; other failures broadcast the
						// exception message as a download error. Both return null.
						if(ASDirector.getSharedInstance().getIsCancel() == true) {
							return null;
						}
						else {
							Intent intentBroadcast2 = new Intent("com.garlano.omninas.action");
							intentBroadcast2.putExtra("fileOperatorType", getFileOperatorType());
							intentBroadcast2.putExtra("actionType", ASActionType.FileEditError);
							intentBroadcast2.putExtra("processType", ASFileProcessType.DownloadFile);
							intentBroadcast2.putExtra("errorMessage", e.getMessage());							
							mContext.sendBroadcast(intentBroadcast2);
							
							return null;							
						}
					}
					
					// On success two broadcasts follow, one progress step and then transport
					// completed, before the downloaded file is returned.
					Intent intentBroadcast2 = new Intent("com.garlano.omninas.action");
					intentBroadcast2.putExtra("fileOperatorType", getFileOperatorType());
					intentBroadcast2.putExtra("actionType", ASActionType.FileEditIncrementProgress);
					mContext.sendBroadcast(intentBroadcast2);							
					
					Intent intentBroadcast3 = new Intent("com.garlano.omninas.action");
					intentBroadcast3.putExtra("fileOperatorType", getFileOperatorType());
					intentBroadcast3.putExtra("actionType", ASActionType.FileTransportCompleted);
					mContext.sendBroadcast(intentBroadcast3);
					
					localFile = new File(path);
				}
			}
			
		}
		
		return localFile;
	}
	
	/**
	 * Resolves both paths canonically, so ".." and symbolic links are followed before comparing.
	 * The separator is appended to the base so "/tmp/dl2/x" does not pass as inside "/tmp/dl", and
	 * "../x" under "/tmp/dl" resolves to "/tmp/x" and fails. A null name, or an IOException while
	 * resolving, yields false.
	 */
	private static boolean isInsideDirectory(String directory, String name) {
		if(name == null) {
			return false;
		}
		try {
			String basePath = new File(directory).getCanonicalPath();
			String targetPath = new File(directory, name).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		catch(IOException e) {
			return false;
		}
	}

}
