/*
 * Checks that setDate reads its arguments as Central European wall-clock time, using the summer or
 * winter offset as the date needs, and that the end lands two hours after the start, even across
 * the year boundary.
 */
package pl.mirorix.football2012;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTest {

	@Test
	public void setDateReadsCetWallClock() {
		Game game = new Game();
		game.setDate(2012, 6, 8, 18, 0);
		assertEquals(1339171200000L, game.getStDate()); // 2012-06-08 16:00:00 UTC, summer time
		game.setDate(2012, 12, 1, 20, 0);
		assertEquals(1354388400000L, game.getStDate()); // 2012-12-01 19:00:00 UTC, winter time
		game.setDate(2012, 12, 31, 23, 0);
		assertEquals(1356998400000L, game.getEnDate()); // 2013-01-01 01:00 CET
	}
}
