/* Stand-in for the outside G+J ad SDK: only the members the app calls. */
package de.guj.ems.mobile.sdk.controllers;

public interface IOnAdSuccessListener {
    void onAdSuccess();
}
