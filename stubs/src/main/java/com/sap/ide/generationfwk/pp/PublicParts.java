/*
 * Small working replacement for the generation framework's public part classes, which no registry
 * serves (see README.md, "stubs/"). Only the members that 004_smart calls; the file format is a
 * plain XML of this project's own (README.md shows it).
 */
package com.sap.ide.generationfwk.pp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a public part file list:
 * 
 * <pre>
 * &lt;public-parts&gt;
 *   &lt;public-part name="api" purpose="compilation"&gt;
 *     &lt;entity name="Api" type="Java Class" subtype="Class" package="com/acme"&gt;
 *       &lt;file name="com/acme/Api.class"/&gt;
 *     &lt;/entity&gt;
 *   &lt;/public-part&gt;
 * &lt;/public-parts&gt;
 * </pre>
 */
public class PublicParts {

	private final String mFileName;

	public PublicParts(String aFileName) {
		mFileName = aFileName;
	}

	public PublicPart[] parsePublicParts() throws ParserConfigurationException, SAXException, IOException {
		Element lRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(mFileName)).getDocumentElement();
		if (!"public-parts".equals(lRoot.getTagName())) { //$NON-NLS-1$
			throw new IOException(mFileName + ": root element is not <public-parts>"); //$NON-NLS-1$
		}
		List<PublicPart> lParts = new ArrayList<PublicPart>();
		for (Element lPart : children(lRoot, "public-part")) { //$NON-NLS-1$
			List<Entity> lEntities = new ArrayList<Entity>();
			for (Element lEntity : children(lPart, "entity")) { //$NON-NLS-1$
				List<File> lFiles = new ArrayList<File>();
				for (Element lFile : children(lEntity, "file")) { //$NON-NLS-1$
					lFiles.add(new File(lFile.getAttribute("name"))); //$NON-NLS-1$
				}
				lEntities.add(new Entity(lEntity.getAttribute("name"), lEntity.getAttribute("type"), //$NON-NLS-1$ //$NON-NLS-2$
						lEntity.getAttribute("subtype"), lEntity.getAttribute("package"), //$NON-NLS-1$ //$NON-NLS-2$
						lFiles.isEmpty() ? null : lFiles.toArray(new File[lFiles.size()])));
			}
			lParts.add(new PublicPart(lPart.getAttribute("name"), lPart.getAttribute("purpose"), //$NON-NLS-1$ //$NON-NLS-2$
					lEntities.toArray(new Entity[lEntities.size()])));
		}
		return lParts.toArray(new PublicPart[lParts.size()]);
	}

	private static List<Element> children(Element aParent, String aTag) {
		List<Element> lResult = new ArrayList<Element>();
		NodeList lNodes = aParent.getChildNodes();
		for (int i = 0; i < lNodes.getLength(); i++) {
			if (lNodes.item(i) instanceof Element && aTag.equals(((Element) lNodes.item(i)).getTagName())) {
				lResult.add((Element) lNodes.item(i));
			}
		}
		return lResult;
	}
}
