package com.evtavan.marscdp.server.def;

import java.io.Serializable;

/**
 * Serializable, so a CDP_DISK_GROUP_INFO holding one can serialize too.
 */
public class CDP_LOG_POLICY implements Serializable
{
    //Maximum log file size
    public long LogSize;
    //Keeping time of log file
    public int LogKeepTime;
    //The option when log file reaches maximum size
    public int LogFullOption;
}
