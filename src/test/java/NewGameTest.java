/*
 * Solves level 1 with three keys and checks the solved message with its move count and score.
 * After FIRE dismisses the message, level 2 is running and has already been written to the save
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void levelOneIsSolvedByKeysAndLevelTwoIsSaved() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();

        assertEquals( 1, phone.num( "levelNumber" ) );
        assertEquals( 2, phone.num( "boxesLeft" ) );

        // move onto the left box, grab it, push it against the other one
        phone.keys( Phone.LEFT, Phone.FIRE, Phone.RIGHT );

        // A single push against the other box places both, so no box is left and one move is
        // counted.
        assertEquals( 0, phone.num( "boxesLeft" ) );
        assertTrue( ( ( Boolean )phone.get( "messageShown" ) ).booleanValue() );
        assertEquals( "LEVEL 1 SOLVED!#MOVES: 1#SCORE: 1", phone.get( "dialogText" ) );

        phone.key( Phone.FIRE );
        phone.settle();
        assertEquals( 2, phone.num( "levelNumber" ) );
        assertEquals( Phone.IN_GAME, phone.num( "screenState" ) );

        DataInputStream save = Phone.record( "PM3-Save" );
        // The flag is false, the level is 2, the score is 1 from the single move and 10 restarts
        // remain.
        assertFalse( save.readBoolean() );
        assertEquals( 2, save.readByte() );
        assertEquals( 1, save.readShort() );
        assertEquals( 10, save.readByte() );
    }
}
