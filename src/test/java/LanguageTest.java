/*
 * Picks German on the first start, then sets each of the six languages through the options. Each
 * round checks the preselected entry, the options menu's first label in the new language and the
 * code stored first in PM3-Options. A new start then skips the language menu and loads Portuguese.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void chosenLanguageIsShownStoredAndReadOnTheNextStart() throws Exception
    {
        Phone phone = Phone.start();
        phone.keys( Phone.DOWN, Phone.FIRE );
        phone.waitFor( "screenState", Phone.TITLE );
        assertEquals( "NEUES SPIEL", phone.text( 13 ) );
        assertEquals( "de", Phone.record( "PM3-Options" ).readUTF() );

        // each language through Options > Language, back in the options menu in its texts
        phone.key( Phone.FIRE );
        phone.choose( 9 );
        String[] codes = { "en", "de", "fr", "it", "es", "pt" };
        String[] language = { "LANGUAGE", "SPRACHE", "LANGUE", "LINGUA", "IDIOMA", "IDIOMA" };
        for ( int i = 0; i < 6; i += 1 )
        {
            phone.choose( 19 );
            phone.waitFor( "menuType", 8 );
            phone.settle();
            // the language in use is preselected
            assertEquals( i == 0 ? 1 : i-1, phone.num( "selectedItem" ) );
            // Moves down until the wanted entry is selected; from German (entry 1) to English
            // (entry 0) that wraps through the six entries in five presses.
            while ( phone.num( "selectedItem" ) != i )
                phone.key( Phone.DOWN );
            phone.key( Phone.FIRE );
            phone.waitFor( "menuType", 6 );
            assertEquals( language[i], phone.label( 0 ) );
            assertEquals( codes[i], Phone.record( "PM3-Options" ).readUTF() );
        }

        phone.key( Phone.SOFT2 );
        phone.waitFor( "menuType", 0 );
        phone.exitGame();

        phone = Phone.start();
        // With a language stored, a start goes straight to the title screen.
        assertEquals( Phone.TITLE, phone.num( "screenState" ) );
        assertEquals( "pt", phone.get( "loadedLanguage" ) );
        assertEquals( "NOVO JOGO", phone.text( 13 ) );
    }
}
