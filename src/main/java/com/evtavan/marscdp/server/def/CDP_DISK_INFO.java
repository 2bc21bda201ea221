/*
 * Serializable public-field disk record with the same fields as CDPDBG_DISK_INFO.
 */
package com.evtavan.marscdp.server.def;

import java.io.Serializable;

public class CDP_DISK_INFO implements Serializable
{
    public String DiskGuid;
    public long DiskID;
    public String DiskName;
    public String DiskFileName;
    public long DiskSize;
    public String DiskGroupGuid;
}
