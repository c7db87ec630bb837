/*
 * Checks DatabaseHandler against Robolectric's SQLite: null for an empty table, refusal of a
 * repeated name or URL, insertion order, and deletion by name.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	@Test
	public void keepsEachStationOnceAndAnEmptyTableIsNull() {
		DatabaseHandler db = new DatabaseHandler(Host.app());
		assertNull(db.getAllsites());
		assertTrue(db.addSite(new netRadioSite("Jazz", "http://127.0.0.1/jazz")));
		// Same name with a new URL is refused.
		assertFalse(db.addSite(new netRadioSite("Jazz", "http://127.0.0.1/other")));
		// A new name with the same URL is refused too.
		assertFalse(db.addSite(new netRadioSite("Other", "http://127.0.0.1/jazz")));
		assertTrue(db.addSite(new netRadioSite("Rock's", "http://127.0.0.1/rock")));
		// Index 1, because Jazz was the only row added before; the quote in the name is stored as
		// is.
		assertEquals("Rock's", db.getAllsites().get(1).getName());
		assertFalse(db.deleteSite("Missing"));
		assertTrue(db.deleteSite("Jazz"));
		assertTrue(db.deleteSite("Rock's"));
		assertNull(db.getAllsites());
	}
}
