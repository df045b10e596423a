/*
 * Holds one counter stat (a name, an integer count, five classification strings, country, city,
 * ISP, plus a timestamp and app version) and turns it into one delimited text row. The
 * seven-argument constructor replaces null inputs with empty strings and blanks the three location
 * fields. setTimeStampAndVersion must run before serializeStatsToRow, because appVersion stays
 * null until then and string concatenation would print it as "null". Setters are protected, so
 * outside this package and its subclasses a stat can only be read after construction.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.util.Log;

public class StatCounter extends Stat{

    private String counter;
    private int count;
    private String kingdom;
    private String phylum;
    private String clas;
    private String family;
    private String genus;
    private String country;
    private String city;
    private String isp;
    private String appVersion;


    /**
     * Leaves every field of this class null and count at 0; the caller must fill them through the
     * protected setters before serializing.
     */
    public StatCounter() {
        super();

    }

    public StatCounter(String counter,

                       int count,

                       String kingdom,

                       String phylum,

                       String class1,

                       String family,

                       String genus) {

        // Each null check turns a missing value into "" so the serialized row carries an empty
        // column rather than the text "null".
        Log.d("Alex","Alex coming in stat counter");
        setCounter(counter == null ? "" : counter);

        setCount(count);

        setKingdom(kingdom == null ? "" : kingdom);

        setPhylum(phylum == null ? "" : phylum);

        setClas(class1 == null ? "" : class1);

        setFamily(family == null ? "" : family);

        setGenus(genus == null ? "" : genus);

        // No constructor argument feeds country, city or ISP, so these three columns are always
        // empty for stats built here.
        setCountry("");

        setCity("");

        setIsp("");

    }

    public String getAppVersion() {
        return appVersion;
    }

    protected void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCounter() {
        return counter;
    }

    protected void setCounter(String counter) {
        this.counter = counter;
    }

    public int getCount() {
        return count;
    }

    protected void setCount(int count) {
        this.count = count;
    }

    public String getFamily() {
        return family;
    }

    protected void setFamily(String family) {
        this.family = family;
    }

    public String getKingdom() {
        return kingdom;
    }

    protected void setKingdom(String kingdom) {
        this.kingdom = kingdom;
    }

    public String getClas() {
        return clas;
    }

    protected void setClas(String clas) {
        this.clas = clas;
    }

    public String getGenus() {
        return genus;
    }

    protected void setGenus(String genus) {
        this.genus = genus;
    }

    public String getPhylum() {
        return phylum;
    }

    protected void setPhylum(String phylum) {
        this.phylum = phylum;
    }

    public String getCountry() {

        return country;

    }



    protected void setCountry(String country) {

        this.country = country;

    }



    public String getCity() {

        return city;

    }



    protected void setCity(String city) {

        this.city = city;

    }



    public String getIsp() {

        return isp;

    }



    protected void setIsp(String isp) {

        this.isp = isp;

    }

    /*
     * COMMA_STATS_FILEDS
     * counter ,
     * count   ,
     * kingdom ,
     * phylum  ,
     * clas    ,
     * family  ,
     * genus   ,
     * time stamp,
     * country,
     * city,
     * isp,
     * app version.
     *
     */
    public String serializeStatsToRow(StatCounter statCounter) {
        // Reads every value from the statCounter argument, not from this, and joins twelve values
        // with eleven STATS_FIELD_SEPARATOR copies in the column order listed above; e.g. with
        // separator S, "a", 3, "k" and the rest empty, the row begins "aS3SkS".
        return statCounter.getCounter() + STATS_FIELD_SEPARATOR
                + statCounter.getCount() + STATS_FIELD_SEPARATOR
                + statCounter.getKingdom() + STATS_FIELD_SEPARATOR
                + statCounter.getPhylum() + STATS_FIELD_SEPARATOR
                + statCounter.getClas() + STATS_FIELD_SEPARATOR
                + statCounter.getFamily() + STATS_FIELD_SEPARATOR
                + statCounter.getGenus() + STATS_FIELD_SEPARATOR
                + statCounter.getTimeStamp() + STATS_FIELD_SEPARATOR
                + statCounter.getCountry() + STATS_FIELD_SEPARATOR
                + statCounter.getCity() + STATS_FIELD_SEPARATOR
                + statCounter.getIsp() + STATS_FIELD_SEPARATOR
                + statCounter.getAppVersion();
    }

    public void setTimeStampAndVersion(Context context) {
        // Stores whole seconds as text by integer division, e.g. 12345678 ms gives "12345".
        setTimeStamp(String.valueOf(System.currentTimeMillis()/1000));
        try {
            // Any exception from the version lookup is logged, and a fixed fallback string is
            // stored so the version column is never left null.
            setAppVersion(AppUtils.getBuildVersionFromContext(context));
        } catch (Exception e) {
            Log.e("statsCountBackground", "appVersion Could not be found", e);
            setAppVersion("7");
        }
    }

    @Override
    public String toString() {
        // Leaves out the timestamp, country, city and ISP, so the output does not match the
        // serialized row.
        return "Stat{" +
                "appVersion='" + appVersion + '\'' +
                ", counter='" + counter + '\'' +
                ", count=" + count +
                ", kingdom='" + kingdom + '\'' +
                ", phylum='" + phylum + '\'' +
                ", clas='" + clas + '\'' +
                ", family='" + family + '\'' +
                ", genus='" + genus + '\'' +
                '}';
    }
}
