package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' MapFragment (Google Maps is not served here). The GoogleMap exists from
 * the start, so getMap never returns null; the fragment's view draws it.
 */
public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public static MapFragment newInstance(GoogleMapOptions options) {
		MapFragment fragment = new MapFragment();
		if (options.getCamera() != null) {
			fragment.map.camera = options.getCamera();
		}
		return fragment;
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new MapSurface(getActivity(), map);
		return map.view;
	}
}
