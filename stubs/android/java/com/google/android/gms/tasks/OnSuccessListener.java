// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
