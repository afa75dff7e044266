// Stand-in for Google Play services' Result, which can't be had here.
package com.google.android.gms.common.api;

public interface j {
}
