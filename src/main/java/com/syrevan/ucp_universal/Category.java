/*
 * Holds a category's name, optional identifier and description, plus the id, hidden and visible
 * flags and rank inherited from RankedEntry. Unless a constructor takes them, hidden and visible
 * start false and rank starts 0. Sorting and equality both use only the name, so two categories
 * with different ids but the same name are equal.
 */
package com.syrevan.ucp_universal;

public class Category extends RankedEntry implements Comparable<Category> {
	private String description;
	private String ident;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.description = null;
		this.ident = null;
	}

	   public Category(int id, String name, String ident) {
			this.id = id;
			this.name = name;
			this.hidden = false;
			this.visible = false;
			this.rank = 0;
			this.description = null;
			this.ident = ident;
	   }

	public Category(int id, String name, String ident, String description) {
		this.id = id;
		this.name = name;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.description = description;
		this.ident = ident;
	}

	public Category(int id, String name,  boolean hidden, boolean visible, int rank, String description, String ident) {
		this.id = id;
		this.name = name;
		this.hidden = hidden;
		this.visible = visible;
		this.rank = rank;
		this.description = description;
		this.ident = ident;
	}

	/**
	 * Categories built from a name alone get id 0.
	 */
	public Category(String name) {
		this.id = 0;
		this.name = name;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.description = null;
		this.ident = null;
	}

	public Category(String name, String description) {
		this.id = 0;
		this.name = name;
		this.hidden = false;
		this.visible = false;
		this.rank = 0;
		this.description = description;
		this.ident = null;
	}

	/**
	 * Plain String order is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
	 * letters have lower code points.
	 */
	@Override
	public int compareTo(Category item) {
		return this.name.compareTo(item.getName());
	}

	// set methods
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;
		// Only an object of exactly this class is compared by name. A subclass instance or any
		// other type falls through to the superclass equals.
		if (object.getClass() == Category.class) {
			if (this.name.equals(((Category)object).name))
				sameSame = true;
		} else
			sameSame = super.equals(object);
		return sameSame;
	}

	// get methods

	public String getDescription() {
		return this.description;
	}

	public String getIdent() { return this.ident; }

}
