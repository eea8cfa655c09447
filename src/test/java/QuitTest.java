/*
 * Quitting from item 6 of the main menu ends the MIDlet. The test checks that the canvas loop has
 * stopped and its player is closed, and that closing the store a second time throws.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends Phone
{
	@Test
	public void quitClosesTheStoreAndTheMusicAndEndsTheMidlet() throws Exception
	{
		select( 6 );
		press( FIRE );
		waitFor( "the MIDlet has ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet );
		assertFalse( canvas.running );
		assertEquals( Player.CLOSED, canvas.music.getState() );
		try {
			canvas.highscores.close();
			fail( "the store was left open" );
		} catch ( RecordStoreNotOpenException closed ) {}
	}
}
