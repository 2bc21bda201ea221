/*
 * Public-field record of one query: its handle, disk group, current index and search direction.
 */
package com.evtavan.marscdp.server.debug.def;

public class CDPDBG_QUERY_INFO
{
	public int QueryHandle;
	public String DiskGroupGuid;
	public int CurIndex;
	public int SearchDirection;
	public boolean Empty;
}
