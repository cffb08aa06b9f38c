package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

/**
 * Fragment represents a step of a setup wizard, and displays an instance of {@link AbstractSetupWizardFragmentContent}.
 * 
 */
public class SetupWizardFragment extends Fragment implements View.OnTouchListener, View.OnFocusChangeListener
{
	/** Argument to hold the number of the current setup wizard step */
	public static final String ARG_POSITION = "position";

	/** the interaction listener for being notified about user interactions */
	private OnFragmentInteractionListener mListener;

	/** position of the current setup wizard step */
	private int mPosition;

	/** contains the data of the step to be displayed */
	private AbstractSetupWizardFragmentContent mFragmentContent;

	/** the Android WebView class used to display the data */
	private WebView mWebView;

	/**
	 * Sets the content of this setup wizard step.
	 * 
	 * @param fragmentContent
	 *            the data of this step to be displayed
	 */
	public void SetFragmentContent(AbstractSetupWizardFragmentContent fragmentContent)
	{
		mFragmentContent = fragmentContent;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes. A fragment the system builds anew, after
		// it ended the process, gets its content from the wizard by its position.
		setRetainInstance(true);

		if (getArguments() != null)
		{
			mPosition = getArguments().getInt(ARG_POSITION);
		}
		if (mFragmentContent == null)
		{
			mFragmentContent = ((AbstractSetupWizardHTML) getActivity()).getFragmentContent(mPosition);
		}
	}

	/**
	 * {@inheritDoc} Dynamically generates a user interface for this setup wizard step:
	 * <ul>
	 * <li>Load fragment layout (abstract_setup_wizard_fragment.xml)</li>
	 * <li>Tells the users data model about the user interface</li>
	 * <li>Load HTML text in the Android WebView</li>
	 * <li>Set OnTouchHandler and the OnFocusChangeHandler</li>
	 * <li>Add the AbstractSetupWizardWebViewClient to allow user interaction via HTML</li>
	 * <li>Tells the user data model to add custom user interface to the Linear Layout</li>
	 * <li>Set the OnFocusChangeListener</li>
	 * </ul>
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate fragment layout
		View returnView = inflater.inflate(R.layout.abstract_setup_wizard_fragment, container, false);

		// tell the AbstractSetupWizardFragmentContent about the UI for further processing
		mFragmentContent.SetParent(this);

		// display HTML content
		mWebView = (WebView) returnView.findViewById(R.id.webview);
		// Relative references in the HTML resolve against the base URL.
		mWebView.loadDataWithBaseURL("file:///android_assets/images", postProcessHTML(mFragmentContent.getHTML()), "text/html", "utf-8", "");
		mWebView.setOnTouchListener(this);
		mWebView.setOnFocusChangeListener(this);
		// Fully transparent ARGB, so the layout behind the WebView shows through.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setWebViewClient(new AbstractSetupWizardWebViewClient(mFragmentContent, (TApplication) getActivity().getApplication()));

		// add extra UI
		LinearLayout ll = (LinearLayout) returnView.findViewById(R.id.linear_layout);
		mFragmentContent.setupCustomUI(ll);

		// Only direct children are scanned. EditTexts nested inside child layouts do not get the
		// keyboard-hiding focus listener.
		for (int i = 0; i < ll.getChildCount(); i++)
		{
			if (ll.getChildAt(i) instanceof EditText)
			{
				((EditText) ll.getChildAt(i)).setOnFocusChangeListener(this);
			}
		}

		returnView.setOnTouchListener(this);

		return returnView;
	}

	/**
	 * Invoke this function to notify the {@link AbstractSetupWizardFragmentContent} if this {@link SetupWizardFragment}
	 * is activated or deactivated.
	 * 
	 * @param isVisible
	 *            true if this fragment will be activated, false if it will be deactivated.
	 */
	public void onVisibilityChanged(boolean isVisible)
	{
		mFragmentContent.onVisibilityChanged(isVisible);
	}

	/**
	 * This function post processes the HTML string. It replaces the (*) with bulleted list numbers.
	 * 
	 * @param html
	 *            the HTML text to process
	 * @return String with a bulleted list in HTML
	 */
	private String postProcessHTML(String html)
	{
		// Example: "Intro(*)A(*)B" becomes "Intro(*)A(*)B(*)" and yields "Intro", then a paragraph
		// "1. A", then "2. B". Text before the first marker is kept as it is. Empty input gives
		// "".
		int i = 1;
		// adding (*) to the last entry of the html text (prevents further special treatment of this entry)
		String s = html + "(*)";
		int curPos = 0;
		int nextPos = 0;
		String finalString = "";

		// The search skips the marker at curPos, if there is one. nextPos is then at least
		// 1, so the loop ends only on -1.
		nextPos = s.indexOf("(*)", s.startsWith("(*)", curPos) ? curPos + 3 : curPos + 1);
		while (nextPos > 0)
		{
			if (s.startsWith("(*)", curPos))
			{
				finalString += "<p style='" + mFragmentContent.bulletListStyle + "'><b>" + i + ". </b>" + s.substring(curPos + 3, nextPos) + "</p>";
				i++;
			}
			else
			{
				finalString += s.substring(curPos, nextPos);
			}
			curPos = nextPos;
			nextPos = s.indexOf("(*)", curPos + 3);
		}
		return finalString;
	}

	/** Not used, but necessary for event handling */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Returning false leaves the touch unconsumed, so the view still handles it normally.
		return false;
	}

	/**
	 * {@inheritDoc} Hide the soft keyboard when an EditView loses focus, to allow the user to interact with the other
	 * elements in the Fragment.
	 */
	@Override
	public void onFocusChange(View view, boolean bFocus)
	{
		if ((view instanceof EditText) && !bFocus)
		{
			// Needs an attached activity, because getActivity() is used without a check.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		else if (view == mWebView && !bFocus)
		{
			// nothing to do when the WebView loses focus
		}
	}

	/** Fragment interfaces according to Android SDK guidelines. */
	public interface OnFragmentInteractionListener
	{
		/** Fragment interfaces according to Android SDK guidelines. */
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails at attach time if the host activity does not implement the listener interface.
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Drops the reference to the activity it was detached from.
		mListener = null;
	}

}
