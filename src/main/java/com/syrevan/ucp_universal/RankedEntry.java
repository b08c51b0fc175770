package com.syrevan.ucp_universal;

/**
 * Base for list entries carrying a code, rank, weight and active and locked flags. The currency
 * tasks treat ranks above 99999 as a separate band.
 */
public abstract class RankedEntry
{
    protected String code;
    protected int rank;
    protected boolean active;
    protected boolean locked;
    protected int weight;

    public int getId() {
        return weight;
    }
    public void setId(int weight) {
        this.weight = weight;
    }

    public void setName(String code)
    {
        this.code = code;
    }
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getName()
    {
        return code;
    }
    public void setRank(int rank)
    {
        this.rank = rank;
    }
    public void setLocked(boolean locked){this.locked=locked;}

    public int getRank()
    {
        return rank;
    }
    public boolean isActive()
    {
        return active;
    }
    public boolean isVisible(){return locked;}
}
