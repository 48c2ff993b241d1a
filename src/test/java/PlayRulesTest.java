import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayRulesTest
{
    @Test
    public void cursorGrabPushFallAndRelease() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();

        // level 1: the cursor stays inside the walls
        phone.keys( Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP );
        assertEquals( 3, phone.num( "playerCol" ) );
        assertEquals( 6, phone.num( "playerRow" ) );

        // fire grabs the box; up or fire lets go
        phone.keys( Phone.DOWN, Phone.RIGHT, Phone.FIRE );
        assertTrue( holding( phone ) );
        phone.key( Phone.UP );
        assertFalse( holding( phone ) );
        phone.keys( Phone.DOWN, Phone.FIRE );
        assertTrue( holding( phone ) );
        phone.key( Phone.FIRE );
        assertFalse( holding( phone ) );

        // a push against the wall is no move
        phone.keys( Phone.FIRE, Phone.LEFT, Phone.LEFT );
        assertEquals( 3, phone.num( "playerCol" ) );
        assertEquals( 1, phone.num( "levelMoves" ) );
        phone.keys( Phone.RIGHT, Phone.RIGHT );
        // Two pushes right solve the level in three moves; the score equals the moves.
        assertEquals( "LEVEL 1 SOLVED!#MOVES: 3#SCORE: 3", phone.get( "dialogText" ) );
        phone.key( Phone.FIRE );
        phone.waitFor( "levelNumber", 2 );
        phone.settle();

        // level 2: a held box pushed over the pit falls and takes the cursor down; stuck between
        // walls it is let go, and fire cannot grab it again
        phone.keys( Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.LEFT );
        // The fall takes the cursor down to row 8, and the box (tile 17) now sits at row 8, column
        // 3.
        assertEquals( 8, phone.num( "playerRow" ) );
        assertEquals( 17, ( ( byte[][] )phone.get( "levelTiles" ) )[8][3] );
        assertFalse( holding( phone ) );
        phone.key( Phone.FIRE );
        assertFalse( holding( phone ) );
    }

    private static boolean holding( Phone phone ) throws Exception
    {
        return ( ( Boolean )phone.get( "holdingBox" ) ).booleanValue();
    }
}
