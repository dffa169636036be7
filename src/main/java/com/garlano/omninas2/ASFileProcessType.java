/*
 * Lists file operation kinds: directory listing, create, delete, rename, paste, upload, download,
 * or Unknow.
 */
package com.garlano.omninas2;

public enum ASFileProcessType {
	Unknow,
	GetDirectoryFiles,
	CreateNewDirectory,
	Delete,
	Rename,
	Paste,
	UploadFile,
	DownloadFile,
}
