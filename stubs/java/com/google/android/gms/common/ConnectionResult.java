/* Stand-in for Google Play services' ConnectionResult (needs the Play services app): the stand-in GoogleApiClient never fails, so none is made. */
package com.google.android.gms.common;

public class ConnectionResult {
}
