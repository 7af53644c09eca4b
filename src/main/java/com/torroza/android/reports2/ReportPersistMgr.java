package com.torroza.android.reports2;

class ReportPersistMgr {
	static void updateAndReadRecords() { throw new UnsupportedOperationException("TODO"); }
}
