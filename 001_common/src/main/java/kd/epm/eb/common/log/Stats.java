/*
 * Collects timing for one operation: a Stats object times itself from construction until close or
 * the first cost call, and keeps an ordered list of free-text messages and StatItem timers.
 * toString renders them, one per line.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 定了统计结构
 */
public class Stats {

	private List<Object> list = new ArrayList<>();
	private String name;
	private StatItem lastStat;
	private long begin;
	private long end;
	
	public Stats() {
		this.begin = System.currentTimeMillis();
	}
	
	public Stats(String name) {
		this.name = name;
		this.begin = System.currentTimeMillis();
	}
	
	public void close() {
		this.end = System.currentTimeMillis();
	}
	
	/**
	 * A zero end means not yet closed, so the first cost call closes the timer and later calls
	 * return the same value.
	 */
	public long cost() {
		if(this.end == 0) {
			close();
		}
		return this.end - this.begin;
	}
	
	public StatItem createStatItem(String info) {
		StatItem item = new StatItem(info);
		list.add(item);
		return item;
	}
	
	/**
	 * Closes the previous linear item before tracking the new one, so consecutive linear items
	 * time back-to-back phases; the last stays open until rendered.
	 */
	public StatItem createLinearStatItem(String info) {
		StatItem item = new StatItem(info);
		list.add(item);
		if(lastStat != null) {
			lastStat.close();
		}
		lastStat = item;
		return item;
	}

	public void appendMessage(String message) {
		list.add(message);
	}
	
	/**
	 * Closes the overall timer through cost; entries appear in insertion order, each ending with a
	 * period and CRLF.
	 */
	public String toString(String tag) {
		StringBuilder sb = new StringBuilder();
		if(StringUtils.isNotEmpty(tag)) {
			sb.append(tag).append(".\r\n");
		}
		long cost = cost();
		sb.append("Stats[").append(name).append("],total cost:").append(cost).append("ms.\r\n");
		for(Object item : list) {
			if(item instanceof String) {
				sb.append((String)item).append(".\r\n");
			} else if(item instanceof StatItem) {
				((StatItem) item).toString(sb);
				sb.append(".\r\n");
			}
		}
		return sb.toString();
	}
	
	public static class StatItem {
		private long begin;
		private long end;
		private String info;
		
		public StatItem(String info) {
			// Null info becomes empty so the rendered line never shows the text null.
			this.info = info == null ? "" : info;
			this.begin = System.currentTimeMillis();
		}
		
		public void close() {
			this.end = System.currentTimeMillis();
		}
		
		public StatItem append(Object message) {
			info += ("," + message.toString());
			return this;
		}
		
		/**
		 * An unclosed item is closed here, so its cost runs up to the moment of rendering.
		 */
		public void toString(StringBuilder sb) {
			if(this.end == 0) {
				close();
			}
			sb.append("cost ").append(this.end - this.begin).append("ms.").append(info);
		}
	}

}
