/*
 * Builds and saves one SMIL file per source in the target directory, all in the constructor. The
 * root smil element is titled with the source base name, and head/meta carries wowzaResLoc as its
 * base. A body/switch holds one video per FileFeed, in list order, each with a videoBitrate param.
 * Parser and transformer failures propagate to the caller.
 */
package jl.wowza.smil;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlSmil {

	static Logger log_wfm = Logger.getLogger(WowzaFeedSmil.class.getName());

	public XmlSmil(ArrayList<FileFeed> fileFeed, String srcFileName, String targetLocation,String wowzaResLoc)
			throws ParserConfigurationException, TransformerException {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// Drops the last four characters, the length of an extension such as ".mp4", so "clip.mp4"
		// becomes "clip"; a name shorter than four characters throws
		// StringIndexOutOfBoundsException.
		String srcFileBaseName = srcFileName.substring(0,
				srcFileName.length() - 4);

		// For Document Builder
		Document doc = docBuilder.newDocument();
		Element eleSmil = doc.createElement("smil");
		doc.appendChild(eleSmil);
		Attr atrSmilTitle = doc.createAttribute("title");
		atrSmilTitle.setValue(srcFileBaseName);
		eleSmil.setAttributeNode(atrSmilTitle);

		Element eleHead = doc.createElement("head");
		eleSmil.appendChild(eleHead);

		Element eleMeta = doc.createElement("meta");
		eleHead.appendChild(eleMeta);
		Attr atrMetaBase = doc.createAttribute("base");
		// For an Attr, setNodeValue sets the attribute value, just as setValue does.
		atrMetaBase.setNodeValue(wowzaResLoc);
		eleMeta.setAttributeNode(atrMetaBase);

		Element eleBody = doc.createElement("body");
		eleSmil.appendChild(eleBody);

		Element eleSwitch = doc.createElement("switch");
		eleBody.appendChild(eleSwitch);

		// An empty list produces an empty switch element.
		for (int i = 0; i < fileFeed.size(); i++) {
			Element eleVideo = doc.createElement("video");
			eleSwitch.appendChild(eleVideo);
			Attr atrVideoSrc = doc.createAttribute("src");
			// With base "clip" and extension "_360p.mp4" this gives "clip_360p.mp4", the same name
			// ContentFile gives the encoded file.
			atrVideoSrc.setValue(srcFileBaseName
					.concat(fileFeed.get(i).fileExtension));
			eleVideo.setAttributeNode(atrVideoSrc);

			Element eleParam = doc.createElement("param");
			eleVideo.appendChild(eleParam);
			Attr atrParamName = doc.createAttribute("name");
			atrParamName.setValue("videoBitrate");
			eleParam.setAttributeNode(atrParamName);
			Attr atrParamValue = doc.createAttribute("value");
			// This is the row's bitrate string as stored in the FileFeed.
			atrParamValue.setValue(fileFeed.get(i).vidBitRate);
			eleParam.setAttributeNode(atrParamValue);
			Attr atrParamValuetype = doc.createAttribute("valuetype");
			atrParamValuetype.setValue("data");
			eleParam.setAttributeNode(atrParamValuetype);
		}

		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		// No output properties are set, so the transformer writes the document without
		// indentation.
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);		
		// targetLocation is joined directly to the name, so it must end with a path separator, for
		// example ".../out/" plus "clip.smil".
		StreamResult result = new StreamResult(new File(targetLocation
				+ srcFileBaseName + ".smil"));
		
		log_wfm.debug(result.toString());

		transformer.transform(source, result);

		log_wfm.info("File saved!" + srcFileBaseName + ".smil");
	}

}
