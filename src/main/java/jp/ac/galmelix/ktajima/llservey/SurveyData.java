/*
 * Holds one survey's name, title, memo and a map from each tag key to its list of values. The
 * shorter constructors default title and memo to empty strings, and the one-argument form starts
 * with an empty map.
 */
package jp.ac.galmelix.ktajima.llservey;

import java.util.ArrayList;
import java.util.HashMap;

public class SurveyData {
    private String surveyName;
    private  HashMap<String,ArrayList<String>> tagElements;
    private String surveyTitle;
    private String memo;

    public SurveyData(String name, HashMap<String,ArrayList<String>> tags,String title,String m){
        surveyName=name;
        tagElements=tags;
        surveyTitle=title;
        memo=m;
    }

    public SurveyData(String name, HashMap<String,ArrayList<String>> tags){
        this(name,tags,"","");
    }
    public SurveyData(String name){ this(name,new HashMap<String,ArrayList<String>>(),"","");}

    /**
     * Appends value to the list under key and creates the list on first use, so repeats are kept:
     * adding "a" twice gives ["a","a"]. The map is the same object passed in or set by setTagList,
     * so holders of it see the change.
     */
    public void setTagData(String key,String value){
        ArrayList<String> values;
        if(tagElements.containsKey(key)) {
            values = tagElements.get(key);
        }
        else{
            values = new ArrayList<>();
        }
        values.add(value);
        tagElements.put(key,values);
    }
    public  HashMap<String,ArrayList<String>> getTagElements(){ return tagElements;}

    public String getMemo() {return memo;}
    public void setMemo(String memo) {this.memo = memo;}
    public String getSurveyTitle() {return surveyTitle;}
    public void setSurveyTitle(String surveyTitle) {this.surveyTitle = surveyTitle;}
    public void setTagList(HashMap<String,ArrayList<String>> tagList){ tagElements =tagList;}
}
