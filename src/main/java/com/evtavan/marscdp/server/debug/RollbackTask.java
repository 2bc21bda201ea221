/*
 * Timer-driven simulation of a rollback that updates a shared CDPDBG_ROLLBACK_TASK_INFO in place.
 * The constructor marks it running and resets progress, StartRollback runs run every second on
 * this task's own Timer thread, and the final tick marks completion, notifies DebugManager and
 * cancels the timer. StopRollback marks the task canceled instead.
 */
package com.evtavan.marscdp.server.debug;

import com.evtavan.marscdp.server.cdpapi.def.CDPAPIConstants;
import com.evtavan.marscdp.server.debug.def.CDPDBG_ROLLBACK_TASK_INFO;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulated rollback: each one-second tick adds a hundredth of TotalRollbackSize, at least 1, until
 * the total is reached.
 */
public class RollbackTask extends TimerTask {
	
	private CDPDBG_ROLLBACK_TASK_INFO m_RollbackTaskInfo = null;
	/**
	 * A TimerTask can be scheduled only once, so each rollback needs a new RollbackTask.
	 */
	private Timer m_timer = new Timer();
	
	public RollbackTask(CDPDBG_ROLLBACK_TASK_INFO RollbackTaskInfo) {
		m_RollbackTaskInfo = RollbackTaskInfo;
		m_RollbackTaskInfo.TaskStatus = CDPAPIConstants.ROLLBACK_STATUS_RUNNING;
		m_RollbackTaskInfo.StartTime = new Date();
		// EndTime equals the start time until completion or cancellation sets it.
		m_RollbackTaskInfo.EndTime = new Date();
		m_RollbackTaskInfo.CurrentRollbackSize = 0;
	}
	
	public void StartRollback() {
		m_timer.schedule(this, 1000, 1000);
	}
	
	public void StopRollback() {
		m_RollbackTaskInfo.EndTime = new Date();
		m_RollbackTaskInfo.TaskStatus = CDPAPIConstants.ROLLBACK_STATUS_CANCELED;
		m_timer.cancel();
	}

	@Override
	public void run() {
		System.out.println("Start rollback task.");
		
		// 模拟当前进度
		long lRollbackSize = Math.max(1, m_RollbackTaskInfo.TotalRollbackSize / 100);
		m_RollbackTaskInfo.CurrentRollbackSize += lRollbackSize;
		// For a TotalRollbackSize of 250 the step is 2, so after 10 ticks the percent is 8; a
		// total of 0 reports 100 and finishes on the first tick.
		int nRollbackPercent = m_RollbackTaskInfo.TotalRollbackSize == 0 ? 100 : (int) (m_RollbackTaskInfo.CurrentRollbackSize * 100 / m_RollbackTaskInfo.TotalRollbackSize);
		System.out.println("Rollback Percent = " + nRollbackPercent);
		
		// 判断是否回滚任务结束
		if(m_RollbackTaskInfo.CurrentRollbackSize >= m_RollbackTaskInfo.TotalRollbackSize) {
			
			// 设置当前进度
			m_RollbackTaskInfo.CurrentRollbackSize = m_RollbackTaskInfo.TotalRollbackSize;
			
			// 设置结束时间和任务状态
			m_RollbackTaskInfo.EndTime = new Date();
			m_RollbackTaskInfo.TaskStatus = CDPAPIConstants.ROLLBACK_STATUS_COMPLETED;
			
			// 通知磁盘组回滚任务已完成
			if(DebugManager.SetRollbackTaskFinished(m_RollbackTaskInfo.DiskGroupGuid) == false) {
				System.out.println(DebugManager.GetErrorString());
			}
			
			m_timer.cancel();
		}
		
		System.out.println("Stop rollback task.");
	}

}
