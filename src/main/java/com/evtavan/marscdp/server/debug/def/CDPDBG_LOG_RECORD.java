package com.evtavan.marscdp.server.debug.def;

import java.util.Date;

/**
 * Unlike CDP_LOG_RECORD, this carries its own ID and an Empty flag.
 */
public class CDPDBG_LOG_RECORD
{
    //Log Records
    public long LogRecordID;
    public Date LogTime;//Disk Write Time
    public long DiskID;
    public long LogOffset;//Offset in log file
    public long LogSize;//Size field in log file
    public boolean Empty; //True when the log record is no longer used
}
