/*
 * Stand-in for a phone maker's sound API (com.samsung.util.AudioClip), which no registry serves.
 * It holds only the members PuzzleCanvas calls: the clip is read from the MIDlet's resources, and
 * play and stop make no sound, since these machines have no sound device.
 */
package com.samsung.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AudioClip
{
    private byte[] data;

    /**
     * Throws IOException when the MIDlet holds no resource of that name.
     */
    public AudioClip( int type, String name ) throws IOException
    {
        InputStream in = getClass().getResourceAsStream( name );
        if ( in == null )
            throw new IOException( "No audio clip " + name );

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for ( int n; ( n = in.read( buffer ) ) != -1; )
                bytes.write( buffer, 0, n );
            data = bytes.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Both arguments are ignored here, while the phone's own API plays the clip with them.
     */
    public final void play( int loops, int volume )
    {
    }

    public final void stop()
    {
    }
}
