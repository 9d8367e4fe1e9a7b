/*
 * Builds an XML document from a device list and a token, then serializes it into a file or into a
 * string. Both exportData and prepareData call createDocument afresh, so each output reflects the
 * list and token as they are at call time. The tree is an inventory root holding one token element
 * and one devices element, with one device child per list entry. Serialization uses a Transformer
 * created without a stylesheet, which copies the DOM unchanged.
 */
package com.dalnora.internal.inventory.service.writer;

import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.reader.TagContract;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.dalnora.internal.inventory.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDataWriter extends TagContract implements DataExporter
{
    /**
     * The list is kept by reference, not copied, and is iterated in order on every export.
     */
    private List<Device> iListOfDevices;
    private String iToken;

    public XmlDataWriter (List<Device> aDeviceList, String aToken)
    {
        iListOfDevices = aDeviceList;
        iToken = aToken;
    }

    @Override
    public boolean exportData(File aFile)
    {
        // createDocument runs before the output stream opens, so the tree is fully built before
        // the target file is created or truncated.
        Document document = createDocument ();

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        // FileOutputStream creates the file or truncates an existing one; it is closed either way.
        try (FileOutputStream stream = new FileOutputStream(aFile))
        {
            transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);

            StreamResult result = new StreamResult(stream);
            transformer.transform(domSource, result);
            // true is reached only after transform has written the whole tree. A
            // TransformerException or an IOException, including a file that cannot be opened, ends
            // in false.
            return true;
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    public String prepareData()
    {
        // Returned as the empty string when the transformer cannot be created or the transform
        // fails.
        String content = new String();
        Document document = createDocument ();

        DOMSource domSource = new DOMSource(document);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try
        {
            Transformer transformer = transformerFactory.newTransformer();
            // The StringWriter collects the serialized XML in memory, and its contents become the
            // return value.
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(domSource, result);
            content = writer.toString();
        }
        catch (TransformerConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (TransformerFactoryConfigurationError e)
        {
            e.printStackTrace();
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
        }

        return content;
    }

    private Document createDocument()
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        Document document = null;
        try
        {
            docBuilder = docFactory.newDocumentBuilder();

            // root element
            document = docBuilder.newDocument();

            // Children are appended in a fixed order, token first and devices second, and they
            // appear in that order in the output.
            Element rootElement = document.createElement ("inventory");
            // Form root tag
            document.appendChild (rootElement);

            // token
            rootElement.appendChild (getXmlToken (document, iToken));
            // devices
            rootElement.appendChild (getXmlDevices (document, iListOfDevices));
        }
        catch (ParserConfigurationException e)
        {
            // On a configuration failure the method still returns the document variable, which is
            // null because newDocument was never reached.
            e.printStackTrace();
        }

        return document;
    }

    private Element getXmlToken (Document aDocument, String aToken)
    {
        Element token = aDocument.createElement ("token");
        // createTextNode stores the raw text; characters such as < or & are escaped when the tree
        // is serialized, not here.
        token.appendChild(aDocument.createTextNode(aToken));
        return token;
    }

    private Element getXmlDevices (Document aDocument, List<Device> aListOfDevices)
    {
        Element devices = aDocument.createElement ("devices");
        // Devices are appended in list order; an empty list yields an empty devices element.
        for (Device next : aListOfDevices)
        {
            Element device = getXmlDevice(aDocument, next);
            devices.appendChild(device);
        }

        return devices;
    }

    private Element getXmlDevice (Document aDocument, Device aDevice)
    {
        // Get device
        Element device = aDocument.createElement ("device");

        Element deviceCode = aDocument.createElement ("code");
        // DeviceUtils.recreateDeviceCode reformats the stored code to six zero-padded digits, e.g.
        // "42" and "0042" both become "000042". A null code gives an empty element. A code that
        // isn't a decimal integer makes Integer.valueOf throw NumberFormatException, and no method
        // in this class catches it.
        deviceCode.appendChild (aDocument.createTextNode(DeviceUtils.recreateDeviceCode(aDevice.getCode())));
        device.appendChild (deviceCode);

        Element deviceName = aDocument.createElement ("name");
        deviceName.appendChild (aDocument.createTextNode(aDevice.getName()));
        device.appendChild (deviceName);

        String deviceNote  = aDevice.getNote();
        // The note element is optional: it is added only when StringUtils.isNullOrEmpty rejects
        // the note, so some device elements may have no note.
        if (!StringUtils.isNullOrEmpty(deviceNote))
        {
            Element note = aDocument.createElement("note");
            note.appendChild(aDocument.createTextNode(deviceNote));
            device.appendChild(note);
        }

        Device.Status status = aDevice.getStatus();
        Element deviceStatus = aDocument.createElement ("status");
        // The status is written as its enum constant name, so renaming a constant changes the
        // exported text.
        deviceStatus.appendChild (aDocument.createTextNode(status.name()));
        device.appendChild (deviceStatus);

        Element location = aDocument.createElement ("location_id");
        // String.valueOf writes the location id as decimal text.
        location.appendChild (aDocument.createTextNode(String.valueOf(aDevice.getLocationId())));
        device.appendChild (location);

        return device;
    }

    private Element getXmlLocations (Document aDocument, Set<Location> aSetOfLocations)
    {
        Element locations = aDocument.createElement ("locations");
        for (Location next : aSetOfLocations)
        {
            Element location = getXmlLocationFull (aDocument, next);
            locations.appendChild (location);
        }

        return locations;
    }

    private Element getXmlLocationFull (Document aDocument, Location aLocation)
    {
        // Get location
        Element location = aDocument.createElement ("location");

        Element locationId = aDocument.createElement ("id");
        locationId.appendChild (aDocument.createTextNode(String.valueOf(aLocation.getId())));
        location.appendChild (locationId);

        Element locationName = aDocument.createElement ("name");
        locationName.appendChild (aDocument.createTextNode(aLocation.getName()));
        location.appendChild (locationName);

        return location;
    }

    private Set<Location> getSetOfLocations()
    {
        Set<Location> locations = new HashSet<>();

        for (Device next : iListOfDevices)
        {
            locations.add(next.getLocation());
        }

        return locations;
    }

}
