/*
 * Process-wide singleton that caches one file processor per log number. On the first request for a
 * number, it builds the processor reflectively from CLAZZ with that number and the factory's tag.
 */
package com.selvatix.core.analytics.v1.processor;

import com.selvatix.core.analytics.v1.processor.impl.SimpleFileProcessor;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class AnalyticsFileProcessorFactory {
	
	private HashMap<String,AnalyticsFileProcessor> processors;
	
	private String tag;
	
	private static AnalyticsFileProcessorFactory INSTANCE;
	
	/**
	 * Must expose a public (String, String) constructor; otherwise getConstructor throws and
	 * getFileProcessor passes that out.
	 */
	private static Class CLAZZ = SimpleFileProcessor.class;
	
	
	private AnalyticsFileProcessorFactory(String tag) {
		this.tag = tag;
		processors = new HashMap<String, AnalyticsFileProcessor>();
	}
	
	public static synchronized AnalyticsFileProcessorFactory getInstance(String tag) {
		// Only the first call's tag is kept; tags given to later calls are ignored.
		if(INSTANCE == null) {
			INSTANCE = new AnalyticsFileProcessorFactory(tag);
		}
		
		return INSTANCE;
	}

	/**
	 * Creates processors ahead of time; a null array does nothing.
	 */
	public void initFileProcessor(String[] numbers) throws Throwable {
		for(int i=0;numbers != null && i<numbers.length;i++) {
			getFileProcessor(numbers[i]);
		}
	}
	
	public synchronized AnalyticsFileProcessor getFileProcessor(String number) throws Throwable {
		AnalyticsFileProcessor fileProcessor = processors.get(number);
		if(fileProcessor == null) {
			Constructor con = CLAZZ.getConstructor(String.class,String.class);
			
			fileProcessor = (AnalyticsFileProcessor) con.newInstance(number,tag);
			
			processors.put(number, fileProcessor);
		}
		
		return fileProcessor;
	}
	
	
}
