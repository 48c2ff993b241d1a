import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest
{
    @Test
    public void givingUpAsksForANameAndStoresTheTable() throws Exception
    {
        Phone phone = Phone.start();
        // The second language is German, so the name keyboard and the table below use German rows
        // and texts.
        phone.keys( Phone.DOWN, Phone.FIRE );
        phone.waitFor( "screenState", Phone.TITLE );
        phone.key( Phone.FIRE );
        phone.newGame();
        phone.solveLevelOne();

        // the in-game menu offers give up once the ten restarts are used
        for ( int i = 0; i < 10; i += 1 )
        {
            // Each restart (text 16) uses up one of the ten.
            phone.key( Phone.SOFT1 );
            phone.choose( 16 );
            phone.waitFor( "screenState", Phone.IN_GAME );
            phone.settle();
        }
        phone.key( Phone.SOFT1 );
        // With no restarts left, the first entry is give up (text 17) instead of restart.
        assertEquals( phone.text( 17 ), phone.label( 0 ) );
        phone.choose( 17 );
        phone.waitFor( "screenState", Phone.NAME );

        // German offers umlauts in the third row
        assertEquals( "UVWXYZ \u00c4\u00d6\u00dc", ( ( String[] )phone.get( "keyboardRows" ) )[2] );
        // The name field starts with the stored name, padded to six characters.
        assertEquals( "PZM   ", new String( ( char[] )phone.get( "inputChars" ) ) );

        // up from the first row is the delete line: a blank name is refused with its message
        phone.keys( Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.SOFT2 );
        phone.waitFor( "screenState", Phone.CONFIRM );
        assertEquals( phone.text( 35 ), phone.get( "dialogText" ) );
        phone.confirm( Phone.SOFT1 );
        phone.waitFor( "screenState", Phone.NAME );

        // down wraps to A; left from A is the delete line and right from there A again; left from
        // K is J, at the end of the row above, and two rows down and two to the left is Ä
        phone.keys( Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.FIRE );
        // Name entered: A, K, Ä; SOFT2 accepts it.
        phone.keys( Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.SOFT2 );
        phone.waitFor( "screenState", Phone.DIALOG );
        String table = ( String )phone.get( "dialogText" );
        // Score 1 goes to the top and the old last row (score 39) drops out, so the tenth row
        // holds 38; rows are split by "##".
        assertTrue( table, table.startsWith( phone.text( 44 )+"##01. AK\u00c4#LEVEL: 01#PUNKTE: 1##02. PZM#" ) );
        assertTrue( table, table.endsWith( "10. PZM#LEVEL: 01#PUNKTE: 38" ) );

        // Giving up leaves level 0 in the header, and the entered name heads the stored table.
        DataInputStream save = Phone.record( "PM3-Save" );
        assertFalse( save.readBoolean() );
        assertEquals( 0, save.readByte() );
        save.readShort();
        save.readByte();
        assertEquals( 1, save.readByte() );
        assertEquals( 1, save.readShort() );
        assertEquals( "AK\u00c4", save.readUTF() );
        // The entered name also replaces the default name kept in the options, the second field.
        DataInputStream options = Phone.record( "PM3-Options" );
        options.readUTF();
        assertEquals( "AK\u00c4", options.readUTF() );

        phone.key( Phone.SOFT2 );
        phone.waitFor( "menuType", 0 );
        // With level 0 saved, the main menu's first entry is new game again.
        assertEquals( phone.text( 13 ), phone.label( 0 ) );
        phone.choose( 14 );
        phone.waitFor( "screenState", Phone.DIALOG );
        assertEquals( table, phone.get( "dialogText" ) );
    }
}
