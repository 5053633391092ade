// Stand-in for Google Play services' ApiException, for the sign-in stand-in.
// It is not the real library; it has only the members that the app calls.
package com.google.android.gms.common.api

/**
 * The real ApiException is built from a Status; this one takes the status code alone.
 */
class ApiException(val statusCode: Int) : Exception("$statusCode")
