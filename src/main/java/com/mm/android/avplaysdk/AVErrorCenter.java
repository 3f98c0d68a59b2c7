/*
 * Keeps at most one pending error code per thread, keyed by thread id. put overwrites that
 * thread's code, and get returns it and removes it, so a second get returns 0.
 */
package com.mm.android.avplaysdk;

import java.util.HashMap;
import java.util.Map;

public class AVErrorCenter
{

    private static Map<Long, Integer> errorCodes = new HashMap<Long, Integer>();
    
    public static final synchronized void put(int errorCode)
    {
        errorCodes.put(Thread.currentThread().getId(), errorCode);
    }
    
    public static final synchronized int get()
    {
        int error = 0;
        long threadId = Thread.currentThread().getId();
        if (errorCodes.containsKey(threadId))
        {
            error = errorCodes.get(threadId);
            errorCodes.remove(threadId);
        }
        
        return error;
    }
}
