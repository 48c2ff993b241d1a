/*
 * Runs a box-matching puzzle game on a full-screen canvas. run calls updateFrame, which advances
 * the screen named by screenState, and repaints only when an update reports a change; paint draws
 * that same screen. Key callbacks only set flags, which the updates read and clear. Levels come
 * from a resource pack and are drawn through a tile ring buffer; moving boxes live in parallel
 * animation arrays, boxes touching one of the same type vanish, and unsupported boxes fall.
 * Options and the saved game with its high scores are single records in two record stores, and
 * confirmations, name entry and the error alert block the calling thread in their own loops.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can drive the game loop on a thread of its own; canvas callbacks
 * such as keyPressed, showNotify and paint arrive separately and share the fields below with that
 * loop.
 */
public final class PuzzleCanvas extends Canvas implements Runnable
{
    /**
     * 1 means music on; every check compares with 1, and the toggle flips between 1 and 0. It is
     * stored as the last byte of the options record.
     */
    public byte      musicSetting = 1;
    public String    currentMusic = null;   // verhindert, dass dasselbe Stueck neu gestartet wird
    /**
     * The single clip currently held; playMusic stops it before creating the next one, so at most
     * one piece plays at a time.
     */
    private AudioClip audioClip = null;

    /**
     * Supplies the application properties, the display used by showError and destroyApp for
     * quitting.
     */
    private PuzzleMagic3 midlet;
    /**
     * gameHeight leaves 13 pixels below the play area: the soft-key bar is drawn 11 pixels high at
     * gameHeight+2, so it ends exactly at screenHeight.
     */
    private int          screenWidth, screenHeight, gameHeight;
    /**
     * Holds one of the screen constants below; updateFrame and paint both switch on it, so
     * changing it changes what is updated and drawn next.
     */
    private int          screenState;

    /**
     * Ends the run loop and also the wait loops of showConfirm and inputText.
     */
    public boolean  stopped = false;
    /**
     * Maintained by showNotify and hideNotify; while it is false the run loop neither updates nor
     * paints, it only sleeps.
     */
    private boolean visible = false;
    /**
     * overlay is true while the in-game menu is drawn over the level. canGoBack false makes goBack
     * return to previousScreen instead of popping the menu history.
     */
    private boolean overlay = false, canGoBack = true;

    /**
     * Held-key flags: keyPressed sets them and keyReleased clears them, and update code also
     * clears a flag after acting on it so that a single press acts only once.
     */
    private boolean keyUp, keyDown, keyLeft, keyRight;
    /**
     * anyKeyPressed is set by every non-zero key press, soft keys included, and only updatePlayer
     * clears it, where it marks a fresh press.
     */
    private boolean keyFire, softKey1Pressed, softKey2Pressed, anyKeyPressed = false;
    /**
     * Key codes of the two soft keys, read from the application properties in the constructor.
     */
    private int     softKey1Code, softKey2Code;

    //
    // Musik
    //

    private final void playMusic( String name, int volume, boolean loop )
    {
        // Only looping requests are skipped when the same name is already recorded in
        // currentMusic; a non-looping request always restarts.
        if ( loop )
        {
            if ( currentMusic != null && currentMusic.compareTo( name ) == 0 )
                return;
        }
        else
            currentMusic = null;

        // Stopping first also clears currentMusic, so if the start below fails, currentMusic stays
        // null.
        stopMusic();
        try
        {
            audioClip = new AudioClip( 1, name );
            // play gets 0 for a looping request and 1 otherwise, together with the volume passed
            // in.
            audioClip.play( loop ? 0 : 1, volume );
            // currentMusic is set only after play returns. Any exception leaves the piece
            // unrecorded and is ignored, so missing sound support does not stop the game.
            currentMusic = name;
        }
        catch ( Exception e ) { }
    }

    private final void stopMusic()
    {
        // Stop errors are ignored and the field is cleared anyway, so a later playMusic starts
        // from an empty state.
        if ( audioClip != null )
        {
            try { audioClip.stop(); } catch ( Exception e ) { }
            audioClip = null;
        }
        currentMusic = null;
    }

    /**
     * Puts the canvas into the splash state: it reads the soft-key codes, loads the splash image,
     * starts its slide-in and measures the full-screen size from which all layout is derived.
     */
    public PuzzleCanvas( PuzzleMagic3 midlet )
    {
        this.midlet = midlet;
        try
        {
            // parseInt throws on a missing (null) or non-numeric property; the catch then sets
            // both codes to -6 and -7, even if the first one parsed.
            softKey1Code = Integer.parseInt( midlet.getAppProperty( "X-SoftKey1" ) );
            softKey2Code = Integer.parseInt( midlet.getAppProperty( "X-SoftKey2" ) );
        }
        catch ( Exception e )
        {
            softKey1Code = -6;
            softKey2Code = -7;
        }

        // Loading-Screen
        startTransition( true, -1 );
        // The splash image goes into titleImage, and the slide-in started just before animates it
        // in drawSplash. updateSplash nulls the field afterwards, so loadImage later fills it with
        // the title picture instead.
        titleImage = loadImage( titleImage, "/brand.png" );
        screenState = LOGO;

        // Full-screen mode is switched on before the size is read, so the dimensions below are
        // those of the whole screen.
        setFullScreenMode( true );

        screenWidth  = getWidth();
        screenHeight = getHeight();
        // Example: a 220-pixel-high screen gives gameHeight 207.
        gameHeight   = screenHeight-2-7-2-2;
    }

    /**
     * Shows a modal error alert, then polls keyFire every 50 ms. The alert returns to this canvas,
     * where pressing Fire sets keyFire, and destroyApp is then called. The calling thread, often
     * the update loop, is blocked until then.
     */
    private final void showError()
    {
        Alert a = new Alert( "Error", "A program error occured. Close this dialog, quit the game with the Fire-Key and restart.", null, AlertType.ERROR );

        a.setTimeout( Alert.FOREVER );
        midlet.display.setCurrent( a, this );

        while ( !keyFire )
            try { Thread.sleep( 50 ); } catch ( Exception e ) { }

        midlet.destroyApp( true );
    }

    //
    // Display-Methoden
    //

    public void hideNotify()
    {
        visible = false;
    }

    public void showNotify()
    {
        // All direction, fire and soft-key flags are cleared so that a key still marked as held
        // from before the canvas was hidden does not act on its own.
        softKey1Pressed = softKey2Pressed = keyFire = keyLeft = keyRight = keyUp = keyDown = false;
        visible  = true;
    }

    /**
     * Each pass calls updateFrame twice, once before and once after painting, so the game advances
     * two steps per painted frame. paint collects the results, so a change reported by the second
     * call triggers the repaint on the next pass.
     */
    public void run()
    {
        long  start, delay;
        boolean paint = true;

        while ( !stopped )
        {
            delay = 0;

            if ( visible )
            {
                start = System.currentTimeMillis();
                paint |= updateFrame();
                if ( paint )
                {
                    paint = false;
                    repaint();
                    // serviceRepaints waits until paint has run, so the following updateFrame does
                    // not change state while it is being drawn.
                    serviceRepaints();
                }
                paint |= updateFrame();
                // The measured time gets 10 ms added, and the pass then sleeps for the rest of 62
                // ms (2000/32 in integer arithmetic). Example: 30 ms of work gives a delay of 40
                // and a 22 ms sleep. While the canvas is hidden the delay stays 0 and the loop
                // sleeps 62 ms.
                delay = ( System.currentTimeMillis()-start )+10;
            }

            if ( delay < 1000*2/32 )
                try { Thread.sleep( 1000*2/32-delay ); } catch ( Exception e ) { }
        }

        // Once stopped is set, the loop stops the music and reports the midlet as destroyed.
        stopMusic();
        midlet.notifyDestroyed();
    }

    public final void keyPressed( int code )
    {
        if ( code == 0 ) // undefined keyCode?
            return;

        // Set before the soft-key tests, so soft keys also count as a fresh press for
        // updatePlayer.
        anyKeyPressed = true;

        // Soft keys return early, so their codes are never passed to getGameAction.
        if ( code == softKey1Code )
        {
            softKey1Pressed = true;
            return;
        }
        if ( code == softKey2Code )
        {
            softKey2Pressed = true;
            return;
        }

        // The number keys 2, 8, 4, 6 and 5 are checked before getGameAction, so they always mean
        // up, down, left, right and fire; other codes go through the device's game-action mapping.
        if ( code == Canvas.KEY_NUM2 )
            keyUp = true;
        else
        if ( code == Canvas.KEY_NUM8 )
            keyDown = true;
        else
        if ( code == Canvas.KEY_NUM4 )
            keyLeft = true;
        else
        if ( code == Canvas.KEY_NUM6 )
            keyRight = true;
        else
        if ( code == Canvas.KEY_NUM5 )
            keyFire = true;
        else
        {
            int a = getGameAction( code );

            if ( a == Canvas.UP )
                keyUp = true;
            else
            if ( a == Canvas.DOWN )
                keyDown = true;
            else
            if ( a == Canvas.LEFT )
                keyLeft = true;
            else
            if ( a == Canvas.RIGHT )
                keyRight = true;
            else
            if ( a == Canvas.FIRE )
                keyFire = true;
        }
    }

    /**
     * Mirrors keyPressed case by case, so each flag is cleared by the same key that set it;
     * anyKeyPressed is left alone.
     */
    public final void keyReleased( int code )
    {
        if ( code == 0 ) // undefined keyCode?
            return;

        if ( code == softKey1Code )
        {
            softKey1Pressed = false;
            return;
        }
        if ( code == softKey2Code )
        {
            softKey2Pressed = false;
            return;
        }

        if ( code == Canvas.KEY_NUM2 )
            keyUp = false;
        else
        if ( code == Canvas.KEY_NUM8 )
            keyDown = false;
        else
        if ( code == Canvas.KEY_NUM4 )
            keyLeft = false;
        else
        if ( code == Canvas.KEY_NUM6 )
            keyRight = false;
        else
        if ( code == Canvas.KEY_NUM5 )
            keyFire = false;
        else
        {
            int a = getGameAction( code );

            if ( a == Canvas.UP )
                keyUp = false;
            else
            if ( a == Canvas.DOWN )
                keyDown = false;
            else
            if ( a == Canvas.LEFT )
                keyLeft = false;
            else
            if ( a == Canvas.RIGHT )
                keyRight = false;
            else
            if ( a == Canvas.FIRE )
                keyFire = false;
        }
    }


    //
    // Graphics
    //

    private final static int INIT      = 0;
    /**
     * Screen codes for screenState; only their identity matters, not their order. INIT is entered
     * from the splash and runs startGame once.
     */
    private final static int LOGO      = 9;
    private final static int TITLE     = 1;
    private final static int MENU      = 2;
    private final static int DIALOG    = 3;
    private final static int LOADING   = 7;
    private final static int IN_GAME   = 4;
    private final static int VICTORY   = 5;
    private final static int CONFIRM   = 6;
    private final static int NAME      = 8;

    // Grafiken
    public  String[] texts = null;
    /**
     * Images are loaded lazily through loadImage, which keeps an image that is already set. Code
     * that needs another file for the same field nulls the field first.
     */
    private Image    tilesImage, barsImage, backImage, cursorImage;
    private Image    titleImage, arrowImage, fontImage;

    public final void paint( Graphics g )
    {
        switch ( screenState )
        {
        case TITLE:
            g.drawImage( titleImage, 0, 0, Graphics.TOP|Graphics.LEFT );
            // wipeMode above zero means a strip wipe is running over the title picture.
            if ( wipeMode > 0 )
                drawWipe( g );
            // The arrow in the bottom-left corner blinks with blinkOn, which updateBlink toggles.
            if ( blinkOn )
                drawClipped( g, arrowImage, 0, 0, 9, 5, 2, screenHeight-5-2 );
            break;

        case MENU:
            // With overlay set, the level is painted first by switching screenState to the saved
            // previous screen for one recursive call, and overlay keeps that call from drawing the
            // cursor and the arrow. The clip is reset afterwards because the inner drawing leaves
            // its last clip in place.
            if ( overlay )
            {
                // Menue ueber dem vorherigen Bildschirm
                screenState = previousScreen;
                paint( g );
                screenState = MENU;
                g.setClip( 0, 0, screenWidth, screenHeight );
            }
            else if ( titleImage != null && !firstRun )
            {
                g.drawImage( titleImage, 0, 0, Graphics.TOP|Graphics.LEFT );
                if ( wipeMode > 0 )
                    drawWipe( g );
            }
            else
                clearBackground( g );
            drawMenu( g );
            break;

        case DIALOG:
            clearBackground( g );
            drawDialogBackground( g );
            // Only the right soft-key label is drawn, matching updateScrollList, which closes the
            // dialog with the right soft key.
            drawSoftKeys( g, null, texts[2] );
            break;

        case IN_GAME:
            // The background and the resting boxes come from the off-screen buffer; moving boxes,
            // the cursor and any message are drawn over it.
            drawWrapped( g, cameraX, cameraY );
            drawBoxes( g );
            if ( !overlay && !messageShown )
                drawPlayer( g );
            if ( messageShown )
            {
                // The clip is reset so the message frame is not cut to the last box or cursor cell
                // drawn.
                g.setClip( 0, 0, screenWidth, screenHeight );
                drawLevelMessage( g );
            }
            if ( !overlay && !messageShown )
                drawClipped( g, arrowImage, 0, 0, 9, 5, 2, screenHeight-5-2 );
            break;

        case VICTORY:
            clearBackground( g );
            drawVictoryText( g );
            // updateVictory answers the left soft key or Fire, which this label stands for.
            drawSoftKeys( g, texts[7], null );
            break;

        case CONFIRM:
            clearBackground( g );
            drawConfirmScreen( g );
            break;

        case LOADING:
            drawLoading( g );
            break;

        case NAME:
            clearBackground( g );
            drawNameInput( g );
            break;

        case LOGO:
            drawSplash( g );
            break;
        }
    }

