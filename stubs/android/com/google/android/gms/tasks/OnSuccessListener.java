// Stand-in for Google Play services' OnSuccessListener: Google Play services are on no machine here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
