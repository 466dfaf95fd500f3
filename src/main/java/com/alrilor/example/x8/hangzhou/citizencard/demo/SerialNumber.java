package com.alrilor.example.x8.hangzhou.citizencard.demo;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 流水号生成器
 * 
 * 计算规则：<br />
 * <br />
 * 前缀：自定义 <br />
 * 日期：yyyyMMddHHmmss <br />
 * 流水号：同一前缀和同一格式化时间下第一个是0001，之后依次递增 <br />
 * 
 */
public class SerialNumber {
	/** 流水号最大值 */
	private static final int MAX_VALUE = 9999;
	private static final String FORMAT = "yyyyMMddHHmmss";
	private static final Format DF = new SimpleDateFormat(FORMAT);
	/** 缓存锁 */
	private static final byte[] lock = new byte[0];
	/** 缓存 */
	private static Map<String, SerialNumber> map = new HashMap<String, SerialNumber>();

	/** 前缀 */
	private String prefix = null;
	/** 日期 */
	private Date date = null;
	/** 计数 */
	private int number = 1;

	private SerialNumber(String prefix, Date date) {
		this.prefix = prefix;
		this.date = date;
	}

	/**
	 * 获得SerialNumber实例，使用默认当前日期
	 * 
	 * @param prefix
	 *            前缀
	 * @return SerialNumber
	 */
	public static SerialNumber newInstance(String prefix) {
		return newInstance(prefix, new Date());
	}

	/**
	 * 获得SerialNumber实例
	 * 
	 * @param prefix
	 *            前缀
	 * @param date
	 *            日期
	 * @return SerialNumber
	 */
	public static SerialNumber newInstance(String prefix, Date date) {
		synchronized (lock) {
			SerialNumber cachedNumber;
			String key = getKey(prefix, date);
			if (map.containsKey(key)) {
				cachedNumber = map.get(key);
				int number = cachedNumber.getNumber();
				if (number < MAX_VALUE) {
					cachedNumber.setNumber(++number);
				} else {
					//达到最大值，计数从1开始
					cachedNumber.setNumber(1);
				}
			} else {
				// 只保留当前格式化时间的计数，之前时间的计数不再使用
				final String time = format(date);
				map.values().removeIf(serial -> !format(serial.date).equals(time));
				cachedNumber = new SerialNumber(prefix, date);
				map.put(key, cachedNumber);
			}
			// 返回副本，之后的计数不会改变已发出的流水号
			SerialNumber serialNumber = new SerialNumber(prefix, date);
			serialNumber.setNumber(cachedNumber.getNumber());
			return serialNumber;
		}
	}
	
	/**
	 * 获取Map key值
	 * 
	 * @param prefix
	 *            前缀
	 * @param date
	 *            日期
	 * @return 前缀加格式化后的日期
	 */
	private static String getKey(String prefix, Date date) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append(format(date));
		return sb.toString();
	}

	/**
	 * 日期格式化
	 * 
	 * @param date
	 *            日期
	 * @return 格式化后的日期
	 */
	private static String format(Date date) {
		synchronized (lock) {
			return DF.format(date);
		}
	}

	/**
	 * 获得流水号字符串
	 * 
	 * @return 前缀、日期与四位计数拼接的字符串
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.prefix);
		sb.append(format(this.date));
		sb.append(String.format("%04d", new Object[] { this.number }));
		return sb.toString();
	}

	/**
	 * 设置计数
	 * 
	 * @param number
	 *            计数
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * 获取计数
	 * 
	 * @return 返回计数
	 */
	public int getNumber() {
		return this.number;
	}
}
