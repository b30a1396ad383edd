/*
 * Holds the app's survey state in static fields, plus the file and bitmap helpers that work on it.
 * When the class initialises, it reads setting.xml from the base folder into dataSetting and then
 * creates that folder. startSurvey or addNewSurvey points outputDir at one survey's folder; until
 * then the datalist and tag-list readers and writers return an empty result or null. startSurvey
 * also loads DataListElements from that folder's datalist.txt and TagValueList from the survey's
 * settings. Screens edit these shared collections and write them back with saveDataList and
 * saveSettingXML. The remaining methods load assets and decode, crop, scale or rotate bitmaps.
 */
package jp.ac.galmelix.ktajima.llservey;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ToolsUtility {
    public static final String IntentKey_PictureTargetID = "tartgetID";
    public static final String IntentKey_SurveyID = "surveyID";
    /**
     * Folder of the current survey; it stays null until startSurvey or addNewSurvey sets it, and
     * the datalist and tag-list methods check for that null.
     */
    public static File outputDir;
    /**
     * Tag values of the current survey; startSurvey replaces it with the map that the survey's
     * SurveyData returns, and the tag result handler in shootingActivity stores it back into the
     * settings.
     */
    public static HashMap<String,ArrayList<String>> TagValueList = new HashMap<String,ArrayList<String>>();
    /**
     * In-memory datalist of the current survey; startSurvey replaces it, screens edit it, and
     * saveDataList writes it to datalist.txt.
     */
    public static ArrayList<DataListElement> DataListElements = new ArrayList<DataListElement>();
    public static File outputBaseDir = new File(Environment.getExternalStorageDirectory().getPath()
            + File.separator + "LLPictures");
    /**
     * Loaded while the class initialises, before the static block below creates the base folder,
     * so on first run the parser gets a path whose folder may not exist yet.
     */
    public static HashMap<String, SurveyData> dataSetting = getSettingData();

    static{
        outputBaseDir.mkdirs();
    }

    /**
     * Collects the distinct subIDs in first-seen order, e.g. subIDs A, B, A give [A, B]; each
     * contains check scans the list built so far.
     */
    static public ArrayList<String> getTargetList(){
        ArrayList<String> list = new ArrayList<String>();
        for(DataListElement elem : DataListElements){
            if(list.contains(elem.getSubID())) {continue;}
            list.add(elem.getSubID());
        }
        return list;
    }

    /**
     * Returns the very element objects held in the shared list, in list order, which lets
     * shootingActivity pass the result straight to removeAll.
     */
    static public ArrayList<DataListElement> getTargetData(String targetID){
        ArrayList<DataListElement> list = new ArrayList<DataListElement>();
        for(DataListElement elem : DataListElements){
            if(!elem.getSubID().equals(targetID)) {continue;}
            list.add(elem);
        }
        return list;
    }

    /**
     * Builds baseDir/surveyName/<timestamp>.jpg from the current time to the second, so two calls
     * in the same second give the same name; the folder is not created here.
     */
    static public File makePictureFileName(String surveyName){
        File FileDir = new File(outputBaseDir.getPath() + File.separator + surveyName);
        GregorianCalendar cal = new GregorianCalendar();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return new File(FileDir.getPath() + File.separator
                + fmt.format(cal.getTime()) + ".jpg");
    }

    /**
     * Same folder layout with a caller-supplied file name; shootingActivity uses it to turn
     * datalist file names back into picture paths.
     */
    static public File makePictureFileName(String surveyName, String Filename){
        File FileDir = new File(outputBaseDir.getPath() + File.separator + surveyName);
        return new File(FileDir.getPath() + File.separator
                + Filename);
    }

    /**
     * Reads outputDir/datalist.txt as UTF-8, one element per line, and skips lines for which
     * parseFromLine returns null. A missing file gives an empty list, and an I/O error is
     * swallowed, returning whatever was read before it.
     */
    static public ArrayList<DataListElement> openDataList(String surveyName){
        DataListElement element;
        ArrayList<DataListElement> ret = new ArrayList<DataListElement>();
        if(outputDir == null){
            return ret;
        }
        File dataListFile = new File(outputDir.getPath() + File.separator + "datalist.txt");
        try {
            if(!dataListFile.exists()) {return ret;}
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(dataListFile), "UTF-8"));
            String Line;
            while((Line = reader.readLine()) != null){
                element = DataListElement.parseFromLine(Line);
                if(element != null) {ret.add(element);}
            }
            reader.close();
        } catch(IOException e){

        }
        return ret;
    }

    /**
     * Appends to the shared list in place; nothing happens while the field is null.
     */
    static public void addDataListElements(ArrayList<DataListElement> list){
        if(DataListElements != null){
            DataListElements.addAll(list);
        }
    }

    /**
     * Overwrites datalist.txt with one line per element from toString(count), numbering from 1 in
     * list order. A write error is swallowed and the file is still returned; null comes back only
     * when no survey folder is set.
     */
    static public File saveDataList(String surveyName, ArrayList<DataListElement> elements){
        if(outputDir == null){
            return null;
        }
        File dataListFile = new File(outputDir.getPath() + File.separator + "datalist.txt");
        try {
            PrintWriter writer = new PrintWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(dataListFile), "UTF-8")));
            int count = 1;
            for(DataListElement data : elements){
                writer.println(data.toString(count++));
            }
            writer.close();
        } catch(IOException e){

        }
        return dataListFile;
    }

    /**
     * Registers a fresh SurveyData under the name, replacing any existing one, and makes its
     * folder current, then rewrites setting.xml. Unlike startSurvey, it does not reload
     * DataListElements or TagValueList.
     */
    static public void addNewSurvey(String surveyName){
        SurveyData data = new SurveyData(surveyName);
        dataSetting.put(surveyName, data);
        outputDir = new File(outputBaseDir.getPath()
                + File.separator + surveyName);
        outputDir.mkdirs();
        saveSettingXML();
    }

    // Escapes text for use as XML element content.
    static private String escapeXml(String text){
        // String.valueOf turns null into the text "null". "&" must be replaced first, or the "&"
        // in "&lt;" and "&gt;" would be escaped again.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Rewrites setting.xml in full from dataSetting: one survey element per entry, holding its
     * name, title and memo, and one tag element per key with all of its values. HashMap iteration
     * leaves the order of surveys and tags unspecified. Errors are swallowed and the file is
     * returned anyway.
     */
    static public File saveSettingXML(){
        File settingFile = new File(outputBaseDir.getPath() + File.separator + "setting.xml");
        try {
            PrintWriter writer = new PrintWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(settingFile), "UTF-8")));
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<data>");
            for(String surveyname : dataSetting.keySet()){
                SurveyData data = dataSetting.get(surveyname);
                writer.println("\t<survey>");
                writer.println("\t\t<name>" + escapeXml(surveyname) + "</name>");
                writer.println("\t\t<title>" + escapeXml(data.getSurveyTitle()) + "</title>");
                writer.println("\t\t<memo>" + escapeXml(data.getMemo()) + "</memo>");
                HashMap<String, ArrayList<String>> tags = data.getTagElements();
                for(String key : tags.keySet()){
                    writer.println("\t\t<tag>");
                    writer.println("\t\t\t<key>" + escapeXml(key) + "</key>");
                    ArrayList<String> values = tags.get(key);
                    for(String value : values){
                        writer.println("\t\t\t<value>" + escapeXml(value) + "</value>");
                    }
                    writer.println("\t\t</tag>");
                }
                writer.println("\t</survey>");
            }
            writer.println("</data>");

            writer.close();
        } catch(IOException e){

        }
        return settingFile;
    }

    /**
     * Makes the survey current: it sets and creates outputDir, loads its datalist, and takes
     * TagValueList from the stored settings. For an unknown name it uses a new SurveyData, which
     * is not added to dataSetting.
     */
    static public void startSurvey(String surveyName){
        outputDir = new File(outputBaseDir.getPath()
                + File.separator + surveyName);
        outputDir.mkdirs();
        DataListElements = openDataList(surveyName);
        SurveyData sdata = dataSetting.get(surveyName);
        if(sdata == null){
            sdata = new SurveyData(surveyName);
        }
        TagValueList = sdata.getTagElements();
    }

    /**
     * A failing parse only prints its stack trace; whatever map the parser holds at that point is
     * returned.
     */
    static public HashMap<String, SurveyData> getSettingData(){
        File settingFile = new File(outputBaseDir.getPath() + File.separator + "setting.xml");
        SettingXMLParser parser = new SettingXMLParser();
        try {
            parser.openXMLFile(settingFile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return parser.getDataMap();
    }

    /**
     * Reads outputDir/<target>.txt in the platform default charset, the same one saveTagListFile
     * writes with. Each line is split on tabs into key and value: "color\tred\tx" gives color=red,
     * lines with fewer than two fields are skipped, and a repeated key keeps its last value.
     */
    static public HashMap<String, String> openTagListFile(String pictureTargetID){
        HashMap<String, String> table = new HashMap<>();
        if(outputDir == null){
            return table;
        }
        String[] values;
        File tagListFile = new File(outputDir.getPath() +
                File.separator + pictureTargetID + ".txt");
        try {
            if(!tagListFile.exists()) {return table;}
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(tagListFile)));
            String Line;
            while((Line = reader.readLine()) != null){
                values = Line.split("\t");
                if(values.length >= 2) table.put(values[0], values[1]);
            }
            reader.close();
        } catch(IOException e){

        }
        return table;
    }

    /**
     * Writes one "key TAB value" line per entry so that openTagListFile can read them back; a key
     * or value that contains a tab or line break would split differently on reading.
     */
    static public File saveTagListFile(String pictureTargetID, HashMap<String, String> table){
        if(outputDir == null){
            return null;
        }
        File tagListFile = new File(outputDir.getPath()
                + File.separator + pictureTargetID  + ".txt");
        try {
            PrintWriter writer = new PrintWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(tagListFile))));
            for(String key : table.keySet()){
                writer.print(key);
                writer.print("\t");
                writer.print(table.get(key));
                writer.println();
            }
            writer.close();
        } catch(IOException e){

        }
        return tagListFile;
    }

    public static Typeface getTypefaceFromAssets(Context context, String path){
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    /**
     * Decodes the bundled nopicture.jpg, which the shooting screen shows as a placeholder when a
     * target has no pictures.
     */
    static public Bitmap getNoPictureImage(Context context) throws IOException{
        Bitmap image;
        AssetManager assetManager = context.getAssets();
        BufferedInputStream bis = new BufferedInputStream(assetManager
                .open("nopicture.jpg"));

        image = BitmapFactory.decodeStream(bis);
        bis.close();
        return image;
    }

    /**
     * Reads the file one byte at a time into a list, closing the stream in the finally block even
     * when a read fails, then copies the bytes into an array of exactly the size read.
     */
    static public byte[] readFile(File file) throws IOException {
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        BufferedInputStream reader =
                new BufferedInputStream(
                        new FileInputStream(
                                file));
        int i;
        try {
            while((i = reader.read()) != -1){
                dataList.add((byte)i);
            }
        } finally {
            reader.close();
        }
        byte[] data = new byte[dataList.size()];
        i=0;
        for(Byte b : dataList){
            data[i] = b;
            i++;
        }
        return data;
    }

    static public Bitmap openImageFromByteArray(byte[] array) throws IOException{
        return BitmapFactory.decodeByteArray(array, 0,
                array.length);
    }

    /**
     * Crops the centred square whose side is the shorter edge. For example, 300x500 is portrait,
     * so the y offset is 250 - 150 = 100 and rows 100 to 399 are kept; a square image takes the
     * else branch with x offset 0.
     */
    static public Bitmap makeSquare(Bitmap image){
        int w = image.getWidth();
        int h = image.getHeight();
        int center_x = w / 2;
        int center_y = h / 2;
        Bitmap img;
        if (w < h) {
            img = Bitmap.createBitmap(image, 0,
                    center_y - w / 2, w, w);
        } else {
            img = Bitmap.createBitmap(image, center_x - h / 2,
                    0, h, h);
        }
        return img;
    }

    /**
     * Scales to exactly dw x dh without keeping the aspect ratio, and passes false for filtering.
     */
    static public Bitmap reduce(Bitmap image, int dw, int dh){
        return Bitmap.createScaledBitmap(image,
                dw, dh, false);
    }

    /**
     * Rotation through a matrix makes createBitmap size the result to the rotated bounds, e.g. 90
     * degrees turns 400x300 into 300x400.
     */
    static public Bitmap tilt(Bitmap image, double degree){
        Matrix matrix = new Matrix();
        matrix.postRotate((float)degree);
        return Bitmap.createBitmap(image, 0, 0,
                image.getWidth(), image.getHeight(), matrix, false);
    }

    /**
     * Path of the target's .3gp voice file inside the current survey folder, built from outputDir.
     */
    static public File getVoiceFile(String targetID){
        return new File(outputDir + File.separator + targetID + ".3gp");
    }

}
