package com.syrevan.ucp_universal;

public class CurrencyRate extends RankedEntry implements Comparable<CurrencyRate> {
	private double factor;
	private double offset;
	private String symbol;
	private boolean hidden;
	private String description;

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

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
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

	public String getSymbol() {
		return this.symbol;
	}

	public String getDescription() {
		return this.description;
	}

	public double getFactor() {
		return this.factor;
	}

	public double getOffset() {
		return this.offset;
	}

	public boolean isHidden() {
		return this.hidden;
	}
}
