/*
 * After one move that leaves the level unsolved, the in-game menu is opened with the left soft
 * key. The test checks that the right soft key resumes unchanged and that the music entry toggles
 * without leaving the menu. It also checks that help returns to menu type 2, that declining save
 * and quit keeps the menu, that restart rebuilds the level and spends a restart, and that save and
 * quit ends on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InGameMenuTest
{
    @Test
    public void menuRestartsTogglesMusicHelpsAndSavesAfterConfirm() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();

        // the left box pushed to the wall: one move, level not solved
        phone.keys( Phone.LEFT, Phone.FIRE, Phone.LEFT );
        assertEquals( 3, phone.num( "playerCol" ) );

        phone.key( Phone.SOFT1 );
        assertEquals( Phone.MENU, phone.num( "screenState" ) );
        assertEquals( phone.text( 16 ), phone.label( 0 ) );
        phone.key( Phone.SOFT2 );
        assertEquals( Phone.IN_GAME, phone.num( "screenState" ) );
        assertEquals( 3, phone.num( "playerCol" ) );

        // music off and on at once, without leaving the menu
        phone.key( Phone.SOFT1 );
        phone.choose( 20 );
        assertEquals( 0, phone.num( "musicSetting" ) );
        assertNull( phone.get( "currentMusic" ) );
        assertEquals( phone.text( 21 ), phone.label( 1 ) );
        phone.key( Phone.FIRE );
        assertEquals( "/ingame.mid", phone.get( "currentMusic" ) );
        assertEquals( Phone.MENU, phone.num( "screenState" ) );

        phone.choose( 15 );
        phone.waitFor( "menuType", 9 );
        phone.key( Phone.SOFT2 );
        phone.waitFor( "menuType", 2 );

        // no keeps the menu
        phone.choose( 18 );
        // Answering no with the right soft key keeps menu type 2, the in-game menu, open.
        phone.confirm( Phone.SOFT2 );
        assertEquals( Phone.MENU, phone.num( "screenState" ) );
        assertEquals( 2, phone.num( "menuType" ) );

        // Restart puts the cursor back at column 5 and the box back at row 7, column 4, leaving 9
        // restarts.
        phone.choose( 16 );
        phone.waitFor( "screenState", Phone.IN_GAME );
        phone.settle();
        assertEquals( 9, phone.num( "bonus" ) );
        assertEquals( 5, phone.num( "playerCol" ) );
        assertEquals( 17, ( ( byte[][] )phone.get( "levelTiles" ) )[7][4] );

        phone.saveAndQuit();
        // After a save, the main menu's first entry is text 12, the entry ContinueTest uses to
        // resume, instead of text 13.
        assertEquals( phone.text( 12 ), phone.label( 0 ) );
    }
}
