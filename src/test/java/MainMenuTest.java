import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    /**
     * On a screen 130 px high five entries fit, so the six of the main menu scroll.
     */
    @Test
    public void selectionWrapsScrollsOpensAndGoesBack() throws Exception
    {
        Phone phone = Phone.start( "--resizableDevice", "176", "130" );
        phone.toMainMenu();
        assertEquals( 5, phone.num( "visibleItems" ) );
        assertEquals( 6, phone.num( "menuItemCount" ) );

        // Up from the first entry wraps to the last, and the list scrolls to keep it as the lowest
        // of five visible rows: scroll 1.
        phone.key( Phone.UP );
        assertEquals( 5, phone.num( "selectedItem" ) );
        assertEquals( 1, phone.num( "menuScroll" ) );
        phone.key( Phone.DOWN );
        assertEquals( 0, phone.num( "selectedItem" ) );
        assertEquals( 0, phone.num( "menuScroll" ) );
        // The list scrolls only when the selection leaves the window: entries 0 to 4 show until
        // entry 5 is reached.
        phone.keys( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN );
        assertEquals( 0, phone.num( "menuScroll" ) );
        phone.key( Phone.DOWN );
        assertEquals( 1, phone.num( "menuScroll" ) );
        // Four ups from entry 5 reach entry 1, which is still visible at scroll 1; one more up
        // scrolls back to 0.
        phone.keys( Phone.UP, Phone.UP, Phone.UP, Phone.UP );
        assertEquals( 1, phone.num( "selectedItem" ) );
        assertEquals( 1, phone.num( "menuScroll" ) );
        phone.key( Phone.UP );
        assertEquals( 0, phone.num( "menuScroll" ) );

        // the main menu has no way back
        phone.key( Phone.SOFT2 );
        assertEquals( 0, phone.num( "menuType" ) );

        // the left soft key opens the options, and back returns to the entry it came from
        phone.keys( Phone.DOWN, Phone.DOWN, Phone.SOFT1 );
        assertEquals( 6, phone.num( "menuType" ) );
        phone.key( Phone.SOFT2 );
        assertEquals( 0, phone.num( "menuType" ) );
        assertEquals( 2, phone.num( "selectedItem" ) );
    }
}
