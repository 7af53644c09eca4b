package com.torroza.android.reports2;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

class AdReport2 {
	List<Object> reqs = new ArrayList<Object>();
	List<Object> displays = new ArrayList<Object>();
	List<Object> clicks = new ArrayList<Object>();
	String toJson() throws JSONException { throw new UnsupportedOperationException("TODO"); }
}
