/*
 * Three plain constants with no fields or behaviour of their own.
 */
package com.talrerio.apps.android.util;

/**
 * Which environment the app talks to: CoRegManager picks the API URI, cid, token and analytics ID
 * by it.
 */
public enum SendMeAppMode {
	DEV,
	QA,
	PROD
}
