/*
 * Each test moves the canvas through key presses sent by Phone and reads its menu fields back. The
 * MIDlet starts once for the whole class, so any test that moves the selection ends with select( 1
 * ), where startShowsTheMainMenuAfterTheSplash expects it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// the splash, the main menu and the rules, in MyMIDlet on the headless emulator.
public class MenuTest extends Phone
{
	@Test
	public void startShowsTheMainMenuAfterTheSplash()
	{
		assertEquals( 2, canvas.state );
		assertEquals( 1, canvas.menuSelection );
	}

	@Test
	public void upAndDownMoveTheSelectionAndItsItemsToggle() throws InterruptedException
	{
		press( UP );
		assertEquals( 0, canvas.menuSelection );
		// the selection stops at the first item.
		press( UP );
		assertEquals( 0, canvas.menuSelection );
		press( DOWN );
		press( DOWN );
		assertEquals( 2, canvas.menuSelection );
		// Items 2 and 3 are vibration and music. Fire flips the flag and keeps the menu open, so a
		// second press restores it.
		final boolean vibration = canvas.vibrationOn;
		press( FIRE );
		assertEquals( !vibration, canvas.vibrationOn );
		press( DOWN );
		final boolean music = canvas.musicOn;
		press( FIRE );
		assertEquals( !music, canvas.musicOn );
		press( FIRE );
		assertEquals( music, canvas.musicOn );
		select( 6 );
		// the selection stops at quit.
		press( DOWN );
		assertEquals( 6, canvas.menuSelection );
		select( 1 );
	}

	@Test
	public void rulesHaveFourPagesAndFireReturns() throws InterruptedException
	{
		// Item 5 opens the rules, which are state 4.
		select( 5 );
		press( FIRE );
		waitForState( 4 );
		assertEquals( 0, canvas.rulesPage );
		press( LEFT );
		assertEquals( 0, canvas.rulesPage );
		// Right stops at the last page, 3, just as left stops at 0.
		for ( int page = 1; page < 4; page++ ) {
			press( RIGHT );
			assertEquals( page, canvas.rulesPage );
		}
		press( RIGHT );
		assertEquals( 3, canvas.rulesPage );
		press( LEFT );
		assertEquals( 2, canvas.rulesPage );
		press( FIRE );
		waitForState( 2 );
		select( 1 );
	}
}
