/*
 * Says whether a file operator works on the NAS or on local storage.
 */
package com.garlano.omninas2;

public enum ASFileOperatorType {
	Nas,
	Local
}
