/*
 * Keeps one selection and one clipboard per file source, and runs bulk paste, delete, rename and
 * upload or download over them on worker threads, reporting toasts, progress and results as
 * broadcast intents. Subclasses supply the storage-specific steps (copyFile, moveFile, deleteFile,
 * renameFile, transportFile, directory size and count), and the shared methods call them once per
 * entry. The selection is also written to private XML files: a download list that
 * loadDownloadListFromFile restores and transfers again, and a play list file grouped by server
 * and list name. copy or cut must run before paste, and the selection must be filled before
 * delete, rename, transport or any play list write.
 */
package com.garlano.omninas2.fileoperator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.garlano.omninas2.ASActionType;
import com.garlano.omninas2.ASDirector;
import com.garlano.omninas2.ASFileOperatorType;
import com.garlano.omninas2.ASFileProcessType;
import com.garlano.omninas2.R;
import com.garlano.omninas2.struct.ASFile;
import com.garlano.omninas2.utilities.XMLUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the selection and clipboard shared by every file source. UI changes go out as broadcasts
 * on "com.garlano.omninas.action" carrying fileOperatorType and actionType. mContext must be set
 * before any method that broadcasts or touches private files.
 */
public abstract class ASFileOperator {
	/**
	 * Current selection. getSelectFiles hands out this same list, and the paste, delete, rename
	 * and transport threads iterate it while they run, so it must not change until their finishing
	 * broadcast arrives. Otherwise the ArrayList iterator may throw.
	 */
	private List<ASFile> mSelectedFiles = new ArrayList<ASFile>();
	/**
	 * Clipboard filled by copy or cut from the selection at that moment, so the selection can
	 * change afterwards without altering what paste works on. It holds the same ASFile references,
	 * not copies of them.
	 */
	private List<ASFile> mCopyFiles = new ArrayList<ASFile>();
	/**
	 * True after copy and false after cut. Paste reads it to choose copyFile or moveFile for each
	 * entry. It starts true, so the first paste message assumes a copy.
	 */
	private boolean mIsCopy = true;

	/**
	 * Used for string lookups, broadcasts and private files, and also as the lock object around
	 * mIsTransporting.
	 */
	public Activity mContext = null;
	
	/**
	 * Set while a transfer is starting or running so that a second call to transport returns at
	 * once. It is cleared when the selection is empty or in the worker's finally block.
	 */
	private boolean mIsTransporting = false;

	// 取得下載檔案的暫存資料夾路徑
	public String getDownloadTempDirectory() {
		File SDFile = Environment.getExternalStorageDirectory();
		return SDFile.getPath() + "/Downloaded";
	}

	/**
	 * Put into every broadcast so the receiver can tell which source sent it. transport treats
	 * Local as an upload and every other type as a download.
	 */
	public abstract ASFileOperatorType getFileOperatorType();

	/**
	 * Lists the entries of the given directory. The shared code here never calls it.
	 */
	public abstract ArrayList<ASFile> getDirectoryFiles(String currentDirectory)
			throws Exception;

	public abstract void setCurrentPath(String currentPath);

	public abstract String getCurrentPath();

	public abstract String getParent();

	public abstract String getRoot();

	/**
	 * Creates a directory under the current path. The shared code here never calls it.
	 */
	public abstract ASFile makeDirectory(String directoryName) throws Exception;
	
	public abstract ASFile makeDirectoryByPath(String currentPath, String directoryName) throws Exception;
	
	public abstract String getDataSource(ASFile file);
	
	public abstract File getLocalFile(ASFile file);
	
	/**
	 * Paste calls this only after areTheSameDirectory returned false for the same entry. A true
	 * result skips that entry with a toast, and progress still advances by one.
	 */
	public abstract boolean areTheSameFile(ASFile sourceFile);
	
	/**
	 * Checked first for each clipboard entry during paste. A true result skips that entry with a
	 * toast instead of copying or moving it.
	 */
	public abstract boolean areTheSameDirectory(ASFile sourceFile);
	
	/**
	 * Runs on the paste worker thread once for each clipboard entry when mIsCopy is true. A thrown
	 * exception stops the remaining entries and becomes a FileEditError broadcast.
	 */
	public abstract void copyFile(ASFile sourceFile) throws Exception;
	
	/**
	 * The cut counterpart of copyFile, with the same threading and the same error path.
	 */
	public abstract void moveFile(ASFile sourceFile) throws Exception;
	
	// 檢查當前目錄是否已有同名檔案
	public abstract boolean checkCurrentDirectoryfileExists(String newFileName);
	
	/**
	 * Runs on the delete worker thread once for each selected entry. The first exception ends the
	 * loop.
	 */
	public abstract void deleteFile(ASFile file) throws Exception;
	
	/**
	 * Runs on the rename worker thread and receives the same new name for every selected entry.
	 */
	public abstract void renameFile(ASFile sourceFile, String newFileName) throws Exception;
	
	/**
	 * Takes the running total in and returns the new total, so callers pass the result of one call
	 * into the next. getSelectedFileCount depends on this.
	 */
	public abstract int getDirectoryFileCount(String directoryFullPath,
			int count) throws Exception;

	/**
	 * Uses the same accumulator contract as getDirectoryFileCount, but in bytes.
	 */
	public abstract long getDirectoryFileSize(String directoryFullPath,
			long fileSize) throws Exception;
	
	// 上傳或下載檔案
	public abstract void transportFile(ASFile sourceFile) throws Exception;
	
	// 上傳或下載檔案
	public abstract void transportFile(ASFile sourceFile, String yourDirectory) throws Exception;
	
	public abstract boolean getCurrentPathCanWrite();

