/*
 * Exit from the main menu goes through a yes/no dialog showing text 33. The right soft key answers
 * no and returns to the main menu; exitGame answers yes and waits while PuzzleMagic3 is still the
 * emulator's current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();

        phone.choose( 11 );
        phone.waitFor( "screenState", Phone.CONFIRM );
        assertEquals( phone.text( 33 ), phone.get( "dialogText" ) );
        phone.confirm( Phone.SOFT2 );
        phone.waitFor( "screenState", Phone.MENU );
        assertEquals( 0, phone.num( "menuType" ) );

        phone.exitGame();
        assertTrue( ( ( Boolean )phone.get( "stopped" ) ).booleanValue() );
        // Once the game's MIDlet has stopped, MicroEmulator makes its own launcher the current
        // MIDlet.
        assertEquals( "org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName() );
    }
}
