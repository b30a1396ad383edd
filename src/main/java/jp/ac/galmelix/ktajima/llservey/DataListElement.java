package jp.ac.galmelix.ktajima.llservey;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One picture of a target: one line of datalist.txt, comma-separated as count, surveyID, fileName,
 * date, latitude, longitude, altitude, subID.
 */
public class DataListElement {
    private static final String DateFormat = "yyyy-MM-dd HH:mm:ss";
    private String surveyID;
    private String fileName;
    private Date date;
    private Location location;
    private String subID;

    public DataListElement(String surveyID, String fileName, Date date, Location location, String subID){
        this.surveyID = surveyID;
        this.fileName = fileName;
        this.date = date;
        this.location = location;
        this.subID = subID;
    }

    public String getSubID() {return subID;}
    public String getFileName() {return fileName;}
    public Location getLocation() {return location;}

    public String toString(int count){
        return count + "," + surveyID + "," + fileName + ","
                + new SimpleDateFormat(DateFormat).format(date) + ","
                + location.getLatitude() + "," + location.getLongitude() + ","
                + location.getAltitude() + "," + subID;
    }

    /**
     * Gives null for a line with another number of fields, or a number or date that does not parse.
     */
    static public DataListElement parseFromLine(String line){
        String[] values = line.split(",", -1);
        if(values.length != 8){
            return null;
        }
        try {
            Integer.parseInt(values[0]);
            Date date = new SimpleDateFormat(DateFormat).parse(values[3]);
            Location location = new Location("datalist");
            location.setLatitude(Double.parseDouble(values[4]));
            location.setLongitude(Double.parseDouble(values[5]));
            location.setAltitude(Double.parseDouble(values[6]));
            return new DataListElement(values[1], values[2], date, location, values[7]);
        } catch (NumberFormatException | ParseException e){
            return null;
        }
    }
}
