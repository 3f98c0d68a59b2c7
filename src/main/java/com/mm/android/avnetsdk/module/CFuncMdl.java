/*
 * Pushes an operation onto a device queue, either returning straight after the push or holding the
 * operation's wait-event monitor and waiting up to nWaitTime milliseconds for the event to be set.
 */
package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;

public class CFuncMdl
{
    public int pushOperate( CDevice device, COperate operate, int nWaitTime )
    {

        if ( nWaitTime == 0 )
        {
            if ( 0 != device.pushOperate( operate ) )
            {
                return -1;
            }

            return 0;
        }
        else
        {

            // The monitor is taken before the push, so a reply that sets the event and notifies
            // under the same monitor cannot do so before wait begins.
            synchronized ( operate.getWaitEvent( ) )
            {
                if ( 0 != device.pushOperate( operate ) )
                {
                    return -1;
                }
                try
                {
                    operate.getWaitEvent( ).wait( nWaitTime );
                }
                catch ( InterruptedException e )
                {
                    e.printStackTrace( );
                }

                // If bSet is still false after the wait, no reply arrived within nWaitTime or the
                // wait was interrupted; both cases return -1.
                if ( !operate.getWaitEvent( ).bSet )
                    return -1; // time out
            }

            return 0;

        }

    }
}
