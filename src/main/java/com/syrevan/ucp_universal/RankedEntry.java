package com.syrevan.ucp_universal;

/**
 * Base for list entries carrying a name, rank, id and hidden and visible flags. The currency
 * tasks treat ranks above 99999 as a separate band.
 */
public abstract class RankedEntry
{
    protected String name;
    protected int rank;
    protected boolean hidden;
    protected boolean visible;
    protected int id;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public String getName()
    {
        return name;
    }
    public void setRank(int rank)
    {
        this.rank = rank;
    }
    public void setVisible(boolean visible){this.visible=visible;}

    public int getRank()
    {
        return rank;
    }
    public boolean isHidden()
    {
        return hidden;
    }
    public boolean isVisible(){return visible;}
}
