import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the start of the game: it shows the canvas and starts its thread.
	public final class MyMIDlet
extends MIDlet
{
	private					MainCanvas		canvas;

	protected final void startApp()
	{
		// a start after a pause keeps the running canvas.
		if ( canvas == null ) {
			canvas = new MainCanvas( this );
			Display.getDisplay( this ).setCurrent( canvas );
			canvas.start();
		}
	}

	protected final void pauseApp()
	{
	}

	// the canvas calls this when the game quits; the emulator calls it to end the MIDlet.
	public final void destroyApp( final boolean unconditional )
	{
		if ( canvas != null ) canvas.stop();
	}
}
