/*
 * Checks that the title and main menu play the title tune and a level plays the in-game tune.
 * Music off clears the tune, is stored as 0 after the two strings of PM3-Options, stays off in a
 * continued game and after a new start. Music on then restarts the title tune.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

public class MusicOptionTest
{
    @Test
    public void tunesFollowTheScreensAndMusicOffIsStoredAndKept() throws Exception
    {
        Phone phone = Phone.start();
        // On the first start FIRE takes English from the language menu.
        phone.key( Phone.FIRE );
        phone.waitFor( "screenState", Phone.TITLE );
        assertEquals( "/title.mid", phone.get( "currentMusic" ) );
        phone.key( Phone.FIRE );
        phone.newGame();
        assertEquals( "/ingame.mid", phone.get( "currentMusic" ) );
        phone.saveAndQuit();
        assertEquals( "/title.mid", phone.get( "currentMusic" ) );

        phone.choose( 9 );
        // Text 20 turns music off and the entry's label becomes text 21, the entry that turns it
        // back on at the end.
        phone.choose( 20 );
        assertNull( phone.get( "currentMusic" ) );
        assertEquals( phone.text( 21 ), phone.label( 1 ) );
        DataInputStream options = Phone.record( "PM3-Options" );
        options.readUTF();
        options.readUTF();
        assertEquals( 0, options.readByte() );

        phone.key( Phone.SOFT2 );
        phone.choose( 12 );
        phone.waitFor( "screenState", Phone.IN_GAME );
        assertNull( phone.get( "currentMusic" ) );
        phone.saveAndQuit();
        phone.exitGame();

        // The new start reads the stored setting, so the title stays silent.
        phone = Phone.start();
        assertEquals( Phone.TITLE, phone.num( "screenState" ) );
        assertEquals( 0, phone.num( "musicSetting" ) );
        assertNull( phone.get( "currentMusic" ) );
        phone.key( Phone.FIRE );
        phone.choose( 9 );
        phone.choose( 21 );
        assertEquals( "/title.mid", phone.get( "currentMusic" ) );
    }
}
