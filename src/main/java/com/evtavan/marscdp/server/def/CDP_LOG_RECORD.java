package com.evtavan.marscdp.server.def;

import java.io.Serializable;
import java.util.Date;

/**
 * Has no record ID or Empty flag, unlike CDPDBG_LOG_RECORD.
 */
public class CDP_LOG_RECORD implements Serializable
{
    //Log Records
    public Date LogTime;//Disk Write Time
    public long DiskID;
    public long LogOffset;//Offset in log file
    public long LogSize;//Size field in log file
}
