import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryTest
{
    @Test
    public void lastLevelLeadsToVictoryNameAndTable() throws Exception
    {
        int l = Phone.LEFT, r = Phone.RIGHT, u = Phone.UP, d = Phone.DOWN, f = Phone.FIRE;
        int[][] solutions = {
            { l, f, r },
            { l, l, f, r },
            { l, l, l, f, r, r, r, r, f, r },
            { u, r, f, l },
            { d, l, f, l, l, f, r, r },
            { l, l, l, l, l, f, r, r, r, r, r, r, r, f, r } };

        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();
        for ( int i = 0; i < 6; i += 1 )
        {
            assertEquals( i+1, phone.num( "levelNumber" ) );
            phone.keys( solutions[i] );
            assertEquals( 0, phone.num( "boxesLeft" ) );
            phone.key( f );
            phone.settle();
            // solving level 5 adds a restart
            assertEquals( i < 4 ? 10 : 11, phone.num( "bonus" ) );
        }

        phone.waitFor( "screenState", Phone.VICTORY );
        assertEquals( "/cleared.mid", phone.get( "currentMusic" ) );
        phone.key( f );
        phone.waitFor( "screenState", Phone.NAME );
        phone.key( Phone.SOFT2 );
        phone.waitFor( "screenState", Phone.DIALOG );
        String table = ( String )phone.get( "dialogText" );
        assertTrue( table, table.startsWith( "HIGH SCORES##01. PZM#LEVEL: 06#SCORE: 10##02. PZM#LEVEL: 01#SCORE: 30" ) );
    }
}
