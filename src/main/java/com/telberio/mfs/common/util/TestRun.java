package com.telberio.mfs.common.util;

public class TestRun {

	public static void main(String[] args) {
	}
}
