import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the host does: headless MicroEmulator on target/classes, keys pressed through
 * the emulator, and the canvas's fields read by reflection where nothing stored or drawn tells.
 */
final class Phone
{
    /**
     * Key codes sent to the display for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    // screenState values of PuzzleCanvas
    static final int TITLE = 1, MENU = 2, DIALOG = 3, IN_GAME = 4, VICTORY = 5, CONFIRM = 6, NAME = 8;

    final Displayable canvas;

    private static String home;

    private Phone( Displayable canvas )
    {
        this.canvas = canvas;
    }

    /**
     * Starts the MIDlet, with any emulator options before it, and waits until the game has left
     * the splash.
     */
    static Phone start( String... options ) throws Exception
    {
        // The canvas from an earlier start in this JVM, so the loop below does not mistake the old
        // canvas for the new one.
        Displayable before = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
        if ( home == null )
        {
            // file record stores in a home of this JVM's own, kept from one start to the next
            home = java.nio.file.Files.createTempDirectory( java.nio.file.Paths.get( "target" ), "phone" ).toAbsolutePath().toString();
            // File record stores go under user.home, which is set once per JVM, so a later start
            // reads what an earlier one wrote.
            System.setProperty( "user.home", home );
        }
        // Emulator options come before the fixed ones and the MIDlet class name, which must stay
        // last.
        String[] args = new String[options.length+5];
        System.arraycopy( options, 0, args, 0, options.length );
        System.arraycopy( new String[] { "--rms", "file", "--appclasspath", "target/classes", "PuzzleMagic3" }, 0,
                          args, options.length, 5 );
        Headless.main( args );
        Displayable current = null;
        // Up to 10 s (200 × 50 ms) for a new PuzzleCanvas to become current.
        for ( int i = 0; i < 200; i += 1 )
        {
            Thread.sleep( 50 );
            current = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
            if ( current != null && current != before && current.getClass().getName().equals( "PuzzleCanvas" ) )
                break;
        }
        Phone phone = new Phone( current );
        // These waits end when the field differs from the value: first the language must be
        // loaded, then states 9 and 0 must be gone.
        phone.waitUntil( "loadedLanguage", null, false );
        phone.waitUntil( "screenState", new Integer( 9 ), false );
        phone.waitUntil( "screenState", new Integer( 0 ), false );
        phone.settle();
        return phone;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Object get( String name ) throws Exception
    {
        // Only fields declared on the canvas class itself are found, not inherited ones.
        Field f = canvas.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( canvas );
    }

    int num( String name ) throws Exception
    {
        return ( ( Number )get( name ) ).intValue();
    }

    String text( int index ) throws Exception
    {
        return ( ( String[] )get( "texts" ) )[index];
    }

    /**
     * Waits up to 10 s until the field equals value (or, with equal false, differs from it).
     */
    void waitUntil( String name, Object value, boolean equal ) throws Exception
    {
        // 400 × 25 ms gives the 10 s limit.
        for ( int i = 0; i < 400; i += 1 )
        {
            Object v = get( name );
            // A null value is matched by identity, so a field can be waited on until it is null or
            // not null.
            if ( ( value == null ? v == null : value.equals( v ) ) == equal )
                return;
            Thread.sleep( 25 );
        }
        throw new AssertionError( name + " stayed " + get( name ) );
    }

    void waitFor( String name, int value ) throws Exception
    {
        waitUntil( name, new Integer( value ), true );
    }

    /**
     * Waits until no slide, wipe, move or box animation is running.
     */
    void settle() throws Exception
    {
        // The game counts as calm only after four quiet reads in a row, about 100 ms, so a short
        // gap between two animations is not taken as the end; after 10 s this returns without
        // failing.
        for ( int calm = 0, i = 0; calm < 4 && i < 400; i += 1 )
        {
            boolean busy = num( "transitionPhase" ) != 0 || num( "wipeMode" ) > 0 || num( "moveDX" ) != 0
                           || num( "moveDY" ) != 0 || num( "animCount" ) != 0 || num( "messageTimer" ) > 0;
            calm = busy ? 0 : calm+1;
            Thread.sleep( 25 );
        }
    }

    /**
     * One press: held long enough for one step of the game, then released.
     */
    void key( int code ) throws Exception
    {
        display().keyPressed( code );
        // The 60 ms after release gives the game time to see the release before settle reads the
        // fields.
        Thread.sleep( 90 );
        display().keyReleased( code );
        Thread.sleep( 60 );
        settle();
    }

    void keys( int... codes ) throws Exception
    {
        for ( int i = 0; i < codes.length; i += 1 )
            key( codes[i] );
    }

    /**
     * From the first start's language menu: English, the title, then the main menu.
     */
    void toMainMenu() throws Exception
    {
        key( FIRE );
        waitFor( "screenState", TITLE );
        key( FIRE );
        waitFor( "menuType", 0 );
    }

    /**
     * Picks the entry whose label is the given text, then fire.
     */
    void choose( int text ) throws Exception
    {
        // The label is looked up in the texts of the language in use.
        String label = text( text );
        waitFor( "screenState", MENU );
        settle();
        // At most 16 downs; selection wraps, so every entry of a shorter menu is reached. If no
        // label matches, FIRE still picks whatever is selected.
        for ( int i = 0; i < 16 && !label.equals( label( num( "selectedItem" ) ) ); i += 1 )
            key( DOWN );
        key( FIRE );
    }

    String label( int index ) throws Exception
    {
        return ( ( String[] )get( "menuLabels" ) )[index];
    }

    void newGame() throws Exception
    {
        choose( 13 );
        waitFor( "screenState", IN_GAME );
        settle();
    }

    /**
     * Answers the yes/no or OK dialog once it is up.
     */
    void confirm( int code ) throws Exception
    {
        waitFor( "screenState", CONFIRM );
        settle();
        key( code );
    }

    /**
     * In a level: the in-game menu's save and quit, answered yes.
     */
    void saveAndQuit() throws Exception
    {
        key( SOFT1 );
        choose( 18 );
        confirm( SOFT1 );
        waitFor( "menuType", 0 );
        settle();
    }

    /**
     * Ends the game from the main menu and waits for its loop to end.
     */
    void exitGame() throws Exception
    {
        choose( 11 );
        confirm( SOFT1 );
        // The launcher replaces PuzzleMagic3 as the current MIDlet once its loop has ended.
        while ( MIDletBridge.getCurrentMIDlet().getClass().getName().equals( "PuzzleMagic3" ) )
            Thread.sleep( 25 );
    }

    /**
     * Solves level 1 and goes on to level 2.
     */
    void solveLevelOne() throws Exception
    {
        keys( LEFT, FIRE, RIGHT, FIRE );
        waitFor( "levelNumber", 2 );
        settle();
    }

    /**
     * Record 1 of the store, as the game wrote it.
     */
    static DataInputStream record( String store ) throws Exception
    {
        // Does not create the store: a missing store fails here.
        RecordStore rs = RecordStore.openRecordStore( store, false );
        try
        {
            // The bytes are copied out before the store closes, so the stream outlives it.
            return new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
}
