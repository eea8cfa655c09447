import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

	interface Condition
	{
		boolean holds();
	}

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Headless.main( new String[] { "--appclassloader", "system", "MyMIDlet" } );
		waitFor( "the MIDlet shows its canvas", 10000, new Condition() {
			public boolean holds() {
				midlet = MIDletBridge.getCurrentMIDlet();
				return midlet instanceof MyMIDlet && Display.getDisplay( midlet ).getCurrent() instanceof MainCanvas;
			}
		} );
		canvas = ( MainCanvas )Display.getDisplay( midlet ).getCurrent();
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
		waitFor( "state " + state, 10000, new Condition() {
			public boolean holds() { return canvas.state == state; }
		} );
	}

	static void waitForSubState( final int subState ) throws InterruptedException
	{
		waitFor( "sub state " + subState, 15000, new Condition() {
			public boolean holds() { return canvas.state == 1 && canvas.subState == subState; }
		} );
	}

	// holds the key for a few frames, so that the game loop sees it, then lets it go.
	static void press( final int key ) throws InterruptedException
	{
		final DisplayAccess display = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
		display.keyPressed( key );
		Thread.sleep( 150 );
		display.keyReleased( key );
		Thread.sleep( 100 );
	}
}
