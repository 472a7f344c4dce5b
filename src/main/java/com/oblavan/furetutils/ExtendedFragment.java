package com.oblavan.furetutils;

import android.app.Fragment;

/**
 * A fragment that tells a listener once it is ready, the first time it resumes (its views and its
 * activity are then created).
 */
public class ExtendedFragment extends Fragment {

	public interface OnFragmentReadyListener {
		void onFragmentReady(Fragment f);
	}

	/**
	 * If it is set after the first onResume, the call comes on the next resume instead.
	 */
	public OnFragmentReadyListener onFragmentReadyListner = null;
	boolean readySent = false;

	@Override
	public void onResume() {
		super.onResume();
		if (!readySent && onFragmentReadyListner != null) {
			// The flag is set first, so the listener runs at most once per fragment.
			readySent = true;
			onFragmentReadyListner.onFragmentReady(this);
		}
	}
}
