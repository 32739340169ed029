package com.allarel.web.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows and the number of rows of all pages.
 */
public class PagingList<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<T> data = new ArrayList<T>();
	private int recordTotal;

	public PagingList() {
	}

	public List<T> getData() {
		return data;
	}

	public int getRecordTotal() {
		return recordTotal;
	}

	public void setRecordTotal(int recordTotal) {
		this.recordTotal = recordTotal;
	}
}
