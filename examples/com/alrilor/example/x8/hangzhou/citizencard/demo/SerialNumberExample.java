package com.alrilor.example.x8.hangzhou.citizencard.demo;

import org.junit.Test;

/** Start: prints serial numbers for a prefix (-Dprefix=..., default "SN"), in the order newInstance hands them out. */
public class SerialNumberExample {
	@Test
	public void print() {
		String prefix = System.getProperty("prefix", "SN");
		for (int i = 0; i < 5; i++) {
			System.out.println(SerialNumber.newInstance(prefix));
		}
	}
}
