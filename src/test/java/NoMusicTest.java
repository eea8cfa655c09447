import static org.junit.Assert.*;

import org.junit.Test;

// a phone whose music player could not be made: the game goes on silent.
public class NoMusicTest extends Phone
{
	@Test
	public void soundTogglesAndPauseWorkWithoutAPlayer() throws InterruptedException
	{
		canvas.music = null;
		select( 3 );
		press( FIRE );
		assertTrue( canvas.musicOn );
		press( FIRE );
		assertFalse( canvas.musicOn );
		assertTrue( canvas.running );
		select( 1 );
		startGame( 1 );
		pause();
		press( DOWN );
		press( FIRE );
		assertTrue( canvas.musicOn );
		press( STAR );
		waitFor( "the game", 3000, () -> canvas.mapLayer.isVisible() );
		giveUp();
	}
}
