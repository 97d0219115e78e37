/*
 * Stand-in for Firebase instance id (firebase-iid), which needs Google's servers.
 * Only the members that Controla2 calls; see README.md.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
