/*
 * Action kinds sent as the "actionType" broadcast extra; ASImageView handles only
 * DownloadFileCompleted.
 */
package com.garlano.omninas2;

public enum ASActionType {
	DownloadFileCompleted,
	FileEditCompleted,
	FileTransportCompleted,
	FileEditError,
	FileEditIncrementProgress,
	SetProgressDialogMessage,
	SetSelectButtonImage,
	ShowProgressDialog,
	ShowToast,
}
