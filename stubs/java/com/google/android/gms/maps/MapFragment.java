// Stand-in for Google Maps' MapFragment: shows a plain view and hands out its GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xffe8e4d8);
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : pending) {
			getMapAsync(callback);
		}
		pending.clear();
		return view;
	}

	/** The callback runs on the main thread, after the caller returns. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) {
			pending.add(callback);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
