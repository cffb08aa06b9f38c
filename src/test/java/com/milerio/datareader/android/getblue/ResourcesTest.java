/*
 * Inflates one layout by its R id and checks that the string and text colour it refers to resolve.
 * The check fails if the packaged resources and the checked-in R.java ids disagree.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

/** The resource pipeline: res/ packaged by aapt with the ids of the checked-in R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void layoutInflatesByItsRJavaId() {
		Context context = RuntimeEnvironment.getApplication();
		TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.main_output_item, null);
		assertEquals(context.getString(R.string.application_name_full), view.getText().toString());
		// Comparing the resolved colour with a fixed ARGB value catches a wrong colour id as well
		// as a wrong string id.
		assertEquals(0xFF1A1A1A, view.getCurrentTextColor());
	}
}
