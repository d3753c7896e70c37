/*
 * Adds two DataAlert records through DBHelperAlert, reads them back in insertion order with their
 * text and numeric fields intact, and checks that clearAllRecords leaves the table empty.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperAlertTest {

	@Test
	public void addReadAllAndClear() {
		DBHelperAlert db = new DBHelperAlert(RuntimeEnvironment.getApplication());
		db.addAlertRecord(new DataAlert(0, "Home", "entered", "8.5", "47.3", "Home", "uuid-1", "1", 20, 1000, null, null));
		db.addAlertRecord(new DataAlert(0, "Work", "exited", "8.6", "47.4", "Work", "uuid-2", "2", 30, 2000, null, null));

		// The records come back in the order they were added, so index 0 is Home and index 1 is
		// Work.
		List<DataAlert> all = db.getAllAlert();
		assertEquals(2, all.size());
		assertEquals("Home", all.get(0).getName());
		assertEquals("47.4", all.get(1).getLatitude());
		assertEquals(2000, all.get(1).getLocationtimenum());
		// A newly added record reads back with its created and modified dates equal.
		assertEquals(all.get(0).getCreatedate(), all.get(0).getModifydate());

		db.clearAllRecords();
		assertEquals(0, db.getAllAlert().size());
	}
}
