/*
 * A fresh start stops at the language menu (menu type 8, six entries, English first). Both record
 * stores already hold defaults by then, and the test reads them back field by field in the order
 * they were written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class FirstStartTest
{
    @Test
    public void splashLeadsToLanguageMenuAndStoresDefaults() throws Exception
    {
        Phone phone = Phone.start();

        assertEquals( Phone.MENU, phone.num( "screenState" ) );
        assertEquals( 8, phone.num( "menuType" ) );
        assertEquals( 6, phone.num( "menuItemCount" ) );
        assertEquals( "ENGLISH", ( ( String[] )phone.get( "menuLabels" ) )[0] );

        // The options record holds the language code, then the default name, then a byte that
        // MusicOptionTest later sees set to 0 when music is off.
        DataInputStream options = Phone.record( "PM3-Options" );
        assertEquals( "en", options.readUTF() );
        assertEquals( "PZM", options.readUTF() );
        assertEquals( 1, options.readByte() );

        // The save record starts with a flag, the level byte, the score short and the restart
        // byte, all zero here, before the table rows.
        DataInputStream save = Phone.record( "PM3-Save" );
        assertFalse( save.readBoolean() );
        assertEquals( 0, save.readByte() );
        assertEquals( 0, save.readShort() );
        assertEquals( 0, save.readByte() );
        // Ten table rows follow, each holding level 1, score 30+i and the name PZM, so the stored
        // scores rise from 30 to 39.
        for ( int i = 0; i < 10; i += 1 )
        {
            assertEquals( 1, save.readByte() );
            assertEquals( 30+i, save.readShort() );
            assertEquals( "PZM", save.readUTF() );
        }
    }
}
