/*
 * Names the levels a team can have, each with the int code given to its constant;
 * getSportLevelString gives a display label, which is empty for DEFAULT because code 0 has no
 * case.
 */
package com.calmetra.api;

/**
 * Level of a team within a sport
 */
public enum SportLevel
{
    DEFAULT(0),
    VARSITY(1),
    JV(2),
    FRESHMAN(3);

    private int mType = 0;

    SportLevel(int type)
    {
        mType = type;
    }

    public int getIntValue()
    {
        return mType;
    }

    public String getSportLevelString()
    {
        String typeStr = "";

        switch (mType)
        {
            case 1:
                typeStr = "Varsity";
                break;
            case 2:
                typeStr = "JV";
                break;
            case 3:
                typeStr = "Freshman";
                break;
        }

        return typeStr;
    }
}
