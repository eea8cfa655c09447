import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// a game of MainCanvas in MyMIDlet on the headless emulator. each test starts from the
// main menu and returns to it.
public class PlayTest extends Phone
{
	@Test
	public void newGameGoesThroughTheDifficultyMenuToLevelOne() throws InterruptedException
	{
		press( FIRE );
		waitForState( 5 );
		assertEquals( 1, canvas.difficulty );
		press( DOWN );
		press( DOWN );
		// "back"
		assertEquals( 3, canvas.difficulty );
		press( FIRE );
		waitForState( 2 );
		startGame( 2 );
		assertEquals( 1, canvas.level );
		assertEquals( 3, canvas.lives );
		assertEquals( 2, canvas.difficulty );
		assertEquals( "level 1", canvas.hudText.toString() );
		waitFor( "get ready!", 3000, () -> canvas.hudText.toString().equals( "get ready!" ) );
		waitForSubState( 2 );
		assertEquals( 2, canvas.gemSprites.count );
		giveUp();
	}

	@Test
	public void fallingGemsMoveReorderDropFastAndLand() throws InterruptedException
	{
		startGame( 1 );
		setGrid( "56565656" );
		waitForSubState( 2 );
		// the gems hang until they are dropped.
		canvas.dropStart = Long.MAX_VALUE / 2;
		final int left = canvas.boardLeft;
		assertEquals( left + 30, canvas.gemSprites.sprites[ 0 ].getX() );
		press( LEFT );
		assertEquals( left + 20, canvas.gemSprites.sprites[ 0 ].getX() );
		assertEquals( left + 30, canvas.gemSprites.sprites[ 1 ].getX() );
		press( RIGHT );
		press( RIGHT );
		assertEquals( left + 40, canvas.gemSprites.sprites[ 0 ].getX() );
		// at the right edge of the board none of them moves.
		for ( int step = 0; step < 3; step++ ) press( RIGHT );
		assertEquals( left + 60, canvas.gemSprites.sprites[ 0 ].getX() );
		assertEquals( left + 70, canvas.gemSprites.sprites[ 1 ].getX() );
		// nor over a filled cell.
		canvas.grid[ 5 ][ 0 ] = 5;
		press( LEFT );
		assertEquals( left + 60, canvas.gemSprites.sprites[ 0 ].getX() );
		canvas.grid[ 5 ][ 0 ] = 0;

		final int first = canvas.gemSprites.sprites[ 0 ].getFrame() % 10;
		final int second = canvas.gemSprites.sprites[ 1 ].getFrame() % 10;
		press( FIRE );
		assertEquals( second, canvas.gemSprites.sprites[ 0 ].getFrame() % 10 );
		assertEquals( first, canvas.gemSprites.sprites[ 1 ].getFrame() % 10 );

		hold( DOWN );
		waitFor( "the gems land", 3000, () -> canvas.gemSprites.count == 0 );
		release( DOWN );
		assertEquals( second + 1, canvas.grid[ 6 ][ 7 ] );
		assertEquals( first + 1, canvas.grid[ 7 ][ 7 ] );
		giveUp();
	}

	@Test
	public void clustersMeltAndThreeChainedRoundsGiveTheComboBonus() throws InterruptedException
	{
		startGame( 1 );
		// the falling gems are 1s. they land beside the 1 in column 5 and melt with it; then
		// the 2 above falls into a cluster of 2s, and the 3s that follow into one of 3s.
		setGrid(
			".....3..",
			".....23.",
			".....124",
			"42433243" );
		canvas.gemTypes = 1;
		canvas.fallSpeed = 5;
		// the butterfly is added just after the melt is counted, so it is waited for too.
		waitFor( "the first melt and its butterfly", 8000, () -> canvas.clearedCount >= 3 && canvas.butterflySprites.count > 0 );
		waitFor( "the combo bonus", 5000, () -> canvas.bonusShowing );
		assertEquals( 9, canvas.clearedCount );
		// a point for each of the three rounds and 3 x 10 for the combo.
		assertEquals( 33, canvas.score );
		assertEquals( 0, canvas.grid[ 3 ][ 8 ] );
		assertEquals( 0, canvas.grid[ 5 ][ 8 ] );
		assertEquals( 3, canvas.grid[ 6 ][ 7 ] );
		giveUp();
	}

	@Test
	public void theBoardRisesOneRowAfterTwentyPlusLevelDrops() throws InterruptedException
	{
		startGame( 1 );
		final int[][] before = new int[ 8 ][];
		for ( int x = 0; x < 8; x++ ) before[ x ] = ( int[] )canvas.grid[ x ].clone();
		// level 1 pushes at 21 dropped gems.
		canvas.dropCount = 21;
		waitFor( "the push", 8000, () -> canvas.waveCount == 2 && canvas.subState == 2 );
		for ( int x = 0; x < 8; x++ ) {
			for ( int y = 1; y < 9; y++ ) assertEquals( before[ x ][ y ], canvas.grid[ x ][ y - 1 ] );
			assertTrue( canvas.grid[ x ][ 8 ] >= 1 && canvas.grid[ x ][ 8 ] <= canvas.gemTypes );
		}
		giveUp();
	}