    private final void clearBackground( Graphics g )
    {
        // Den Hintergrund fuellen
        g.setClip( 0, 0, screenWidth, screenHeight );
        // The clip was reset just before because earlier drawing calls leave a small clip set.
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Draws the clipWidth x clipHeight cell that starts at (clipX, clipY) inside image, with its
     * top-left corner at (x, y), by clipping the target and offsetting the whole image. Example:
     * (9, 0, 9, 5) shows the 9x5 cell at x 9 of the arrow image. The clip stays set afterwards.
     */
    private final void drawClipped( Graphics g, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y )
    {
        g.setClip( x, y, clipWidth, clipHeight );
        g.drawImage( image, x-clipX, y-clipY, Graphics.TOP|Graphics.LEFT );
    }

    /**
     * Works as a cache: an image that is already set is returned unchanged. A load failure goes to
     * showError.
     */
    private final Image loadImage( Image image, String name )
    {
        if ( image != null )
            return image;

        try
        {
            image = Image.createImage( name );
        }
        catch ( Exception e ) { showError(); }

        return image;
    }

    /**
     * The file holds a short count followed by that many UTF strings; every texts[n] index in this
     * class refers to a position in it. texts is nulled first, and a missing resource or a short
     * file fails on a read and goes to showError.
     */
    public final void loadTexts( String name )
    {
        int t;
        DataInputStream in = null;

        texts = null;
        try
        {
            in = new DataInputStream( getClass().getResourceAsStream( name ) );
            t = in.readShort();
            texts = new String[t];
            for ( t = 0; t < texts.length; t += 1 )
            {
                texts[t] = in.readUTF();
            }
        }
        catch ( Exception e ) { showError(); }
        finally
        {
            if ( in != null )
            {
                try { in.close(); } catch ( Exception e ) { }
            }
        }
    }

    /**
     * Returns whether the screen must be repainted. Any Throwable from an update is turned into
     * the error alert.
     */
    public final boolean updateFrame()
    {
        try
        {
            // Wischeffekt
            if ( wipeMode > 0 )
                updateWipe();

            switch ( screenState )
            {
            case INIT: // Spiel initialisieren
                // startGame moves screenState on to TITLE or MENU, so this case runs only once.
                startGame();
                return true;

            case TITLE: // Titelbild
                return updateTitle();

            case MENU: // Menue
                // The non-short-circuit | always runs updateMenu and keeps repainting while a wipe
                // runs.
                return updateMenu() | wipeMode > 0;

            case DIALOG:
                return updateScrollList();

            case IN_GAME: // Level-Ansicht
                // While a level message is up, the level is frozen and updateLevelEnd handles the
                // message instead.
                if ( !messageShown )
                {
                    if ( softKey1Pressed )
                    {
                        softKey1Pressed = false;
                        // The left soft key opens the in-game menu over the level.
                        openMenu( MENU_OVERLAY, 0, 0 );
                        return true;
                    }

                    updatePlayer();
                    updateBoxes();
                    updateFlash();
                    updateBlink();
                    // The level screen always reports a change, so it is repainted on every pass.
                    return true;
                }
                return updateLevelEnd();

            case VICTORY: // Gewonnen
                updateVictory();
                return true;

            case LOGO: // Splash-Screen
                return updateSplash();

            default:
                return false;
            }
        }
        catch ( Throwable t )
        {
            showError();
            return false;
        }
    }

    //
    // Spiel
    //

    private String  language;

    /**
     * Seeded from the clock in startGame and used only by updateFlash.
     */
    private Random  random;
    /**
     * The name for high scores; it is kept in the options record and offered again in the name
     * entry.
     */
    private String  playerName;

    // Optionen
    private String  loadedLanguage;

    // Gespeichertes Spiel
    private byte    savedLevel, savedBonus;
    /**
     * Mirror of the save record; a saved level above 0 makes the main menu offer Load.
     */
    private short   savedScore;
    /**
     * True when the save record carries a mid-level snapshot for loadLevelState.
     */
    private boolean savedInGame;

    // Bestenliste
    private byte[]   highScoreLevels = new byte[10];
    /**
     * High-score table, best first: a higher level ranks above a lower one, and on the same level
     * fewer points rank higher (see recordHighScore).
     */
    private short[]  highScoreScores = new short[10];
    private String[] highScoreNames = new String[10];

    /**
     * Runs once from the INIT state. Fonts and English texts are loaded first so the loading
     * screen, and any error dialog raised while reading options, have text. It then loads the
     * options, switches to the chosen language, sizes the tile buffer and reads the level count,
     * and ends on the language menu on the first run and on the title screen otherwise.
     */
    private void startGame()
    {
        // Bildschirm-Einstellungen
        visibleItems = ( byte )( ( gameHeight-18 ) / 17 );

        // Zufallsgenerator
        random = new Random( System.currentTimeMillis() );

        // A wipeMode of -1 is not above zero, so no wipe is drawn or advanced until startWipe sets
        // one.
        wipeProgress = 0; wipeMode = -1;

        // Schriftart laden
        fontImage = loadImage( fontImage, "/font.png" );
        arrowImage = loadImage( arrowImage, "/arrow.png" );

        // Texte laden
        loadLanguage( "en" );

        // Ladebalken-Text setzen
        showLoading( texts[25], 5 );
        // Each setLoadingStep below repaints the loading bar at once.
        int step = 0;

        // Optionen laden
        loadOptions();
        // loadOptions may set firstRun and language.
        setLoadingStep( ++step );

        // Texte laden
        loadLanguage( language ); loadingText = texts[25];
        setLoadingStep( ++step );

        // The viewport is the whole screen with extraBorder set, so the buffer is one tile larger
        // than the view on each axis (see setViewport).
        setViewport( screenWidth, screenHeight, true );
        createBuffer();

        setLoadingStep( ++step );
        setLoadingStep( ++step );

        // Level-Pack einlesen
        readPackHeader();

        if ( firstRun )
            openMenu( MENU_LANGUAGE, 0, 0 );
        else
            showTitle();
    }

    private final void loadLanguage( String name )
    {
        // Skips reloading when the requested code is already loaded. loadedLanguage is updated
        // before the load, so it names the file last attempted.
        if ( loadedLanguage != null && name.compareTo( loadedLanguage ) == 0 )
            return;

        loadedLanguage = name;
        // Example: the code "de" reads /lang_de.dat.
        loadTexts( "/lang_" + name + ".dat" );
    }

    /**
     * readOptions(true) stays quiet when the options store does not exist yet. That case sets
     * firstRun, and the save store is then reset too, so a fresh install starts from defaults.
     */
    private final void loadOptions()
    {
        // Optionen laden
        readOptions( true );

        // Gespeichertes Spiel erstellen
        if ( firstRun )
            createSaveData();
    }

    /**
     * Deletes the save store and recreates it with defaults. Record layout: a boolean mid-level
     * flag, a byte level, a short score and a byte bonus, then ten entries of byte level, short
     * score and UTF name; readSave and writeSave use the same order. Failures are ignored here.
     */
    private final void createSaveData()
    {
        // Gespeichertes Spiel loeschen
        deleteStore( "PM3-Save", true );

        // Werte fuer Spielstand setzen
        savedInGame = false;
        savedLevel  = 0;
        savedScore  = 0;
        savedBonus  = 0;

        // Bestenliste
        for ( byte i = 0; i < 10; i += 1 )
        {
            // Default table: every entry has level 1, with scores 30 to 39, which is already in
            // best-first order.
            highScoreLevels[i] = 1;
            highScoreScores[i] = ( short )( 30+i );
            highScoreNames[i]  = "PZM";
        }

        ByteArrayOutputStream bo = null;
        DataOutputStream      o = null;
        byte[]                bytes = null;
        RecordStore           store = null;

        try
        {
            bo = new ByteArrayOutputStream();
            o = new DataOutputStream( bo );

            o.writeBoolean( savedInGame );
            o.writeByte( savedLevel );
            o.writeShort( savedScore );
            o.writeByte( savedBonus );

            for ( int i = 0; i < 10; i += 1 )
            {
                o.writeByte( highScoreLevels[i] );
                o.writeShort( highScoreScores[i] );
                o.writeUTF( highScoreNames[i] );
            }

            bytes = bo.toByteArray();
            store = RecordStore.openRecordStore( "PM3-Save", true );
            // The store was just deleted, so this first added record gets record ID 1, the ID that
            // readSave and writeSave address.
            writeRecord( store, bytes );
        }
        catch ( Exception e ) {}
        finally
        {
            bytes = null; closeStore( store, true ); store = null;
            if ( o != null )
            {
                try { o.close(); } catch ( Exception e ) { }
                o = null;
            }
            if ( bo != null )
            {
                try { bo.close(); } catch ( Exception e ) { }
                bo = null;
            }
        }
    }

    /**
     * Reads record 1 of the save store into the saved fields and the high-score table, followed by
     * the level snapshot when the mid-level flag is set. A missing store, a missing record or an
     * IOException falls back to createSaveData, which also resets the fields in memory.
     */
    private final void readSave()
    {
        ByteArrayInputStream bi = null;
        DataInputStream      i = null;
        byte[]               bytes = null;
        boolean              failed = false;
        RecordStore          store = null;

        // Werte fuer Spielstand einlesen
        store = openStore( "PM3-Save", false );
        if ( store != null )
        {
            bytes = readRecord( store, 1 );
            if ( bytes != null )
            {
                try
                {
                    bi = new ByteArrayInputStream( bytes );
                    i = new DataInputStream( bi );

                    savedInGame = i.readBoolean();
                    savedLevel = i.readByte();
                    savedScore = i.readShort();
                    savedBonus = i.readByte();

                    // Bestenliste
                    for ( int j = 0; j < 10; j += 1 )
                    {
                        highScoreLevels[j] = i.readByte();
                        highScoreScores[j] = i.readShort();
                        highScoreNames[j] = i.readUTF();
                    }

                    // loadLevelState reads the bytes that follow the table.
                    if ( savedInGame )
                        loadLevelState( i );
                }
                catch ( IOException io ) { showConfirm( texts[37], CONFIRM_OK, true, true ); failed = true; }
                finally
                {
                    if ( i != null )
                    {
                        try { i.close(); } catch ( Exception e ) { }
                        i = null;
                    }

                    if ( bi != null )
                    {
                        try { bi.close(); } catch ( Exception e ) { }
                        bi = null;
                    }
                }
            }
            else
                failed = true;

            bytes = null; closeStore( store, true ); store = null;
        }
        else
            failed = true;

        if ( failed )
            createSaveData();
    }

    /**
     * Rewrites record 1 from the current fields. The first value written is saveLevel itself, and
     * when it is true saveLevelState appends the player and box positions, which also winds back
     * running animations in the live level. If the store cannot be opened, createSaveData replaces
     * the progress and scores in memory with defaults.
     */
    private final void writeSave( boolean saveLevel )
    {
        ByteArrayOutputStream bo = null;
        DataOutputStream      o = null;
        boolean               failed = false;
        RecordStore           store = null;

        // Werte fuer den Spielstand schreiben
        store = openStore( "PM3-Save", false );
        if ( store != null )
        {
            try
            {
                bo = new ByteArrayOutputStream();
                o = new DataOutputStream( bo );

                o.writeBoolean( saveLevel );
                o.writeByte( savedLevel );
                o.writeShort( savedScore );
                o.writeByte( savedBonus );

                // Bestenliste
                for ( int i = 0; i < 10; i += 1 )
                {
                    o.writeByte( highScoreLevels[i] );
                    o.writeShort( highScoreScores[i] );
                    o.writeUTF( highScoreNames[i] );
                }

                if ( saveLevel )
                    saveLevelState( o );

                // setRecord replaces an existing record, so the store must already hold record 1.
                updateRecord( store, 1, bo.toByteArray() );
            }
            catch ( Exception e ) { showConfirm( texts[36], CONFIRM_OK, true, true ); failed = true; }
            finally
            {
                if ( o != null )
                {
                    try { o.close(); } catch ( Exception e ) { }
                    o = null;
                }

                if ( bo != null )
                {
                    try { bo.close(); } catch ( Exception e ) { }
                    bo = null;
                }

                closeStore( store, true );
                store = null;
            }
        }
        else
            failed = true;

        if ( failed )
            createSaveData();
    }

    /**
     * Options record: UTF language code, UTF player name and byte music setting, in the order
     * readOptions reads them. Any failure falls back to resetOptions, which also replaces the
     * values in memory.
     */
    private final void writeOptions()
    {
        ByteArrayOutputStream bo = null;
        DataOutputStream      o = null;
        boolean               failed = false;
        RecordStore           store = null;

        // Optionen schreiben
        store = openStore( "PM3-Options", false );
        if ( store != null )
        {
            try
            {
                bo = new ByteArrayOutputStream();
                o = new DataOutputStream( bo );

                o.writeUTF( language );
                o.writeUTF( playerName );
                o.writeByte( musicSetting );

                updateRecord( store, 1, bo.toByteArray() );
            }
            catch ( Exception e )
            {
                showConfirm( texts[36], CONFIRM_OK, true, true );
                failed = true;
            }
            finally
            {
                closeStore( store, true );
                store = null;

                if ( o != null )
                {
                    try { o.close(); } catch ( Exception e ) { }
                    o = null;
                }

                if ( bo != null )
                {
                    try { bo.close(); } catch ( Exception e ) { }
                    bo = null;
                }
            }
        }
        else
            failed = true;

        if ( failed )
            resetOptions();
    }

    /**
     * Deletes and recreates the options store with English, the default name and music on, keeping
     * the fields in step with what is written.
     */
    private final void resetOptions()
    {
        // Optionen loeschen
        deleteStore( "PM3-Options", true );

        // Standardwerte fuer Optionen
        language = "en";
        playerName = "PZM";
        musicSetting = 1;

        // Optionen erstellen
        ByteArrayOutputStream bo = null;
        DataOutputStream      o = null;
        RecordStore           store = null;

        try
        {
            bo = new ByteArrayOutputStream();
            o = new DataOutputStream( bo );

            o.writeUTF( language );
            o.writeUTF( playerName );
            o.writeByte( musicSetting );

            store = RecordStore.openRecordStore( "PM3-Options", true );
            writeRecord( store, bo.toByteArray() );
        }
        catch ( Exception e ) {}
        finally
        {
            closeStore( store, true );
            store = null;
            if ( o != null )
            {
                try { o.close(); } catch ( Exception e ) { }
                o = null;
            }

            if ( bo != null )
            {
                try { bo.close(); } catch ( Exception e ) { }
                bo = null;
            }
        }
    }

    /**
     * silent only suppresses the dialog when the store cannot be opened. A missing store counts as
     * the first run: firstRun is set and defaults are written.
     */
    private final void readOptions( boolean silent )
    {
        ByteArrayInputStream bi = null;
        DataInputStream      i = null;
        byte[]               bytes = null;
        boolean              failed = false;
        RecordStore          store = null;

        // Optionen lesen
        store = openStore( "PM3-Options", silent );
        if ( store != null )
        {
            bytes = readRecord( store, 1 );
            if ( bytes != null )
            {
                try
                {
                    bi = new ByteArrayInputStream( bytes );
                    i = new DataInputStream( bi );

                    language = i.readUTF();
                    playerName = i.readUTF();
                    musicSetting = i.readByte();

                    i.close();
                }
                catch ( Exception e ) { showConfirm( texts[37], CONFIRM_OK, true, true ); failed = true; }
                finally
                {
                    if ( i != null )
                    {
                        try { i.close(); } catch ( Exception e ) { }
                        i = null;
                    }

                    if ( bi != null )
                    {
                        try { bi.close(); } catch ( Exception ee ) { }
                        bi = null;
                    }
                }
            }
            else
                failed = true;

            closeStore( store, true );
            store = null;
        }
        else
        {
            firstRun = true;

            failed  = true;
        }

        if ( failed )
            resetOptions();
    }

    private final void showTitle()
    {
        // blinkOn starts false, so the title arrow stays hidden until its first toggle.
        blinkOn = false;
        holdingBox = false;

        // Looping title music at volume 2; playMusic skips the request when this piece is already
        // playing, for example on the way back from a menu.
        if ( musicSetting == 1 )
            playMusic( "/title.mid", 2, true );
        // A downward wipe uncovers the title picture strip by strip.
        startWipe( true );

        // Titelbild
        titleImage = loadImage( titleImage, "/title.png" );
        screenState = TITLE;
    }

    /**
     * The | keeps updateBlink running on every pass so the arrow keeps blinking. Fire or either
     * soft key opens the main menu, and all three flags are cleared so the menu does not read the
     * same press again.
     */
    private final boolean updateTitle()
    {
        boolean changed = wipeMode > 0 | updateBlink();

        if ( keyFire || softKey1Pressed || softKey2Pressed )
        {
            softKey2Pressed = softKey1Pressed = keyFire = false;
            openMenu( MENU_MAIN, 0, 0 );
            changed = true;
        }

        return changed;
    }

    //
    // Menue
    //

    // Menues
    private final static int MENU_MAIN     = 0;
    /**
     * Menu type codes for openMenu and buildMenu; the entry codes below, stored per item, are
     * numbered separately.
     */
    private final static int MENU_OVERLAY  = 2;
    private final static int MENU_OPTIONS  = 6;
    private final static int MENU_LANGUAGE = 8;
    private final static int MENU_HELP     = 9;

    // Menue-Eintraege
    private final static int MENU_MAIN_EXIT        = 2;
    /**
     * Action codes stored in menuActions. Entries of the language menu store string offsets
     * instead, so activateMenuItem handles that menu before it switches on these codes.
     */
    private final static int MENU_MAIN_OPTIONS     = 3;
    private final static int MENU_INFO             = 4;
    private final static int MENU_LOAD             = 10;
    private final static int MENU_NEW              = 11;
    private final static int MENU_MAIN_SCORE       = 12;
    private final static int MENU_MAIN_HELP        = 13;
    private final static int MENU_BACK             = 14;
    private final static int MENU_MAIN_BACK        = 20;
    private final static int MENU_OVERLAY_RESTART  = 21;
    private final static int MENU_OVERLAY_GIVE_UP  = 22;
    private final static int MENU_OPTIONS_LANGUAGE = 60;
    private final static int MENU_OPTIONS_MUSIC    = 61;
    private final static int MENU_OVERLAY_MUSIC    = 62;
    /**
     * When choosing a wipe, updateMenu treats every action from MENU_HELP_1 up to 79 as a help
     * page.
     */
    private final static int MENU_HELP_1           = 70;
    private final static int MENU_HELP_2           = 71;
    private final static int MENU_HELP_3           = 72;

    /**
     * visibleItems is how many 17-pixel rows fit (set in startGame); menuItemWidth is the pixel
     * width of every item frame.
     */
    private int       menuType, menuItemCount, selectedItem, menuScroll, visibleItems, menuItemWidth;
    private boolean   hasLeftAction, hasRightAction;
    /**
     * Parallel arrays with room for 15 items; buildMenu fills at most 7, the main menu with Load.
     */
    private String[]  menuLabels = new String[15];
    private short[]   menuActions = new short[15];
    /**
     * true marks entries that run at once, with no slide-out and no wipe; only the music toggles
     * are marked.
     */
    private boolean[] menuDisabled = new boolean[15];
    private int       menuTop;
    /**
     * Set by readOptions when no options store exists; it makes the language menu the first screen
     * and leaves that menu without a back action.
     */
    private boolean   firstRun = false;
    /**
     * The non-menu screen that was active when the menu opened; goBack returns to it, and paint
     * draws it under the overlay menu.
     */
    private int       previousScreen;

    /**
     * Each call restarts the slide-in. previousScreen is recorded only when the menu opens from a
     * non-menu screen, so nested menus keep the screen below the first one.
     */
    private void openMenu( int type, int scroll, int selected )
    {
        menuType = type;

        startTransition( true, -1 );

        selectedItem = selected;
        menuScroll = scroll;
        buildMenu( type );

        // The overlay menu keeps the level underneath, so neither the title picture nor the title
        // music is loaded for it.
        if ( !overlay )
            titleImage = loadImage( titleImage, "/title.png" );
        if ( !overlay && !firstRun && musicSetting == 1 )
            playMusic( "/title.mid", 2, true );

        if ( screenState != MENU )
        {
            previousScreen = screenState;
            screenState = MENU;
        }
    }

    /**
     * Refills the item arrays for the menu type, then clamps the selection and scroll and computes
     * the layout. canGoBack is reset to true here, and only the overlay menu clears it.
     */
    private void buildMenu( int type )
    {
        String[]  labels = menuLabels;
        short[]   actions = menuActions;
        boolean[] disabled = menuDisabled;

        for ( int j = 0; j < 15; j++ )
            disabled[j] = false;

        int i = 0;

        canGoBack = true;
        switch ( type )
        {
        // Haupt-Menue
        case MENU_MAIN:
            // The save record is read each time the main menu is built, so Load appears only while
            // a saved level above 0 exists.
            readSave();
            if ( savedLevel > 0 )
            {
                actions[i] = MENU_LOAD; labels[i++] = texts[12];
            }
            actions[i] = MENU_NEW; labels[i++] = texts[13];
            actions[i] = MENU_MAIN_SCORE; labels[i++] = texts[14];
            actions[i] = MENU_MAIN_OPTIONS; labels[i++] = texts[9];
            actions[i] = MENU_MAIN_HELP; labels[i++] = texts[15];
            actions[i] = MENU_INFO; labels[i++] = texts[10];
            actions[i] = MENU_MAIN_EXIT; labels[i++] = texts[11];

            hasLeftAction = true; hasRightAction = false;
            break;

        // Menue innerhalb des Spiels
        case MENU_OVERLAY:
            // Level neu starten (Bonus verfuegbar?) oder aufgeben
            if ( !fromSave && bonus <= 0 )
            {
                // With no restarts left (bonus 0 or below) outside a restored game, the first
                // entry gives up instead of restarting.
                actions[i] = MENU_OVERLAY_GIVE_UP; labels[i++] = texts[17];
            }
            else
            {
                actions[i] = MENU_OVERLAY_RESTART; labels[i++] = texts[16];
            }
            // Musik-Optionen
            disabled[i] = true;
            // The music label is texts[20] while music is on and texts[21] while it is off;
            // activateMenuItem swaps it in place after a toggle.
            actions[i] = MENU_OVERLAY_MUSIC; labels[i++] = texts[musicSetting == 1 ? 20 : 21];
            actions[i] = MENU_MAIN_HELP; labels[i++] = texts[15];
            // Speichern und zurueck zum Hauptmenue
            actions[i] = MENU_MAIN_BACK; labels[i++] = texts[18];

            hasLeftAction = hasRightAction = true;
            // overlay is set here, and only goBack clears it.
            overlay = true;
            canGoBack = false;
            break;

        case MENU_OPTIONS:
            // Sprache einstellen
            actions[i] = MENU_OPTIONS_LANGUAGE; labels[i++] = texts[19];
            // Musik-Optionen
            disabled[i] = true;
            actions[i] = MENU_OPTIONS_MUSIC; labels[i++] = texts[musicSetting == 1 ? 20 : 21];
            hasLeftAction = hasRightAction = true;
            break;

        case MENU_LANGUAGE:
        {
            // Sprachen generieren
            String lang = "ENGLISH=en;DEUTSCH=de;FRAN\u00c7AIS=fr;ITALIANO=it;ESPA\u00d1OL=es;PORTUGU\u00caS=pt;";

            // Counts the ';' separators, so each "NAME=code;" pair becomes one item.
            int count = 0, k;
            for ( int m = 0; ( k = lang.indexOf( ';', m ) ) != -1; m = k+1 )
                count += 1;

            int pos = 0;
            for ( int j = 0; j < count; j += 1 )
            {
                // Each label is the text before '=', and its action is the string offset of the
                // code behind it. Example: in "ENGLISH=en;" the '=' is at 7, so the action is 8
                // and the code runs up to the ';' at 10, giving "en"; the next pair starts at 11.
                int equals = lang.indexOf( '=', pos );
                labels[i] = lang.substring( pos, equals );
                int code = equals+1;
                actions[i++] = ( short )code;
                int end = lang.indexOf( ';', code );
                // Preselects the entry of the current language.
                if ( language.compareTo( lang.substring( code, end ) ) == 0 )
                    selectedItem = j;
                pos = end+1;
            }

            hasLeftAction = true;
            // No right action on the first run, because there is no menu history to return to.
            hasRightAction = !firstRun;
            break;
        }

        case MENU_HELP:
            actions[i] = MENU_HELP_1; labels[i++] = texts[22];
            actions[i] = MENU_HELP_2; labels[i++] = texts[23];
            actions[i] = MENU_HELP_3; labels[i++] = texts[24];

            hasLeftAction = hasRightAction = true;
            break;
        }

        menuItemCount = i;
        // Centres the visible rows vertically. Example: gameHeight 207 with 7 items gives
        // (207-119)>>1 = 44.
        menuTop = ( gameHeight-Math.min( visibleItems, menuItemCount )*17 ) >> 1;

        // Keeps selectedItem inside the new list and scrolls so that it lies within the visible
        // rows.
        if ( selectedItem >= i ) selectedItem = i-1;
        if ( menuScroll > selectedItem ) menuScroll = selectedItem;
        if ( selectedItem >= menuScroll+visibleItems ) menuScroll = selectedItem-visibleItems+1;

        // Menuebreite (mindestens zwei Drittel) ermitteln
        menuItemWidth = 0;
        for ( int m = 0; m < i; m += 1 )
        {
            int n = menuLabels[m].length();
            if ( n > menuItemWidth )
                menuItemWidth = n;
        }
        // A text of n characters is (n-1)*6+5 pixels wide, so this leaves two characters of
        // padding. Example: a longest label of 8 characters gives 59 pixels; the frame is then
        // widened to at least two thirds of the screen.
        menuItemWidth = ( menuItemWidth+1 )*6+5;
        menuItemWidth = Math.max( ( screenWidth<<1 )/3, menuItemWidth );
    }

    /**
     * Menu history: each level pushes three Integers (type, scroll, selection), and popMenuState
     * takes them off in reverse order.
     */
    private Stack history = new Stack();

    /**
     * Called before leaving a menu for a submenu, dialog or game; whatever closes that screen
     * calls popMenuState to reopen this menu at the same place.
     */
    private void pushMenuState()
    {
        history.push( new Integer( menuType ) );
        history.push( new Integer( menuScroll ) );
        history.push( new Integer( selectedItem ) );
    }

    /**
     * Restores the three values and rebuilds the menu through openMenu, which also restarts the
     * slide-in.
     */
    private void popMenuState()
    {
        selectedItem = ( ( Integer )history.pop() ).intValue();
        menuScroll = ( ( Integer )history.pop() ).intValue();
        menuType = ( ( Integer )history.pop() ).intValue();

        openMenu( menuType, menuScroll, selectedItem );
    }

    /**
     * Handles input only while no slide runs. During a slide it counts transitionTimer down and,
     * when a slide-out ends, runs the pending action.
     */
    private boolean updateMenu()
    {
        if ( transitionPhase == 0 )
        {
            if ( keyDown )
            {
                keyDown = false;
                // Moving down past the last item wraps to the first and resets the scroll.
                if ( selectedItem < menuItemCount-1 )
                {
                    selectedItem += 1;
                    if ( selectedItem >= menuScroll+visibleItems )
                        menuScroll += 1;
                }
                else
                    selectedItem = menuScroll = 0;

                return true;
            }
            if ( keyUp )
            {
                keyUp = false;
                if ( selectedItem > 0 )
                {
                    selectedItem -= 1;
                    if ( selectedItem < menuScroll )
                        menuScroll -= 1;
                }
                else
                {
                    // Moving up past the first item wraps to the last and scrolls so that the last
                    // page is full. Example: 7 items with 5 visible give a scroll of 2.
                    selectedItem = menuItemCount-1;
                    menuScroll = menuItemCount-visibleItems;
                    if ( menuScroll < 0 )
                        menuScroll = 0;
                }

                return true;
            }
            if ( hasLeftAction && ( softKey1Pressed || keyFire ) )
            {
                // Both flags are cleared so the press is used only once.
                keyFire = false; softKey1Pressed = false;

                // Diese Eintraege werden ohne Uebergang ausgefuehrt
                if ( menuDisabled[selectedItem] )
                    return activateMenuItem( ( short )( -1 ) );

                // Wischeffekt bei Bildschirmwechsel
                if ( !overlay && menuType != MENU_LANGUAGE )
                {
                    // Only actions that leave the menu screen start an upward wipe; submenus just
                    // slide.
                    short a = menuActions[selectedItem];
                    if ( a == MENU_MAIN_EXIT || a == MENU_INFO || a == MENU_LOAD || a == MENU_NEW || a == MENU_MAIN_SCORE ||
                        ( a >= MENU_HELP_1 && a <= 79 ) )
                        startWipe( false );
                }

                // The chosen action runs only after the slide-out ends.
                startTransition( false, TRANS_ACTIVATE );
            }
            else if ( hasRightAction && softKey2Pressed )
            {
                softKey2Pressed = false;
                startTransition( false, TRANS_BACK );

                return true;
            }

            return false;
        }

        // transitionTimer runs from SLIDE_DURATION down to 0 and is held at 0 while a wipe still
        // runs, so the action waits until the wipe has finished.
        if ( --transitionTimer < 0 )
        {
            transitionTimer = 0;

            // wipeMode is cleared only by drawWipe, so this waits for paint to finish the wipe.
            if ( wipeMode > 0 )
                return true;

            if ( transitionPhase == 2 )
            {
                transitionPhase = 0;
                switch ( transitionAction )
                {
                case TRANS_ACTIVATE:
                    activateMenuItem( ( short )( -1 ) );
                    break;

                case TRANS_BACK:
                    goBack();
                    break;
                }
            }
            else
                transitionPhase = 0;
        }

        return true;
    }

    // Zurueck
    private boolean goBack()
    {
        // Inside the menu tree this reopens the previous menu from history; from the overlay menu
        // it closes the overlay and returns to the level.
        if ( canGoBack )
            popMenuState();
        else
        {
            overlay = false;
            screenState = previousScreen;
        }

        return true;
    }

    private void selectLanguage( short pos )
    {
        // pos is the offset stored by buildMenu, so this literal must match the one there
        // character for character. The code runs up to the next ';' and is loaded and written to
        // the options store at once.
        String lang = "ENGLISH=en;DEUTSCH=de;FRAN\u00c7AIS=fr;ITALIANO=it;ESPA\u00d1OL=es;PORTUGU\u00caS=pt;";

        language = lang.substring( pos, lang.indexOf( ';', pos ) );
        loadLanguage( language );

        writeOptions();
    }

    // Fuehrt einen Menueeintrag aus (-1: der ausgewaehlte Eintrag)
    private boolean activateMenuItem( short action )
    {
        // -1 stands for the selected item. The language check comes first because that menu's
        // actions are string offsets, not codes of the switch below.
        action = action == -1 ? menuActions[selectedItem] : action;

        // Sprachauswahl: die Aktion ist die Position des Sprachcodes
        if ( menuType == MENU_LANGUAGE )
        {
            selectLanguage( action );

            // On the first run nothing was pushed, so the title screen is shown instead of popping
            // history.
            if ( !firstRun )
                popMenuState();
            else
            {
                firstRun = false;
                showTitle();
            }

            return true;
        }

        switch ( action )
        {
        // Programmende
        case MENU_MAIN_EXIT:
            // showConfirm blocks until an answer is given; true means the left soft key.
            if ( showConfirm( texts[33], CONFIRM_YESNO, false, true ) )
                midlet.destroyApp( true );

            return true;

        case MENU_MAIN_OPTIONS:
            pushMenuState();
            openMenu( MENU_OPTIONS, 0, 0 );
            return true;

        // Credits
        case MENU_INFO:
            pushMenuState();
            // The credits text is three strings joined; the dialog pops the menu state when it
            // closes.
            showMessage( texts[41] + texts[42] + texts[43], true );
            return true;

        // Spiel laden
        case MENU_LOAD:
            // The main menu state pushed here is popped when the game returns to the menu, through
            // save-and-quit or the high-score list.
            pushMenuState();

            loadSavedGame();

            // Musik fuer Spiel abspielen
            if ( musicSetting == 1 )
            {
                stopMusic();
                playMusic( "/ingame.mid", 1, true );
            }

            return true;

        // Neues Spiel
        case MENU_NEW:
            pushMenuState();

            startFirstLevel();

            // Musik fuer Spiel abspielen
            if ( musicSetting == 1 )
            {
                stopMusic();
                playMusic( "/ingame.mid", 1, true );
            }

            return true;

        case MENU_MAIN_SCORE:
            pushMenuState();
            showHighScores();
            return true;

        case MENU_MAIN_HELP:
            pushMenuState();
            openMenu( MENU_HELP, 0, 0 );
            return true;

        case MENU_BACK:
            return goBack();

        // Speichern und zurueck zum Hauptmenue
        case MENU_MAIN_BACK:
            // Save and quit: goBack closes the overlay first, then the bonus and the mid-level
            // snapshot are saved, the level data and images are freed, and the main menu pushed
            // when the game started is reopened.
            if ( showConfirm( texts[34], CONFIRM_YESNO, false, true ) )
            {
                goBack();
                savedBonus = ( byte )( bonus );
                writeSave( true );

                unloadLevel();
                startWipe( true );

                popMenuState();
            }
            return true;

        // Level mit einem Bonus neu starten
        case MENU_OVERLAY_RESTART:
            // Restarting costs one bonus and rereads the current level from the pack, which drops
            // the box positions reached so far.
            goBack();

            bonus -= 1;
            loadLevel( fromSave, false );
            return true;

        // Aufgeben
        case MENU_OVERLAY_GIVE_UP:
            goBack();

            // The last completed level is the current one minus one; that is what goes into the
            // high-score table.
            savedLevel = ( byte )( levelNumber-1 );

            recordHighScore();
            unloadLevel();
            // The high-score dialog pops the main menu state when it closes.
            showHighScores();

            return true;

        case MENU_OPTIONS_LANGUAGE:
            pushMenuState();
            openMenu( MENU_LANGUAGE, 0, 0 );
            return true;

        // Musik an-/ausschalten und direkt eintragen
        case MENU_OPTIONS_MUSIC:
        case MENU_OVERLAY_MUSIC:
            // Toggles between 1 and 0 and starts or stops the piece that fits the menu, title
            // music from the options menu and in-game music from the overlay. It then stores the
            // option and relabels the item without rebuilding the menu.
            if ( musicSetting == 1 )
                musicSetting = 0;
            else
                musicSetting = 1;

            if ( musicSetting == 1 )
                playMusic( action == MENU_OPTIONS_MUSIC ? "/title.mid" : "/ingame.mid",
                           action == MENU_OPTIONS_MUSIC ? 2 : 1,
                           true );
            else
                stopMusic();

            writeOptions();
            menuLabels[selectedItem] = texts[musicSetting == 1 ? 20 : 21];

            return true;

        // Hilfetexte
        case MENU_HELP_1:
        case MENU_HELP_2:
        case MENU_HELP_3:
        {
            pushMenuState();

            String message;

            // The second help entry shows texts[40] and the third texts[39].
            if ( action == MENU_HELP_1 )
                message = texts[38];
            else if ( action == MENU_HELP_2 )
                message = texts[40];
            else
                message = texts[39];

            showMessage( message, true );

            return true;
        }

        default:
            return false;
        }
    }

    // Startet die Slide-In-/Out-Animation
    private void startTransition( boolean in, int action )
    {
        // Phase 1 slides in and phase 2 slides out; transitionOffset turns the remaining timer
        // into pixel offsets. action is kept for updateMenu (TRANS_ACTIVATE or TRANS_BACK); other
        // callers pass -1 or 0.
        transitionPhase = ( byte )( in ? 1 : 2 );
        transitionAction = ( byte )action;
        transitionTimer = SLIDE_DURATION;
    }

    //
    // Bestenliste
    //

    private final void recordHighScore()
    {
        // Only a result with at least one completed level is considered. The scan takes the first
        // slot that this result beats, meaning a higher level or the same level with a lower
        // score. Example: with (5, 40) and (5, 50) at the top, level 5 with 45 points takes slot
        // 1.
        if ( savedLevel > 0 )
        {
            int best = -1;

            for ( int i = 0; best == -1 && i < 10; i += 1 )
            {
                if ( savedLevel > highScoreLevels[i] )
                {
                    best = i;
                }
                else if ( savedLevel == highScoreLevels[i] && savedScore < highScoreScores[i] )
                {
                    best = i;
                }
            }

            if ( best != -1 )
            {
                // Modal name entry of at most 6 characters, prefilled with the last name; the name
                // is stored as an option for next time.
                playerName = inputText( texts[47], 6, false, -1, -1, playerName, false );
                writeOptions();

                // Plaetze nach unten schieben
                for ( int i = 8; i >= best; i -= 1 )
                {
                    // Entries from the new slot down to index 8 move one place down, and index 9
                    // drops out.
                    highScoreLevels[i+1] = highScoreLevels[i];
                    highScoreScores[i+1] = highScoreScores[i];
                    highScoreNames[i+1] = highScoreNames[i];
                }

                // Einordnen
                highScoreLevels[best] = savedLevel;
                highScoreScores[best] = savedScore;
                highScoreNames[best] = playerName;
            }
        }

        // The saved level is always reset and the record rewritten without a snapshot, so Load
        // disappears from the main menu.
        savedLevel = 0;
        writeSave( false );
    }

    /**
     * Builds one text in which '#' forces a line break and "##" leaves a blank line. Ranks are
     * padded to two digits (01 to 10), and levels below 10 get a leading zero.
     */
    private final void showHighScores()
    {
        StringBuffer highScores = new StringBuffer();

        highScores.append( texts[44] );
        highScores.append( "##" );
        for ( int i = 0; i < 10; i += 1 )
        {
            if ( i < 9 )
                highScores.append( '0' );
            highScores.append( i+1 );
            highScores.append( ". " );
            highScores.append( highScoreNames[i] );
            highScores.append( "#" );
            highScores.append( texts[45] );
            if ( highScoreLevels[i] < 10 )
                highScores.append( '0' );
            highScores.append( highScoreLevels[i] );
            highScores.append( '#' );
            highScores.append( texts[46] );
            highScores.append( "" + highScoreScores[i] );
            if ( i < 9 )
                highScores.append( "##" );
        }

        // keyReturn true makes the dialog pop the menu state when it closes.
        showMessage( highScores.toString(), true );
    }

    /**
     * Lays the text out inside a 4-pixel inset and switches to the dialog screen. The screen to
     * return to is recorded only when no dialog is showing yet.
     */
    private final void showMessage( String text, boolean keyReturn )
    {
        // Text darstellen
        layoutDialog( text, 4, screenWidth-4-4, gameHeight-4-4 );

        // Nach dem Anzeigen ins vorherige Menue zurueckkehren?
        returnAfterDialog = keyReturn;

        startTransition( true, -1 );
        if ( screenState != DIALOG )
        {
            textReturnScreen = screenState;
            screenState = DIALOG;
        }
    }

    /**
     * Up and down are not cleared here, so a held key scrolls one line per update until the end of
     * the text. The right soft key starts the slide-out.
     */
    private boolean updateScrollList()
    {
        if ( transitionPhase == 0 )
        {
            if ( keyDown )
            {
                if ( dialogScroll+dialogLinesPerPage < dialogLineCount )
                {
                    dialogScroll += 1;
                    return true;
                }
            }
            else if ( keyUp )
            {
                if ( dialogScroll > 0 )
                {
                    dialogScroll -= 1;
                    return true;
                }
            }
            else if ( softKey2Pressed )
            {
                softKey2Pressed = false;
                startTransition( false, -1 );
                return true;
            }

            return false;
        }

        if ( --transitionTimer < 0 )
        {
            transitionTimer = 0;

            // After the slide-out the lines are dropped and the previous screen restored. With
            // returnAfterDialog the menu history is popped, which reopens a menu whatever screen
            // the dialog came from.
            if ( transitionPhase == 2 )
            {
                transitionPhase = 0;
                dialogLines.removeAllElements();
                screenState = textReturnScreen;
                if ( returnAfterDialog )
                {
                    if ( !overlay )
                        startWipe( true );
                    popMenuState();
                }
            }
            else
                transitionPhase = 0;
        }

        return true;
    }

    //
    // "In-Game" - Spielimplementierung
    //

    // Animationszustaende der Kisten
    private final static byte ANIM_LEFT     = 1;   // nach links schieben
    private final static byte ANIM_RIGHT    = 2;   // nach rechts schieben
    private final static byte ANIM_FALL     = 3;   // fallen
    private final static byte ANIM_FALL_TOP = 4;   // oberste Kiste eines fallenden Stapels
    private final static byte ANIM_REMOVE   = 5;   // zum Entfernen markiert
    private final static byte ANIM_VANISH   = 6;   // verschwinden

    // Level-Daten
    private int levelMoves,         // Anzahl der Spielzuege
                totalScore,         // Gesamte Punktzahl
                bonus,              // Anzahl der Neustarts
                levelNumber,        // Level-Nummer
                tileSet,            // Nummer des Kisten-Tilesets
                mapSet,             // Nummer der Hintergrundkarte
                skinSet,            // Index des Skins
                loadedTileSet = -1,
                loadedMapSet = -1,
                loadedSkin = -1,
                minCol, maxCol, minRow, maxRow, levelCount, mapOffsetX, mapOffsetY,
                levelRows, levelCols, mapRows, mapCols,
                viewCols, viewRows, viewWidth, viewHeight,
                bufferWidth, bufferHeight, bufferCols, bufferRows,
                cacheStartX, cacheStartY,
                flashTile, flashTimer;

    /**
     * levelTiles holds 0 for empty cells, 1 to 16 for wall shapes and 17 to 25 for the nine box
     * types, indexed [row][col]. mapTiles is the background map, repeated across the level.
     * tileCache holds, for each buffer cell, the value last drawn there, or -1 when unknown.
     */
    private byte[][]  levelTiles, mapTiles, tileCache;
    /**
     * The off-screen ring buffer and its Graphics; see redrawArea.
     */
    private Graphics  bufferGraphics;
    private Image     bufferImage;

    /**
     * fitsHorizontally and fitsVertically are set by padLevel when the level is no wider or taller
     * than the screen; the camera then keeps its centred position on that axis.
     */
    private boolean extraBorder, fitsHorizontally, fitsVertically;

    /**
     * Set from loadLevel's first argument. When it is true, no start message is shown, a solved
     * level does not advance, and the overlay menu always offers a restart.
     */
    private boolean fromSave;

    // Spielobjekte
    private int     cameraX, cameraY, maxCameraX, maxCameraY;
    /**
     * Bit r of columnMask[c] is set while cell (c, r) is taken by a wall, a box or a box moving
     * into it, so only rows 0 to 31 can be tracked. moveX and moveY are pixel positions, except
     * between loadLevelState and restoreLevelBoxes, where they hold columns and rows.
     */
    private int     columnMask[],       // belegte Felder je Spalte (ein Bit pro Zeile)
                    moveX[], moveY[],   // Pixelpositionen der animierten Kisten
                    animCount;          // Anzahl der Animationen
    /**
     * Parallel to moveStates, moveSteps, moveX and moveY. Entries 0 to animCount-1 are live, and
     * all these arrays are sized to the box count.
     */
    private byte    boxTypes[];         // Typen der animierten Kisten
    /**
     * Read by drawWavyText with an index taken modulo 36, the table's length; its values from 0 to
     * 256 are scaled by 3/256 to offsets of 0 to 3 pixels.
     */
    private short[] waveTable = new short[] {
                                0,   2,   8,  17,  30,  46,  64,  84,  106, 128, 150, 172, 192, 210, 226, 239,
                                248, 254, 256, 254, 248, 239, 226, 210, 192, 172, 150, 128, 106, 84,  64,  46,
                                30,  17,  8,   2
                                };
    /**
     * messageTimer counts the updates until a level message closes by itself, and -1 waits for a
     * key. messageResult 0 marks a solved level.
     */
    private byte    blinkTimer,
                    messageTimer, messageResult,
                    moveStates[],       // Status der Animationen
                    moveSteps[];        // Animations-Schritte

    /**
     * playerPixelX/Y is where the cursor is drawn, and playerCol/Row is the cell it is moving to;
     * moveDX and moveDY are the pixels still to go on the current step.
     */
    private int     playerPixelX, playerPixelY, playerRow, playerCol,
                    moveDX, moveDY, boxesLeft;
    /**
     * keyHeld is true for a step started right after a fresh key press, which then moves at half
     * speed. dirty makes updateBoxes check falls and matches on its next call.
     */
    private boolean holdingBox, blinkOn, keyHeld, dirty, messageShown, flashVisible;

    /**
     * Recomputes the shape of every wall cell in the 3x3 block centred on (x, y).
     */
    private final void updateWallsAround( int x, int y )
    {
        int row = y-1;
        for ( int i = 0; i < 3; i += 1, row += 1 )
        {
            if ( row < 0 || row >= levelRows )
                continue;
            int col = x-1;
            for ( int j = 0; j < 3; j += 1, col += 1 )
            {
                if ( col >= 0 && col < levelCols && isWall( col, row ) )
                    levelTiles[row][col] = ( byte )wallMask( !isWall( col-1, row ), !isWall( col, row-1 ),
                                                             !isWall( col+1, row ), !isWall( col, row+1 ) );
            }
        }
    }

    /**
     * Cells outside the level count as not wall, so walls at the edge get an open side there.
     */
    private final boolean isWall( int x, int y )
    {
        if ( x < 0 || x >= levelCols || y < 0 || y >= levelRows )
            return false;
        byte t = levelTiles[y][x];
        return t >= 1 && t <= 16;
    }

    /**
     * Builds a shape from 1 to 16 out of the open sides: left adds 1, above 2, right 4 and below
     * 8. Example: a wall with walls to its left and right, open above and below, gets 1+2+8 = 11.
     */
    private final int wallMask( boolean left, boolean above, boolean right, boolean below )
    {
        return 1 + ( ( left ? 1 : 0 )*1 + ( above ? 1 : 0 )*2 + ( right ? 1 : 0 )*4 + ( below ? 1 : 0 )*8 );
    }

    /**
     * messageTimer > 0 is a countdown in updates that closes the message by itself; otherwise the
     * message waits for fire or the left soft key. Result 0 means the level is solved.
     */
    private final boolean updateLevelEnd()
    {
        // The slide-out starts when the countdown runs out or on a key; the result is acted on
        // only after the slide-out ends.
        if ( transitionPhase == 0 )
        {
            if ( messageTimer > 0 )
            {
                if ( ( messageTimer -= 1 ) <= 0 )
                {
                    startTransition( false, -1 );

                    return true;
                }
            }
            else if ( softKey1Pressed || keyFire )
            {
                keyFire = false;
                softKey1Pressed = false;
                startTransition( false, -1 );

                return true;
            }

            return false;
        }

        if ( --transitionTimer < 0 )
        {
            transitionTimer = 0;

            if ( transitionPhase == 2 )
            {
                transitionPhase = 0;

                messageShown = false;
                dialogLines.removeAllElements();

                switch ( screenState )
                {
                case IN_GAME:
                    switch ( messageResult )
                    {
                    // Level beendet
                    case 0:
                        // Solving level 5, 10, 15 and so on earns one restart. The level's moves
                        // are added to the total, where fewer is better.
                        if ( !fromSave )
                        {
                            // Zum naechsten Level
                            if ( levelNumber%5 == 0 )
                                bonus += 1;
                            totalScore += levelMoves;
                            savedScore = ( short )( totalScore );
                            savedBonus = ( byte )( bonus );

                            // After the last level in the pack the victory screen follows;
                            // otherwise the progress is saved without a snapshot and the next
                            // level is loaded.
                            if ( levelNumber < levelCount )
                            {
                                levelNumber += 1;
                                savedLevel = ( byte )( levelNumber );

                                writeSave( false );

                                loadLevel( false, false );
                            }
                            else
                                showVictory();
                        }

                        break;
                    }
                    break;
                }
            }
            else
                transitionPhase = 0;
        }

        return true;
    }

    /**
     * Reads level levelNumber from the pack and prepares everything for IN_GAME. inGame true
     * resumes a saved snapshot; the move arrays filled by loadLevelState are then kept, because
     * restoreLevelBoxes needs them after the level has been read.
     */
    private final void loadLevel( boolean gameRestored, boolean inGame )
    {
        int step = 0;

        fromSave = gameRestored;

        // Titel freigeben
        titleImage = null;

        if ( !inGame )
            freeMoveArrays();

        // The loading bar is divided into nine steps.
        showLoading( texts[25], 9 );

        // Cursor-Image laden
        cursorImage = loadImage( cursorImage, "/cursor.png" );
        setLoadingStep( ++step );

        // Level-Pack oeffnen
        DataInputStream in = openLevelStream( levelNumber );
        setLoadingStep( ++step );

        // Level einlesen
        readLevelSafely( in, false ); in = null;
        setLoadingStep( ++step );

        // Cleared here because padLevel sets them only when it pads.
        fitsHorizontally = fitsVertically = false;
        // The bounds are taken on the unpadded level, and padLevel shifts them by the border it
        // adds.
        computeLevelBounds();
        padLevel();

        // A snapshot's columns and rows were taken on a padded level, so saved boxes are put back
        // only after padLevel has padded this one for the current screen.
        setLoadingStep( ++step );

        // Gespeicherte Kisten zuruecklesen
        if ( inGame )
            restoreLevelBoxes();
        // Runs after readLevel has set tileSet and mapSet and before the images below, because it
        // nulls images whose set changed; skinSet is only known once the map has been read.
        loadLevelTiles();
        setLoadingStep( ++step );

        // Level-Images einlesen
        tilesImage = loadImage( tilesImage, "/tiles" + tileSet + ".png" );
        setLoadingStep( ++step );

        barsImage = loadImage( barsImage, "/bars" + skinSet + ".png" );
        setLoadingStep( ++step );

        backImage = loadImage( backImage, "/back" + skinSet + ".png" );
        setLoadingStep( ++step );

        // Kisten zaehlen
        countBoxes();

        // Wertebereiche fuer Kamera berechnen
        updateCameraBounds();

        // Spieler-Position festlegen
        if ( !inGame )
        {
            holdingBox = false;
            // A new level starts with the cursor in the middle cell.
            playerCol = levelCols >> 1; playerRow = levelRows >> 1;
        }

        playerPixelX = playerCol << 4;
        playerPixelY = playerRow << 4;
        moveDX = moveDY = 0; levelMoves = 0;

        // Sonderanimationen initialisieren
        dirty = true; flashTile = -1;

        // Kamera auf Spielerposition stellen
        updateCamera();
        // The buffer is cleared and the tile cache reset so that redrawArea repaints every visible
        // cell.
        clearBuffer();
        redrawArea( cameraX, cameraY );
        setLoadingStep( ++step );

        // Bildschirm wechseln
        screenState = IN_GAME;

        // Level-Start-Dialog
        if ( !fromSave )
            showLevelMessage( texts[26]+levelNumber+texts[27]+bonus, ( byte )( 32 ), -1 );
        else
            messageShown = false;
    }

    /**
     * displayTime -1 waits for a key, and only then does drawLevelMessage show the left soft-key
     * label. The message is painted at once through repaintNow.
     */
    private final void showLevelMessage( String message, byte displayTime, int result )
    {
        layoutDialog( message, 4, screenWidth-4-4, gameHeight-4-4 );
        messageTimer = displayTime;
        messageResult = ( byte )result;
        messageShown = true;
        startTransition( true, 0 );
        repaintNow();
    }

    /**
     * Pack layout: a UTF name, a byte level count, then for each level six header bytes and width
     * x height tile bytes. Levels before levelIndex (1-based) are skipped, so the returned stream
     * points at that level. Example: index 3 skips levels 1 and 2.
     */
    private final DataInputStream openLevelStream( int levelIndex )
    {
        DataInputStream in = null;

        try
        {
            InputStream data = getClass().getResourceAsStream( "/pack.dat" );
            if ( data == null )
                showError();

            in = new DataInputStream( data );
            // Namen ueberspringen
            in.readUTF();

            // Anzahl der Level
            in.readByte();

            for ( int i = 1; i < levelIndex; i += 1 )
                readLevel( in, false );
        }
        catch ( Exception e ) { showError(); }

        return in;
    }

    /**
     * Reads the level's values and closes the stream whatever happens; a failure goes to showError
     * and returns false.
     */
    private final boolean readLevelSafely( DataInputStream in, boolean reportError )
    {
        boolean result = true;

        try { readLevel( in, true ); }
        catch ( Exception e ) { result = false; showError(); }
        finally
        {
            try { in.close(); } catch ( Exception e ) { }
        }

        return result;
    }

    /**
     * Reads only the level count from the pack header.
     */
    private final void readPackHeader()
    {
        // Level-Pack-Datei oeffnen
        InputStream is = getClass().getResourceAsStream( "/pack.dat" );
        if ( is == null )
            showError();

        DataInputStream in = new DataInputStream( is );
        try
        {
            // Namen ueberspringen
            in.readUTF();
            // Anzahl der Level
            levelCount = in.readByte();
        }
        catch ( Exception e )
        {
            showError();
        }

        try
        {
            in.close();
        }
        catch ( IOException io ) {}
    }

    /**
     * Map file: a byte skin index, byte columns, byte rows, then the rows of tile bytes. The skin
     * chosen by the map decides which bars and back images loadLevel loads.
     */
    private final void loadMap()
    {
        // Kartendaten
        DataInputStream in = null;

        try
        {
            InputStream data = getClass().getResourceAsStream( "/map" + mapSet + ".dat" );
            if ( data == null )
                showError();

            in = new DataInputStream( data );

            // Skin
            skinSet = in.readByte();

            // Kartengroesse
            mapCols = in.readByte();
            mapRows = in.readByte();
            // Tiles
            mapTiles = new byte[mapRows][mapCols];
            for ( int i = 0; i < mapRows; i += 1 )
                in.readFully( mapTiles[i] );

            in.close();
        }
        catch ( Exception e )
        {
            showError();
        }
    }

    /**
     * Invalidates cached images and the map when the level uses a different set; loadImage then
     * reloads them because the fields are null.
     */
    private final void loadLevelTiles()
    {
        if ( loadedTileSet != tileSet )
        {
            loadedTileSet = tileSet;
            tilesImage = null;
        }

        if ( loadedMapSet != mapSet )
        {
            loadedMapSet = mapSet;
            mapTiles = null;
        }

        if ( mapTiles == null )
            loadMap();

        if ( loadedSkin != skinSet )
        {
            loadedSkin = skinSet;
            barsImage = null;
            backImage = null;
        }

        System.gc();
    }

    /**
     * Header: tileset, map, map offset x and y, width and height, one signed byte each. With
     * readValues false the tiles are skipped, and a short skip counts as a broken pack.
     */
    private final void readLevel( DataInputStream in, boolean readValues ) throws Exception
    {
        byte tileset, map, mapX, mapY;

        // Kisten-Tileset
        tileset = in.readByte();

        // Hintergrundkarte
        map = in.readByte();

        // Kartenoffset
        mapX = in.readByte();
        mapY = in.readByte();

        // Groesse
        byte w = in.readByte();
        byte h = in.readByte();

        if ( readValues )
        {
            this.tileSet = tileset;
            this.mapSet = map;

            // Offset
            this.mapOffsetX = mapX;
            this.mapOffsetY = mapY;

            levelCols = w; levelRows = h;
            levelTiles = null;
            levelTiles = new byte[levelRows][levelCols];

            // Level-Kacheln einlesen
            for ( int i = 0; i < h; i += 1 )
                in.readFully( levelTiles[i] );
        }
        else
        {
            // Nur ueberspringen
            int size = w*h;
            if ( in.skipBytes( size ) != size )
                throw new Exception( "Error skipping in level pack." );
        }
    }

    /**
     * Counts the boxes and builds columnMask from walls and boxes. The animation arrays get one
     * slot per box, and addAnimation reuses a box's existing entry.
     */
    private final void countBoxes()
    {
        boxesLeft = 0;
        animCount = 0;
        columnMask = new int[levelCols];

        int bit;
        for ( int j = 0; j < levelRows; j += 1 )
        {
            bit = 1<<j;

            for ( int i = 0; i < levelCols; i += 1 )
            {
                byte tile = levelTiles[j][i];
                if ( tile >= 17 && tile <= 25 )
                {
                    boxesLeft += 1;
                    columnMask[i] |= bit;
                }
                else
                    if ( tile >= 1 && tile <= 16 )
                        columnMask[i] |= bit;
            }
        }

        // Arrays initialisieren
        boxTypes = new byte[boxesLeft];
        moveStates = new byte[boxesLeft];
        moveSteps = new byte[boxesLeft];
        moveX = new int[boxesLeft];
        moveY = new int[boxesLeft];
    }

    /**
     * Frees the level data and images but keeps the buffer and the font.
     */
    private final void unloadLevel()
    {
        levelTiles = null;
        mapTiles = null;

        tilesImage = null;
        cursorImage = null;
        barsImage = null;
        backImage = null;

        freeMoveArrays();

        System.gc();
    }

    private final void freeMoveArrays()
    {
        columnMask = null;
        boxTypes = null;
        moveStates = null;
        moveSteps = null;
        moveX = null;
        moveY = null;
    }

    /**
     * readSave refreshes the saved values, then the level is loaded, resuming the box layout when
     * a snapshot was saved.
     */
    private final void loadSavedGame()
    {
        // Titel freigeben
        titleImage = null;

        readSave();

        // Werte fuer Spielstand uebernehmen
        totalScore = savedScore;
        levelNumber = savedLevel;
        bonus = savedBonus;
        loadLevel( false, savedInGame );
    }

    /**
     * New game: level 1, score 0 and 10 restarts.
     */
    private final void startFirstLevel()
    {
        // Titel freigeben
        titleImage = null;

        savedLevel = 1;
        savedScore = 0;
        totalScore = 0;
        levelNumber = 1;
        bonus = 10;
        loadLevel( false, false );
    }

    /**
     * Surrounds a level smaller than the screen with extra cells so it can be centred. The border
     * per side is ceil(space/16)+1, halved. Example: a 176-pixel screen and 8 columns (128 pixels)
     * leave 48, giving (3+1)>>1 = 2 columns per side, 12 columns or 192 pixels in all. On an axis
     * where the level is larger, the space is clamped to 0 and the border becomes (0+1)>>1 = 0.
     */
    private final void padLevel()
    {
        int neededSpaceHorizontally = screenWidth-( levelCols << 4 );
        int neededSpaceVertically = screenHeight-( levelRows << 4 );

        // A level at least as large as the screen on both axes is left as it is; only its wall
        // shapes are computed.
        if ( neededSpaceHorizontally <= 0 && neededSpaceVertically <= 0 )
        {
            updateAllWalls();
            return;
        }

        fitsHorizontally = neededSpaceHorizontally >= 0;
        fitsVertically = neededSpaceVertically >= 0;
        neededSpaceHorizontally = neededSpaceHorizontally < 0 ? 0 : neededSpaceHorizontally;
        neededSpaceVertically = neededSpaceVertically < 0 ? 0 : neededSpaceVertically;

        int leftBorder = ( ( neededSpaceHorizontally+16-1 ) >> 4 )+1;
        leftBorder >>= 1;
        int topBorder = ( ( neededSpaceVertically+16-1 ) >> 4 )+1;
        topBorder >>= 1;

        int width = levelCols+( leftBorder << 1 );
        int height = levelRows+( topBorder << 1 );

        // Neuer Puffer
        byte[][] newLevel = new byte[height][width];

        byte tile = ( byte )( isWall( -1, -1 ) ? 1 : 0 );
        for ( int i = 0; i < height; i += 1 )
            for ( int j = 0; j < width; j += 1  )
                newLevel[i][j] = tile;

        // Level in die Mitte kopieren
        for ( int i = 0; i < levelRows; i += 1 )
            for ( int j = 0; j < levelCols; j += 1  )
                newLevel[i+topBorder][j+leftBorder] = levelTiles[i][j];

        // Grenzen
        levelCols = width;
        levelRows = height;
        levelTiles = newLevel;

        // The playable bounds move with the copied level.
        minCol += leftBorder;
        maxCol += leftBorder;
        minRow += topBorder;
        maxRow += topBorder;

        // Wandkacheln setzen
        updateAllWalls();

        // Kamera zentrieren
        cameraX = ( levelCols<<4 )-screenWidth>>1;
        // Shift binds more loosely than minus, so each value is (level pixels - screen pixels)/2;
        // in the example above (192-176)>>1 = 8. updateCamera leaves these values alone on an axis
        // that fits.
        cameraY = ( levelRows<<4 )-screenHeight>>1;
    }

    /**
     * The largest camera positions that keep the view inside the level, or 0 when the level is
     * smaller than the view.
     */
    private final void updateCameraBounds()
    {
        maxCameraX = ( levelCols << 4 )-viewWidth;
        maxCameraY = ( levelRows << 4 )-viewHeight;

        if ( maxCameraX < 0 )
            maxCameraX = 0;
        if ( maxCameraY < 0 )
            maxCameraY = 0;
    }

    /**
     * Scans inward from the second row and column for the first row or column holding any non-wall
     * cell inside the outer ring; the player may not leave these bounds. The scan needs at least
     * one such cell to stop.
     */
    private final void computeLevelBounds()
    {
        int i = 0, j = 0;

        maxRow = minRow = maxCol = minCol = -1;

        // Obere Grenze
        i = 1;
        while ( minRow == -1 )
        {
            j = 1;
            while ( minRow == -1 && j < levelCols-1 )
            {
                byte t = levelTiles[i][j];
                if ( t < 1 || t > 16 )
                    minRow = i;

                j += 1;
            }
            i += 1;
        }

        // Untere Grenze
        i = levelRows-2;
        while ( maxRow == -1 )
        {
            j = 1;
            while ( maxRow == -1 && j < levelCols-1 )
            {
                byte t = levelTiles[i][j];
                if ( t < 1 || t > 16 )
                    maxRow = i;

                j += 1;
            }

            i -= 1;
        }

        // Linke Grenze
        i = 1;
        while ( minCol == -1 )
        {
            j = 1;
            while ( minCol == -1 && j < levelRows-1 )
            {
                byte t = levelTiles[j][i];
                if ( t < 1 || t > 16 )
                    minCol = i;

                j += 1;
            }
            i += 1;
        }

        // Rechte Grenze
        i = levelCols-2;
        while ( maxCol == -1 )
        {
            j = 1;
            while ( maxCol == -1 && j < levelRows-1 )
            {
                byte t = levelTiles[j][i];
                if ( t < 1 || t > 16 )
                    maxCol = i;

                j += 1;
            }
            i -= 1;
        }
    }

    /**
     * Visits every cell, so all wall shapes are recomputed from their neighbours.
     */
    private final void updateAllWalls()
    {
        for ( int i = 0; i < levelRows; i += 1 )
            for ( int j = 0; j < levelCols; j += 1 )
                updateWallsAround( j, i );
    }

    /**
     * Allocates the buffer at the size chosen by setViewport. Cache entries of -1 match no tile
     * value, so every cell is drawn the first time.
     */
    private final void createBuffer()
    {
        freeBuffer();

        bufferImage = Image.createImage( bufferWidth, bufferHeight );
        bufferGraphics = bufferImage.getGraphics();
        tileCache = new byte[bufferRows][bufferCols];

        for ( int i = 0; i < bufferRows; i += 1 )
            for ( int j = 0; j < bufferCols; j += 1 )
                tileCache[i][j] = -1;
    }

    private final void freeBuffer()
    {
        bufferGraphics = null;
        bufferImage = null;
        tileCache = null;
    }

    private final void clearBuffer()
    {
        // Puffer loeschen
        bufferGraphics.setColor( 0x000000 );
        bufferGraphics.setClip( 0, 0, bufferWidth, bufferHeight );
        bufferGraphics.fillRect( 0, 0, bufferWidth, bufferHeight );

        // Tile-Cache loeschen
        for ( int i = 0; i < bufferRows; i += 1 )
            for ( int j = 0; j < bufferCols; j += 1 )
                tileCache[i][j] = -1;
    }

    /**
     * Draws the level cells that the view at pixel (x, y) can show, plus one more column and row
     * for a partly scrolled view, and one before as well when extraBorder is false. Level cell (c,
     * r) always lands in buffer cell (c mod bufferCols, r mod bufferRows), so scrolling leaves old
     * cells in place, and drawCell skips cells whose cached value is unchanged.
     */
    private final void redrawArea( int x, int y )
    {
        int borderSize = !extraBorder ? 1 : 0;
        int startCol = ( x>>4 )-borderSize;
        int startRow = ( y>>4 )-borderSize;
        int endCol = startCol+viewCols+borderSize;
        int endRow = startRow+viewRows+borderSize;

        startCol = startCol < 0 ? 0 : startCol;
        startRow = startRow < 0 ? 0 : startRow;
        endCol = endCol >= levelCols ? levelCols-1 : endCol;
        endRow = endRow >= levelRows ? levelRows-1 : endRow;

        // The first level cell drawn; drawTileType uses it to work out which level cells the
        // buffer holds.
        cacheStartX = startCol; cacheStartY = startRow;

        // Der Puffer wird als Ringpuffer verwendet
        int firstBufferCol = startCol%bufferCols;
        int bufferRow = startRow%bufferRows;
        for ( int levelRow = startRow; levelRow <= endRow; levelRow += 1 )
        {
            int bufferCol = firstBufferCol;
            for ( int levelCol = startCol; levelCol <= endCol; levelCol += 1 )
            {
                drawCell( levelCol, levelRow, bufferCol, bufferRow );

                bufferCol += 1;
                if ( bufferCol >= bufferCols )
                    bufferCol = 0;
            }
            bufferRow += 1;
            if ( bufferRow >= bufferRows )
                bufferRow = 0;
        }
    }

    /**
     * After a camera move only the outer ring of the drawn area is new, so only its first and last
     * rows and columns are drawn.
     */
    private final void redrawBorder( int x, int y )
    {
        int borderSize = !extraBorder ? 1 : 0;
        int startCol = ( x >> 4 )-borderSize;
        int startRow = ( y >> 4 )-borderSize;
        int endCol = startCol+viewCols+borderSize;
        int endRow = startRow+viewRows+borderSize;

        int firstCol = startCol >= 0 ? startCol : 0;
        int lastCol = endCol < levelCols ? endCol : levelCols-1;
        cacheStartX = firstCol;

        // Obere und untere Grenze
        int topCache = startRow%bufferRows;
        int bottomCache = endRow%bufferRows;
        int bufferCol = firstCol%bufferCols;
        for ( int levelCol = firstCol; levelCol <= lastCol; levelCol += 1 )
        {
            if ( startRow >= 0 )
                drawCell( levelCol, startRow, bufferCol, topCache );
            if ( endRow < levelRows )
                drawCell( levelCol, endRow, bufferCol, bottomCache );

            bufferCol += 1;
            if ( bufferCol >= bufferCols )
                bufferCol = 0;
        }

        int firstRow = startRow >= 0 ? startRow : 0;
        int lastRow = endRow < levelRows ? endRow : levelRows-1;
        cacheStartY = firstRow;

        // Linke und rechte Grenze
        int leftCache = startCol%bufferCols;
        int rightCache = endCol%bufferCols;
        int bufferRow = firstRow%bufferRows;
        for ( int levelRow = firstRow; levelRow <= lastRow; levelRow += 1 )
        {
            if ( startCol >= 0 )
                drawCell( startCol, levelRow, leftCache, bufferRow );
            if ( endCol < levelCols )
                drawCell( endCol, levelRow, rightCache, bufferRow );

            bufferRow += 1;
            if ( bufferRow >= bufferRows )
                bufferRow = 0;
        }
    }

    /**
     * Redraws every buffered cell whose cached value is type; it switches a flashing box type on
     * or off and returns whether any cell of that type was in the buffer.
     */
    private final boolean drawTileType( byte type )
    {
        boolean found = false;

        // Level cell (c, r) sits in buffer cell (c % bufferCols, r % bufferRows); where the level
        // ends before the buffer does, the spare cells still hold the ones before cacheStartX/Y
        int lastCol = Math.min( cacheStartX+bufferCols, levelCols ), lastRow = Math.min( cacheStartY+bufferRows, levelRows );
        for ( int levelRow = Math.max( lastRow-bufferRows, 0 ); levelRow < lastRow; levelRow += 1 )
        {
            int bufferRow = levelRow%bufferRows;
            for ( int levelCol = Math.max( lastCol-bufferCols, 0 ); levelCol < lastCol; levelCol += 1 )
            {
                int bufferCol = levelCol%bufferCols;
                if ( tileCache[bufferRow][bufferCol] == type )
                {
                    drawTileCell( bufferGraphics, type, levelCol, levelRow, bufferCol<<4, bufferRow<<4 );
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Marks the box at (x, y) for removal when its type equals type. The mark leaves the tile in
     * place (replace false), so the rest of the match scan still sees it. A box the player is
     * holding is let go.
     */
    private final boolean clearTileAt( byte type, int x, int y )
    {
        if ( levelTiles[y][x] == type )
        {
            if ( holdingBox && playerCol == x && playerRow == y )
            {
                // Bewegung abbrechen
                holdingBox = false;
                keyRight = keyLeft = false;
            }

            addAnimation( x, y, ANIM_REMOVE, ( byte )( 0 ), false );

            return true;
        }

        return false;
    }

    /**
     * Empty cells are cached as 64 plus their background tile, so two empty cells count as equal
     * only with the same background; walls and boxes use their own values, 1 to 25.
     */
    private final void drawCell( int levelCol, int levelRow, int bufferCol, int bufferRow )
    {
        byte cell = levelTiles[levelRow][levelCol], value = cell;

        // Leere Felder werden ueber die Hintergrundkachel unterschieden
        if ( cell == 0 )
            value = ( byte )( 64+mapTiles[( levelRow+mapOffsetY )%mapRows][( levelCol+mapOffsetX )%mapCols] );

        if ( tileCache[bufferRow][bufferCol] == value )
            return;

        tileCache[bufferRow][bufferCol] = value;

        // Das Puffer-Image direkt neu zeichnen
        drawTileCell( bufferGraphics, cell, levelCol, levelRow, bufferCol<<4, bufferRow<<4 );
    }

    /**
     * Copies the view window at pixel (x, y) out of the ring buffer, drawing the image up to four
     * times when the window runs past the buffer's right or bottom edge. Example: with bufferWidth
     * 192, viewWidth 176 and x 100, startX is 100; 276 exceeds 192, so a second copy is drawn at
     * 92.
     */
    private final void drawWrapped( Graphics g, int x, int y )
    {
        if ( bufferImage == null )
            return;

        boolean right, bottom;
        right = bottom = false;

        int startX = x%bufferWidth;
        int startY = y%bufferHeight;

        if ( startX+viewWidth > bufferWidth )
            right = true;

        if ( startY+viewHeight > bufferHeight )
            bottom = true;

        g.drawImage( bufferImage, -startX, -startY, Graphics.LEFT | Graphics.TOP );
        if ( right )
        {
            g.drawImage( bufferImage, bufferWidth-startX, -startY, Graphics.LEFT | Graphics.TOP );
        }
        if ( bottom )
        {
            g.drawImage( bufferImage, -startX, bufferHeight-startY, Graphics.LEFT | Graphics.TOP );
        }
        if ( right && bottom )
        {
            g.drawImage( bufferImage, bufferWidth-startX, bufferHeight-startY, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * viewCols and viewRows round up to whole 16-pixel tiles, and the buffer adds 1 tile with
     * moreBorder and 3 without. Example: 176 pixels give 11 view columns and a 12-column,
     * 192-pixel buffer.
     */
    private final void setViewport( int width, int height, boolean moreBorder )
    {
        viewWidth = width; viewHeight = height;
        extraBorder = moreBorder;

        viewCols = ( ( width+16-1 ) >> 4 );
        viewRows = ( ( height+16-1 ) >> 4 );
        int borderSize = !moreBorder ? 3 : 1;
        bufferCols = viewCols+borderSize;
        bufferRows = viewRows+borderSize;
        bufferWidth = bufferCols << 4;
        bufferHeight = bufferRows << 4;
    }

    /**
     * One key acts at a time, in the order left, right, up, down, fire, and a new step starts only
     * after the last one has finished.
     */
    private final void updatePlayer()
    {
        boolean dir;
        int lastCameraX = cameraX, lastCameraY = cameraY;

        // While a box is held, the branch below acts only when the tile under the player
        // is non-zero. While that box is still sliding or falling, addAnimation has cleared its
        // tile, so input waits until it lands.
        if ( !holdingBox )
        {
            // Steuerung nur, wenn die letzte Bewegung beendet ist
            if ( moveDX == 0 && moveDY == 0 )
            {
                if ( keyLeft )
                {
                    // Steps stay inside the bounds from computeLevelBounds.
                    if ( playerCol > minCol )
                    {
                        playerCol -= 1;
                        moveDX = -16;
                    }
                }
                else if ( keyRight )
                {
                    if ( playerCol < maxCol )
                    {
                        playerCol += 1;
                        moveDX = 16;
                    }
                }
                else if ( keyUp )
                {
                    if ( playerRow > minRow )
                    {
                        playerRow -= 1;
                        moveDY = -16;
                    }
                }
                else if ( keyDown )
                {
                    if ( playerRow < maxRow )
                    {
                        playerRow += 1;
                        moveDY = 16;
                    }
                }
                else if ( keyFire )
                {
                    // Kiste greifen, wenn sie seitlich bewegt werden kann
                    keyFire = false;
                    // A box is picked up only when it can slide to at least one side. Picking it
                    // up ends any flash at once and delays the next one by 48 updates.
                    byte tile = levelTiles[playerRow][playerCol];

                    if ( tile >= 17 && tile <= 25 &&
                         ( canMoveSide( playerCol, playerRow, true ) || canMoveSide( playerCol, playerRow, false ) ) )
                    {
                        blinkOn = false;
                        holdingBox = true;

                        if ( flashTile != -1 )
                        {
                            flashVisible = false;
                            drawTileType( ( byte )flashTile );
                            flashTile = -1;
                        }

                        flashTimer = 48;
                    }
                }

                // A press since the last step makes this step a slow one (keyHeld).
                if ( anyKeyPressed )
                {
                    keyHeld = true;
                    anyKeyPressed = false;
                }
                else
                    keyHeld = false;
            }
        }
        else if ( levelTiles[playerRow][playerCol] != 0 )
        {
            // Der Spieler haelt eine Kiste
            if ( !keyLeft && !keyRight )
            {
                // With neither left nor right held, Fire or up lets go of the box.
                if ( keyFire || keyUp )
                {
                    keyFire = false;
                    holdingBox = false;
                }
            }
            else
            {
                dir = keyLeft;
                // The target cell is marked as taken before the box moves, so no other box can
                // fall into it; updateBoxes frees the starting cell when the slide ends.
                if ( canMoveSide( playerCol, playerRow, dir ) )
                {
                    // Zielfeld als belegt markieren
                    columnMask[ playerCol + ( dir ? -1 : 1 ) ] |= 1<<playerRow;

                    // addAnimation clears the tile, so redrawArea paints the cell empty and
                    // drawBoxes draws the sliding box over it.
                    addAnimation( playerCol, playerRow, dir ? ANIM_LEFT : ANIM_RIGHT, ( byte )( 16 ), true );

                    redrawArea( cameraX, cameraY );

                    playerCol += dir ? -1 : 1;
                    moveDX = dir ? -16 : 16;
                    // Each push counts as one move for the score.
                    levelMoves += 1;
                }
            }
        }

        // Langsamer beim Schieben oder gehaltener Taste
        if ( moveDX != 0 )
        {
            // Free walking moves 4 pixels per update (4 updates per cell). Holding a box, or a
            // step after a fresh press, moves 2 pixels (8 updates per cell), which keeps pace with
            // boxes sliding 2 pixels per update.
            int p = !holdingBox && !keyHeld ? 4 : 2;

            if ( moveDX > 0 )
                    { moveDX -= p; playerPixelX += p; }
            else
                    { moveDX += p; playerPixelX -= p; }
        }

        if ( moveDY != 0 )
        {
            int p = !holdingBox && !keyHeld ? 4 : 2;

            if ( moveDY > 0 )
                { moveDY -= p; playerPixelY += p; }
            else
                { moveDY += p; playerPixelY -= p; }
        }

        // Kamera berechnen
        updateCamera();

        // The border only needs drawing when the camera actually moved.
        if ( cameraX == lastCameraX && cameraY == lastCameraY )
            return;

        redrawBorder( cameraX, cameraY );
    }

    /**
     * First advances every animation. Then, if a box landed or vanished or dirty was set, it makes
     * unsupported boxes fall, removes boxes that touch one of the same type, and lets go of a held
     * box that can no longer move. The level ends when no boxes are left.
     */
    private final void updateBoxes()
    {
        int     i = 0;
        boolean layoutChanged = dirty;
        boolean changed = false;

        dirty = false;

        // removeAnimation moves the last entry into slot i, so i advances only when nothing was
        // removed.
        while ( i < animCount )
        {
            boolean removed = false;
            byte    state = moveStates[i];
            byte    step = moveSteps[i];
            int     x = moveX[i];
            int     y = moveY[i];

            switch ( state )
            {
            case ANIM_LEFT:
            case ANIM_RIGHT:
                // A slide covers 16 pixels at 2 per update, which takes 8 updates.
                x += state == ANIM_LEFT ? -2 : 2;
                step -= 2;
                if ( step <= 0 )
                {
                    // Ausgangsfeld wieder freigeben
                    columnMask[( x >> 4 )+( state == ANIM_LEFT ? 1 : -1 )] &= ~( 1<<( y >> 4 ) );
                    // For a left slide the starting cell lies just right of the new one, and the
                    // other way round for a right slide; its bit was cleared above, and
                    // removeAnimation puts the box into its new cell.
                    moveX[i] = x;
                    removeAnimation( i, true );
                    changed = true;
                    removed = true;
                    layoutChanged = true;
                }
                break;

            case ANIM_FALL:
            case ANIM_FALL_TOP:
                y += 2;
                step -= 2;
                if ( step <= 0 )
                {
                    // Die oberste Kiste gibt das Feld ueber sich frei
                    if ( state == ANIM_FALL_TOP )
                        columnMask[x >> 4] &= ~( 1<<( ( y >> 4 )-1 ) );
                    // Only the top box clears a bit, because every lower box's starting cell is
                    // taken by the box falling from above. Example: boxes at rows 3 and 4 over an
                    // empty row 5; row 5 was marked when the fall began, and on landing the top
                    // box clears row 3.
                    moveY[i] = y;
                    removeAnimation( i, true );
                    changed = true;
                    removed = true;
                    layoutChanged = true;
                }
                break;

            case ANIM_VANISH:
                step += 1;
                // A vanishing box runs for 12 updates, then frees its cell and is not put back.
                if ( step >= 12 )
                {
                    columnMask[x >> 4] &= ~( 1<<( y >> 4 ) );
                    removeAnimation( i, false );
                    removed = true;
                    boxesLeft -= 1;
                    layoutChanged = true;
                }
                break;
            }

            if ( !removed )
            {
                moveX[i] = x;
                moveY[i] = y;
                moveSteps[i] = step;
                i += 1;
            }
        }

        if ( layoutChanged )
        {
            // Kisten ohne Unterlage fallen lassen
            for ( int row = 1; row < levelRows-1; row += 1 )
            {
                // Rows are scanned top to bottom. Boxes already moving have a 0 tile and are not
                // picked up again.
                int below = 1<<( row+1 );
                for ( int col = 1; col < levelCols-1; col += 1 )
                {
                    byte t = levelTiles[row][col];
                    if ( t >= 17 && t <= 25 && ( columnMask[col] & below ) == 0 )
                    {
                        if ( holdingBox && playerCol == col && playerRow == row )
                        {
                            // A held box pulls the cursor down with it and cancels sideways input.
                            playerRow += 1; moveDY = 16;
                            keyRight = keyLeft = false;
                        }
                        // The cell below is marked at once so that no other box claims it.
                        columnMask[col] |= below;
                        int last = addAnimation( col, row, ANIM_FALL, ( byte )( 16 ), true );

                        // Darueberliegende Kisten fallen mit
                        int above = row-1;
                        boolean stacked;
                        // Walks up the column while the cells above hold boxes, so the whole stack
                        // falls together; the last box added becomes ANIM_FALL_TOP.
                        do
                        {
                            stacked = false;
                            byte u = levelTiles[above][col];
                            if ( u >= 17 && u <= 25 )
                            {
                                last = addAnimation( col, above, ANIM_FALL, ( byte )( 16 ), true );
                                stacked = true;
                            }
                            above -= 1;
                        }
                        while ( stacked );
                        moveStates[last] = ANIM_FALL_TOP;
                        changed = true;
                    }
                }
            }

            // Benachbarte gleiche Kisten entfernen
            for ( int row = 1; row < levelRows-1; row += 1 )
            {
                for ( int col = 1; col < levelCols-1; col += 1 )
                {
                    byte t = levelTiles[row][col];
                    // The || stops at the first matching neighbour; other matching neighbours get
                    // marked when their own cells are scanned. Marked boxes stay in levelTiles, so
                    // every match is judged on the same board.
                    if ( t >= 17 && t <= 25
                        && ( clearTileAt( t, col-1, row )
                        || clearTileAt( t, col+1, row )
                        || clearTileAt( t, col, row-1 )
                        || clearTileAt( t, col, row+1 ) ) )
                    {
                        clearTileAt( t, col, row );
                        changed = true;
                    }
                }
            }

            // Markierte Kisten aus dem Spielfeld nehmen
            for ( i = 0; i < animCount; i += 1 )
            {
                // Marked boxes leave the board only after the scan, and then play the vanish
                // animation.
                if ( moveStates[i] == ANIM_REMOVE )
                {
                    levelTiles[moveY[i] >> 4][moveX[i] >> 4] = 0;
                    moveStates[i] = ANIM_VANISH;
                    moveSteps[i]  = 0;
                }
            }

            // A held box that can no longer slide either way is let go.
            if ( holdingBox && moveDX == 0 && moveDY == 0
                && !canMoveSide( playerCol, playerRow, true )
                && !canMoveSide( playerCol, playerRow, false ) )
            {
                holdingBox = false;
                keyRight = keyLeft = false;
            }
        }

        // Cells that boxes left or entered are drawn again from levelTiles. After that, a board
        // with no boxes left shows the score message, which waits for a key and reports result 0.
        if ( changed )
            redrawArea( cameraX, cameraY );

        // Ist das Ziel erreicht?
        if ( boxesLeft <= 0 )
            showLevelMessage( texts[28] + levelNumber + texts[29] + levelMoves + texts[30] + ( totalScore+levelMoves ),
                              ( byte )-1, 0 );
    }

    /**
     * Writes the player's column, row and holding flag, the box count, and then type, column and
     * row for each box inside the bounds. Running slides and falls are wound back first: travelled
     * is 16 minus the steps left, so each box returns to its starting cell, and vanishing boxes
     * are written back into their cells as well.
     */
    private final void saveLevelState( DataOutputStream o ) throws IOException
    {
        // Laufende Animationen auf die Ausgangsposition zuruecksetzen
        while ( animCount > 0 )
        {
            byte state = moveStates[0];
            switch ( state )
            {
            case ANIM_LEFT:
            case ANIM_RIGHT:
            {
                int travelled = 16-moveSteps[0];
                if ( state == ANIM_LEFT )
                    moveX[0] += travelled;
                else
                    moveX[0] -= travelled;
                break;
            }

            case ANIM_FALL:
            case ANIM_FALL_TOP:
            {
                int travelled = 16-moveSteps[0];
                moveY[0] -= travelled;
                break;
            }
            }
            removeAnimation( 0, true );
        }

        // Spieler auf das Ausgangsfeld setzen
        if ( moveDX != 0 )
            playerCol += moveDX < 0 ? 1 : -1;
        // playerCol and playerRow already name the target of a step in progress, so such a step is
        // undone by one cell on each moving axis.
        if ( moveDY != 0 )
            playerRow += moveDY < 0 ? 1 : -1;

        o.writeByte( playerCol );
        o.writeByte( playerRow );
        o.writeBoolean( holdingBox );

        int count = 0;
        for ( int row = minRow; row <= maxRow; row += 1 )
        {
            for ( int col = minCol; col <= maxCol; col += 1 )
            {
                byte t = levelTiles[row][col];
                if ( t >= 17 && t <= 25 )
                    count += 1;
            }
        }
        o.writeShort( count );

        for ( int row = minRow; row <= maxRow; row += 1 )
        {
            for ( int col = minCol; col <= maxCol; col += 1 )
            {
                byte t = levelTiles[row][col];
                if ( t >= 17 && t <= 25 )
                {
                    o.writeByte( t );
                    o.writeByte( col );
                    o.writeByte( row );
                }
            }
        }
    }

    /**
     * Reads what saveLevelState wrote. moveX and moveY hold columns and rows here, not pixels, and
     * boxesLeft is counted again by countBoxes once the level is set up.
     */
    private final void loadLevelState( DataInputStream in ) throws IOException
    {
        playerCol = in.readByte();
        playerRow = in.readByte();
        holdingBox = in.readBoolean();
        boxesLeft = in.readShort();
        boxTypes = new byte[boxesLeft];
        moveX = new int[boxesLeft];
        moveY = new int[boxesLeft];
        for ( int i = 0; i < boxesLeft; i += 1 )
        {
            boxTypes[i] = in.readByte();
            moveX[i] = in.readByte();
            moveY[i] = in.readByte();
        }
    }

    /**
     * Replaces the pack's boxes inside the bounds with the saved ones, then drops the temporary
     * arrays; clearing savedInGame keeps the snapshot from being applied twice.
     */
    private final void restoreLevelBoxes()
    {
        // Kisten aus dem Level entfernen
        for ( int row = minRow; row <= maxRow; row += 1 )
        {
            for ( int col = minCol; col <= maxCol; col += 1 )
            {
                byte t = levelTiles[row][col];
                if ( t >= 17 && t <= 25 )
                    levelTiles[row][col] = 0;
            }
        }

        // Gespeicherte Kisten einsetzen
        for ( int i = 0; i < boxesLeft; i += 1 )
            levelTiles[moveY[i]][moveX[i]] = boxTypes[i];

        boxTypes = null;
        moveX = null;
        moveY = null;
        savedInGame = false;
    }

    /**
     * While no box is held, a random box type from 17 to 25 lights up in the buffer every 48
     * updates and stays lit for 4. If no box of that type is in the buffer, the next try follows
     * after 12 updates.
     */
    private final void updateFlash()
    {
        if ( holdingBox )
            return;

        if ( flashTimer > 0 )
            flashTimer -= 1;
        else if ( flashTile == -1 )
        {
            // Zufaellige Kistensorte aufblitzen lassen
            flashTile = Math.abs( random.nextInt() )%9 + 17;
            flashVisible = true;
            if ( drawTileType( ( byte )flashTile ) )
                flashTimer = 4;
            else
            {
                flashTile = -1; flashTimer = 12; flashVisible = false;
            }
        }
        else
        {
            // Aufblitzen beenden
            flashVisible = false;
            drawTileType( ( byte )flashTile );
            flashTile = -1; flashTimer = 48;
        }
    }

    /**
     * Toggles blinkOn every 16 calls while no box is held and returns true when it toggled.
     * blinkOn chooses the cursor frame and shows or hides the arrow.
     */
    private final boolean updateBlink()
    {
        if ( !holdingBox && ( blinkTimer -= 1 ) <= 0 )
        {
            blinkOn = !blinkOn;
            blinkTimer = 16;

            return true;
        }

        return false;
    }

    /**
     * dir true means left. Only the neighbour cell's bit in columnMask is tested.
     */
    private final boolean canMoveSide( int colIndex, int rowIndex, boolean dir )
    {
        int mask = 1<<rowIndex;

        if ( dir )
            return colIndex > 0 && ( columnMask[colIndex-1] & mask ) == 0;
        return colIndex < levelCols-1 && ( columnMask[colIndex+1] & mask ) == 0;
    }

    /**
     * If an entry of the same type already covers the cell, its state and steps are replaced and
     * its index returned, so a box marked twice by the match scan keeps one entry. replace clears
     * the tile, so the moving box is drawn only from the arrays. Returns the index of the entry.
     */
    private final int addAnimation( int colIndex, int rowIndex, byte animType, byte animTime, boolean replace )
    {
        byte t = levelTiles[rowIndex][colIndex];

        // Laufende Animation dieser Kiste aktualisieren
        for ( int i = 0; i < animCount; i += 1 )
        {
            if ( boxTypes[i] == t && moveX[i]>>4 == colIndex && moveY[i]>>4 == rowIndex )
            {
                moveStates[i] = animType;
                moveSteps[i]  = animTime;
                return i;
            }
        }

        if ( replace )
            levelTiles[rowIndex][colIndex] = 0;

        boxTypes[animCount] = t;
        moveStates[animCount] = animType;
        moveSteps[animCount]  = animTime;
        moveX[animCount] = colIndex<<4;
        moveY[animCount] = rowIndex<<4;
        animCount += 1;

        return animCount-1;
    }

    /**
     * With replace, the box is written into the cell under its current pixel position; the last
     * entry then fills the freed slot.
     */
    private final void removeAnimation( int animIndex, boolean replace )
    {
        int ax = moveX[animIndex]>>4, ay = moveY[animIndex]>>4;

        // Kiste wieder ins Spielfeld setzen
        if ( replace )
            levelTiles[ay][ax] = boxTypes[animIndex];

        animCount -= 1;
        boxTypes[animIndex] = boxTypes[animCount];
        moveStates[animIndex] = moveStates[animCount];
        moveSteps[animIndex]  = moveSteps[animCount];
        moveX[animIndex] = moveX[animCount];
        moveY[animIndex] = moveY[animCount];
    }

    /**
     * Centres the view on the middle of the cursor (8 pixels into its cell), clamped to
     * 0..maxCamera. An axis that fits keeps the centred value set by padLevel.
     */
    private final void updateCamera()
    {
        if ( !fitsHorizontally )
        {
            cameraX = playerPixelX+8-( viewWidth >> 1 );
            if ( cameraX < 0 )
                cameraX = 0;
            else if ( cameraX > maxCameraX )
                cameraX = maxCameraX;
        }

        if ( !fitsVertically )
        {
            cameraY = playerPixelY+8-( viewHeight >> 1 );
            if ( cameraY < 0 )
                cameraY = 0;
            else if ( cameraY > maxCameraY )
                cameraY = maxCameraY;
        }
    }

    /**
     * Draws with a 6-pixel advance per 5-pixel glyph, so n characters are (n-1)*6+5 pixels wide;
     * with centered, x is the centre. Returns the left edge used.
     */
    private final int drawText( String text, Graphics g, int x, int y, boolean centered )
    {
        int length = text.length();
        int width  = ( length-1 )*6+5;

        // zentrieren
        if ( centered )
            x -= width >> 1;

        int start = x;

        // zeichnen
        for ( int i = 0; i < length; i += 1, x += 6 )
            drawChar( g, x, y, text.charAt( i ) );

        return start;
    }

    /**
     * The image sheets hold 8 tiles of 16 pixels per row, and tile b is taken from column b mod 8
     * and row b/8. Example: background tile 11 is row 1, column 3, so the sheet is drawn at
     * destX-48, destY-16. Walls 1 to 16 use bar tiles 0 to 15; boxes use column cell-17 of the box
     * sheet, and row 1 while flashing.
     */
    private final void drawTileCell( Graphics g, byte cell, int levelCol, int levelRow, int destX, int destY )
    {
        int i, y;
        g.setClip( destX, destY, 16, 16 );

        // Hintergrund
        byte back = mapTiles[( levelRow+mapOffsetY )%mapRows][( levelCol+mapOffsetX )%mapCols];
        i = back>>3;
        g.drawImage( backImage, destX-( ( back-( i<<3 ) ) << 4 ), destY-( i << 4 ), Graphics.TOP|Graphics.LEFT );

        // Kachel
        if ( cell != 0 )
        {
            if ( cell <= 16 )
            {
                // Wand
                byte wall = ( byte )( cell-1 );
                i = wall>>3;
                g.drawImage( barsImage, destX-( ( wall-( i<<3 ) ) << 4 ), destY-( i << 4 ), Graphics.TOP|Graphics.LEFT );
            }
            else
            {
                // Kiste, ggf. aufblitzend
                y = cell == flashTile && flashVisible ? 1 : 0;
                g.drawImage( tilesImage, destX-( ( cell-17 ) << 4 ), destY-( y << 4 ),
                             Graphics.TOP|Graphics.LEFT );
            }
        }
    }

    /**
     * The cursor frame is taken from x 16 while blinkOn is set and from x 0 otherwise.
     */
    private final void drawPlayer( Graphics g )
    {
        drawClipped( g, cursorImage, blinkOn ? 16 : 0, 0, 16, 16, playerPixelX-cameraX, playerPixelY-cameraY );
    }

    /**
     * Moving and vanishing boxes have empty tiles in the buffer, so they are drawn here. Vanishing
     * boxes step through rows 1 to 3 of the box sheet as moveSteps goes from 0 to 11.
     */
    private final void drawBoxes( Graphics g )
    {
        for ( int i = 0; i < animCount; i += 1 )
        {
            byte type = ( byte )( boxTypes[i]-17 );
            int  frame;
            if ( moveStates[i] != ANIM_VANISH )
                frame = 0;
            else
                frame = 1+( moveSteps[i] >> 2 );

            drawClipped( g, tilesImage, type << 4, frame << 4, 16, 16, moveX[i]-cameraX, moveY[i]-cameraY );
        }
    }

    private final void drawLevelMessage( Graphics g )
    {
        drawDialog( g, true, true );
        if ( messageTimer == -1 )
            drawSoftKeys( g, texts[7], null );
    }

    /**
     * OK dialogs get only a left label; yes/no dialogs get both.
     */
    private final void drawConfirmScreen( Graphics g )
    {
        drawDialogBackground( g );

        String left = null, right = null;

        switch ( alertType )
        {
        case CONFIRM_OK:
            left = texts[5];
            break;

        case CONFIRM_YESNO:
            left = texts[3];
            right = texts[4];
            break;
        }

        drawSoftKeys( g, left, right );
    }

    /**
     * The bar fills loadingStep of loadingTotal parts.
     */
    private final void drawLoading( Graphics g )
    {
        clearBackground( g );

        // Text
        drawText( loadingText, g, screenWidth >> 1, ( screenHeight >> 1 )-10, true );

        // Fortschrittsbalken
        g.setClip( 0, 0, screenWidth, screenHeight );
        drawBar( g, false, 5, ( screenHeight >> 1 )+1, 8, screenWidth-10, loadingTotal, 0, loadingStep );
    }

    private final void showLoading( String loadingText, int steps )
    {
        loadingTotal = steps;

        // Anzeigen
        this.loadingText = loadingText;
        setLoadingStep( 0 );
    }

    /**
     * Switches to the loading screen for one immediate repaint and then restores the state, so
     * long loads on the update thread can show progress.
     */
    private final void setLoadingStep( int step )
    {
        int prevScreen = screenState;

        screenState = LOADING;
        loadingStep = step;
        repaint(); serviceRepaints();

        screenState = prevScreen;
    }

    /**
     * During a slide the rows move up by the offset and close up from 17 pixels apart toward 0.
     */
    private final void drawMenu( Graphics g )
    {
        int i = 0, j = menuScroll;
        int y = menuTop-transitionOffset( screenHeight );
        int height = 17-transitionOffset( 17 );

        // Pfeil nach oben
        if ( menuScroll > 0 )
            drawClipped( g, arrowImage, 9, 0, 9, 5, ( screenWidth-9 ) >> 1, y-5-2 );

        // Eintraege darstellen, solange Platz ist
        for ( ; i < visibleItems && j < menuItemCount; j += 1, i += 1 )
        {
            drawFrame( g, ( screenWidth-menuItemWidth ) >> 1, y, menuItemWidth, 15,
                       j == selectedItem ? 0xF2A100 : 0xC08000, // hell
                       0x906000 ); // dunkel

            drawText( menuLabels[j], g, ( screenWidth-( menuLabels[j].length()-1 )*6-5 ) >> 1, y+2+2, false );
            y += height;
        }

        // Pfeil nach unten
        if ( menuScroll+visibleItems < menuItemCount )
            drawClipped( g, arrowImage, 0, 0, 9, 5, ( screenWidth-9 ) >> 1, y+2 );

        drawSoftKeys( g, hasLeftAction ? texts[1] : null, hasRightAction ? texts[2] : null );
    }

    /**
     * The bar slides down by up to 11 pixels during transitions, and the right label ends 2 pixels
     * from the screen edge.
     */
    private final void drawSoftKeys( Graphics g, String left, String right )
    {
        int slideOut = transitionOffset( 11 );
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0xC08000 );
        g.fillRect( 0, gameHeight+2+slideOut, screenWidth, 11 );

        if ( left != null )
            drawText( left, g, 2, gameHeight+2+2+slideOut, false );
        if ( right != null )
            drawText( right, g, screenWidth-( ( right.length()-1 )*6+5 )-2, gameHeight+2+2+slideOut, false );
    }

    /**
     * step is the number of pixels per unit in 16.16 fixed point. filled rounds up, and the last
     * position lines up with the end. Example: length 166, total 5, visible 2 give step =
     * (164<<16)/5 = 2149580 and filled = (2149580*2+65535)>>16 = 66 of 164 pixels.
     */
    private final void drawBar( Graphics g, boolean vertical, int x, int y, int width, int length, int total, int current, int visible )
    {
        int filled, offset, step;

        // Darstellungslaenge bestimmen (Festkomma 16.16)
        step = ( ( length-2 ) << 16 ) / total;
        filled = ( step*visible+0xffff ) >> 16;

        // Position des Balkens bestimmen
        if ( current < total-visible )
            offset = ( step*current ) >> 16;
        else
            offset = ( length-2 )-filled;

        // Balken zeichnen
        g.setColor( 0x906000 );
        if ( vertical )
        {
            g.fillRect( x, y, width, length );
            g.setColor( 0x884444 );
            g.drawRect( x, y, width-1, length-1 );
            g.setColor( 0xffcc55 );
            g.fillRect( x+1, y+1+offset, width-2, filled );
        }
        else
        {
            g.fillRect( x, y, length, width );
            g.setColor( 0x884444 );
            g.drawRect( x, y, length-1, width-1 );
            g.setColor( 0xffcc55 );
            g.fillRect( x+1+offset, y+1, filled, width-2 );
        }
    }

    /**
     * Each letter is shifted by 0 to 3 pixels taken from waveTable, indexed by its char code times
     * its position plus index, so the pattern moves as animFrame runs.
     */
    private final void drawWavyText( Graphics g, String text, int y, int index )
    {
        int amplitude = 3;
        int slideOut = transitionOffset( screenHeight );
        int length = text.length();
        int xpos = ( screenWidth-( 6*( length-1 )+5 ) ) >> 1;

        // Jeder Buchstabe wird ueber die Sinustabelle versetzt
        for ( int i = 0; i < length; i += 1, xpos += 6 )
        {
            char letter = text.charAt( i );
            drawChar( g, xpos, y-slideOut+( ( waveTable[( letter*i+index )%36]*3 ) >> 8 )-amplitude, letter );
        }
    }

    /**
     * Two overlapping rectangles leave the four corner pixels unpainted, which rounds the corners.
     */
    private final void drawFrame( Graphics g, int x, int y, int width, int height, int col1, int col2 )
    {
        g.setClip( x, y, width, height );

        // Rand mit abgerundeten Ecken
        g.setColor( col2 );
        g.fillRect( x, y+1, width, height-2 );
        g.fillRect( x+1, y, width-2, height );

        // mittlere Flaeche
        g.setColor( col1 );
        g.fillRect( x+3, y+2, width-6, height-4 );
        g.drawLine( x+2, y+3, x+2, y+height-4 );
        g.drawLine( x+width-3, y+3, x+width-3, y+height-4 );
    }

    /**
     * The font sheet holds 5x7 glyphs, 18 per row: digits 0 to 9, A to Z at 10 to 35, punctuation
     * from 36 and accented base letters from 46. Characters without a glyph, such as spaces and
     * lowercase letters, are skipped while callers still advance, so they appear blank.
     */
    private final void drawChar( Graphics g, int x, int y, char c )
    {
        // Index im Schriftbild und Akzent (-1: keiner)
        int s, accent = -1;

        g.setClip( x, y, 5, 7 );
        if ( c >= '0' && c <= '9' )
        {
            s = c-'0';
        }
        else
        if ( c >= 'A' && c <= 'Z' )
        {
            s = 10+c-'A';
        }
        else
        {
            switch ( c )
            {
            case '!':
                s = 40;
                break;

            case '\'':
                s = 43;
                break;

            case '*':
                s = 42;
                break;

            case ',':
                s = 37;
                break;

            case '-':
                s = 38;
                break;

            case '.':
                s = 36;
                break;

            case ':':
                s = 39;
                break;

            case '?':
                s = 41;
                break;

            case '@':
                s = 45;
                break;

            case '\u00a9':
                s = 44;
                break;

            case '\u00c0':
                s = 46;
                accent = 0;
                break;

            case '\u00c1':
                s = 46;
                accent = 4;
                break;

            case '\u00c2':
                s = 46;
                accent = 2;
                break;

            case '\u00c3':
                s = 46;
                accent = 3;
                break;

            case '\u00c4':
                s = 46;
                accent = 1;
                break;

            case '\u00c7':
                s = 12;
                accent = 5;
                break;

            case '\u00c8':
                s = 47;
                accent = 0;
                break;

            case '\u00c9':
                s = 47;
                accent = 4;
                break;

            case '\u00ca':
                s = 47;
                accent = 2;
                break;

            case '\u00cb':
                s = 47;
                accent = 1;
                break;

            case '\u00cc':
                s = 48;
                accent = 0;
                break;

            case '\u00cd':
                s = 48;
                accent = 4;
                break;

            case '\u00ce':
                s = 48;
                accent = 2;
                break;

            case '\u00cf':
                s = 48;
                accent = 1;
                break;

            case '\u00d1':
                s = 51;
                accent = 3;
                break;

            case '\u00d2':
                s = 49;
                accent = 0;
                break;

            case '\u00d3':
                s = 49;
                accent = 4;
                break;

            case '\u00d4':
                s = 49;
                accent = 2;
                break;

            case '\u00d6':
                s = 49;
                accent = 1;
                break;

            case '\u00d9':
                s = 50;
                accent = 0;
                break;

            case '\u00da':
                s = 50;
                accent = 4;
                break;

            case '\u00db':
                s = 50;
                accent = 2;
                break;

            case '\u00dc':
                s = 50;
                accent = 1;
                break;

            default:
                return;
            }
        }

        // Example: glyph 47 lies in row 2, column 11, so the sheet is drawn at x-55, y-14.
        int row = s/18;
        int col = s%18;
        g.drawImage( fontImage, x-col*5, y-row*7, Graphics.TOP|Graphics.LEFT );
        if ( accent != -1 )
        {
            // Akzent ueber (bzw. Cedille unter) dem Buchstaben
            int accentY = y+( accent != 5 ? -2 : 7 );
            // Accents are 5x2 marks taken from the sheet at x 80 or 85 and y 14, 16 or 18; mark 5
            // goes under the letter and the others 2 pixels above it.
            g.setClip( x, accentY, 5, 2 );
            g.drawImage( fontImage, x-( 80+( accent%2 )*5 ), accentY-( 14+( accent/2 )*2 ), Graphics.TOP|Graphics.LEFT );
        }
    }

    //
    // Fenster
    //

    private int    dialogTextWidth, dialogTextY,
                   dialogScroll, dialogX, dialogHeight,
                   dialogLineCount, dialogLinesPerPage;

    /**
     * dialogLines holds one Integer per line, with the start index from bit 16 up and the length
     * in bits 8 to 15, so a line can hold at most 255 characters.
     */
    private String dialogText;
    private Vector dialogLines = null;

    /**
     * transitionTimer counts down from SLIDE_DURATION; phase 0 means no slide, 1 slide-in and 2
     * slide-out. Menus, dialogs, level messages, the splash and the victory screen all share these
     * fields.
     */
    private int    transitionTimer;
    private byte   transitionPhase, transitionAction;
    private final static int TRANS_ACTIVATE = 1, TRANS_BACK = 2;

    /**
     * The screen that showMessage returns to; returnAfterDialog also reopens the menu from
     * history.
     */
    private int     textReturnScreen;
    private boolean returnAfterDialog;

    /**
     * Fractions of 256 indexed by the timer, SLIDE_DURATION+1 entries long, rising from 0 to 256.
     */
    private short[] slideTable = new short[]{ 0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256 };
    private final static int SLIDE_DURATION = 18;

    /**
     * Turns the timer into a part of i pixels: a slide-in runs from the full offset down to 0, a
     * slide-out from 0 up to the full offset. Example: i 100 during a slide-in with timer 9 gives
     * 31*100>>8 = 12.
     */
    private int transitionOffset( int i )
    {
        switch ( transitionPhase )
        {
        case 0: // kein Uebergang
            return 0;

        case 1: // Einblenden
            return slideTable[transitionTimer]*i >> 8;

        default: // Ausblenden
            return slideTable[SLIDE_DURATION-transitionTimer]*i >> 8;
        }
    }

    // Bricht einen Text fuer die Darstellung in Zeilen um ('#' erzwingt einen Umbruch)
    private void layoutDialog( String text, int x, int width, int height )
    {
        // Breaks at the last space or punctuation mark within charsPerLine characters. The break
        // character stays on the line unless it is a space or '#', and one space after a break is
        // skipped. Example: at 6 characters per line, "HELLO WORLD" breaks at the space (index 5)
        // into "HELLO" and "WORLD".
        dialogTextWidth = 0; dialogScroll = 0;
        dialogText = text;

        if ( dialogLines == null )
            dialogLines = new Vector( 30, 15 );
        else
            dialogLines.removeAllElements();

        // Example: a width of 168 gives (168-10)/6 = 26 characters per line; lines are 10 pixels
        // apart.
        int charsPerLine = ( width-4-6 )/6;
        dialogLinesPerPage = ( height-1 )/10;

        int length = dialogText.length();
        int count = 0, lineCount = 0, startPos = 0, pos = 0, breakIndex = -1;

        while ( pos < length )
        {
            char c = dialogText.charAt( pos );
            count += 1;

            if ( c == ' ' || c == '.' || c == ',' || c == '-' || c == ':' || c == '!' || c == '?' || c == '&' )
                breakIndex = pos;
            else if ( c == '#' )
            {
                count -= 1;
                breakIndex = pos;
            }

            if ( count < charsPerLine && c != '#' && pos < length-1 )
            {
                pos += 1;
                continue;
            }

            if ( breakIndex == -1 || pos >= length-1 )
                breakIndex = pos;

            int lineWidth = breakIndex-startPos+1;
            char cc = dialogText.charAt( breakIndex );
            if ( cc == ' ' || cc == '#' )
                lineWidth -= 1;

            // Startindex und Laenge in einem Wert ablegen
            dialogLines.addElement( new Integer( ( lineWidth << 8 )|( startPos << 16 ) ) );

            if ( lineWidth > dialogTextWidth )
                dialogTextWidth = lineWidth;

            // Hinter dem Umbruch weitermachen
            pos = breakIndex+1;
            if ( pos < length && dialogText.charAt( pos ) == ' ' )
                pos += 1;
            startPos = pos;
            breakIndex = -1;
            count = 0;
            lineCount += 1;
        }

        // Vertikale Position
        dialogTextY = x+1+( ( height-( dialogLinesPerPage <= lineCount ? dialogLinesPerPage : lineCount )*10 ) >> 1 );

        dialogX = x;
        dialogHeight = height;
        dialogLineCount = lineCount;

        // Breite in Pixel umrechnen
        if ( dialogTextWidth > 0 )
            dialogTextWidth = 6*( dialogTextWidth-1 )+5;
    }

    /**
     * Draws up to dialogLinesPerPage lines from dialogScroll, each centred in the space the scroll
     * bar leaves; when frame is set, the frame is sized to the widest line and to all lines.
     */
    private void drawDialog( Graphics g, boolean hideScrollBar, boolean frame )
    {
        int     y = dialogTextY;
        boolean scrollBar = hideScrollBar ? false : dialogLineCount > dialogLinesPerPage;

        if ( frame )
        {
            int width = dialogTextWidth+8;
            int totalHeight = dialogLineCount*10+8;

            drawFrame( g, ( screenWidth-width ) >> 1, ( ( gameHeight-totalHeight ) >> 1 )-transitionOffset( screenHeight ),
                       width, totalHeight, 0xC08000, 0x906000 );
        }

        // Scrollbar
        if ( scrollBar )
        {
            g.setClip( 0, 0, screenWidth, screenHeight );
            drawBar( g, true, screenWidth-4-6+transitionOffset( 7 ), y, 6, dialogLinesPerPage*10-3,
                     dialogLineCount, dialogScroll, dialogLinesPerPage );
        }

        // Zeilen abwechselnd von links und rechts einschieben
        int line = dialogScroll;
        int slideOut = transitionOffset( screenWidth );
        for ( int lineCounter = 0; lineCounter < dialogLinesPerPage && line < dialogLineCount; lineCounter += 1, line += 1 )
        {
            int info = ( ( Integer )dialogLines.elementAt( line ) ).intValue();
            int start = ( info >>> 16 ) & 0xffff;
            int end = start+( ( info >>> 8 ) & 0xff );
            int x = 1+( ( screenWidth-2-( scrollBar ? 7 : 0 )-( 6*( end-start-1 )+5 ) ) >> 1 )
                    -( lineCounter%2 == 0 ? slideOut : -slideOut );

            for ( int l = start; l < end; l += 1, x += 6 )
                drawChar( g, x, y, dialogText.charAt( l ) );
            y += 10;
        }
    }

    /**
     * The full-screen frame grows from the centre while the slide-in runs.
     */
    private void drawDialogBackground( Graphics g )
    {
        int width = screenWidth-transitionOffset( screenWidth );
        int height = gameHeight-transitionOffset( gameHeight );

        drawFrame( g, ( screenWidth-width ) >> 1, ( gameHeight-height ) >> 1, width, height, 0xC08000, 0x906000 );
        drawDialog( g, false, false );
    }

    //
    // Splash
    //

    private boolean updateSplash()
    {
        // The splash begins with the slide-in started by the constructor. Once that ends, the next
        // call sleeps 1.5 s on the update thread so the logo stays up, then starts the slide-out;
        // when that ends, the state becomes INIT and the splash image is dropped.
        if ( transitionPhase == 0 )
        {
            try { Thread.sleep( 1500 ); } catch ( Exception e ) {}
            startTransition( false, -1 );

            return true;
        }

        if ( --transitionTimer < 0 )
        {
            transitionTimer = 0;

            if ( transitionPhase == 2 )
            {
                repaint(); serviceRepaints();
                screenState = INIT;
                titleImage = null;

                return false;
            }

            transitionPhase = 0;
        }

        return true;
    }

    private void drawSplash( Graphics g )
    {
        // Den Hintergrund fuellen
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, screenWidth, screenHeight );

        // Das Logo
        g.drawImage( titleImage, screenWidth>>1, ( screenHeight>>1 )-transitionOffset( screenHeight ),
                     Graphics.HCENTER | Graphics.VCENTER );
    }

    //
    // Sieg
    //

    private int animFrame;

    /**
     * The cleared piece plays once instead of looping.
     */
    private void showVictory()
    {
        if ( musicSetting == 1 )
            playMusic( "/cleared.mid", 2, false );
        startTransition( true, -1 );

        screenState = VICTORY;
    }

    /**
     * When the slide-out ends, every level counts as completed for the high-score table.
     */
    private void updateVictory()
    {
        if ( transitionPhase == 0 )
        {
            if ( softKey1Pressed || keyFire )
            {
                keyFire = softKey1Pressed = false;

                startTransition( false, -1 );
            }
        }
        else
        {
            if ( --transitionTimer < 0 )
            {
                transitionTimer = 0;

                if ( transitionPhase == 2 )
                {
                    savedLevel = ( byte )levelNumber;
                    recordHighScore();
                    unloadLevel();
                    showHighScores();
                }
                else
                    transitionPhase = 0;
            }
        }

        // animFrame wraps at 36, the length of waveTable.
        animFrame = ( animFrame+1 ) % 36;
    }

    private void drawVictoryText( Graphics g )
    {
        int y = ( gameHeight-30 ) >> 1;

        drawWavyText( g, texts[31], y, animFrame );
        y += 20;
        drawWavyText( g, texts[32], y, animFrame );
    }

    //
    // Dialog
    //

    // Dialogtypen
    private final static int CONFIRM_OK    = 0;
    private final static int CONFIRM_YESNO = 1;

    private int alertType;

    // Zeigt einen modalen Dialog; liefert true fuer die linke Softkey
    private boolean showConfirm( String text, int style, boolean makeVisibleYes, boolean makeVisibleNo )
    {
        // Runs its own loop, once every 31 ms at most (1000/32), and saves and restores
        // screenState. It uses the shared transition fields, so a slide that was running on the
        // screen below is replaced. The loop ends only after the slide-out that follows the
        // answer.
        int     prevScreen = screenState;
        int     answer = -1;
        byte    frame = 0;
        boolean yesKey = false, noKey = false;
        boolean changed = false;

        screenState = CONFIRM;
        alertType = style;

        layoutDialog( text, 4, screenWidth-4-4, gameHeight-4-4 );

        // Softkeys der Ansicht anpassen
        switch ( style )
        {
        case CONFIRM_OK:
            yesKey = true;
            break;

        case CONFIRM_YESNO:
            noKey = true;
            yesKey = true;
            break;
        }

        startTransition( true, -1 );

        repaint(); serviceRepaints();
        do
        {
            long time = System.currentTimeMillis();

            if ( transitionPhase == 0 )
            {
                if ( keyDown )
                {
                    if ( dialogScroll+dialogLinesPerPage < dialogLineCount )
                    {
                        dialogScroll += 1;
                        changed = true;
                    }
                }
                else if ( keyUp )
                {
                    if ( dialogScroll > 0 )
                    {
                        dialogScroll -= 1;
                        changed = true;
                    }
                }
                else if ( yesKey && ( softKey1Pressed || keyFire ) )
                {
                    keyFire = softKey1Pressed = false;
                    answer = 0;
                    startTransition( false, -1 );
                }
                else if ( noKey && softKey2Pressed )
                {
                    softKey2Pressed = false;
                    answer = 1;
                    startTransition( false, -1 );
                }
            }
            else
            {
                if ( --transitionTimer < 0 )
                {
                    transitionTimer = 0;
                    transitionPhase = 0;
                }
                changed = true;
            }

            // Nur jedes zweite Mal zeichnen
            if ( changed )
            {
                // Repaints on every second pass that had a change.
                if ( ( frame % 2 ) == 0 )
                {
                    repaint();
                    serviceRepaints();
                    changed = false;
                }
                frame += 1;
            }

            time = System.currentTimeMillis()-time+10;

            if ( time < 1000/32 )
                try { Thread.sleep( 1000/32-time ); } catch ( Exception e ) {}
        }
        while ( !stopped && ( answer == -1 || transitionPhase != 0 ) );

        dialogLines.removeAllElements();
        screenState = prevScreen;
        // When the answer's makeVisible flag is set and the screen below is a menu, its slide-in,
        // and outside the overlay its wipe, are restarted; the screen is repainted in both cases.
        if ( ( answer == 0 && makeVisibleYes ) || ( answer == 1 && makeVisibleNo ) )
        {
            if ( screenState == MENU )
            {
                if ( !overlay )
                    startWipe( true );
                startTransition( true, 0 );
            }
            repaintNow();
        }

        return answer == 0;
    }

    private void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Modal name entry: rows 0 to 3 are the keyboard and row 4 the delete line, and with
     * digitsOnly only the digit row and the delete line can be reached. Left and right wrap
     * through the rows, and up and down cycle through them. Fire or the left soft key types the
     * selected character, and the right soft key accepts the text unless it is all spaces. Returns
     * the trimmed text, or null when stopped ends the loop first.
     */
    private final String inputText( String title, int maxLength, boolean digitsOnly, int x, int y, String initialValue, boolean keepScreen )
    {
        String  returnValue = null;
        int     prevScreen = screenState;
        boolean changed = false, okay = false;

        transitionPhase = 0;
        transitionTimer = 0;

        // In German the third row offers umlauts instead of ".-*"; both versions have 10
        // characters, like the other rows.
        if ( loadedLanguage.compareTo( "de" ) == 0 )
            keyboardRows[2] = "UVWXYZ \u00c4\u00d6\u00dc";
        else
            keyboardRows[2] = "UVWXYZ .-*";

        inputTitle = title;
        inputMaxLength = maxLength;
        inputDigitsOnly = digitsOnly;

        inputChars = new char[maxLength];

        int len = initialValue.length();
        for ( int i = 0; i < maxLength; i += 1 )
            inputChars[i] = i < len ? initialValue.charAt( i ) : ' ';

        inputCursor = len;
        // The cursor starts after the initial text and stays on the last position when the text
        // fills the field. Example: a 6-character name with maxLength 6 puts it at 5.
        if ( inputCursor >= maxLength )
            inputCursor = maxLength-1;

        // Start-Bereich; Zeile 4 ist die Loeschen-Zeile
        int firstLine = digitsOnly ? 3 : 0;

        inputColumn = 0; inputRow = firstLine;

        screenState = NAME;

        repaint(); serviceRepaints();
        do
        {
            if ( keyLeft )
            {
                keyLeft = false;
                if ( inputRow <= 3 )
                {
                    inputColumn -= 1;
                    if ( inputColumn < 0 )
                    {
                        inputColumn = 9;
                        if ( ( inputRow -= 1 ) < firstLine )
                            inputRow = 4;
                    }
                }
                else
                {
                    if ( ( inputRow -= 1 ) <= 3 )
                        inputColumn = 9;
                }
                changed = true;
            }
            else if ( keyRight )
            {
                keyRight = false;
                if ( inputRow <= 3 )
                {
                    inputColumn += 1;
                    if ( inputColumn > 9 )
                    {
                        inputColumn = 0;
                        inputRow += 1;
                    }
                }
                else
                {
                    inputRow += 1;
                    if ( inputRow > 4 )
                    {
                        inputColumn = 0;
                        inputRow = firstLine;
                    }
                }
                changed = true;
            }
            else if ( keyUp )
            {
                keyUp = false;
                inputRow -= 1; if ( inputRow < firstLine ) inputRow = 4;
                changed = true;
            }
            else if ( keyDown )
            {
                keyDown = false;
                inputRow += 1; if ( inputRow > 4 ) inputRow = firstLine;
                changed = true;
            }
            else if ( !keyFire && !softKey1Pressed )
            {
                if ( softKey2Pressed )
                {
                    softKey2Pressed = false;
                    for ( int i = 0; i < inputMaxLength; i += 1 )
                    {
                        if ( inputChars[i] != ' ' )
                        {
                            okay = true;
                            break;
                        }
                    }
                    if ( !okay )
                        showConfirm( texts[35], CONFIRM_OK, true, true );
                    else
                        returnValue = new String( inputChars ).trim();
                }
            }
            else
            {
                softKey1Pressed = keyFire = false;
                char c = currentInputChar();
                if ( c > 0 )
                {
                    // Typing advances the cursor, except on the last position, where later
                    // characters overwrite it.
                    inputChars[inputCursor] = c;
                    if ( inputCursor < inputMaxLength-1 )
                        inputCursor += 1;
                    changed = true;
                }
                else
                {
                    // Loeschen
                    if ( inputChars[inputCursor] == ' ' && inputCursor > 0 )
                        inputCursor -= 1;
                    // Delete works as backspace: on a blank position it first steps back, then
                    // blanks that character.
                    inputChars[inputCursor] = ' ';
                    changed = true;
                }
            }

            // Without a change the loop sleeps 62 ms (1000/16).
            if ( changed )
            {
                repaint(); serviceRepaints();
                changed = false;
            }
            else
                try { Thread.sleep( 1000/16 ); } catch ( Exception e ) {}
        }
        while ( !stopped && !okay );

        screenState = prevScreen;
        inputChars = null;

        // keepScreen restarts the slide-in of a menu below and repaints at once.
        if ( keepScreen )
        {
            if ( screenState == MENU )
                startTransition( true, 0 );
            repaintNow();
        }

        return returnValue;
    }

    /**
     * Returns 0 on the delete line, which callers use to tell it apart from a character.
     */
    private final char currentInputChar()
    {
        if ( inputRow <= 3 )
            return keyboardRows[inputRow].charAt( inputColumn );
        return ( char )( inputRow-4 );
    }

    private String  inputTitle;
    private char[]  inputChars;
    private int     inputMaxLength, inputCursor, inputColumn, inputRow;
    private boolean inputDigitsOnly;

    /**
     * keyboardRows[2] is set by inputText before each use.
     */
    private String[] keyboardRows = new String[] { "ABCDEFGHIJ", "KLMNOPQRST", null, "0123456789" };

    /**
     * Draws the title, the text field with the cursor cell, and then the keyboard box: one row per
     * reachable keyboard row, a separator and the delete line, with the selected key or the delete
     * line highlighted.
     */
    private void drawNameInput( Graphics g )
    {
        int spacingX = 3, spacingY = 3;
        // Centres the whole block vertically; with digitsOnly the box holds 2 rows (digits and
        // delete line) instead of 5.
        int y = ( gameHeight-( 30+( inputDigitsOnly ? 2 : 5 )*7+( inputDigitsOnly ? 4 : 7 )*spacingY+7 ) ) >> 1;

        drawText( inputTitle, g, screenWidth >> 1, y, true );
        y += 15;

        // Textfenster
        g.setClip( 0, 0, screenWidth, screenHeight );
        int lineWidth = 6*( inputMaxLength-1 )+5+4+2;
        int xPos = ( screenWidth-lineWidth ) >> 1;
        g.setColor( 0xC08000 );
        g.fillRect( xPos+1, y+1, lineWidth-2, 9 );
        g.setColor( 0x906000 );
        g.drawRect( xPos, y, lineWidth-1, 10 );

        // Cursor
        g.setColor( 0x3F7FFF );
        g.fillRect( xPos+2+inputCursor*6, y+1, 7, 9 );
        drawText( new String( inputChars ), g, xPos+2+1, y+2, false );
        y += 16;

        // Grundkasten der Tastatur
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0xC08000 );
        int boxWidth = 50+11*spacingX;
        int boxHeight = ( inputDigitsOnly ? 2 : 5 )*7+( inputDigitsOnly ? 4 : 7 )*spacingY+3;
        int boxX = ( screenWidth-boxWidth ) >> 1;
        int boxY = y;
        g.fillRect( boxX, y, boxWidth, boxHeight );
        g.setColor( 0x906000 );
        g.drawRect( boxX, y, boxWidth-1, boxHeight-1 );

        // Trennlinie ueber der Loeschen-Zeile
        int lineY = y+( inputDigitsOnly ? 1 : 4 )*7+( inputDigitsOnly ? 2 : 5 )*spacingY+1;
        g.drawLine( boxX, lineY, boxX+boxWidth-1, lineY );

        // Zeichen
        int rowY = y+( 1+spacingY );
        for ( int row = inputDigitsOnly ? 3 : 0; row < 4; row += 1 )
        {
            int charX = boxX+spacingX;
            for ( int col = 0; col < 10; col += 1 )
            {
                drawChar( g, charX, rowY, keyboardRows[row].charAt( col ) );
                charX += 5+spacingX;
            }
            rowY += 7+spacingY;
        }

        // Auswahl
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0x3F7FFF );
        char c = currentInputChar();
        if ( c > 0 )
        {
            int selX = boxX+( spacingX+inputColumn*( 5+spacingX ) );
            int selY = boxY+1+spacingY+( inputDigitsOnly ? inputRow-3 : inputRow )*( 7+spacingY );
            g.fillRect( selX-2, selY-2, 9, 11 );
            g.setColor( 0x3F7FFF );
            g.drawRect( selX-2, selY-2, 8, 10 );
            drawChar( g, selX, selY, c );
        }
        else
        {
            g.fillRect( boxX+1, lineY+1, boxWidth-2, 7+( spacingY << 1 ) );
            g.setColor( 0x3F7FFF );
            g.drawRect( boxX+1, lineY+1, boxWidth-3, 7+( spacingY << 1 )-1 );
        }

        // Text der Loeschen-Zeile
        g.setClip( 0, 0, screenWidth, screenHeight );
        drawText( texts[8], g, screenWidth >> 1, lineY+1+spacingY, true );

        drawSoftKeys( g, texts[1], texts[6] );
    }

    //
    // Bildschirm-Uebergang
    //

    private int  wipeProgress;
    /**
     * 0 or below means no wipe. updateWipe advances wipeProgress once per update, and drawWipe
     * ends the wipe.
     */
    private byte wipeMode;

    private final static byte WIPE_DOWN = 1, WIPE_UP = 2;

    private void updateWipe()
    {
        wipeProgress += 1;
    }

    /**
     * WIPE_DOWN uncovers the screen strip by strip from the bottom, and WIPE_UP covers it from the
     * top.
     */
    private void startWipe( boolean down )
    {
        wipeProgress = 0;
        wipeMode = down ? WIPE_DOWN : WIPE_UP;
    }

    /**
     * Filled by showLoading and setLoadingStep and read by drawLoading.
     */
    private int    loadingTotal, loadingStep;
    private String loadingText;

    /**
     * Each 16-pixel strip runs one step behind the one before it: the first strip gets r =
     * wipeProgress, the next r-1, and so on. WIPE_DOWN draws strips 16-r high, so they shrink to
     * nothing (a height of zero or less draws nothing), and WIPE_UP draws them r high, so they
     * grow. Example: 220 pixels give 14 strips, and the wipe ends once wipeProgress reaches 30.
     * wipeMode is cleared only here, so a wipe ends only on a screen whose paint calls drawWipe.
     */
    private final void drawWipe( Graphics g )
    {
        int r = wipeProgress;
        int rows = ( screenHeight+16-1 ) >> 4;
        int y;

        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0x000000 );
        switch ( wipeMode )
        {
        case WIPE_DOWN:
            // Streifen von unten nach oben aufdecken
            y = ( rows-1 )<<4;
            for ( int i = 0; i < rows; i += 1 )
            {
                g.fillRect( 0, y, screenWidth, 16-r );

                if ( --r < 0 ) r = 0;
                y -= 16;
            }

            if ( r >= 16 )
                wipeMode = 0;
            break;

        case WIPE_UP:
            // Streifen von oben nach unten zudecken
            y = 0;
            for ( int i = 0; i < rows; i += 1 )
            {
                g.fillRect( 0, y, screenWidth, r );

                if ( --r < 0 ) r = 0;
                y += 16;
            }

            if ( r >= 16 )
                wipeMode = 0;
            break;
        }
    }

    //
    // RecordStore
    //

    private final RecordStore openStore( String name, boolean silent )
    {
        // Opens without creating the store, so a missing store returns null; the error dialog is
        // shown unless silent is set.
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore( name, false );
        }
        catch ( Exception e )
        {
            if ( !silent )
                showConfirm( texts[37], CONFIRM_OK, true, true );
        }
        return store;
    }

    /**
     * A null store is ignored, so callers can pass a store that failed to open.
     */
    private final void closeStore( RecordStore store, boolean silent )
    {
        if ( store == null )
            return;

        try
        {
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            if ( !silent )
                showConfirm( texts[36], CONFIRM_OK, true, true );
        }
    }

    /**
     * Returns false when deletion failed, including when the store did not exist.
     */
    private final boolean deleteStore( String name, boolean silent )
    {
        try
        {
            RecordStore.deleteRecordStore( name );
            return true;
        }
        catch ( Exception e )
        {
            if ( !silent )
                showConfirm( texts[36], CONFIRM_OK, true, true );
            return false;
        }
    }

    /**
     * Returns the new record ID, or -1 when there is no store or adding failed.
     */
    private final int writeRecord( RecordStore store, byte[] bytes )
    {
        if ( store == null )
            return -1;

        try
        {
            return store.addRecord( bytes, 0, bytes.length );
        }
        catch ( Exception e )
        {
            showConfirm( texts[36], CONFIRM_OK, true, true );
            return -1;
        }
    }

    /**
     * Returns null when there is no store or the record cannot be read; a read failure shows
     * texts[37].
     */
    private final byte[] readRecord( RecordStore store, int id )
    {
        if ( store == null )
            return null;

        byte[] bytes = null;
        try
        {
            bytes = store.getRecord( id );
        }
        catch ( Exception e )
        {
            showConfirm( texts[37], CONFIRM_OK, true, true );
        }
        return bytes;
    }

    /**
     * Replaces record id; returns false when there is no store or the write failed.
     */
    private final boolean updateRecord( RecordStore store, int id, byte[] bytes )
    {
        if ( store == null )
            return false;

        try
        {
            store.setRecord( id, bytes, 0, bytes.length );
            return true;
        }
        catch ( Exception e )
        {
            showConfirm( texts[36], CONFIRM_OK, true, true );
            return false;
        }
    }
}
