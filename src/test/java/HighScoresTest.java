/*
 * Checks the ordering, ranking and saving of HighScores against real record stores on a phone
 * started with the empty Blank MIDlet. Each test uses its own store name, so the tables don't
 * share rows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start("Blank");
	}

	@Test
	public void rowsStaySortedAndTiesGoBelow() {
		HighScores table = new HighScores("order", 5);
		table.add("B", 200);
		table.add("A", 500);
		// C ties B at 200; getRank passes every row with the same or a higher score, so C lands
		// third, below B.
		table.add("C", 200);
		assertEquals(3, table.size());
		assertEquals("A", table.getName(1));
		assertEquals("B", table.getName(2));
		assertEquals("C", table.getName(3));
		assertEquals(200, table.getScore(3));
		// For 200 all three rows are >= 200, giving rank 4; for 201 only A passes, giving rank 2.
		assertEquals(4, table.getRank(200));
		assertEquals(2, table.getRank(201));
	}

	@Test
	public void aFullTableRanksNothingBelowItsLastRowAndDropsIt() {
		HighScores table = new HighScores("full", 2);
		table.add("A", 300);
		table.add("B", 100);
		// Both scores walk past the two rows of a full table, and i = 2 is not below maxRows 2, so
		// the rank is 0.
		assertEquals(0, table.getRank(100));
		assertEquals(0, table.getRank(0));
		table.add("C", 50);
		assertEquals("B", table.getName(2));
		// D ranks 2; count stays at 2 and the shift pushes B off the end.
		table.add("D", 200);
		assertEquals(2, table.size());
		assertEquals("D", table.getName(2));
	}

	@Test
	public void aSavedTableLoadsAgain() {
		HighScores table = new HighScores("kept", 20);
		table.add("Ёж", 1200);
		table.add("B", 700);
		// true deletes the store first, so record 1 holds only this table, with its non-ASCII name
		// written as UTF.
		table.save(true);
		HighScores again = new HighScores("kept", 20);
		assertEquals(2, again.size());
		assertEquals("Ёж", again.getName(1));
		assertEquals(700, again.getScore(2));
	}
}
