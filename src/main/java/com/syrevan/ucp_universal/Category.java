package com.syrevan.ucp_universal;

public class Category extends RankedEntry implements Comparable<Category> {
	private String key;
	private String label;

	public Category(int weight, String code) {
		this.weight = weight;
		this.code = code;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.key = null;
		this.label = null;
	}

	   public Category(int weight, String code, String label) {
			this.weight = weight;
			this.code = code;
			this.active = false;
			this.locked = false;
			this.rank = 0;
			this.key = null;
			this.label = label;
	   }

	public Category(int weight, String code, String label, String key) {
		this.weight = weight;
		this.code = code;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.key = key;
		this.label = label;
	}

	public Category(int weight, String code,  boolean active, boolean locked, int rank, String key, String label) {
		this.weight = weight;
		this.code = code;
		this.active = active;
		this.locked = locked;
		this.rank = rank;
		this.key = key;
		this.label = label;
	}

	public Category(String code) {
		this.weight = 0;
		this.code = code;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.key = null;
		this.label = null;
	}

	public Category(String code, String key) {
		this.weight = 0;
		this.code = code;
		this.active = false;
		this.locked = false;
		this.rank = 0;
		this.key = key;
		this.label = null;
	}

	@Override
	public int compareTo(Category item) {
		return this.code.compareTo(item.getName());
	}

	// set methods
	public void setDescription(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;
		if (object.getClass() == Category.class) {
			if (this.code.equals(((Category)object).code))
				sameSame = true;
		} else
			sameSame = super.equals(object);
		return sameSame;
	}

	// get methods

	public String getDescription() {
		return this.key;
	}

	public String getIdent() { return this.label; }

}
