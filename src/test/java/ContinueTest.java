import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueRestoresBoxesCursorRestartsAndScore() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();
        phone.solveLevelOne();

        // level 2: the upper box pushed off its pillar to the left, where it falls and sticks
        phone.keys( Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.LEFT );
        phone.saveAndQuit();

        // Text 12 is the main menu entry that resumes the save, offered only while a level is
        // stored; the level is rebuilt from the record before play, hence the wait and settle.
        phone.choose( 12 );
        phone.waitFor( "screenState", Phone.IN_GAME );
        phone.settle();
        byte[][] tiles = ( byte[][] )phone.get( "levelTiles" );
        assertEquals( 2, phone.num( "levelNumber" ) );
        assertEquals( 17, tiles[8][3] );
        assertEquals( 0, tiles[7][4] );
        assertEquals( 3, phone.num( "playerCol" ) );
        assertEquals( 8, phone.num( "playerRow" ) );
        // Score 1 and ten restarts are what solving level 1 with one move left in the record.
        assertEquals( 1, phone.num( "totalScore" ) );
        assertEquals( 10, phone.num( "bonus" ) );

        // a new game saved at once continues with its own score, not the old game's
        phone.saveAndQuit();
        // The save now holds level 2, yet a new game still starts at level 1 with score 0.
        phone.newGame();
        phone.saveAndQuit();
        phone.choose( 12 );
        phone.waitFor( "screenState", Phone.IN_GAME );
        phone.settle();
        assertEquals( 1, phone.num( "levelNumber" ) );
        assertEquals( 0, phone.num( "totalScore" ) );
    }
}
