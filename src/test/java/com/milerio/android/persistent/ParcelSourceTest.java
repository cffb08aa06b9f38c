/*
 * Writes datasource settings into a Parcel and reads them back through DatasourceTO.CREATOR, which
 * picks the concrete class from the record. The first test round-trips a TCPClientTO. The second
 * writes a version "1" record field by field with ParcelSource and checks that its flag, written
 * as a boolean, is read back as an int.
 */
package com.milerio.android.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.TCPClientTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Datasource settings through a Parcel, as the service binder hands them on; flags read back as ints. */
@RunWith(RobolectricTestRunner.class)
public class ParcelSourceTest {

	/**
	 * Writing leaves the data position at the end, so reading must start again from 0.
	 */
	private static Parcel rewound(Parcel parcel) {
		parcel.setDataPosition(0);
		return parcel;
	}

	@Test
	public void datasourceRoundTripsThroughAParcel() {
		TCPClientTO to = new TCPClientTO(7).setName("scale").setHostname("127.0.0.1").setPort(9100).setServerMode(true);
		to.setForwarding(true);
		to.setHexadecimalOutput(true);
		Parcel parcel = Parcel.obtain();
		to.writeToParcel(parcel, 0);

		DatasourceTO read = DatasourceTO.CREATOR.createFromParcel(rewound(parcel));
		// The read object must equal the written one; its id and forwarding flag are checked as
		// well.
		assertEquals(to, read);
		assertEquals(7, read.getId());
		assertTrue(read.isForwarding());
		parcel.recycle();
	}

	@Test
	public void versionOneRecordKeepsItsIntFlag() {
		Parcel parcel = Parcel.obtain();
		ParcelSource out = new ParcelSource(parcel);
		// Record layout: version, class name and id, then the fields in the order the reader takes
		// them.
		out.writeString("1");
		out.writeString(TCPClientTO.class.getName());
		out.writeLong(3);
		out.writeBoolean(true); // forwarding, read as readInt() == 1
		out.writeInt(0);
		out.writeInt(1);
		out.writeString("scale");
		out.writeString("127.0.0.1");
		out.writeInt(9100);
		// Written as false, so isServerMode must read false.
		out.writeBoolean(false);

		TCPClientTO read = (TCPClientTO) DatasourceTO.CREATOR.createFromParcel(rewound(parcel));
		assertTrue(read.isForwarding());
		assertFalse(read.isServerMode());
		assertEquals(9100, read.getPort());
		parcel.recycle();
	}
}
