/*
 * Carries the three numbers that commitStatisticsInfo places, in this order, into the stat request
 * query.
 */
package cn.ixvoza.model;

public class StatInfo
{
    public int type;
    public int from;
    public int adId;

    public StatInfo(int type, int from, int adId)
    {
        this.type = type;
        this.from = from;
        this.adId = adId;
    }
}
