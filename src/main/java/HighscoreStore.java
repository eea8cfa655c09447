import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// the highscore table and the saved game in the phone's record store. record 1 holds
// the table, record 2 the save.
	public final class HighscoreStore
{
	private					RecordStore		store;
	// five pairs, best first: the name, then the score.
	private					String[]		table					= new String[ 10 ];
	private					int[]			scores					= new int[ 5 ];

	// opens the store, creating it with an empty table on first use.
	public HighscoreStore()
		throws RecordStoreException, IOException
	{
		store = RecordStore.openRecordStore( "highscores", true );
		if ( store.getNumRecords() == 0 ) {
			int index = 5;
			while ( index != 0 ) {
				index--;
				table[ index * 2 ] = "---";
				table[ index * 2 + 1 ] = "0";
			}
			final byte[] data = write();
			store.addRecord( data, 0, data.length );
		} else {
			final DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
			for ( int index = 0; index < 5; index++ ) {
				table[ index * 2 ] = in.readUTF();
				scores[ index ] = in.readInt();
				table[ index * 2 + 1 ] = String.valueOf( scores[ index ] );
			}
		}
	}

	public final String[] entries()
	{
		return table;
	}

	// true when the score beats the lowest of the five.
	public final boolean qualifies( final int score )
	{
		return score > scores[ 4 ];
	}

	// puts the entry in its place, drops the lowest and stores the table. returns the index
	// of the new name in entries(); a table that can't be stored stays for this run.
	public final int addEntry( final int score, final String name )
	{
		int place = 4;
		while ( place != 0 && score > scores[ place - 1 ] ) {
			scores[ place ] = scores[ place - 1 ];
			table[ place * 2 ] = table[ place * 2 - 2 ];
			table[ place * 2 + 1 ] = table[ place * 2 - 1 ];
			place--;
		}
		scores[ place ] = score;
		table[ place * 2 ] = name;
		table[ place * 2 + 1 ] = String.valueOf( score );
		try {
			final byte[] data = write();
			store.setRecord( 1, data, 0, data.length );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return place * 2;
	}

	// stores the saved game.
	public final void saveData( final byte[] data )
		throws RecordStoreException
	{
		if ( store.getNextRecordID() == 2 ) store.addRecord( data, 0, data.length );
		else store.setRecord( 2, data, 0, data.length );
	}

	// the saved game; without one the record store throws.
	public final String loadData()
		throws RecordStoreException
	{
		return new String( store.getRecord( 2 ) );
	}

	public final void close()
		throws RecordStoreException
	{
		store.closeRecordStore();
	}

	private byte[] write()
		throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream( bytes );
		for ( int index = 0; index < 5; index++ ) {
			out.writeUTF( table[ index * 2 ] );
			out.writeInt( scores[ index ] );
		}
		return bytes.toByteArray();
	}
}
