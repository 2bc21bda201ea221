/*
 * A debug timer task that asks DebugManager for a snapshot of one disk group every five seconds
 * and names each one after the last snapshot ID plus one.
 */
package com.evtavan.marscdp.server.debug;

import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_GROUP_INFO;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// 定时制作快照任务类
public class MakeSnapshotTask extends TimerTask {

	private String 	m_strDiskGroupGuid = null;
	/**
	 * Each task owns a new Timer whose thread is non-daemon, so it keeps the JVM alive until it is
	 * cancelled.
	 */
	private Timer 	m_timer = new Timer();

	public MakeSnapshotTask(String strDiskGroupGuid) {

		this.m_strDiskGroupGuid = strDiskGroupGuid;
	}

	// 开始快照制作
	public void StartMakeSanpshot() {

		// A TimerTask can be scheduled only once, so a second call throws IllegalStateException.
		this.m_timer.schedule(this, 1000, 5 * 1000);	// 5秒快照
	}

	// 停止快照制作
	public void StopMakeSanpshot() {

		this.m_timer.cancel();
	}

	@Override
	public void run() {

		System.out.println("Start make snapshot task.");

		String strSnapshotName;
		Date SnapshotTime = new Date();
		CDPDBG_DISK_GROUP_INFO DiskGroupInfo = DebugManager.GetDiskGroupInfo(this.m_strDiskGroupGuid);
		// A missing group skips only this run; the timer keeps firing.
		if(null == DiskGroupInfo) {

			System.out.println("Disk group information not found. DiskGroupGuid=" + this.m_strDiskGroupGuid);
			return ;
		}

		// 快照名称
		strSnapshotName = "Snapshot_" + String.valueOf(DiskGroupInfo.LastSnapshotID + 1);

		// 是否ZFS快照
		boolean bZFSSnapshot;
		// Whole seconds since the epoch: 1000500 ms gives 1000, an even value, so a ZFS snapshot.
		long lCurrentTime = SnapshotTime.getTime() / 1000;
		if((lCurrentTime % 2) == 0) {

			bZFSSnapshot = true;
		} else
			bZFSSnapshot = false;

		// 制作快照
		long lSnapshotID = DebugManager.CreateSnapshot(this.m_strDiskGroupGuid, strSnapshotName, bZFSSnapshot, 
							SnapshotTime, "localhost", 8, true);
		if(-1 == lSnapshotID) {
			System.out.println(DebugManager.GetErrorString());
		}

		System.out.println("Stop make snapshot task.");
	}

}
