package jp.ac.galmelix.ktajima.llservey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads setting.xml as ToolsUtility.saveSettingXML() writes it: data, survey (name, title, memo,
 * tag (key, value...)...)...
 */
public class SettingXMLParser {
    private HashMap<String, SurveyData> dataMap = new HashMap<String, SurveyData>();

    /**
     * A missing file leaves the map empty. The map is filled only when the whole file parses.
     */
    public void openXMLFile(File file) throws IOException, ParserConfigurationException, SAXException {
        if(!file.exists()) {return;}
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        HashMap<String, SurveyData> map = new HashMap<String, SurveyData>();
        NodeList surveys = document.getElementsByTagName("survey");
        for(int i = 0; i < surveys.getLength(); i++){
            Element survey = (Element)surveys.item(i);
            HashMap<String, ArrayList<String>> tags = new HashMap<String, ArrayList<String>>();
            NodeList tagList = survey.getElementsByTagName("tag");
            for(int j = 0; j < tagList.getLength(); j++){
                Element tag = (Element)tagList.item(j);
                ArrayList<String> values = new ArrayList<String>();
                NodeList valueList = tag.getElementsByTagName("value");
                for(int k = 0; k < valueList.getLength(); k++){
                    values.add(valueList.item(k).getTextContent());
                }
                tags.put(childText(tag, "key"), values);
            }
            String name = childText(survey, "name");
            map.put(name, new SurveyData(name, tags, childText(survey, "title"), childText(survey, "memo")));
        }
        dataMap = map;
    }

    private static String childText(Element parent, String tagName){
        NodeList list = parent.getElementsByTagName(tagName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    public HashMap<String, SurveyData> getDataMap(){
        return dataMap;
    }
}