	/**
	 * Duplicates are detected through ASFile.equals by way of contains. The button-image broadcast
	 * goes out only when something was actually added. loadDownloadListFromFile adds through here,
	 * so a restored list sends one broadcast per new entry.
	 */
	public void addSelectFile(ASFile newFile) {
		if (!mSelectedFiles.contains(newFile)) {
			mSelectedFiles.add(newFile);
			
			// 已新增選取的檔案或目錄後，更改底下【檔案/目錄選取】按鈕的圖片
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.SetSelectButtonImage);
            mContext.sendBroadcast(i);
		}
	}
	
	/**
	 * Broadcasts the button-image refresh even when the file was not in the selection.
	 */
	public void removeSelectFile(ASFile selectFile) {
		mSelectedFiles.remove(selectFile);
				
		// 已移除選取的檔案或目錄後，更改底下【檔案/目錄選取】按鈕的圖片
		Intent i = new Intent("com.garlano.omninas.action");
        i.putExtra("fileOperatorType", getFileOperatorType());
        i.putExtra("actionType", ASActionType.SetSelectButtonImage);
        mContext.sendBroadcast(i);
	}

	public boolean containsSelectedFile(ASFile selectFile) {
		return mSelectedFiles.contains(selectFile);
	}

	/**
	 * Sends no broadcast, so the caller must refresh the selection button itself.
	 */
	public void clearSelectedFiles() {
		mSelectedFiles.clear();
	}

	/**
	 * Unlike addSelectFile, it does no duplicate check and sends no broadcast, so the same file
	 * can end up in the list twice.
	 */
	public void addSelectedFiles(Collection<ASFile> newFiles) {
		mSelectedFiles.addAll(newFiles);
	}

	/**
	 * Returns the live list, not a copy. Changes made by the caller change the operator's
	 * selection.
	 */
	public List<ASFile> getSelectFiles() {
		return mSelectedFiles;
	}

	public int getSelectFilesCount() {
		return mSelectedFiles.size();
	}

	/**
	 * An empty selection counts as writable. Otherwise the names of every entry without write
	 * access are joined with commas and shown in one toast. For example, with a, b and c selected
	 * and only c writable, the toast lists "a,b" and the method returns false.
	 */
	public boolean getSelectFilesCanWrite() {
		if (mSelectedFiles.size() == 0) {
			return true;
		} else {
			boolean canWriteAllSelectedFiles = true;
			
			StringBuffer fileListString = new StringBuffer();
			
			for (ASFile file : mSelectedFiles) {
				if (!file.getCanWrite()) {
					if (fileListString.length() != 0) {
						fileListString.append(",");
					}
					
					fileListString.append(file.getName());
					
					if (canWriteAllSelectedFiles) {
						canWriteAllSelectedFiles = false;
					}
				}
			}
				
			if (fileListString.length() > 0) {
				Intent i = new Intent("com.garlano.omninas.action");
	            i.putExtra("fileOperatorType", getFileOperatorType());
	            i.putExtra("actionType", ASActionType.ShowToast);
	            i.putExtra("message", String.format(mContext.getString(R.string.file_cannot_write), fileListString.toString()));
	            mContext.sendBroadcast(i);
			}            

			return canWriteAllSelectedFiles;
		}
	}

	// 複製檔案或目錄
	public void copy() {
		// The flag has to be set before preparing, because preparation reads it both for the toast
		// wording and to decide whether the write check applies.
		mIsCopy = true;
		prepareCopyOrCutFiles();
	}

	// 剪下檔案或目錄
	public void cut() {
		// Cut needs write access to every selected entry, which preparation checks because the
		// flag is now false.
		mIsCopy = false;
		prepareCopyOrCutFiles();
	}

	// 準備要剪下或複製的檔案或目錄清單
	private void prepareCopyOrCutFiles() {
		// The localized word for copy or cut is inserted into both the "select files" and the
		// "ready" messages.
		String message = mContext.getString(mIsCopy ? R.string.copy : R.string.cut);

		// Clearing first means an empty selection, or a cut that fails the write check, leaves the
		// clipboard empty, so a later paste is refused.
		mCopyFiles.clear();

		if (mSelectedFiles.size() == 0) {
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowToast);
            i.putExtra("message", String.format(mContext.getString(R.string.please_select_files), message));
            mContext.sendBroadcast(i);
		} else {
			// 若是剪下檔案時，而且沒有被選取的檔案都有權限寫入時，顯示錯誤訊息，並不複製檔案
			if (mIsCopy || getSelectFilesCanWrite()) {
				mCopyFiles.addAll(mSelectedFiles);
				
				Intent i = new Intent("com.garlano.omninas.action");
	            i.putExtra("fileOperatorType", getFileOperatorType());
	            i.putExtra("actionType", ASActionType.ShowToast);
	            i.putExtra("message", String.format(mContext.getString(R.string.something_ready), message));
	            mContext.sendBroadcast(i);
			}
		}
	}

	// 是否可以貼上，可用在複製或剪下之後
	private boolean canPaste() {
		if (mCopyFiles.size() > 0) {
			return true;
		} else {
			// With an empty clipboard the toast names copy when the last action was copy, and
			// paste after a cut.
			String message = mContext.getString(mIsCopy ? R.string.copy : R.string.paste);

			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowToast);
            i.putExtra("message", String.format(mContext.getString(R.string.please_select_files), message));
            mContext.sendBroadcast(i);
			
			return false;
		}
	}

	// 貼上檔案或目錄
	public void paste() {
		if (canPaste()) {
			// The progress maximum is one step per clipboard entry. For example, three entries
			// give max 3, and each entry adds one step whether it was pasted or skipped.
			int fileTotalCount = mCopyFiles.size();
			
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowProgressDialog);
            i.putExtra("max", (long) fileTotalCount);
            i.putExtra("message", String.format(mContext.getString(R.string.doing_something), mContext.getString(R.string.paste)));
            mContext.sendBroadcast(i);
            
			// The loop runs off the calling thread, and every broadcast in it is sent from this
			// worker thread.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						for (final ASFile f : mCopyFiles) {
							// 若與目錄相同，顯示錯誤訊息，並不複製檔案
							if (areTheSameDirectory(f)) {
								Intent i = new Intent("com.garlano.omninas.action");
						        i.putExtra("fileOperatorType", getFileOperatorType());
						        i.putExtra("actionType", ASActionType.ShowToast);
						        i.putExtra("message", mContext.getString(R.string.the_same_source_directory_and_target_directory_can_not_paste));
						        mContext.sendBroadcast(i);
							} else if (areTheSameFile(f)) {
								Intent i = new Intent("com.garlano.omninas.action");
						        i.putExtra("fileOperatorType", getFileOperatorType());
						        i.putExtra("actionType", ASActionType.ShowToast);
						        i.putExtra("message", mContext.getString(R.string.the_same_source_file_and_target_file_can_not_paste));
						        mContext.sendBroadcast(i);
							} else {
								// Chooses the subclass operation from the flag set by the last
								// copy or cut, not by the current selection.
								if (mIsCopy) {
									copyFile(f);
								} else {
									moveFile(f);
								}
							}


							// 暫停0.001秒
							Thread.sleep(1);

							// Sent for every entry, including those skipped as the same file or
							// the same directory, so the dialog always reaches its maximum.
							Intent i = new Intent("com.garlano.omninas.action");
					        i.putExtra("fileOperatorType", getFileOperatorType());
					        i.putExtra("actionType", ASActionType.FileEditIncrementProgress);
					        mContext.sendBroadcast(i);
						}
						
						// Completed is sent only when every entry got through without an
						// exception.
						Intent i = new Intent("com.garlano.omninas.action");
				        i.putExtra("fileOperatorType", getFileOperatorType());
				        i.putExtra("actionType", ASActionType.FileEditCompleted);
				        mContext.sendBroadcast(i);
					} catch (final Exception exception) {
						// The first failure ends the loop, so the entries after it are not
						// processed. The exception message travels with processType Paste.
						Intent i = new Intent("com.garlano.omninas.action");
				        i.putExtra("fileOperatorType", getFileOperatorType());
				        i.putExtra("actionType", ASActionType.FileEditError);
				        i.putExtra("processType", ASFileProcessType.Paste);
				        i.putExtra("errorMessage", exception.getMessage());
				        mContext.sendBroadcast(i);
					}
				}
			};

			t.start();
		}
	}

	// 刪除檔案或目錄
	public void delete() {
		if (mSelectedFiles.size() == 0) {			
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowToast);
            i.putExtra("message", String.format(mContext.getString(R.string.please_select_files), 
            		mContext.getString(R.string.delete)));
            mContext.sendBroadcast(i);
		} else {
			// When any selected entry lacks write access, getSelectFilesCanWrite has already shown
			// the toast and nothing is deleted.
			if (getSelectFilesCanWrite()) {
				int fileTotalCount = mSelectedFiles.size();
				
				Intent i = new Intent("com.garlano.omninas.action");
	            i.putExtra("fileOperatorType", getFileOperatorType());
	            i.putExtra("actionType", ASActionType.ShowProgressDialog);
	            i.putExtra("max", (long) fileTotalCount);
	            i.putExtra("message", String.format(mContext.getString(R.string.doing_something), mContext.getString(R.string.delete)));
                mContext.sendBroadcast(i);
	            
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							for (final ASFile f : mSelectedFiles) {								
								deleteFile(f);

								Intent i = new Intent("com.garlano.omninas.action");
						        i.putExtra("fileOperatorType", getFileOperatorType());
						        i.putExtra("actionType", ASActionType.FileEditIncrementProgress);
						        mContext.sendBroadcast(i);
								
								// Waits 100 ms after each progress broadcast, so deleting ten
								// entries takes at least about one second in addition to the
								// deletions themselves.
								Thread.sleep(100); 
							}
							
							Intent i = new Intent("com.garlano.omninas.action");
					        i.putExtra("fileOperatorType", getFileOperatorType());
					        i.putExtra("actionType", ASActionType.FileEditCompleted);
					        mContext.sendBroadcast(i);
						} catch (final Exception exception) {
							Intent i = new Intent("com.garlano.omninas.action");
					        i.putExtra("fileOperatorType", getFileOperatorType());
					        i.putExtra("actionType", ASActionType.FileEditError);
					        i.putExtra("processType", ASFileProcessType.Delete);
					        i.putExtra("errorMessage", exception.getMessage());
					        mContext.sendBroadcast(i);
						}
					}
				};

				t.start();
			}
		}
	}

	/**
	 * Returns an empty string when nothing is selected, otherwise the name of the entry selected
	 * first.
	 */
	public String getFirstSelectedFileName() {
		if (mSelectedFiles.size() == 0) {
			return "";
		} else {
			return mSelectedFiles.get(0).getName();
		}
	}
	
	// 使檔案或目錄重新命名
	public void rename(final String newFileName) {
		// When the name is taken, only a toast naming it is shown and no dialog or thread is
		// started.
		if (checkCurrentDirectoryfileExists(newFileName)) {
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowToast);
            i.putExtra("message", String.format(mContext.getString(R.string.name_has_been_used), newFileName));
            mContext.sendBroadcast(i);
		} else {
			// There is no empty-selection check here. With zero entries the dialog gets max 0, the
			// loop does nothing, and Completed is sent at once.
			int fileTotalCount = mSelectedFiles.size();
			
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowProgressDialog);
            i.putExtra("max", (long) fileTotalCount);
            i.putExtra("message", String.format(mContext.getString(R.string.doing_something), mContext.getString(R.string.rename)));
            mContext.sendBroadcast(i);
			
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						for (final ASFile f : mSelectedFiles) {
							renameFile(f, newFileName);
							
							Intent i = new Intent("com.garlano.omninas.action");
					        i.putExtra("fileOperatorType", getFileOperatorType());
					        i.putExtra("actionType", ASActionType.FileEditIncrementProgress);
					        mContext.sendBroadcast(i);
					        
					        // 暫停0.001秒
							Thread.sleep(1);
						}
						
						Intent i = new Intent("com.garlano.omninas.action");
				        i.putExtra("fileOperatorType", getFileOperatorType());
				        i.putExtra("actionType", ASActionType.FileEditCompleted);
				        mContext.sendBroadcast(i);
					} catch (final Exception exception) {
						Intent i = new Intent("com.garlano.omninas.action");
				        i.putExtra("fileOperatorType", getFileOperatorType());
				        i.putExtra("actionType", ASActionType.FileEditError);
				        i.putExtra("processType", ASFileProcessType.Rename);
				        i.putExtra("errorMessage", exception.getMessage());
				        mContext.sendBroadcast(i);
					}
				}
			};

			t.start();
		}
	}

	// 取得被選取的檔案或目錄的大小
	public long getSelectedFileSize() {
		long selectedFileSize = 0;
		
		if (mSelectedFiles.size() > 0) {
			for (final ASFile f : mSelectedFiles) {
				if (f.getIsDirectory()) {
					try {
						selectedFileSize = getDirectoryFileSize(
								f.getFullPath(), selectedFileSize);
					} catch (Exception e) {
						Log.i("test", e.getMessage());
					}
				} else {
					selectedFileSize += f.getFileSize();
				}
			}
		}
		
		return selectedFileSize;
	}

	// 取得被選取的檔案或目錄裡的檔案個數
	public int getSelectedFileCount() {
		int selectedFileCount = 0;
		if (mSelectedFiles.size() > 0) {
			for (final ASFile f : mSelectedFiles) {
				if (f.getIsDirectory()) {
					try {
						selectedFileCount = getDirectoryFileCount(
								f.getFullPath(), selectedFileCount);
					} catch (Exception e) {
						Log.i("test", e.getMessage());
					}
				} else {
					selectedFileCount++;
				}
			}
		}
		return selectedFileCount;
	}
	
	// 上傳或下載的功能
	public void transport() {
		// mContext serves as the lock for reading and clearing the flag.
		synchronized (mContext) {
			if (mIsTransporting) {
				return;
			}
		}
		Log.i("test", "*********transport***************");
		mIsTransporting = true;
		
		// The transfer direction comes only from the operator type: Local sends the selection up,
		// and every other type brings it down.
		boolean isUpload = getFileOperatorType() == ASFileOperatorType.Local;
		
		if(!isUpload)
		{
			// For downloads the selection is saved before anything else, even when it is empty, so
			// loadDownloadListFromFile can later restore it and start the transfer again.
			saveDownloadListToFile();
		}
		
		String type = mContext.getString(isUpload ? R.string.upload_file : R.string.download_file);		
		
		if (mSelectedFiles.size() == 0) {
			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowToast);
            i.putExtra("message", String.format(mContext.getString(R.string.please_select_files), type));
            mContext.sendBroadcast(i);
            
            synchronized (mContext) {
				if (mIsTransporting) {
					mIsTransporting = false;
				}
			}
		} else {
			// Both totals are computed on the calling thread before the dialog is shown, and
			// directories are walked through the subclass. The dialog measures progress in bytes
			// (max) and also carries the file count.
			final int selectedFileCount = getSelectedFileCount();
			
			final long selectedFileSize = getSelectedFileSize();

			Intent i = new Intent("com.garlano.omninas.action");
            i.putExtra("isFileTransport", true);
            i.putExtra("fileOperatorType", getFileOperatorType());
            i.putExtra("actionType", ASActionType.ShowProgressDialog);
            i.putExtra("canCancel", true);
            i.putExtra("max", selectedFileSize);
            i.putExtra("count", selectedFileCount);
            i.putExtra("message", String.format(mContext.getString(R.string.doing_something), type));
            mContext.sendBroadcast(i);
            
            // Clears any earlier cancel so that a cancel left over from a previous transfer does
            // not stop this one before its first file.
            ASDirector.getSharedInstance().resetCancelState();
			
			Thread t = new Thread() {
				@Override
				public void run() {
					
					try {			
						for (final ASFile f : mSelectedFiles) {
							// Cancellation is checked only between entries. Returning here skips
							// the completed broadcast, and the finally block still clears the
							// flag.
							if (ASDirector.getSharedInstance().getIsCancel()) {
								return;
							} else {
								transportFile(f);
							}
						}
						
						Intent i = new Intent("com.garlano.omninas.action");
				        i.putExtra("fileOperatorType", getFileOperatorType());
				        i.putExtra("actionType", ASActionType.FileTransportCompleted);
				        mContext.sendBroadcast(i);
					} catch (final Exception exception) {
						// 若不是被取消的，就顯示錯誤訊息
						if (!ASDirector.getSharedInstance().getIsCancel()) {
							Intent i = new Intent("com.garlano.omninas.action");
					        i.putExtra("fileOperatorType", getFileOperatorType());
					        i.putExtra("actionType", ASActionType.FileEditError);
					        i.putExtra("processType", getFileOperatorType() == ASFileOperatorType.Local ? ASFileProcessType.UploadFile : ASFileProcessType.DownloadFile);
					        i.putExtra("errorMessage", exception.getMessage());
					        mContext.sendBroadcast(i);
						}
					} finally {						
						// Runs on every exit path of the worker (finished, cancelled or failed),
						// so the next transport call is accepted.
						synchronized (mContext) {
							if (mIsTransporting) {
								mIsTransporting = false;
							}
						}
					}						
				}
			};

			t.start();
		}
	}

	/**
	 * Parses a server reply whose root child is "article". A successNO element means success.
	 * Otherwise errorNo text ending in "00" also counts as success; for example "1200" passes and
	 * "1201" fails. A failure looks up the string resource named "error_code_" plus that text,
	 * broadcasts it as FileEditError with the given process type, and returns false. Parse errors
	 * are passed on to the caller.
	 */
	protected boolean CheckXmlResult(String xml, ASFileProcessType FileProcessType) throws Exception {
		boolean returnValue = false;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();

			// The reply has its entities rewritten before parsing, which is the only place the
			// shown code calls ReplaceXmlEscapeCharacters.
			byte[] str_bytes = ReplaceXmlEscapeCharacters(xml).getBytes();
			ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
			Document doc = builder.parse(baos);

			Node rootNode = XMLUtilities.getChildNodeByName(doc, "article");

			Node successNONode = XMLUtilities.getChildNodeByName(rootNode, "successNO");

			if (successNONode != null) {
				returnValue = true;
			} else {
				Node errorNoNode = XMLUtilities.getChildNodeByName(rootNode, "errorNo");
				String errorNoText = XMLUtilities.getNodeValue(errorNoNode);

				if (errorNoText.endsWith("00")) {
					returnValue = true;
				} else {
					Intent i = new Intent("com.garlano.omninas.action");
			        i.putExtra("fileOperatorType", getFileOperatorType());
			        i.putExtra("actionType", ASActionType.FileEditError);
			        i.putExtra("processType", FileProcessType);
			        
			        // 依錯誤代碼取得對應的字串資源
			        String ErrID = "error_code_" + errorNoText;
			        int resId = mContext.getResources().getIdentifier(ErrID,"string", mContext.getPackageName());	
			        String ErrMsg = mContext.getResources().getString(resId);
			        i.putExtra("errorMessage", ErrMsg );		        
			        mContext.sendBroadcast(i);
				}
			}

		} catch (Exception e) {
			throw e;
		}

		return returnValue;
	}
	
	/**
	 * replaceAll reads each first argument as a regular expression. None of these patterns
	 * contains a special character, so each one matches its text literally.
	 */
	protected String ReplaceXmlEscapeCharacters(String xml)
	{
		// Entities are rewritten in the order shown: non-breaking-space references are dropped,
		// and &amp; is turned into & before &lt; and &gt; are handled, so "&amp;lt;" ends as "<".
		// The NAS replies pass through here before parsing. The app's own files are written by
		// an XML serializer and are parsed as they are.
		return xml.replaceAll("&#160;", "")
			.replaceAll("&quot;", "\"")
			.replaceAll("&apos;", "'")
			.replaceAll("&amp;", "&")
			.replaceAll("&lt;", "<")
			.replaceAll("&gt;", ">");
	}
	
	/**
	 * Writes one File element per selected entry with Name, FullPath, IsDirectory, CanRead,
	 * CanWrite and FileSize. The flags are written as yes or no and the size in decimal, which is
	 * the layout loadDownloadListFromFile expects. Serializer errors are rethrown unchecked. Write
	 * errors are only logged, so the transfer still starts without a saved list.
	 */
	protected void saveDownloadListToFile() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "DownloadList");

			for (final ASFile f : mSelectedFiles) {
				serializer.startTag("", "File");
				
				serializer.startTag("", "Name");
				serializer.text(f.getName());
				serializer.endTag("", "Name");
				
				serializer.startTag("", "FullPath");
				serializer.text(f.getFullPath());
				serializer.endTag("", "FullPath");
				
				serializer.startTag("", "IsDirectory");
				serializer.text(f.getIsDirectory() ? "yes" : "no" );
				serializer.endTag("", "IsDirectory");				

				serializer.startTag("", "CanRead");
				serializer.text(f.getCanRead() ? "yes" : "no" );
				serializer.endTag("", "CanRead");				
				
				serializer.startTag("", "CanWrite");
				serializer.text(f.getCanWrite() ? "yes" : "no" );
				serializer.endTag("", "CanWrite");				
				
				serializer.startTag("", "FileSize");
				serializer.text(f.getFileSize() + "");
				serializer.endTag("", "FileSize");
				
				serializer.endTag("", "File");
			}
			
			serializer.endTag("", "DownloadList");
			serializer.endDocument();
		} catch (Exception e) { 
			throw new RuntimeException(e);
	    }
		
		String xml = writer.toString();

		try {
			// MODE_PRIVATE replaces any earlier list, so only the most recent download selection
			// is kept.
			FileOutputStream fos = mContext.openFileOutput("download_list.xml", Context.MODE_PRIVATE);
			try {
				fos.write(xml.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reads the saved download list back into the selection and starts a transfer with it. A
	 * missing file is only logged, and the method then does nothing. The selection is not cleared
	 * first, so restored entries join whatever is already selected, with duplicates skipped by
	 * addSelectFile.
	 */
	public void loadDownloadListFromFile() {	
		String xml = "";
		try 
		{ 
			FileInputStream fis = mContext.openFileInput("download_list.xml");
			InputStreamReader inputreader = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(inputreader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffreader.readLine() ) != null) {               
                // Lines are rejoined with '\n', so the parser sees the same structure that was
                // written.
                text.append(lineread).append('\n');
            }
            fis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		} 

		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				Node root = XMLUtilities.getChildNodeByName(doc, "DownloadList");
				List<Node> fileNodes = XMLUtilities.getChildrenByName(root, "File");
				
				for (Node fileNode : fileNodes) {
					String name = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "Name"));		
					String path = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "FullPath"));	
					String is_dir = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "IsDirectory"));	
					String can_read = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "CanRead"));	
					String can_write = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "CanWrite"));	
					String filesize = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "FileSize"));	
					
					boolean b_is_dir = false;
					boolean b_can_read = false;
					boolean b_can_write = false;
					
					// Only "yes" in any letter case sets a flag. Every other value, including
					// "no", leaves it false.
					if(is_dir.equalsIgnoreCase("yes"))
					{
						b_is_dir = true;
					}       
					
					if(can_read.equalsIgnoreCase("yes"))
					{
						b_can_read = true;
					}
					
					if(can_write.equalsIgnoreCase("yes"))
					{
						b_can_write = true;
					}      
					
					// A size that is not a number throws here, and the catch below then drops this
					// entry and every entry after it. Entries added before it stay selected.
					long l_filesize = Long.parseLong(filesize);
					
					ASFile asfile = new ASFile(name, path, b_is_dir, b_can_read, b_can_write, l_filesize);
					
					addSelectFile(asfile);
				}
			} catch (Exception e) {
			}
			
			// The file is deleted whether parsing succeeded or not, so a broken list is not read
			// again on the next call.
			mContext.deleteFile("download_list.xml");
			
			if(mSelectedFiles.size() > 0)
			{
				// For a non-Local operator, transport saves the restored selection to the same
				// file again before it starts the transfer.
				this.transport();
			}			
		}		
	}
	
	/**
	 * The play list file nests PlayList, then Server elements named by attribute, then List
	 * elements, then File entries in the same layout as the download list. Every selected file is
	 * appended to the list matching both names. The list is created under an existing server when
	 * it is missing, and both are created when the server is missing. No duplicate check is made,
	 * so adding the same file twice stores it twice.
	 */
	public void addMusicToPlayList(String serverName, String listName) {
		// Set once a target list has been found or created, so the block after the loop adds a new
		// server only when no server name matched.
		Boolean isNodeExist = false;
		String xml = "";
		Log.v("FileOperator", "server Name: " + serverName + " List: " + listName);
		
		try 
		{ 
			FileInputStream lis = mContext.openFileInput ("play_list_file.xml");
			InputStreamReader inputReader = new InputStreamReader(lis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffReader.readLine() ) != null) {               
                text.append(lineread).append('\n');
            }
            lis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		
		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				// Add music to exist list
				Node root = XMLUtilities.getChildNodeByName(doc, "PlayList");
				List<Node> servers = XMLUtilities.getChildrenByName(root, "Server");
				for(Node server:servers)
				{
					String sn = XMLUtilities.getNodeAttribute(server, "name");
					if(sn.contentEquals(serverName))
					{
						List<Node> lists = XMLUtilities.getChildrenByName(server, "List");
						for(Node playList:lists)
						{
							String ln = XMLUtilities.getNodeAttribute(playList, "name");
							if(ln.contentEquals(listName))
							{
								Log.v("FileOperator", "Add music to play list!!");
								isNodeExist = true;
								doc = addMusicFileToDB(doc, playList);
								break;
							}
						}
						if(!isNodeExist)
						{
							Log.v("FileOperator", "Create new list node!!");
							isNodeExist = true;
							Element listNode = doc.createElement("List");
							listNode.setAttribute("name", listName);
							server.appendChild(listNode);							
							doc = addMusicFileToDB(doc, listNode);
						}
						// Only the first server with a matching name is used. Later Server
						// elements with the same name are ignored.
						break;
					}
				}
				
				if(!isNodeExist)
				{
					Log.v("FileOperator", "Create new server and list node!!");
					
					Element serverNode = doc.createElement("Server");
					serverNode.setAttribute("name", serverName);
					root.appendChild(serverNode);
					
					Element listNode = doc.createElement("List");
					listNode.setAttribute("name", listName);					
					serverNode.appendChild(listNode);
					
					doc = addMusicFileToDB(doc, listNode);
				}
				// End adding
				
				DOMSource source = new DOMSource(doc);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				Log.v("FileOperator", mContext.getFilesDir().getPath());
				// The document is written back to the same internal files directory that
				// openFileInput reads from, replacing the whole file. When parsing or writing
				// fails, the error is only logged and the file is left unchanged.
				StreamResult result = new StreamResult(mContext.getFilesDir().getPath()+"/play_list_file.xml");
				transformer.transform(source, result);
			} catch (Exception e) {
				Log.v("FileOperator", e.getLocalizedMessage());
			}
		} else {
			// create new play list xml file
			createNewPlayListXml(serverName, listName);
		}
	}
	
	/**
	 * Builds a complete document with one server, one list and the current selection, then writes
	 * it with MODE_PRIVATE, so any existing play list file is overwritten.
	 */
	private void createNewPlayListXml(String serverName, String listName) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "PlayList");
			serializer.startTag("", "Server");
			serializer.attribute("", "name", serverName);
			serializer.startTag("", "List");
			serializer.attribute("", "name", listName);
			// Write music items to xml
			for (final ASFile f : mSelectedFiles) {
				serializer.startTag("", "File");
				
				serializer.startTag("", "Name");
				serializer.text(f.getName());
				serializer.endTag("", "Name");
				
				serializer.startTag("", "FullPath");
				serializer.text(f.getFullPath());
				serializer.endTag("", "FullPath");
				
				serializer.startTag("", "IsDirectory");
				serializer.text(f.getIsDirectory() ? "yes" : "no" );
				serializer.endTag("", "IsDirectory");				

				serializer.startTag("", "CanRead");
				serializer.text(f.getCanRead() ? "yes" : "no" );
				serializer.endTag("", "CanRead");				
				
				serializer.startTag("", "CanWrite");
				serializer.text(f.getCanWrite() ? "yes" : "no" );
				serializer.endTag("", "CanWrite");				
				
				serializer.startTag("", "FileSize");
				serializer.text(f.getFileSize() + "");
				serializer.endTag("", "FileSize");
				
				serializer.endTag("", "File");
			}
			// End music items
			serializer.endTag("", "List");
			serializer.endTag("", "Server");
			serializer.endTag("", "PlayList");
			serializer.endDocument();
		} catch (Exception e) { 
			throw new RuntimeException(e);
	    }
		
		String NewXml = writer.toString();
		// Write new xml to file
		try {
			FileOutputStream fos = mContext.openFileOutput("play_list_file.xml", Context.MODE_PRIVATE);
			fos.write(NewXml.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {			
			e.printStackTrace();
			
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		// End writing
	}
	
	/**
	 * Appends one File element per selected entry directly to listNode. It changes the given
	 * document in place and returns that same object, so reassigning doc at the call sites keeps
	 * it unchanged.
	 */
	private Document addMusicFileToDB(Document doc, Node listNode) {
		for (final ASFile mf : mSelectedFiles) {
			Node mn = doc.createElement("File");
			listNode.appendChild(mn);
			Node namenNode = doc.createElement("Name");
			namenNode.appendChild(doc.createTextNode(mf.getName()));
			mn.appendChild(namenNode);
			Node fullPathNode = doc.createElement("FullPath");
			fullPathNode.appendChild(doc.createTextNode(mf.getFullPath()));
			mn.appendChild(fullPathNode);
			Node isDirNode = doc.createElement("IsDirectory");
			isDirNode.appendChild(doc.createTextNode(mf.getIsDirectory() ? "yes":"no"));
			mn.appendChild(isDirNode);
			Node canReadNode = doc.createElement("CanRead");
			canReadNode.appendChild(doc.createTextNode(mf.getCanRead() ? "yes":"no"));
			mn.appendChild(canReadNode);
			Node canWriteNode = doc.createElement("CanWrite");
			canWriteNode.appendChild(doc.createTextNode(mf.getCanWrite() ? "yes":"no"));
			mn.appendChild(canWriteNode);
			Node fileSizeNode = doc.createElement("FileSize");
			fileSizeNode.appendChild(doc.createTextNode("" + mf.getFileSize()));
			mn.appendChild(fileSizeNode);
		}
		
		return doc;
	}
	
	/**
	 * Within the matching server and list, only the first File whose Name equals musicName is
	 * removed. Matching is by name, not path, so with two entries of the same name the earlier one
	 * goes. The file is rewritten even when nothing matched.
	 */
	public void removeMusicFromPlayList(String serverName, String listName, String musicName) {
		String xml = "";
		Log.v("FileOperator", "server Name: " + serverName + " List: " + listName + "Music name:" + musicName);
		
		try 
		{ 
			FileInputStream lis = mContext.openFileInput ("play_list_file.xml");
			InputStreamReader inputReader = new InputStreamReader(lis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffReader.readLine() ) != null) {               
                text.append(lineread).append('\n');
            }
            lis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		
		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				// Search playlist node
				Node root = XMLUtilities.getChildNodeByName(doc, "PlayList");
				List<Node> servers = XMLUtilities.getChildrenByName(root, "Server");
				for(Node server:servers)
				{
					String sn = XMLUtilities.getNodeAttribute(server, "name");
					if(sn.contentEquals(serverName))
					{
						List<Node> lists = XMLUtilities.getChildrenByName(server, "List");
						for(Node playList:lists)
						{
							String ln = XMLUtilities.getNodeAttribute(playList, "name");
							if(ln.contentEquals(listName))
							{
								Log.v("FileOperator", "Remove music from play list!!");
								List<Node> files = XMLUtilities.getChildrenByName(playList, "File");
								for(Node fileNode:files)
								{
									String fileName = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "Name"));
									if(fileName.contentEquals(musicName))
									{
										// Removing during the loop is safe here because
										// getChildrenByName returned a separate list and the loop
										// breaks right after the removal.
										playList.removeChild(fileNode);
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}				
				// End searching
				
				DOMSource source = new DOMSource(doc);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				Log.v("FileOperator", mContext.getFilesDir().getPath());
				StreamResult result = new StreamResult(mContext.getFilesDir().getPath()+"/play_list_file.xml");
				transformer.transform(source, result);
			} catch (Exception e) {
				Log.v("FileOperator", e.getLocalizedMessage());
			}
		} 
	}
	
	/**
	 * Removes the first List with the matching name under the first matching server. The Server
	 * element stays even when it has no lists left, and the file is rewritten in every case where
	 * it could be parsed.
	 */
	public void removePlayListFromServer(String serverName, String listName) {
		String xml = "";
		Log.v("FileOperator", "server Name: " + serverName + " List: " + listName);
		
		try 
		{ 
			FileInputStream lis = mContext.openFileInput ("play_list_file.xml");
			InputStreamReader inputReader = new InputStreamReader(lis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffReader.readLine() ) != null) {               
                text.append(lineread).append('\n');
            }
            lis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		
		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				// Remove server playlist
				Node root = XMLUtilities.getChildNodeByName(doc, "PlayList");
				List<Node> servers = XMLUtilities.getChildrenByName(root, "Server");
				Outerfor:
				for(Node server:servers)
				{
					String sn = XMLUtilities.getNodeAttribute(server, "name");
					if(sn.contentEquals(serverName))
					{
						List<Node> lists = XMLUtilities.getChildrenByName(server, "List");
						for(Node playList:lists)
						{
							String ln = XMLUtilities.getNodeAttribute(playList, "name");
							if(ln.contentEquals(listName))
							{
								Log.v("FileOperator", "Remove playlist from server!!");
								server.removeChild(playList);
								// The labelled break ends both loops as soon as the list is
								// removed.
								break Outerfor;
							}
						}
						// Reached when the server matched but none of its lists did. Later servers
						// with the same name are not searched.
						break;
					}
				}				
				// End of removing
				
				DOMSource source = new DOMSource(doc);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				Log.v("FileOperator", mContext.getFilesDir().getPath());
				StreamResult result = new StreamResult(mContext.getFilesDir().getPath()+"/play_list_file.xml");
				transformer.transform(source, result);
			} catch (Exception e) {
				Log.v("FileOperator", e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Builds new ASFile objects from the matching list without touching the selection. The result
	 * is empty when the file, server or list is missing. When an entry fails to parse, the entries
	 * read before it are still returned.
	 */
	public ArrayList<ASFile> getMusicFileList(String fromServerName, String fromListName) {		
		ArrayList<ASFile> fileList = new ArrayList<ASFile>();
		String xml = "";
		Log.v("FileOperator", "getMusicFileList -- server Name: " + fromServerName + " List: " + fromListName);
		
		try 
		{ 
			FileInputStream lis = mContext.openFileInput ("play_list_file.xml");
			InputStreamReader inputReader = new InputStreamReader(lis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffReader.readLine() ) != null) {               
                text.append(lineread).append('\n');
            }
            lis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		
		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				// Read music items from the matching list
				Node root = XMLUtilities.getChildNodeByName(doc, "PlayList");
				List<Node> servers = XMLUtilities.getChildrenByName(root, "Server");
				Outerfor:
				for(Node server:servers)
				{
					String sn = XMLUtilities.getNodeAttribute(server, "name");
					if(sn.contentEquals(fromServerName))
					{
						List<Node> lists = XMLUtilities.getChildrenByName(server, "List");
						for(Node playList:lists)
						{
							String ln = XMLUtilities.getNodeAttribute(playList, "name");
							if(ln.contentEquals(fromListName))
							{
								List<Node> files = XMLUtilities.getChildrenByName(playList, "File");
								for(Node fileNode:files)
								{
									String name = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "Name"));		
									String path = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "FullPath"));	
									String is_dir = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "IsDirectory"));	
									String can_read = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "CanRead"));	
									String can_write = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "CanWrite"));	
									String filesize = XMLUtilities.getNodeValue(XMLUtilities.getChildNodeByName(fileNode, "FileSize"));
									
									boolean bIsDir = false;
									boolean bCanRead = false;
									boolean bCanWrite = false;
									// Flags are decoded the same way as in
									// loadDownloadListFromFile: only "yes" in any letter case
									// counts as true.
									if(is_dir.equalsIgnoreCase("yes"))
									{
										bIsDir = true;
									}       
									
									if(can_read.equalsIgnoreCase("yes"))
									{
										bCanRead = true;
									}
									
									if(can_write.equalsIgnoreCase("yes"))
									{
										bCanWrite = true;
									}      
									
									long lFileSize = Long.parseLong(filesize);
									
									ASFile asfile = new ASFile(name, path, bIsDir, bCanRead, bCanWrite, lFileSize);
							        fileList.add(asfile);
								}
								break Outerfor;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				Log.v("FileOperator", e.getLocalizedMessage());
			}
		}
		return fileList;
	}
	
	/**
	 * Positions are zero-based indexes among the File children of the matching list. The source
	 * entry is moved in front of the entry at tPos. For example, in A,B,C,D with sPos 3 and tPos 1
	 * the order becomes A,D,B,C. With sPos 0 and tPos 2 it becomes B,A,C,D, so an entry moved down
	 * lands one place above its target index.
	 */
	public void musicItemMove(String serverName, String listName, int sPos, int tPos) {
		Log.v("FileOperator", "musicItemMove - S: " + sPos + " T: " + tPos);
		
		String xml = "";
		try 
		{ 
			FileInputStream lis = mContext.openFileInput ("play_list_file.xml");
			InputStreamReader inputReader = new InputStreamReader(lis);
			BufferedReader buffReader = new BufferedReader(inputReader);
			StringBuilder text = new StringBuilder();
            String lineread;
            while(( lineread = buffReader.readLine() ) != null) {               
                text.append(lineread).append('\n');
            }
            lis.close();
            
            xml = text.toString();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("FileOperator", e.getLocalizedMessage());
		}
		
		if (xml != null && xml.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				
				byte[] str_bytes = xml.getBytes();
				ByteArrayInputStream baos = new ByteArrayInputStream(str_bytes);
				Document doc = builder.parse(baos);
				
				// Search playlist node
				Node root = XMLUtilities.getChildNodeByName(doc, "PlayList");
				List<Node> servers = XMLUtilities.getChildrenByName(root, "Server");
				for(Node server:servers)
				{
					String sn = XMLUtilities.getNodeAttribute(server, "name");
					if(sn.contentEquals(serverName))
					{
						List<Node> lists = XMLUtilities.getChildrenByName(server, "List");
						for(Node playList:lists)
						{
							String ln = XMLUtilities.getNodeAttribute(playList, "name");
							if(ln.contentEquals(listName))
							{
								int i = 0;
								Node sNode = null;
								Node pNode = null;
								Log.v("FileOperator", "Insert Music item!!");
								List<Node> files = XMLUtilities.getChildrenByName(playList, "File");
								for(Node fileNode:files)
								{
									if(i == sPos)
									{
										sNode = fileNode;
									}
									
									// When tPos is past the last entry, pNode stays null and the
									// DOM insertBefore appends the source entry at the end of the
									// list.
									if(i == tPos)
									{
										pNode = fileNode;
									}
									
									i++;
								}
								// 將來源項目移到目標項目之前
								playList.insertBefore(sNode, pNode);
								break;
							}
						}
						break;
					}
				}				
				// End searching
				
				DOMSource source = new DOMSource(doc);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				Log.v("FileOperator", mContext.getFilesDir().getPath());
				StreamResult result = new StreamResult(mContext.getFilesDir().getPath()+"/play_list_file.xml");
				transformer.transform(source, result);
			} catch (Exception e) {
				Log.v("FileOperator", e.getLocalizedMessage());
			}
		}
	}
	
	public void removeServerFromPlayListDB(String serverName) {
		Log.v("FileOperator", "Remove " + serverName + " to playlist DB");
	}
}
