/*
 * Damages each record store and checks the recovery. A two-byte save record is reported with text
 * 37 on the way to the main menu and rewritten with defaults, so new game is offered again. With
 * the options record deleted, the next start shows an error dialog, then reaches the title in
 * English with default options rewritten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreTest
{
    @Test
    public void unreadableOrMissingRecordsAreRebuiltWithDefaults() throws Exception
    {
        Phone phone = Phone.start();
        phone.key( Phone.FIRE );
        phone.waitFor( "screenState", Phone.TITLE );

        // a save record cut short: the main menu reports it and rebuilds the defaults
        RecordStore store = RecordStore.openRecordStore( "PM3-Save", false );
        // The two bytes end the data after the flag and the level, so reading the score fails.
        store.setRecord( 1, new byte[] { 1, 5 }, 0, 2 );
        store.closeRecordStore();
        phone.key( Phone.FIRE );
        phone.waitFor( "screenState", Phone.CONFIRM );
        assertEquals( phone.text( 37 ), phone.get( "dialogText" ) );
        phone.confirm( Phone.SOFT1 );
        phone.waitFor( "menuType", 0 );
        assertEquals( phone.text( 13 ), phone.label( 0 ) );
        DataInputStream save = Phone.record( "PM3-Save" );
        assertFalse( save.readBoolean() );
        assertEquals( 0, save.readByte() );
        // Score and restarts are skipped; the first table row back at level 1 with score 30 shows
        // the default table was rebuilt.
        save.readShort();
        save.readByte();
        assertEquals( 1, save.readByte() );
        assertEquals( 30, save.readShort() );

        // options without their record: the next start reports it and goes on in English
        phone.choose( 9 );
        phone.choose( 19 );
        // Down from English selects German, so a stored code other than "en" exists before the
        // record is removed.
        phone.keys( Phone.DOWN, Phone.FIRE );
        phone.key( Phone.SOFT2 );
        phone.exitGame();
        // Only record 1 is deleted; the store itself remains, so the next start finds the store
        // but not its record.
        store = RecordStore.openRecordStore( "PM3-Options", false );
        store.deleteRecord( 1 );
        store.closeRecordStore();

        phone = Phone.start();
        assertEquals( Phone.CONFIRM, phone.num( "screenState" ) );
        assertEquals( "ERROR READING DATA.", phone.get( "dialogText" ) );
        phone.confirm( Phone.SOFT1 );
        phone.waitFor( "screenState", Phone.TITLE );
        assertEquals( "en", phone.get( "language" ) );
        DataInputStream options = Phone.record( "PM3-Options" );
        assertEquals( "en", options.readUTF() );
        assertEquals( "PZM", options.readUTF() );
        assertEquals( 1, options.readByte() );
    }
}
