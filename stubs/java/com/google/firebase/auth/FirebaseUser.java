// Stand-in for the Firebase Authentication SDK's user, which is not served here: the app only
// checks it against null, so it has no members.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
