/*
 * Timer-driven generator of simulated log records, one per second, rotating over the given disk
 * GUIDs. Each tick passes a time, offset and size to DebugManager.CreateLogRecord; a -1 result
 * prints the error and stops the timer.
 */
package com.evtavan.marscdp.server.debug;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WriteLogTask extends TimerTask {

	private String[] m_DiskGuids = null;
	private Timer m_timer = new Timer();
	
	private int m_nDiskGuidIndex = -1;
	private long m_lLastLogOffset = -1;
	
	public WriteLogTask(String[] DiskGuids) {
		m_DiskGuids = DiskGuids;
		m_nDiskGuidIndex = 0;
		m_lLastLogOffset = 0;
	}
	
	public void StartWriteLog() {
		m_timer.schedule(this, 1000, 1000);
	}
	
	public void StopWriteLog() {
		m_timer.cancel();
	}
	
	@Override
	public void run() {
		System.out.println("Start write log task.");
		
		// 选取一块磁盘，用于记录日志
		String strDiskGuid = m_DiskGuids[m_nDiskGuidIndex];
		// Round robin: with 3 disks the index goes 0, 1, 2, 0; the array must be non-empty.
		m_nDiskGuidIndex = (m_nDiskGuidIndex + 1) % m_DiskGuids.length;
		
		// 设置日志信息
		Date LogTime = new Date();
		// One offset counter is shared by all disks and grows 65535 per tick: 65535, 131070, and
		// so on.
		long lLogOffset = m_lLastLogOffset + 64 * 1024 - 1;
		m_lLastLogOffset = lLogOffset;
		long lLogSize = 32 * 1024;
		
		// 创建日志记录
		long lLogRecordID = DebugManager.CreateLogRecord(strDiskGuid, LogTime, lLogOffset, lLogSize);
		if(lLogRecordID == -1) {
			System.out.println(DebugManager.GetErrorString());
			m_timer.cancel();
		}

		System.out.println("Stop write log task.");
	}

}
