// Stand-in for Google Play services' exception thrown when the services need the user's repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
