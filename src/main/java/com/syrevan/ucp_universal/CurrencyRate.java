/*
 * Describes one unit of a conversion category: a factor, an additive offset, an inverse flag, a
 * symbol and an origin string. It also carries the id, name, flags and rank inherited from
 * RankedEntry, and two list positions. Accessors use other names than the fields: setValue and
 * getValue work on factor, getValueShift returns offset, and the Abbreviation pair works on
 * symbol. Units sort by rank and then by name, but equality looks only at the name.
 */
package com.syrevan.ucp_universal;

public class CurrencyRate extends RankedEntry implements Comparable<CurrencyRate> {
	private double factor;
	private double offset;
	private String symbol;
	private boolean inverse;
	private String origin;
	/**
	 * No constructor sets referenceId, unitIndex or referenceIndex, so they stay 0 until their
	 * setters run.
	 */
	private int referenceId;
	private int unitIndex;
	private int referenceIndex;

	/**
	 * Starts with factor 0, offset 0 and an empty symbol and origin, for the setters to fill in
	 * later.
	 */
	public CurrencyRate(int id, String name) {
		this.id = id;
		this.name = name;
		this.symbol = "";
		this.factor = 0;
		this.offset = 0;
		this.inverse = false;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.origin = "";
	}

	public CurrencyRate(int id, String name, String symbol,
	                    double factor, double offset, boolean inverse, boolean hidden, boolean visible, int rank) {
		this.id = id;
		this.name = name;
		this.symbol = symbol;
		this.factor = factor;
		this.offset = offset;
		this.inverse = inverse;
		this.hidden = hidden;
		this.visible = visible;
		this.rank = rank;
		this.origin = "";
	}

	public CurrencyRate(int id, String name, String symbol,
	                    double factor, double offset, boolean inverse, boolean hidden, boolean visible, int rank,
	                    String origin) {
		this.id = id;
		this.name = name;
		this.symbol = symbol;
		this.factor = factor;
		this.offset = offset;
		this.inverse = inverse;
		this.hidden = hidden;
		this.visible = visible;
		this.rank = rank;
		this.origin = origin;
	}

	/**
	 * The copy takes the descriptive fields only. referenceId, unitIndex and referenceIndex start
	 * at 0 in the new object whatever the source holds.
	 */
	public CurrencyRate(CurrencyRate source) {
		this.id = source.id;
		this.name = source.name;
		this.symbol = source.symbol;
		this.factor = source.factor;
		this.offset = source.offset;
		this.inverse = source.inverse;
		this.hidden = source.hidden;
		this.visible = source.visible;
		this.rank = source.rank;
		this.origin = source.origin;
	}

	public CurrencyRate(String name) {
		this.id = 0;
		this.name = name;
		this.symbol = "";
		this.factor = 0;
		this.offset = 0;
		this.inverse = false;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.origin = "";
	}

	@Override
	public int compareTo(CurrencyRate item) {
		// Rank 2 against rank 5 gives -3, so the first unit sorts earlier. With equal ranks the
		// names decide, case-sensitively.
		int result = this.rank - item.rank;
		if (result == 0)
			result = this.name.compareTo(item.name);
		return result;
	}

	public void setValue(double factor) {
		this.factor = factor;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setAbbreviation(String symbol) {
		this.symbol = symbol;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public void setReferenceId(int referenceId) {
		this.referenceId = referenceId;
	}

	// Predefined units have Visibility 0; the user's custom units have Visibility 1.
	public void setPredefined(boolean predefined) {
		// setPredefined(true) and setCustom(false) leave the same state, because visible is the
		// only field either one writes.
		this.visible = !predefined;
	}

	public void setCustom(boolean custom) {
		this.visible = custom;
	}

	// Positions in the category's unit list, set by CategoryManager.selectMatchingUnit.
	public void setUnitIndex(int unitIndex) {
		this.unitIndex = unitIndex;
	}

	public int getUnitIndex() {
		return this.unitIndex;
	}

	public void setReferenceIndex(int referenceIndex) {
		this.referenceIndex = referenceIndex;
	}

	public int getReferenceIndex() {
		return this.referenceIndex;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;
		// Only an object of exactly this class is compared, and only by name. Two units with the
		// same name are equal even if their factor, rank or id differ.
		if (object.getClass() == CurrencyRate.class) {
			if (this.name.equals(((CurrencyRate)object).name))
				sameSame = true;
		}
		else
			sameSame = super.equals(object);
		return sameSame;
	}

	// get methods

	public String getAbbreviation() {
		return this.symbol;
	}

	public String getOrigin() {
		return this.origin;
	}

	public double getValue() {
		return this.factor;
	}

	public double getValueShift() {
		return this.offset;
	}

	public boolean isInverse() {
		return this.inverse;
	}
}