	@Test
	public void specialGemsMarkTheirAreaAndStonesGoOnlyThatWay() throws InterruptedException
	{
		startGame( 1 );
		setGrid(
			"s......s",
			"ssssssss" );
		canvas.batchSize = 3;
		waitForSubState( 2 );
		pause();
		// a blast, a column and a row gem in columns 3, 4 and 5.
		for ( int i = 0; i < 3; i++ ) canvas.gemSprites.sprites[ i ].setFrame( 6 + i );
		press( STAR );
		waitFor( "the melt", 8000, () -> canvas.clearedCount > 0 );
		// the blast takes 3 x 3 round column 3, the column gem column 4, the row gem row 7.
		assertEquals( 8, canvas.clearedCount );
		// 1 for the round, 5 + 4 + 3 + 2 + 1 for the size.
		assertEquals( 16, canvas.score );
		for ( int x = 0; x < 8; x++ ) {
			assertEquals( 0, canvas.grid[ x ][ 7 ] );
			assertEquals( x >= 2 && x <= 4 ? 0 : 10, canvas.grid[ x ][ 8 ] );
		}
		giveUp();
	}

	@Test
	public void theGoalCompletesTheLevelWithTimeBonusAndEachTenthGivesALife() throws InterruptedException
	{
		startGame( 2 );
		threeToMelt();
		canvas.level = 9;
		waitFor( "level completed", 8000, () -> canvas.level == 10 && canvas.subState == 9 );
		// seconds left x difficulty
		assertEquals( 1 + canvas.timeLeft * 2, canvas.score );
		press( FIRE );
		waitForSubState( 12 );
		assertEquals( 4, canvas.lives );
		assertEquals( "level 10", canvas.hudText.toString() );
		giveUp();
	}

	@Test
	public void afterLevelFiftyTheEndScreenGivesAHundredForEachLifeAndTheScoreGoesInTheTable() throws InterruptedException
	{
		startGame( 0 );
		threeToMelt();
		canvas.level = 50;
		waitFor( "level completed", 8000, () -> canvas.level == 51 && canvas.subState == 11 );
		final int score = canvas.score;
		press( FIRE );
		waitFor( "the end screen", 3000, () -> canvas.score == score + 300 );
		press( FIRE );
		// the winning score takes a name into the table.
		press( FIRE );
		waitForState( 3 );
		assertEquals( String.valueOf( score + 300 ), canvas.highscores.entries()[ 1 ] );
		press( FIRE );
		waitForState( 2 );
		assertEquals( 1, canvas.menuSelection );
	}

	// the falling 1s land beside a 1 and melt, and that is the goal.
	private static void threeToMelt()
	{
		setGrid(
			".....1..",
			"23232323" );
		canvas.gemTypes = 1;
		canvas.fallSpeed = 5;
		canvas.targetCount = 3;
	}

	@Test
	public void overflowAndTimeoutEachCostALifeUntilGameOver() throws InterruptedException
	{
		startGame( 1 );
		// column 3 is full but for the top row.
		setGrid(
			"...2....", "...3....", "...2....", "...3....",
			"...2....", "...3....", "...2....", "...3...." );
		canvas.gemTypes = 1;
		canvas.fallSpeed = 5;
		waitForLives( 2, 20 );
		press( FIRE );
		waitForSubState( 12 );
		assertEquals( 1, canvas.level );
		shortTime();
		waitForLives( 1, 21 );
		press( FIRE );
		// the retry keeps the level's values, the short time too.
		waitForLives( 0, 21 );
		final String first = canvas.highscores.entries()[ 0 ];
		press( FIRE );
		// game over; a score of 0 doesn't qualify, so no name is asked.
		waitForState( 2 );
		assertEquals( first, canvas.highscores.entries()[ 0 ] );
	}

	// showFailure() has taken the life and waits for fire.
	private static void waitForLives( final int lives, final int subState ) throws InterruptedException
	{
		waitFor( lives + " lives", 8000, () -> canvas.lives == lives && canvas.subState == subState );
	}

	@Test
	public void pauseStopsTheTimeTogglesAndResumes() throws InterruptedException
	{
		startGame( 1 );
		waitForSubState( 2 );
		canvas.timeLimit = 1000;
		pause();
		final long phaseStart = canvas.phaseStart;
		assertEquals( 0, canvas.menuSelection );
		press( DOWN );
		final boolean music = canvas.musicOn;
		press( FIRE );
		assertEquals( !music, canvas.musicOn );
		press( DOWN );
		final boolean vibration = canvas.vibrationOn;
		press( FIRE );
		assertEquals( !vibration, canvas.vibrationOn );
		Thread.sleep( 1000 );
		press( STAR );
		waitFor( "the game", 3000, () -> canvas.mapLayer.isVisible() );
		assertTrue( canvas.phaseStart - phaseStart >= 1500 );

		// hiding the canvas pauses the game too.
		Display.getDisplay( midlet ).setCurrent( new Form( "" ) );
		waitFor( "the pause menu", 3000, () -> !canvas.mapLayer.isVisible() );
		Display.getDisplay( midlet ).setCurrent( canvas );
		waitFor( "the canvas", 3000, () -> !canvas.hidden );
		select( 3 );
		press( FIRE );
		waitForState( 2 );
	}
}
