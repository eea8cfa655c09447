import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the highscores and the saved game of MainCanvas on the emulator's record store. the
// tests run in name order: the first finds nothing saved.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class HighscoreTest extends Phone
{
	@Test
	public void aLoadWithNothingSavedStartsLevelOneWithThreeLives() throws Exception
	{
		press( UP );
		press( FIRE );
		waitForSubState( 12 );
		assertEquals( 1, canvas.level );
		assertEquals( 3, canvas.lives );
		shortTime();
		waitFor( "a lost life", 8000, () -> canvas.subState == 21 && canvas.lives == 2 );
		press( FIRE );
		waitForSubState( 12 );
		giveUp();
	}

	@Test
	public void bQualifyingGameOverTakesANameAndHighlightsItsRow() throws Exception
	{
		canvas.highscores.addEntry( 100, "top" );
		startGame( 1 );
		canvas.lives = 1;
		canvas.score = 50;
		shortTime();
		waitFor( "game over", 8000, () -> canvas.subState == 21 && canvas.lives == 0 );
		press( FIRE );
		// the name starts as "aaa"; down from a wraps to z, left from the first letter goes
		// to the last.
		press( DOWN );
		press( RIGHT );
		press( UP );
		press( LEFT );
		press( LEFT );
		press( UP );
		press( UP );
		assertEquals( "zbc", new String( canvas.nameChars ) );
		press( FIRE );
		waitForState( 3 );
		// the second row.
		assertEquals( 2, canvas.rankIndex );
		assertArrayEquals( new String[] { "top", "100", "zbc", "50", "---", "0", "---", "0", "---", "0" }, canvas.highscores.entries() );
		// the table is in the record store for the next start.
		assertArrayEquals( canvas.highscores.entries(), new HighscoreStore().entries() );
		press( FIRE );
		waitForState( 2 );
		assertEquals( 0, canvas.rankIndex );
	}

	@Test
	public void cTheTableOpensFromTheMenu() throws Exception
	{
		select( 4 );
		press( FIRE );
		waitForState( 3 );
		press( FIRE );
		waitForState( 2 );
		select( 1 );
	}

	@Test
	public void dSaveAndQuitCostsTwentyAndLoadRebuildsTheLevel() throws Exception
	{
		startGame( 2 );
		canvas.level = 23;
		canvas.score = 50;
		canvas.lives = 2;
		saveAndQuit();
		assertEquals( 30, canvas.score );
		press( UP );
		press( FIRE );
		waitForSubState( 12 );
		assertEquals( 23, canvas.level );
		assertEquals( 30, canvas.score );
		assertEquals( 2, canvas.lives );
		assertEquals( 2, canvas.difficulty );
		// level 20's values, then 21, 22 and 23 add theirs.
		assertEquals( 60 + 5 + 5 + 5, canvas.targetCount );
		assertEquals( 65 + 10 + 5 + 10 + 15, canvas.timeLimit );
		assertEquals( 6, canvas.gemTypes );
		// the score never drops below 0.
		canvas.score = 10;
		saveAndQuit();
		assertEquals( 0, canvas.score );
	}

	private static void saveAndQuit() throws InterruptedException
	{
		pause();
		select( 4 );
		press( FIRE );
		waitForState( 2 );
	}
}
