package com.syrevan.ucp_universal;

public class CurrencyRate extends RankedEntry implements Comparable<CurrencyRate> {
	private double factor;
	private double offset;
	private String symbol;
	private boolean hidden;
	private String description;
	private int referenceId;
	private int unitIndex;
	private int referenceIndex;

	public CurrencyRate(int weight, String code) {
		this.weight = weight;
		this.code = code;
		this.symbol = "";
		this.factor = 0;
		this.offset = 0;
		this.hidden = false;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.description = "";
	}

	public CurrencyRate(int weight, String code, String symbol,
	                    double factor, double offset, boolean hidden, boolean active, boolean locked, int rank) {
		this.weight = weight;
		this.code = code;
		this.symbol = symbol;
		this.factor = factor;
		this.offset = offset;
		this.hidden = hidden;
		this.active = active;
		this.locked = locked;
		this.rank = rank;
		this.description = "";
	}

	public CurrencyRate(int weight, String code, String symbol,
	                    double factor, double offset, boolean hidden, boolean active, boolean locked, int rank,
	                    String description) {
		this.weight = weight;
		this.code = code;
		this.symbol = symbol;
		this.factor = factor;
		this.offset = offset;
		this.hidden = hidden;
		this.active = active;
		this.locked = locked;
		this.rank = rank;
		this.description = description;
	}

	public CurrencyRate(CurrencyRate source) {
		this.weight = source.weight;
		this.code = source.code;
		this.symbol = source.symbol;
		this.factor = source.factor;
		this.offset = source.offset;
		this.hidden = source.hidden;
		this.active = source.active;
		this.locked = source.locked;
		this.rank = source.rank;
		this.description = source.description;
	}

	public CurrencyRate(String code) {
		this.weight = 0;
		this.code = code;
		this.symbol = "";
		this.factor = 0;
		this.offset = 0;
		this.hidden = false;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.description = "";
	}

	@Override
	public int compareTo(CurrencyRate item) {
		int result = this.rank - item.rank;
		if (result == 0)
			result = this.code.compareTo(item.code);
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

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInverse(boolean hidden) {
		this.hidden = hidden;
	}

	public void setReferenceId(int referenceId) {
		this.referenceId = referenceId;
	}

	// Predefined units have Visibility 0; the user's custom units have Visibility 1.
	public void setPredefined(boolean predefined) {
		this.locked = !predefined;
	}

	public void setCustom(boolean custom) {
		this.locked = custom;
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
		if (object.getClass() == CurrencyRate.class) {
			if (this.code.equals(((CurrencyRate)object).code))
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
		return this.description;
	}

	public double getValue() {
		return this.factor;
	}

	public double getValueShift() {
		return this.offset;
	}

	public boolean isInverse() {
		return this.hidden;
	}
}
