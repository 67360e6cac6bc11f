// Stand-in for Google Play services' GoogleAuthException: Google Play services and Google sign-in
// are on no machine here; thrown when the Drive replacement refuses a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
