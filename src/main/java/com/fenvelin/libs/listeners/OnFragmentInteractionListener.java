/*
 * Three callbacks from a fragment to its host: one for each reported event, one on attach and one
 * on detach.
 */
package com.fenvelin.libs.listeners;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host (activity or parent fragment) of fragments that report their life and
 * their events (as "event://name" URIs, with optional data).
 */
public interface OnFragmentInteractionListener {

    void onFragmentInteraction(Fragment fragment, Uri uri, Object data);

    void onFragmentAttached(Fragment fragment);

    void onFragmentDetached(Fragment fragment);
}
