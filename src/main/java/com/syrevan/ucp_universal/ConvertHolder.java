/*
 * Bundles a ConvertActivity with its CurrencyRate unit list so both can be passed around as one
 * object.
 */
package com.syrevan.ucp_universal;

import java.util.Vector;

public class ConvertHolder {

	public ConvertActivity activity;
	public Vector<CurrencyRate> units;

	public ConvertHolder(ConvertActivity activity, Vector<CurrencyRate> units, int index) {

		this.activity = activity;
		this.units = units;
	}
}
