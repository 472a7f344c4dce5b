/*
 * Builds a horizontal bar in code: a weighted text field, a clear button, a hidden wait wheel and
 * a search button, in that order. Each edit calls searchKeywordChanged. The keyboard action and
 * the search button both call searchLaunch, told apart by buttonPushed, and clear empties the
 * field then calls searchLaunchReset. The owner calls searchStarted and searchCompleted around a
 * search.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblavan.base.Settings;

/**
 * The search bar of the portal: a text field, a clear button, a search button and a wait wheel
 * shown while a search runs. Its delegate hears about typing and launches.
 */
public class SearchBarView extends LinearLayout {

	public interface SearchBarDelegate {
		void searchKeywordChanged(SearchBarView v);
		void searchLaunch(SearchBarView v, boolean buttonPushed);
		void searchLaunchReset(SearchBarView v);
	}

	/**
	 * May be null. Every callback checks it, so the bar works without one.
	 */
	public SearchBarDelegate delegate;

	protected EditText field;
	protected ProgressBar wait;

	public SearchBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		field = new EditText(context);
		field.setSingleLine(true);
		field.setHint(Settings.getString("jdp_Search"));
		field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		field.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// This fires for every change, including setTextField and the clear button's
			// setText(""). So clearing calls searchKeywordChanged before searchLaunchReset.
			public void afterTextChanged(Editable s) {
				if (delegate != null)
					delegate.searchKeywordChanged(SearchBarView.this);
			}
		});
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action launches a search, not only IME_ACTION_SEARCH. Returning true
			// consumes it.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (delegate != null)
					delegate.searchLaunch(SearchBarView.this, false);
				return true;
			}
		});
		// Width 0 with weight 1 gives the field all the width the buttons leave.
		addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		Button clear = new Button(context);
		clear.setText("X");
		clear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				field.setText("");
				if (delegate != null)
					delegate.searchLaunchReset(SearchBarView.this);
			}
		});
		addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		wait = new ProgressBar(context);
		// GONE takes no space, so the bar keeps its width until searchStarted.
		wait.setVisibility(GONE);
		addView(wait, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		Button search = new Button(context);
		search.setText(Settings.getString("jdp_Search"));
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (delegate != null)
					delegate.searchLaunch(SearchBarView.this, true);
			}
		});
		addView(search, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public String getKeyword() {
		// Surrounding spaces are dropped only here: "  cave " gives "cave", while the field keeps
		// its text.
		return field.getText().toString().trim();
	}

	public void setTextField(String text) {
		// This goes through the text watcher too, so the delegate hears about it as a keyword
		// change.
		field.setText(text);
	}

	/**
	 * Hides the keyboard and shows the wait wheel.
	 */
	public void searchStarted() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token is taken from the field, which holds the keyboard focus in this bar.
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		wait.setVisibility(VISIBLE);
	}

	public void searchCompleted() {
		// Only the wheel is hidden; the keyboard stays closed.
		wait.setVisibility(GONE);
	}
}
