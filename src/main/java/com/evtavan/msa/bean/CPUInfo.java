/*
 * Carries one CPU's identifiers, frequencies, temperature and three load averages, and converts
 * them to and from XML through the IMarsXMLBean method pair. toXMLConstrutor writes each field as
 * a child of a "Bean" element. generateByXMLConstructor reads the fields back by "Bean/<name>"
 * paths, so the node names in the two methods must stay identical for a round trip to restore
 * every field. Plain getters and setters expose the same public fields.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class CPUInfo implements Serializable , IMarsXMLBean{
	public int id;
	public int physical_id;
	public int core_id;
	public int freq;
	public int current_freq;
	public int temp;
	
	/**
	 * The load averages are held as long, so any fractional part must be scaled or dropped before
	 * it is stored here.
	 */
	public long loadavg_1m;
	public long loadavg_5m;
	public long loadavg_15m;
	
	
	@Override
	public XMLConstructor toXMLConstrutor() {
		XMLConstructor bean = new XMLConstructor("Bean");
		bean.addNode("id", id);
		bean.addNode("physical_id", physical_id);
		bean.addNode("core_id", core_id);
		bean.addNode("freq", freq);
		bean.addNode("current_freq", current_freq);
		bean.addNode("temp", temp);
		bean.addNode("loadavg_1m", loadavg_1m);
		bean.addNode("loadavg_5m", loadavg_5m);
		bean.addNode("loadavg_15m", loadavg_15m);

		return bean;
	}

	@Override
	public void generateByXMLConstructor(XMLParser bean) {
		id = bean.getIntNodeContent("Bean/id");
		physical_id = bean.getIntNodeContent("Bean/physical_id");
		core_id = bean.getIntNodeContent("Bean/core_id");
		freq = bean.getIntNodeContent("Bean/freq");
		current_freq = bean.getIntNodeContent("Bean/current_freq");
		temp = bean.getIntNodeContent("Bean/temp");
		loadavg_1m = bean.getLongNodeContent("Bean/loadavg_1m");
		loadavg_5m = bean.getLongNodeContent("Bean/loadavg_5m");
		loadavg_15m = bean.getLongNodeContent("Bean/loadavg_15m");
	}
	
	/**
	 * These accessors read and write the public fields directly and add no checks.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPhysical_id() {
		return physical_id;
	}
	public void setPhysical_id(int physical_id) {
		this.physical_id = physical_id;
	}
	public int getCore_id() {
		return core_id;
	}
	public void setCore_id(int core_id) {
		this.core_id = core_id;
	}
	public int getFreq() {
		return freq;
	}
	public void setFreq(int freq) {
		this.freq = freq;
	}
	public int getCurrent_freq() {
		return current_freq;
	}
	public void setCurrent_freq(int current_freq) {
		this.current_freq = current_freq;
	}
	public int getTemp() {
		return temp;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}
	public long getLoadavg_1m() {
		return loadavg_1m;
	}
	public void setLoadavg_1m(long loadavg_1m) {
		this.loadavg_1m = loadavg_1m;
	}
	public long getLoadavg_5m() {
		return loadavg_5m;
	}
	public void setLoadavg_5m(long loadavg_5m) {
		this.loadavg_5m = loadavg_5m;
	}
	public long getLoadavg_15m() {
		return loadavg_15m;
	}
	public void setLoadavg_15m(long loadavg_15m) {
		this.loadavg_15m = loadavg_15m;
	}
	
}
