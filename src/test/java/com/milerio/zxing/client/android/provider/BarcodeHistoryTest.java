/*
 * Checks the barcode database opened with a history size of 3. Older sent barcodes are trimmed but
 * unsent ones stay, and an UnsetBarcodeTask run over BarcodeManager.Dummy hands unsent barcodes on
 * once and marks them sent. Each test builds its own provider through open() and reads the stored
 * texts back through barcodes().
 */
package com.milerio.zxing.client.android.provider;

import static org.junit.Assert.assertEquals;

import com.milerio.commons.database.EnumerationCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode history database: kept to the history size, unsent barcodes kept and sent later. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeHistoryTest {

	/**
	 * Walks the provider's cursor to the end and collects each barcode's text as getBarcode(false)
	 * gives it, so the result can be compared as one list string.
	 */
	private static List<String> barcodes(AndroidBarcodeProvider provider) throws Exception {
		List<String> res = new ArrayList<String>();
		EnumerationCursor<IBarcodeProvider.BarcodeTO> en = provider.barcodes(true);
		while (en.hasMoreElements()) {
			res.add(en.nextElement().getBarcode(false));
		}
		en.close();
		return res;
	}

	/**
	 * The history size of 3 is what limits the first test to three sent barcodes.
	 */
	private static AndroidBarcodeProvider open() {
		BarcodeDatabase db = new BarcodeDatabase(RuntimeEnvironment.getApplication(),
				new AndroidBarcodeProvider.Configuration() {
					public int getHistorySize() {
						return 3;
					}
				});
		return db.getBarcodeProvider();
	}

	@Test
	public void historyKeepsTheLastSentBarcodesAndEveryUnsentOne() throws Exception {
		AndroidBarcodeProvider provider = open();
		// The sixth argument is null here, so this barcode counts as unsent; the first and third
		// arguments come back around the text as "<unsent-1>".
		provider.addBarcode("<", "unsent-1", ">", 1000L, null, null);
		for (int i = 2; i <= 6; i++) {
			// Five sent barcodes with rising times 2000 to 6000: two more than the history size.
			provider.addBarcode(null, "sent-" + i, null, 1000L * i, null, 1000L * i);
		}
		// sent-2 and sent-3 are dropped as the oldest sent ones, but unsent-1 survives although it
		// is older still.
		assertEquals("[<unsent-1>, sent-4, sent-5, sent-6]", barcodes(provider).toString());
		assertEquals(1, provider.getBarcodeCount(false));
		assertEquals(3, provider.getBarcodeCount(true));
	}

	@Test
	public void unsentBarcodesAreHandedOnOnceAndMarkedSent() throws Exception {
		AndroidBarcodeProvider provider = open();
		provider.addBarcode(null, "a", null, 1000L, null, null);
		provider.addBarcode(null, "b", null, 2000L, null, 2000L);
		provider.addBarcode(null, "c", null, 3000L, null, null);

		// Of a, b and c only a and c have no sent time, so the task must send exactly 2.
		UnsetBarcodeTask task = new UnsetBarcodeTask(new BarcodeManager.Dummy(), provider);
		task.prepare(null, false);
		task.run();
		assertEquals(UnsetBarcodeTask.RESULT_RESPONSE_OK, task.getResultCode());
		assertEquals(2, task.getSentCount());
		assertEquals(0, provider.getBarcodeCount(false));

		// A second task finds nothing left to send because the first marked a and c sent.
		UnsetBarcodeTask again = new UnsetBarcodeTask(new BarcodeManager.Dummy(), provider);
		again.prepare(null, false);
		again.run();
		assertEquals(0, again.getSentCount());
	}
}
