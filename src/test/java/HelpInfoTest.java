/*
 * Walks the help submenu (menu type 9) through its three pages and checks that the first page
 * scrolls only as far as its last full page. It then opens text 10 from the main menu, whose
 * dialog joins texts 41 to 43. Each dialog closes with the right soft key, back to the menu it
 * came from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpInfoTest
{
    @Test
    public void helpPagesAndInfoScrollAndReturn() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.choose( 15 );
        phone.waitFor( "menuType", 9 );

        // Entries 22, 23 and 24 open texts 38, 40 and 39, so the last two pages are not in entry
        // order.
        int[] pages = { 38, 40, 39 };
        for ( int i = 0; i < 3; i += 1 )
        {
            phone.choose( 22+i );
            phone.waitFor( "screenState", Phone.DIALOG );
            assertEquals( phone.text( pages[i] ), phone.get( "dialogText" ) );
            phone.key( Phone.SOFT2 );
            phone.waitFor( "screenState", Phone.MENU );
            assertEquals( 9, phone.num( "menuType" ) );
        }

        // the rules are longer than a page: down scrolls to the last page and no further
        phone.choose( 22 );
        phone.waitFor( "screenState", Phone.DIALOG );
        // The furthest scroll is the line count minus the lines per page; for example, 20 lines
        // with 8 per page stop at 12.
        int last = phone.num( "dialogLineCount" )-phone.num( "dialogLinesPerPage" );
        assertTrue( last > 0 );
        hold( phone, Phone.DOWN );
        assertEquals( last, phone.num( "dialogScroll" ) );
        hold( phone, Phone.UP );
        assertEquals( 0, phone.num( "dialogScroll" ) );
        phone.key( Phone.SOFT2 );

        // The first right soft key closed the dialog; this one leaves the help menu for the main
        // menu.
        phone.key( Phone.SOFT2 );
        phone.waitFor( "menuType", 0 );
        phone.choose( 10 );
        phone.waitFor( "screenState", Phone.DIALOG );
        assertEquals( phone.text( 41 )+phone.text( 42 )+phone.text( 43 ), phone.get( "dialogText" ) );
        phone.key( Phone.SOFT2 );
        phone.waitFor( "screenState", Phone.MENU );
        assertEquals( 0, phone.num( "menuType" ) );
    }

    /**
     * Holds the key for 1.5 s, long enough to repeat through every line, where key() gives only
     * one step.
     */
    private static void hold( Phone phone, int code ) throws Exception
    {
        Phone.display().keyPressed( code );
        Thread.sleep( 1500 );
        Phone.display().keyReleased( code );
    }
}
