/*
 * Kinds of POST that ASUrlPostRequest.prepareRequest accepts; Unknow makes it return false.
 */
package com.garlano.omninas2.net;

public enum ASUrlPostRequestType 
{
	Unknow,
	CreateNewDirectory,	
	DeleteFile,	
	RenameFile,	
	MoveFile,
	CopyDirectory,
	UploadFile,
}
