/*
 * Wraps a list of clips and serialises it with Gson into a JSON object whose items field holds
 * them.
 */
package com.lorvivio.android.everclip.provider;

import com.google.gson.Gson;

import java.util.List;

public class ExportData {
	public List<Clip> items;

	public ExportData(List<Clip> items) {
		this.items = items;
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
