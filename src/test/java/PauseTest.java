import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void hiddenGameStandsStillAndForgetsHeldKeys() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.newGame();

        // left held: the cursor sets off, then the host shows something else
        Phone.display().keyPressed( Phone.LEFT );
        phone.waitFor( "playerCol", 4 );
        // Another displayable hides the canvas; the cursor's pixel position and the blink timer
        // must not change while it is hidden.
        Phone.display().setCurrent( new Form( "" ) );
        phone.waitUntil( "visible", Boolean.FALSE, true );
        int pixel = phone.num( "playerPixelX" ), blink = phone.num( "blinkTimer" );
        Thread.sleep( 500 );
        assertEquals( pixel, phone.num( "playerPixelX" ) );
        assertEquals( blink, phone.num( "blinkTimer" ) );

        // released while hidden: back in the game the cursor ends its step and stops
        Phone.display().keyReleased( Phone.LEFT );
        Phone.display().setCurrent( phone.canvas );
        phone.waitUntil( "visible", Boolean.TRUE, true );
        phone.settle();
        Thread.sleep( 500 );
        assertEquals( 4, phone.num( "playerCol" ) );
        // A cell is 16 px, so column 4 is at x 64: the step ends there, and the cursor does not go
        // on as if LEFT were still held.
        assertEquals( 4*16, phone.num( "playerPixelX" ) );
    }
}
