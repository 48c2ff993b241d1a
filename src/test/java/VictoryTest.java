import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Plays all six levels with fixed key sequences and checks the restart count, the victory tune,
 * and the name entry closed with the right soft key. It then checks the high-score table. Before
 * level 6 is solved, it checks with test art that a box flashed while the view is scrolled is
 * redrawn over its own column's background.
 */
public class VictoryTest
{
    @Test
    public void lastLevelLeadsToVictoryNameAndTable() throws Exception
    {
        // Short names keep each row of solutions readable.
        int l = Phone.LEFT, r = Phone.RIGHT, u = Phone.UP, d = Phone.DOWN, f = Phone.FIRE;
        int[][] solutions = {
            { l, f, r },
            { l, l, f, r },
            { l, l, l, f, r, r, r, r, f, r },
            { u, r, f, l },
            { d, l, f, l, l, f, r, r },
            { l, l, l, l, l, f, r, r, r, r, r, r, r, f, r } };

        // test art: each column of the background shows its own grey, and boxes are see-through
        Phone phone = Phone.start( "--appclasspath", "target/test-classes/art" );
        phone.toMainMenu();
        phone.newGame();
        for ( int i = 0; i < 6; i += 1 )
        {
            assertEquals( i+1, phone.num( "levelNumber" ) );
            if ( i == 5 )
                flashOnScrolledLevel( phone );
            phone.keys( solutions[i] );
            assertEquals( 0, phone.num( "boxesLeft" ) );
            // FIRE closes the solved message; after the last level it leads on to the victory
            // screen.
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
        // The new entry at level 6 ranks above the default rows despite its lower score, and keeps
        // the default name PZM.
        assertTrue( table, table.startsWith( "HIGH SCORES##01. PZM#LEVEL: 06#SCORE: 10##02. PZM#LEVEL: 01#SCORE: 30" ) );
    }

    /**
     * Level 6 is wider than the screen: a box that flashes while the camera is scrolled right is
     * redrawn over the background of its own column, the same as the empty cell above it.
     */
    private static void flashOnScrolledLevel( Phone phone ) throws Exception
    {
        // Five steps right scroll the view so the flash happens with the camera moved.
        phone.keys( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
        int wait = 0;
        // Polls every 10 ms, at least 40 s in all, for a box of kind 17 to flash.
        for ( ; wait < 4000 && phone.num( "flashTile" ) != 17; wait += 1 )
            Thread.sleep( 10 );
        assertTrue( "kind 17 never flashed", wait < 4000 );
        // Waits for the flash to end before moving back, so the redrawn cell is what stays in the
        // buffer.
        phone.waitFor( "flashTile", -1 );
        phone.keys( Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT );
        Thread.sleep( 500 );

        Image buffer = ( Image )phone.get( "bufferImage" );
        byte[][] cache = ( byte[][] )phone.get( "tileCache" );
        // The cache is indexed by row, then column, with 16-pixel cells; kinds 17 to 25 count as
        // boxes.
        int rows = cache.length, boxes = 0;
        int[] box = new int[1], above = new int[1];
        for ( int row = 0; row < rows; row += 1 )
            for ( int col = 0; col < cache[row].length; col += 1 )
                if ( cache[row][col] >= 17 && cache[row][col] <= 25 )
                {
                    // Samples each cell's centre; column 3, for example, is x = (3<<4)+8 = 56.
                    buffer.getRGB( box, 0, 1, ( col<<4 )+8, ( row<<4 )+8, 1, 1 );
                    // The cell above wraps, so row 0 is compared with the last row.
                    buffer.getRGB( above, 0, 1, ( col<<4 )+8, ( ( row+rows-1 )%rows<<4 )+8, 1, 1 );
                    assertEquals( above[0], box[0] );
                    boxes += 1;
                }
        // Four box cells must have been compared, so the check cannot pass on an empty cache.
        assertEquals( 4, boxes );
    }
}
