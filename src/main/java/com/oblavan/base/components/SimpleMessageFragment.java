package com.oblavan.base.components;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.Settings;
import com.oblavan.furetutils.MeasureUtils;

/**
 * An engine page that only shows a message (e.g. in place of a map the game does not have).
 */
public class SimpleMessageFragment extends EngineFlipperFragment {

	/**
	 * The system recreates fragments through this constructor; the message then comes back from
	 * the saved arguments.
	 */
	public SimpleMessageFragment() {
	}

	/**
	 * Kept in the arguments rather than a field, so it survives recreation.
	 */
	public SimpleMessageFragment(String message) {
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}

	@Override
	public boolean canShowNavBarOptions() {
		return false;
	}

	@Override
	public boolean canShowNavBarRiddlesList() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Settings.getLayoutId("jdp_flipperfragment"), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		flipper = (ViewFlipper) getView().findViewById(Settings.getResourceId("jdp_fragmentviewflipper"));
		checkStartngView();
		TextView text = new TextView(getActivity());
		// Arguments are always there: set by the one-argument constructor, or restored on
		// recreation.
		text.setText(getArguments().getString("message"));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		// 20 dp of padding on every side.
		int p = MeasureUtils.dipToPixel(20);
		text.setPadding(p, p, p, p);
		push(text, false);
	}
}
