import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts MyMIDlet once per test class in the headless emulator, presses keys on the
// canvas and waits for the game. surefire forks a JVM per class, since the emulator
// starts only once per JVM.
public abstract class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, STAR = 42;

	protected static MIDlet midlet;
	protected static MainCanvas canvas;
	// taken once, so that a key can still be let go after the MIDlet has ended.
	private static DisplayAccess keys;

	interface Condition
	{
		boolean holds();
	}

	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
	}

	// starts MyMIDlet in the headless emulator, on its default device unless the options
	// ("--device" and a descriptor) name another.
	static void start( final String... options ) throws Exception
	{
		final String[] args = { "--appclassloader", "system", "MyMIDlet" };
		final String[] all = new String[ options.length + args.length ];
		System.arraycopy( options, 0, all, 0, options.length );
		System.arraycopy( args, 0, all, options.length, args.length );
		Headless.main( all );
		waitFor( "the MIDlet shows its canvas", 10000, () -> ( midlet = MIDletBridge.getCurrentMIDlet() ) instanceof MyMIDlet
			&& Display.getDisplay( midlet ).getCurrent() instanceof MainCanvas );
		canvas = ( MainCanvas )Display.getDisplay( midlet ).getCurrent();
		keys = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
		waitForState( 2 );
	}

	static void waitFor( final String what, final long millis, final Condition condition ) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + millis;
		while ( !condition.holds() ) {
			if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting until " + what );
			Thread.sleep( 10 );
		}
	}

	static void waitForState( final int state ) throws InterruptedException
	{
		waitFor( "state " + state, 10000, () -> canvas.state == state );
	}

	static void waitForSubState( final int subState ) throws InterruptedException
	{
		waitFor( "sub state " + subState, 15000, () -> canvas.state == 1 && canvas.subState == subState );
	}

	// from the main menu with "start a new game" selected, through the difficulty menu
	// (0 easy, 1 normal, 2 hard) to the start message of level 1.
	static void startGame( final int difficulty ) throws InterruptedException
	{
		press( FIRE );
		waitForState( 5 );
		for ( int i = 0; i < 3 && canvas.difficulty < difficulty; i++ ) press( DOWN );
		press( FIRE );
		waitForSubState( 12 );
	}

	static void pause() throws InterruptedException
	{
		press( SOFT );
		waitFor( "the pause menu", 5000, () -> !canvas.mapLayer.isVisible() );
	}

	// pause, give up, back to the main menu.
	static void giveUp() throws InterruptedException
	{
		pause();
		select( 3 );
		press( FIRE );
		waitForState( 2 );
	}

	// a level time of 1 s, so that the time runs out 2 s after play starts. the time bar
	// needs timeLeft no larger than timeLimit.
	static void shortTime()
	{
		canvas.timeLeft = 1;
		canvas.timeLimit = 1;
	}

	// sets the grid from rows of digits ('.' empty, 's' a stone), given down to the bottom row.
	static void setGrid( final String... rows )
	{
		for ( int y = 0; y < 9; y++ )
			for ( int x = 0; x < 8; x++ ) {
				final int row = y - ( 9 - rows.length );
				final char c = row < 0 ? '.' : rows[ row ].charAt( x );
				canvas.grid[ x ][ y ] = c == '.' ? 0 : c == 's' ? 10 : c - '0';
			}
	}

	// moves the selection of the main or the pause menu to the item.
	static void select( final int item ) throws InterruptedException
	{
		for ( int i = 0; i < 7 && canvas.menuSelection != item; i++ )
			press( canvas.menuSelection < item ? DOWN : UP );
		assertEquals( item, canvas.menuSelection );
	}

	// holds the key for a few frames, so that the game loop sees it, then lets it go.
	static void press( final int key ) throws InterruptedException
	{
		hold( key );
		Thread.sleep( 150 );
		release( key );
		Thread.sleep( 100 );
	}

	static void hold( final int key )
	{
		keys.keyPressed( key );
	}

	static void release( final int key )
	{
		keys.keyReleased( key );
	}
}
